/*
 * Writes one getMenuHandler().addTurnMenu call into the head whose action is
 * NSFTHandler.MyScroll_first(); id, icon and name are quoted, width and height go in unquoted, and
 * the body stays empty.
 */
package com.neusoft.form.engine.extended;

import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public class FIRST extends DefaultExtendPoint {

	public void writeInHead(FormWriter out) throws IOException{
		StringBuffer script = new StringBuffer();
		script.append("getMenuHandler().addTurnMenu(\"" + getAttribute("id")
				+ "\",null,\"" + getAttribute("icon") + "\",\"" + getAttribute("name")
				+ "\"," + "\"NSFTHandler.MyScroll_first()\","
				+ getAttribute("width") + "," + getAttribute("height") + ");\n");
		out.writeString(script.toString());
	}
	public void writeInBody(FormWriter out) throws IOException {}
}
