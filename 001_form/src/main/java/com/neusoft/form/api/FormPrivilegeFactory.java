/*
 * Builds privilege and role objects through static methods and keeps their implementations as
 * private nested classes, so callers see only the FormPrivilege and FormRole interfaces. Each
 * object stores its constructor arguments and exposes them through getters, with no setters.
 */
package com.neusoft.form.api;

import java.sql.Timestamp;

public class FormPrivilegeFactory {
	/**
	 * definedBy is stored as the author and comes back from getAuthor.
	 */
	public static FormPrivilege createFormPrivilege(String id, String formID, String description, String definedBy, Timestamp creationTime, Timestamp modifyTime, Object data) {
		return new FormPrivilegeImpl(id, formID, description, definedBy, creationTime, modifyTime, data);
	}
	
	/**
	 * The five Strings pass through in the order form id, privilege id, role id, id, name.
	 * Swapping two of them still compiles but puts values into the wrong fields.
	 */
	public static FormRole createFormRole(String formID, String prvId, String roleId, String id, String name) {
		return new FormRoleImpl(formID, prvId, roleId, id, name);
	}
	
	private static final class FormRoleImpl implements FormRole {
		private String roleId;
		private String id;
		private String name;
		private String formID;
		private String prvID;
		
		public FormRoleImpl(String formID, String prvID, String roleId, String id, String name) {
			this.formID = formID;
			this.prvID = prvID;
			this.roleId = roleId;
			this.id = id;
			this.name = name;
		}
		
		public String getFormId() {
			return this.formID;
		}

		public String getPrvId() {
			return this.prvID;
		}

		public String getRoleId() {
			return this.roleId;
		}

		public String getId() {
			return this.id;
		}
		
		public String getName() {
			return this.name;
		}
	}
	
	/**
	 * The Timestamp and data arguments are kept as the passed references, so a caller's later
	 * setTime on a Timestamp shows through the getters.
	 */
	private static final class FormPrivilegeImpl implements FormPrivilege {
		private String id;
		private String formID;
		private String description;
		private String author;
		private Timestamp creationTime;
		private Timestamp modifyTime;
		private Object data;
		
		public FormPrivilegeImpl(String id, String formID, String description, String definedBy, Timestamp creationTime, Timestamp modifyTime, Object data) {
			this.id = id;
			this.formID = formID;
			this.description = description;
			this.author = definedBy;
			this.creationTime = creationTime;
			this.modifyTime = modifyTime;
			this.data = data;
		}

		public String getID() {
			return id;
		}

		public String getFormID() {
			return formID;
		}

		public String getDescription() {
			return description;
		}

		public String getAuthor() {
			return author;
		}

		public Timestamp getModifyTime() {
			return modifyTime;
		}

		public Timestamp getCreationTime() {
			return creationTime;
		}

		public Object getData() {
			return data;
		}
	}
}
