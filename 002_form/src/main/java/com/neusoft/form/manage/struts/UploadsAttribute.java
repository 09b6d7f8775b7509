/*
 * Holder for one uploaded form file's outcome: its name, a state string and a message. Each is set
 * and read on its own, with no checks.
 */
package com.neusoft.form.manage.struts;

/**
 * 一个上传表单文件的处理结果：文件名、状态（true、warning、false）和消息
 */
public class UploadsAttribute {

	private String name;

	private String state;

	private String message;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
