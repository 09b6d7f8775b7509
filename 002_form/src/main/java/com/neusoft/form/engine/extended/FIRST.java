/*
 * Writes one head-script line that registers a turn-menu entry calling
 * NSFTHandler.MyScroll_first(). The entry is filled from the id, icon, name, width and height
 * attributes. The body writes nothing.
 */
package com.neusoft.form.engine.extended;

import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public class FIRST extends DefaultExtendPoint {

	public void writeInHead(FormWriter out) throws IOException{
		StringBuffer script = new StringBuffer();
		// With id "f", icon "a.gif", name "First", width 20 and height 18, the output is
		// getMenuHandler().addTurnMenu("f",null,"a.gif","First","NSFTHandler.MyScroll_first()",20,18);
		script.append((new StringBuffer("getMenuHandler().addTurnMenu(\"")).append(getAttribute("id")).
				append("\",null,\"").append(getAttribute("icon")).append("\",\"").append(getAttribute("name")).
				append("\",").append("\"NSFTHandler.MyScroll_first()\",").
				append(getAttribute("width")).append(",").append(getAttribute("height")).append(");\n").toString());
		out.writeString(script.toString());
	}
	public void writeInBody(FormWriter out) throws IOException {}
}
