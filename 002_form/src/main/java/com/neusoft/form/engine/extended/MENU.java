/*
 * Registers a main menu in the head script through addMainMenu, passing the icon and name
 * attributes as quoted strings, and writes nothing into the body.
 */
package com.neusoft.form.engine.extended;

import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public class MENU extends DefaultExtendPoint {
	
	
	public void writeInHead(FormWriter out) throws IOException{
		StringBuffer script = new StringBuffer();
		script.append("getMenuHandler().addMainMenu(\"" + getAttribute("icon")
				+ "\",\"" + getAttribute("name") + "\");\n");
		out.writeString(script.toString());
	}
	
	public void writeInBody(FormWriter out) throws IOException {
	}
}
