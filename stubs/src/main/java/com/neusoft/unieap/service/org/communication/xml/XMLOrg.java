/*
 * Stand-in for the organisation service's XML request (com.neusoft.unieap.service.org.communication.xml),
 * which cannot be had. Its data elements (XMLOrgData), in document order.
 */
package com.neusoft.unieap.service.org.communication.xml;

import java.util.Vector;

public class XMLOrg {

	private Vector data;

	public XMLOrg(Vector data) {
		this.data = data;
	}

	public Vector getData() {
		return data;
	}
}
