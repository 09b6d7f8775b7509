/*
 * Writes two head-script lines. The first adds a menu item that calls formComplete(), using the
 * id, editable, icon, name, width and height attributes. The second records the editable value
 * under "saveable" in FORM_OBJECT_POOL. The body writes nothing.
 */
package com.neusoft.form.engine.extended;

import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public class SAVE extends DefaultExtendPoint {
	
	public void writeInHead(FormWriter out) throws IOException{
		StringBuffer script = new StringBuffer();
		script.append((new StringBuffer("getMenuHandler().addMenuItem(\"")).append(getAttribute("id")).
				append("\",").append(getAttribute("editable")).append(",\"").append(getAttribute("icon")).append("\",\"").append(getAttribute("name")).
				append("\",").append("\"formComplete()\",").
				append(getAttribute("width")).append(",").append(getAttribute("height")).append(");\n").toString());
		// The flag is written as a quoted string, for example
		// FORM_OBJECT_POOL.put("saveable","false"); and it is written "null" when editable is
		// unset.
		script.append((new StringBuffer("FORM_OBJECT_POOL.put(\"saveable\",\"").append(getAttribute("editable")).append("\");\n").toString()));
		out.writeString(script.toString());
	}
	public void writeInBody(FormWriter out) throws IOException {
	}
}
