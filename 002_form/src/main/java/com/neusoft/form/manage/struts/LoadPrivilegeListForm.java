/*
 * Struts form bean that carries a privilege list from the loading actions to the view.
 */
package com.neusoft.form.manage.struts;

import java.util.List;

import org.apache.struts.action.ActionForm;

public class LoadPrivilegeListForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private List privilegeList;

	public List getPrivilegeList() {
		return privilegeList;
	}

	public void setPrivilegeList(List privilegeList) {
		this.privilegeList = privilegeList;
	}

}
