/*
 * Stand-in for the organisation service's XML request reader
 * (com.neusoft.unieap.service.org.communication.xml), which cannot be had. Reads a request
 * <org><data type=".." operation=".." method=".."/>...</org> into an XMLOrg.
 */
package com.neusoft.unieap.service.org.communication.xml;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLOperation {

	private XMLOrg xmlOrg;

	public XMLOperation(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		NodeList nodes = root.getElementsByTagName("data");
		Vector data = new Vector();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			data.add(new XMLOrgData(node.getAttribute("type"), node.getAttribute("operation"),
					node.getAttribute("method")));
		}
		xmlOrg = new XMLOrg(data);
	}

	public XMLOrg getXmlOrg() {
		return xmlOrg;
	}
}
