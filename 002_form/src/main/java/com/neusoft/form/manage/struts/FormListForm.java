/*
 * Struts form bean carrying the list of forms to display. The setter keeps the given list itself,
 * so later changes to that list show through.
 */
package com.neusoft.form.manage.struts;

import java.util.List;

import org.apache.struts.action.ActionForm;

public class FormListForm extends ActionForm implements Forms {

	private static final long serialVersionUID = 1L;

	private List formList;

	/**
	 * @param list List
	 */
	public void setFormList(List list) {
		formList = list;
	}

	/**
	 * <dd>方法说明：得到formlist
	 * @return List
	 */
	public List getFormList() {
		return formList;
	}

}
