/*
 * Reads a privilege-policy XML document from a stream and builds a PrivilegePolicies object from
 * it. The constructor wraps the stream in a reader with the given encoding. restore() then runs
 * one SAX pass with the nested Parser handler through the XmlPull SAX2 Driver. The handler gathers
 * element text into a buffer, stores header values in string fields, and collects one
 * PrivilegePolicy per "element" tag. getPrivilegePolicies turns these into the result once parsing
 * has ended.
 */
package com.neusoft.form.engine;

import com.neusoft.form.engine.model.PrivilegePolicies;
import com.neusoft.form.engine.model.PrivilegePolicy;

import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.sax2.Driver;

/**
 * Title:单表单建模引擎
 * Description: 单表单建模引擎
 */

public class PrivilegeParser {
    protected InputStreamReader reader;
    private static Logger logger = Logger.getLogger("UniEAP_Form");
    private static ResourceBundle bundle =
    	ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

    /**
     * If the encoding is unsupported, the exception is only logged and reader stays null.
     */
    public PrivilegeParser(InputStream input, String encoding) {
        try {
        	reader = new InputStreamReader(input, encoding);
		} catch (UnsupportedEncodingException e) {
			logger.error(bundle.getString("error.title"), e);
		}
    }

    static class Parser extends DefaultHandler {
        /**
         * Reset at every start tag and filled by characters(), so at an end tag it holds the text
         * of the innermost element just closed.
         */
        protected CharArrayWriter contents;
        private String id;
        private String formID;
        private String description;
        private String author;
        private String creationTime;
        private String modifyTime;
        private String collection;
        private String datasets;
        private String printable;
        private String submitable;
        private String version;
        /**
         * Created when an "element" tag opens, and later receives its editable and invisible
         * values from the child tags that close inside it.
         */
        private PrivilegePolicy curentPolicy;
        /**
         * Finished PrivilegePolicy objects, kept in document order.
         */
        private ArrayList elements;
        final PrivilegeParser privilegeParser;

        /**
         * Header fields start empty and version starts at "1.0", so a document without those tags
         * keeps these defaults.
         */
        Parser(PrivilegeParser  parser) {
        	privilegeParser = parser;
            contents = new CharArrayWriter();
            id = "";
            formID = "";
            description = "";
            author = "";
            creationTime = "";
            modifyTime = "";
            collection = "";
            datasets = "";
            printable = "";
            submitable = "";
            version = "1.0";
            elements = new ArrayList();
        }

        public void startElement(String namespaceURI, String localName,
            String qName, Attributes attr) throws SAXException {
        	// Clearing here keeps text from an earlier sibling or parent out of the next value.
        	// For <author>x</author>, only "x" is in the buffer when author closes.
        	contents.reset();
    		// Tag names are compared case-insensitively, and "element" is the only tag that needs
    		// work at its start, where its name attribute becomes the policy's element name.
    		if (localName.equalsIgnoreCase("element")) {
    			String name = attr.getValue("name");
    			curentPolicy = new PrivilegePolicy(name);
    			return;
    		}
        }

