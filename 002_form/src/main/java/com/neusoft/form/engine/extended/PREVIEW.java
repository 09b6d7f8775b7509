package com.neusoft.form.engine.extended;

import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

/**
 * Writes one addMenuItem call into the head whose action is previewAll(), with id, icon and name
 * quoted and editable, width and height unquoted; unlike PIDOM it also passes width and height.
 */
public class PREVIEW extends DefaultExtendPoint {
	
	public void writeInHead(FormWriter out) throws IOException{
		StringBuffer script = new StringBuffer();
		script.append("getMenuHandler().addMenuItem(\"" + getAttribute("id")
				+ "\"," + getAttribute("editable") + ",\"" + getAttribute("icon") + "\",\""
				+ getAttribute("name") + "\"," + "\"previewAll()\","
				+ getAttribute("width") + "," + getAttribute("height") + ");\n");
		out.writeString(script.toString());
	}
	public void writeInBody(FormWriter out) throws IOException {
	}
	
	
}
