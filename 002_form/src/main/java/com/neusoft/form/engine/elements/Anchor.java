/*
 * Renders a figure as a closed "a" element whose body text is the "value" attribute, and forces
 * single-line, clipped text before the inherited body writer emits the styles.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.AbstractFigure;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public class Anchor extends AbstractFigure {

	private static final long serialVersionUID = 3978143253344367672L;

	public Anchor(PropertyInfo propertyInfo, StyleInfo styleInfo) {
		this.propertyInfo = propertyInfo;
		this.styleInfo = styleInfo;
	}

	public String getTagName() {
		return "a";
	}

	public void writeChildrenInBody(FormWriter out) throws IOException {
		out.writeString((String) getAttribute("value"));
	}

	public void writeInBody(FormWriter out) throws IOException {
		// The line height is the height style plus "px", so a height of 20 gives "20px" and one
		// line of text fills the box. These styles must be set before super.writeInBody, which
		// writes them out.
		setStyle("line-height", getStyle("height") + "px");
		setStyle("text-overflow", "ellipsis");
		setStyle("overflow", "hidden");
		super.writeInBody(out);
	}

	public boolean isClosedTag() {
		return true;
	}

}