        public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        	// Each recognised end tag copies the trimmed buffer into its field. A tag that appears
        	// again overwrites the earlier value, and unknown tags are ignored.
        	if (localName.equalsIgnoreCase("privilegeID")) {
    			id  = contents.toString().trim();
    			return;
    		}
        	if (localName.equalsIgnoreCase("formID")) {
    			formID  = contents.toString().trim();
    			return;
    		}
        	if (localName.equalsIgnoreCase("description")) {
    			description  = contents.toString().trim();
    			return;
    		}
        	if (localName.equalsIgnoreCase("author")) {
    			author  = contents.toString().trim();
    			return;
    		}
        	if (localName.equalsIgnoreCase("creationTime")) {
    			creationTime  = contents.toString().trim();
    			return;
    		}
        	if (localName.equalsIgnoreCase("modifyTime")) {
    			modifyTime  = contents.toString().trim();
    			return;
    		}
        	if (localName.equalsIgnoreCase("collection")) {
    			collection  = contents.toString().trim();
    			return;
    		}
        	if (localName.equalsIgnoreCase("printable")) {
    			printable  = contents.toString().trim();
    			return;
    		}
        	// There is no return after submitable, but none of the later names match, so control
        	// simply falls out of the method.
        	if (localName.equalsIgnoreCase("submitable")) {
    			submitable  = contents.toString().trim();
    		}
        	// The policy is recorded only when its closing tag arrives, after its editable and
        	// invisible children have been applied.
        	if (localName.equalsIgnoreCase("element")) {
    			elements.add(curentPolicy);
    			return;
    		}
        	if (localName.equalsIgnoreCase("editable")) {
    			curentPolicy.setEditablePrivilege(contents.toString().trim());
    			return;
    		}
        	if (localName.equalsIgnoreCase("invisible")) {
        		curentPolicy.setInVisiblePrivilege(contents.toString().trim());
        		return;
    		}
        	if (localName.equalsIgnoreCase("datasets")) {
        		datasets  = contents.toString().trim();
        		return;
    		}
        	if (localName.equalsIgnoreCase("version")) {
        		version  = contents.toString().trim();
    		}
        }

        /**
         * A parser may deliver one text node in several chunks, so each chunk is appended rather
         * than replacing the last.
         */
        public void characters( char ch[], int start, int length )
        throws SAXException {
    		contents.write(ch, start, length);
        }

        public PrivilegePolicies getPrivilegePolicies(){
        	PrivilegePolicies policies = new PrivilegePolicies(id, formID);
        	policies.setDescription(description);
        	policies.setAuthor(author);
    		// Times must look like year-month-day hour:minute:second. A creationTime that fails to
    		// parse, including an empty one, is only printed and leaves the creation time unset.
    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		try {
				Date date = dateFormat.parse(creationTime);
				policies.setCreationTime(new Timestamp(date.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
    		try {
    			// modifyTime is optional and is parsed only when non-empty.
    			if(modifyTime != null && !modifyTime.equals("")){
    				Date date = dateFormat.parse(modifyTime);
    				policies.setModifyTime(new Timestamp(date.getTime()));
    			}
			} catch (ParseException e) {
				e.printStackTrace();
			}
    		policies.setOperators(collection);
    		policies.setPrintable(printable);
    		policies.setSubmitable(submitable);
    		policies.setVersion(version);

    		// Each collected policy is registered under its element name.
    		for(int i = 0; i < elements.size(); i++){
    			PrivilegePolicy policy = (PrivilegePolicy)elements.get(i);
    			policies.setPolicy(policy.getElementName(), policy);
    		}
    		// datasets is a semicolon-separated list, so "a;b" adds "a" and "b". Java's split
    		// drops trailing empty parts, so "a;b;" also adds two entries.
    		if(!datasets.equals("")){
    			String[] dss = datasets.split(";");
    			for(int i = 0; i < dss.length; i++){
    				policies.addDataSet(dss[i]);
    			}
    		}
    		return policies;
    	}
    }

    /**
     * Parses the privilege policies from the reader.
     * @exception Exception Propagates XML parser exceptions up the chain
     */
    public PrivilegePolicies restore() throws Exception {
    	// A new handler is made on every call, so no field values carry over between parses.
    	Parser handler = new Parser(this);
    	InputSource inputSource = new InputSource(reader);
    	Driver saxDriver = new Driver(); // 不使用Sax1Driver
    	saxDriver.setContentHandler(handler);
    	// parse drives all the handler callbacks synchronously, and parser exceptions propagate to
    	// the caller.
    	saxDriver.parse(inputSource);
    	// The result is assembled only after the whole document has been read.
    	return handler.getPrivilegePolicies();
    }
}
