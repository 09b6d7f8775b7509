/*
 * Struts form for the upload request, carrying the per-file result list that the action fills in;
 * validation refuses a request that has no file parts, and reset clears the list between requests.
 */
package com.neusoft.form.manage.struts;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class UploadsForm extends ActionForm {
	private static final long serialVersionUID = 1L;
	private List fileList;

	public List getFileList() {
		return fileList;
	}

	public void setFileList(List fileList) {
		this.fileList = fileList;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.struts.action.ActionForm#validate(org.apache.struts.action.ActionMapping,
	 *      javax.servlet.http.HttpServletRequest)
	 */
	public ActionErrors validate(ActionMapping actionMapping,
			HttpServletRequest httpServletRequest) {
		ActionErrors errors = new ActionErrors();
		// When the multipart request holds no file elements, a single error under "FileIsNull" is
		// returned, so Struts reports a validation failure instead of running the action.
		if (getMultipartRequestHandler().getFileElements().isEmpty()) {
			errors.add("FileIsNull",new ActionError("File is null!!"));
		}
		return errors;
	}
    	
	/* (non-Javadoc)
	 * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	public void reset(ActionMapping actionMapping,
			HttpServletRequest httpServletRequest) {
		// Dropping the list keeps results from an earlier request from showing on a reused form
		// instance.
		this.fileList = null;
	}
}
