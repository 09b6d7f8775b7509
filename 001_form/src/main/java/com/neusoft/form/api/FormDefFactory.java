/*
 * Builds the form definition, brief, print definition and favorite data objects the API hands out.
 * Each is a private nested class reachable only through these static methods. Every create method
 * passes its arguments straight to the matching constructor, and the holders return them unchanged
 * from getters. Only the favorite data holder can change after construction, through its name
 * setter.
 */
package com.neusoft.form.api;

import java.sql.Timestamp;

/**
 * 表单定义对象的工厂，创建表单定义对象
 */
public class FormDefFactory {

    /**
     * 创建FormDef对象
     */
    public static FormDef createFormDef(String id, String name, String description, String author,
                                        String category, Timestamp creationTime, Timestamp modifyTime, String version, Object data) {
        // No null checks are made, so any getter may return null. Timestamp is mutable and kept by
        // reference, so later changes by the caller show through getCreationTime and
        // getModifyTime.
        return new FormDefImpl(id, name, description, author, category, creationTime, modifyTime, version, data);
    }
    
    /**
     * 创建FormDefBrief对象
     */
    public static FormDefBrief createFormDefBrief(String id, String name, String description, String author, 
    		String category, Timestamp creationTime, Timestamp modifyTime, String version)
    {
    	// Takes the same fields as createFormDef except data, which FormDefBrief does not expose.
    	return new FormDefBriefImpl(id, name, description, author, category, creationTime, modifyTime, version);
    }

    /**
     * 创建FormPrintDef对象
     */
    public static FormPrintDef createFormPrintDef(String formID, String name, String description,
                                                  String author, Timestamp creationTime, Timestamp modifyTime, Object data) {
        // The print definition is keyed by formID, which getID returns, and takes no version
        // argument.
        return new FormPrintDefImpl(formID, name, description, author, creationTime, modifyTime, data);
    }

    /**
     * 创建FormFavoriteData对象
     */
    public static FormFavoriteData creatFormFavoriteData(String id, String name, String personId, long recentTime, String vcard, String item, int count) {
        // Arguments reach the constructor in the same order, item before count. recentTime is
        // stored as the raw long passed in.
        return new FormFavoriteDataImp(id, name, personId, recentTime, vcard, item, count);
    }

    /**
     * FormPrint对象类
     */
    private static final class FormPrintDefImpl implements FormPrintDef {
        private String formID;
        private String name;
        private String description;
        private String author;
        private String category;
        private Timestamp creationTime;
        private Timestamp modifyTime;
        /**
         * data is held as a plain Object, with whatever type the caller passed and no checking.
         */
        private Object data;


        protected FormPrintDefImpl(String formID, String name, String description,
                                   String author, Timestamp creationTime, Timestamp modifyTime, Object data) {
            this.formID = formID;
            this.name = name;
            this.description = description;
            this.author = author;
            this.creationTime = creationTime;
            this.modifyTime = modifyTime;
            this.data = data;
        }

        public String getID() {
            return formID;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getAuthor() {
            return author;
        }

        public String getCategory() {
            return category;
        }

        public Timestamp getCreationTime() {
            return creationTime;
        }

        public Timestamp getModifyTime() {
            return modifyTime;
        }

        public Object getData() {
            return data;
        }


    }

    /**
     * FormDef对象类
     */
    private static final class FormDefImpl implements FormDef {
        private String id;
        private String name;
        private String description;
        private String author;
        private String category;
        private Timestamp creationTime;
        private Timestamp modifyTime;
        private String version;
        private Object data;

        protected FormDefImpl(String id, String name, String description, String author,
                              String category, Timestamp creationTime, Timestamp modifyTime,
                              String version, Object data) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.author = author;
            this.category = category;
            this.creationTime = creationTime;
            this.modifyTime = modifyTime;
            this.version = version;
            this.data = data;
        }

        public String getID() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getAuthor() {
            return author;
        }

        public String getCategory() {
            return category;
        }

        public Timestamp getCreationTime() {
            return creationTime;
        }

        public Timestamp getModifyTime() {
            return modifyTime;
        }

        public String getVersion() {
            return version;
        }

        public Object getData() {
            return data;
        }
    }
    
    /**
     * FormDefBrief对象类
     */
    private static final class FormDefBriefImpl implements FormDefBrief
    {
    	private String id;
    	private String name;
    	private String description;
    	private String author;
    	private String category;
    	private Timestamp creationTime;
        private Timestamp modifyTime;
    	private String version;
    	
		/**
		 * The constructor is protected, but the class is private, so only code inside
		 * FormDefFactory can create it.
		 */
		protected FormDefBriefImpl(String id, String name, String description, String author, 
				String category, Timestamp creationTime, Timestamp modifyTime, String version)
		{
    		this.id = id;
    		this.name = name;
    		this.description = description;
    		this.author = author;
    		this.category = category;
    		this.creationTime = creationTime;
            this.modifyTime = modifyTime;
    		this.version = version;
    	}
		
		public String getID() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getAuthor() {
			return author;
		}

		public String getCategory() {
			return category;
		}

		public Timestamp getCreationTime() {
			return creationTime;
		}
		
		public Timestamp getModifyTime() {
            return modifyTime;
        }

		public String getVersion() {
			return version;
		}
		
		/**
		 * A brief shown through toString displays only its name, and gives null when the name is
		 * null.
		 */
		public String toString()
		{
			return this.name;
		}
    }

    private static class FormFavoriteDataImp implements FormFavoriteData {

        private String id;
        private String name;
        private String personId;
        private long recentTime;
        private String vcard;
        private int count;
        private String item;

        public FormFavoriteDataImp(String id, String name, String personId, long recentTime,
                                   String vcard, String item, int count) {
            this.id = id;
            this.name = name;
            this.personId = personId;
            this.recentTime = recentTime;
            this.vcard = vcard;
            this.item = item;
            this.count = count;
        }

        public String getId() {
            return id;
        }

        public int getCount() {
            return count;
        }

        public String getName() {
            return name;
        }

        /**
         * setName is not declared in FormFavoriteData and this class is private, so only code
         * inside FormDefFactory can rename an entry.
         */
        public void setName(String name) {
            this.name = name;
        }

        public String getPersonId() {
            return personId;
        }

        public String getItem() {
            return item;
        }


        public long getRecentTime() {
            return recentTime;
        }

        public String getVcard() {
            return vcard;
        }

    }
}
