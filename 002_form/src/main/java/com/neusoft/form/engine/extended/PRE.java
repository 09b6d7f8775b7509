/*
 * Writes the same addTurnMenu call as NEXT but passes -1 to NSFTHandler.MyScroll_Change2, into the
 * head only. Attribute values are concatenated as they are, so a missing one appears as null.
 */
package com.neusoft.form.engine.extended;

import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public class PRE extends DefaultExtendPoint {
	
	public void writeInHead(FormWriter out) throws IOException{
		StringBuffer script = new StringBuffer();
		script.append("getMenuHandler().addTurnMenu(\"" + getAttribute("id")
				+ "\",null,\"" + getAttribute("icon") + "\",\"" + getAttribute("name")
				+ "\"," + "\"NSFTHandler.MyScroll_Change2(-1)\","
				+ getAttribute("width") + "," + getAttribute("height") + ");\n");
		out.writeString(script.toString());
	}
	public void writeInBody(FormWriter out) throws IOException {}


	
}
