/*
 * Answers with an XML list of person elements for the roles attached to one form privilege. It
 * requires the formID and prvID parameters, trims them, and fetches the FormRole list from the
 * privilege manager. It then looks each role id up among the span elements under /org/persons in
 * the organization document held in LoadOrgTree's static doc field. Errors are written back as an
 * error-message element in place of the persons list.
 */
package com.neusoft.form.vml.server;

import com.neusoft.form.api.FormRole;
import com.neusoft.form.manage.server.DefaultFormCommand;
import com.neusoft.form.manage.server.FormManagerFactory;

import java.io.OutputStreamWriter;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Node;

public class LoadFormActors extends DefaultFormCommand {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	private static ResourceBundle bundle = ResourceBundle
				.getBundle("com.neusoft.form.resource.ApplicationResources");
		
	public LoadFormActors() {
		
	}
	public void execute(HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		// The writer is declared outside the try so that the catch and finally blocks can write to
		// it and close it.
		OutputStreamWriter out = null;
		try{
			out = new OutputStreamWriter(
					response.getOutputStream(), "utf-8");
			response.setContentType("text/xml");
			String formID = request.getParameter("formID");
			if (formID == null || formID.equals("")){
				throw new Exception(bundle.getString("form.error.noform"));
			}else{
				formID = formID.trim();
			}
			String prvID = request.getParameter("prvID");
			if (prvID == null || prvID.equals("")){
				throw new Exception(bundle.getString("form.error.noprivilege"));
			}else{
				prvID = prvID.trim();
			}
			
			FormManagerFactory factory = FormManagerFactory.createManagerFactory(request);
			List prvlist = factory.getFormPrivilegeManager().getFormRoles(formID, prvID);
			StringBuffer personsb = new StringBuffer();
			personsb.append("<persons>");
			Node node = null;
			// Each role's getRoleId is used as a person id, and ids with no matching span are
			// dropped silently. For example, three roles where one has no span yield two span
			// elements inside persons.
			for(int i = 0 ; i < prvlist.size() ; i++){
				prvlist.get(i);
				FormRole formrole = (FormRole)prvlist.get(i);
				String personId = formrole.getRoleId();
				// The document check sits inside the loop, so an empty role list answers with an
				// empty persons element even when LoadOrgTree has never loaded the organization.
				if(LoadOrgTree.doc == null){
					throw new Exception(bundle.getString("form.error.orgnotload"));
				}
				// The XPath picks the first span whose id attribute equals personId, and asXML
				// copies that element with its children into the reply.
				node =LoadOrgTree.doc.selectSingleNode("/org/persons/span[@id='" + personId + "']");
                if (node != null) {
				    personsb.append(node.asXML());
                }
			}
			personsb.append("</persons>");
			out.write(personsb.toString());
			out.flush();
	        out.close();
            logger.info(bundle.getString("form.info.privilegeok"));
		}catch (Exception e){			
			// The error goes into the same response, so a client receives either a persons element
			// or an error-message element.
			out.write("<error-message>" + e.getMessage() + "</error-message>");
			out.flush();
			e.printStackTrace();
			logger.error(e);
		}finally{
			if(out != null){
				out.close();
			}
		}
	}
}
