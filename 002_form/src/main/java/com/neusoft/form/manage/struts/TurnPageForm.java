/*
 * Struts form bean holding the requested page number, which defaults to 1.
 */
package com.neusoft.form.manage.struts;

import org.apache.struts.action.ActionForm;

/**
 * 翻页请求：要显示的页码
 */
public class TurnPageForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private int page = 1;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
