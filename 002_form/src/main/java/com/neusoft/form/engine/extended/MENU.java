/*
 * Writes a head-script line that adds a main menu from the icon and name attributes. The body
 * writes nothing.
 */
package com.neusoft.form.engine.extended;

import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public class MENU extends DefaultExtendPoint {
	
	
	public void writeInHead(FormWriter out) throws IOException{
		StringBuffer script = new StringBuffer();
		// With icon "m.gif" and name "Edit", the output is
		// getMenuHandler().addMainMenu("m.gif","Edit");
		script.append((new StringBuffer("getMenuHandler().addMainMenu(\"")).append(getAttribute("icon"))
				.append("\",\"").append(getAttribute("name")).append("\");\n").toString());
		out.writeString(script.toString());
	}
	
	public void writeInBody(FormWriter out) throws IOException {
	}
}
