/*
 * Writes one addTurnMenu call into the head whose action is NSFTHandler.MyScroll_last(); id, icon
 * and name become quoted strings, while width and height are inserted raw into the script.
 */
package com.neusoft.form.engine.extended;

import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public class LAST extends DefaultExtendPoint {

	public void writeInHead(FormWriter out) throws IOException{
		StringBuffer script = new StringBuffer();
		script.append("getMenuHandler().addTurnMenu(\"" + getAttribute("id")
				+ "\",null,\"" + getAttribute("icon") + "\",\"" + getAttribute("name")
				+ "\"," + "\"NSFTHandler.MyScroll_last()\","
				+ getAttribute("width") + "," + getAttribute("height") + ");\n");
		out.writeString(script.toString());
	}
	public void writeInBody(FormWriter out) throws IOException {}
}
