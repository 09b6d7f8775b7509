/*
 * Renders a coordinate widget as a div and starts it from onload script. writeInBody temporarily
 * renames the element to name_div, drops classid and prefixes codebase with the context path. It
 * then delegates to the superclass renderer and restores the name, so writeInOnload, which reads
 * the name from the same PropertyInfo, passes the original name to newGisCoords.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public class GisCoords extends FormDefaultElement {
	private static final long serialVersionUID = 3761975977345036600L;

	public GisCoords(PropertyInfo propertyInfo, StyleInfo styleInfo) {
		this.propertyInfo = propertyInfo;
		this.styleInfo = styleInfo;
		enable=true;
	}

	public String getTagName() {
		return "div";
	}
	
	public void writeInBody(FormWriter out) throws IOException {
		String name = getName();
		
		propertyInfo.setValue("id", name+"_div");
		propertyInfo.setValue("name", name+"_div");
		propertyInfo.removeProperty("classid");
		Object codebase = this.getAttribute("codebase");
		// With no context path configured, the default empty string leaves codebase prefixed by a
		// bare slash.
		propertyInfo.setValue(
				"codebase",
				Configuration.getInstance().getProperty(
						Configuration.CONTEXT_PATH, "")+ "/"
						+ codebase);

		super.writeInBody(out);
		propertyInfo.setValue("name",name);
	}
	 
	public void writeInOnload(FormWriter out) throws IOException {
		String width = (String)styleInfo.getValue("width");
		String height = (String)styleInfo.getValue("height");
		String name = (String)propertyInfo.getValue("name");
		String type= (String)propertyInfo.getValue("flex_type");
		StringBuffer buffer = new StringBuffer();
		// Width and height are inserted unquoted, so they must be numeric for the call to be valid
		// script.
		buffer.append("\n newGisCoords(\""
			+ name + "\",\"" + type + "\","
			+ width + ","
			+ height
			+ ");\n");
		out.writeString(buffer.toString());
	}

}
