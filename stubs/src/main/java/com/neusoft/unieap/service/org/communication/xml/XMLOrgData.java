/*
 * Stand-in for one data element of the organisation service's XML request
 * (com.neusoft.unieap.service.org.communication.xml), which cannot be had: its type, operation
 * and method ("" when the element lacks one).
 */
package com.neusoft.unieap.service.org.communication.xml;

public class XMLOrgData {

	private String type;
	private String operation;
	private String method;

	public XMLOrgData(String type, String operation, String method) {
		this.type = type;
		this.operation = operation;
		this.method = method;
	}

	public String getType() {
		return type;
	}

	public String getMethod() {
		return method;
	}

	public String getOperation() {
		return operation;
	}
}
