/*
 * Returns an XML summary of the roles assigned to a form privilege. After checking the formID and
 * prvID parameters, it reads the FormRole list from the privilege manager. It folds that list into
 * two Hashtables keyed by getId: one joins the role ids with semicolons, the other keeps the first
 * name seen. It writes a root element holding formid, privilegeid, one roles element per key and a
 * collection element with the ids. All inserted text passes through escapeXml, and failures come
 * back as an escaped error-message element.
 */
package com.neusoft.form.vml.server;

import com.neusoft.form.api.FormPrivilegePersistManager;
import com.neusoft.form.api.FormRole;
import com.neusoft.form.manage.server.DefaultFormCommand;
import com.neusoft.form.manage.server.FormManagerFactory;

import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LoadOrgActors extends DefaultFormCommand {
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	private static ResourceBundle bundle = ResourceBundle
				.getBundle("com.neusoft.form.resource.ApplicationResources");
		
	public LoadOrgActors() {
		
	}
	public void execute(HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		OutputStreamWriter out = null;
		try{
			out = new OutputStreamWriter(
					response.getOutputStream(), "utf-8");
			response.setContentType("text/xml");
			String formID = request.getParameter("formID");
			if (formID == null || formID.equals("")){
				throw new Exception(bundle.getString("form.error.noform"));
			}
			String prvID = request.getParameter("prvID");
			if (prvID == null || prvID.equals("")){
				throw new Exception(bundle.getString("form.error.noprivilege"));
			}
			
			FormManagerFactory factory = FormManagerFactory.createManagerFactory(request);
			FormPrivilegePersistManager formPrivilege = factory.getFormPrivilegeManager();
			List formRoles = formPrivilege.getFormRoles(formID,prvID);
			//get actors's collection
			String collections = "";
			//get actors
			out.write("<?xml version=\"1.0\"?>");
			// The formid and privilegeid elements echo the request parameters, escaped, so the
			// client can tie the reply to its request.
			out.write("<root>");
			out.write("<formid>" + escapeXml(formID) + "</formid>");
			out.write("<privilegeid>" + escapeXml(prvID) + "</privilegeid>");
			Hashtable roles = new Hashtable();
			Hashtable names = new Hashtable();
			// Example: entries (A, r1, "Ann"), (A, r2, "Bob") and (B, r3, "Cy") give roles A to
			// "r1;r2" and B to "r3", names A to "Ann" and B to "Cy", and collections "A;A;B".
			// Collections gains one id per entry, not one per key.
			for(int i = 0; i < formRoles.size();i++){
				FormRole formRole = (FormRole)formRoles.get(i);
				// Entries missing either id or roleId are left out of the collection string, but
				// an entry with an id and no roleId still enters the roles table.
				if (formRole.getId() == null || formRole.getRoleId() == null){
					
				}else{
					//collection
					if (collections.equals("")){
						collections = formRole.getId();
					}else{
						collections = collections+";"+formRole.getId();
					}
				}

				if(formRole.getId() == null){
					
				}else{
					if(roles.containsKey(formRole.getId())){
						// For a repeated id, the new role id is appended after a semicolon, and
						// String.valueOf turns a null roleId into the text "null".
						roles.put(formRole.getId(),
							String.valueOf(roles.get(formRole.getId())) + ";" + formRole.getRoleId());
					}else{
						// Only the first entry for an id sets its name, and a null name is stored
						// as the text "null" because Hashtable rejects null values.
						roles.put(formRole.getId(),String.valueOf(formRole.getRoleId()));
						if(formRole.getName() == null){
							names.put(formRole.getId(),"null");
						}else{
							names.put(formRole.getId(),formRole.getName());
						}
					}
				}
				
			}
			// Hashtable key order is not defined, so the roles elements can come out in any order.
			Enumeration en = roles.keys();
			while(en.hasMoreElements()){
				Object key = en.nextElement();
				out.write("<roles frm_rolename=\"" + escapeXml(names.get(key)) + "\" frm_roleid=\"" + escapeXml(key) + "\">" + escapeXml(roles.get(key)) + "</roles>");
			}	
			out.write("<collection>" + escapeXml(collections) + "</collection>");
			out.write("</root>");
			out.flush();
            logger.info(bundle.getString("form.info.readformroleok"));
		}catch (Exception e){			
			// A null exception message is written as the text "null", since escapeXml passes it
			// through String.valueOf.
			out.write("<error-message>" + escapeXml(e.getMessage()) + "</error-message>");
			out.flush();	
            logger.error(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the five XML special characters with entities, so the values can sit inside element
	 * text and double-quoted attributes without breaking the markup. Example: a&"b" becomes
	 * a&amp;&quot;b&quot;.
	 */
	private static String escapeXml(Object value) {
		String text = String.valueOf(value);
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
