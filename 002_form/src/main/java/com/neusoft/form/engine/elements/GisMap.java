/*
 * Renders a map area as a div whose id is its name, then emits inline script that draws a
 * CoordDiagram for it. Any error from the drawing is caught and ignored, so the rest of the page's
 * script keeps running.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public class GisMap extends FormDefaultElement {
	private static final long serialVersionUID = 3761975977345036600L;

	public GisMap(PropertyInfo propertyInfo, StyleInfo styleInfo) {
		this.propertyInfo = propertyInfo;
		this.styleInfo = styleInfo;
		enable=true;
	}

	public String getTagName() {
		return "div";
	}
	
	public void writeInBody(FormWriter out) throws IOException
	{
		propertyInfo.setValue("id",getAttribute("name"));
		
		super.writeInBody(out);
		
		out.writeString("\n<script>try{new CoordDiagram('"
		  + getName()
		  + "','',16).draw();}catch(e){}</script>\n");			
	}

}
