/*
 * Loads the privilege list of the form given by the formID parameter and passes it to the view in
 * a LoadPrivilegeListForm under "privilegeList", with the id under "formID". A null or empty list
 * forwards to "noprivilege". Any exception, including a missing formID, is only logged, and the
 * action still forwards to "haveResult". Nothing is loaded when the ActionForm is not a
 * LoadPrivilegeListForm.
 */
package com.neusoft.form.manage.struts;

import com.neusoft.form.manage.server.FormManagerFactory;

import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LoadPrivilegeListAction extends Action {
	 
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.neusoft.form.resource.ApplicationResources");

	/**
	 * This is the main action called from the Struts framework.
	 * 
	 * 
	 * 参数：表单ID 返回：表单权限列表
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		try {
			// The response is sent as UTF-8 XML.
			response.setContentType("text/xml;charset=utf-8");

			String formID = request.getParameter("formID");

			// The error message text comes from the key "form.error.noform".
			if (formID == null || formID.equals(""))
				throw new Exception(bundle.getString("form.error.noform"));

			if (form instanceof LoadPrivilegeListForm) {

				LoadPrivilegeListForm theForm = (LoadPrivilegeListForm) form;

				 

				FormManagerFactory factory = FormManagerFactory
						.createManagerFactory(request);

				List fplist = factory.getFormPrivilegeManager()
						.getPrivilegesByFormID(formID);

				if (fplist == null || fplist.size() == 0)
					return mapping.findForward("noprivilege");

				request.setAttribute("formID", formID);

				theForm.setPrivilegeList(fplist);
				request.setAttribute("privilegeList", theForm);

			}
		} catch (Exception e) {
			// Errors are logged, not rethrown, so the view renders without a privilege list.
			logger.error("Error Message: ", e);
		}
 
		return mapping.findForward("haveResult");
	}

}
