/*
 * Writes one addMenuItem call into the head whose action is openIdiomWin(); editable is inserted
 * unquoted, so true or false arrive as script booleans, and no width or height is passed.
 */
package com.neusoft.form.engine.extended;

import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public class PIDOM extends DefaultExtendPoint {

	

	public void writeInHead(FormWriter out) throws IOException{
		StringBuffer script = new StringBuffer();
		script.append("getMenuHandler().addMenuItem(\"" + getAttribute("id")
				+ "\"," + getAttribute("editable") + ",\"" + getAttribute("icon") + "\",\""
				+ getAttribute("name") + "\"," + "\"openIdiomWin()\");\n");
		out.writeString(script.toString());
		
	}

	public void writeInBody(FormWriter out) throws IOException {
	}
}
