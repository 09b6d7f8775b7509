/*
 * Adds a print menu item calling printAll(), then records the editable attribute in
 * FORM_OBJECT_POOL under "printable"; both statements go into the head in one writeString call.
 */
package com.neusoft.form.engine.extended;

import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public class PRINT extends DefaultExtendPoint {
	
	public void writeInHead(FormWriter out) throws IOException{
		StringBuffer script = new StringBuffer();
		script.append("getMenuHandler().addMenuItem(\"" + getAttribute("id")
				+ "\"," + getAttribute("editable") + ",\"" + getAttribute("icon") + "\",\"" + getAttribute("name")
				+ "\"," + "\"printAll()\","
				+ getAttribute("width") + "," + getAttribute("height") + ");\n");
		// Unlike the addMenuItem argument, editable is quoted here, so the pool stores a string
		// such as "true".
		script.append("FORM_OBJECT_POOL.put(\"printable\",\"" + getAttribute("editable") + "\");\n");
		out.writeString(script.toString());
	}

	public void writeInBody(FormWriter out) throws IOException {}
}
