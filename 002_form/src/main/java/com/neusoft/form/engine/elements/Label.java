/*
 * Renders a label whose body is the "value" attribute, and before the inherited writer runs, adds
 * styles that make one line fill the height and clip overflow with an ellipsis.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.AbstractFigure;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

/**
 * Label元素，是一个label元素
 *
 */
public class Label extends AbstractFigure {
	private static final long serialVersionUID = 3691035457005696821L;
	public Label(PropertyInfo property,StyleInfo style){
		this.propertyInfo=property;
		this.styleInfo=style;
	}
	@Override
	public String getTagName() {
		return "label";
	}
	public void writeChildrenInBody(FormWriter out) throws IOException {
		Object value=getAttribute("value");
		if(value==null)
			value="";
		// Spaces become &#160; so HTML keeps runs of spaces; a null value gives an empty body.
		value=((String)value).replaceAll(" ","&#160;");
		out.writeString((String)value);
	}

	@Override
	public void writeInBody(FormWriter out) throws IOException {
		setStyle("line-height", getStyle("height")+"px");
		setStyle("text-overflow","ellipsis");
		setStyle("overflow","hidden");
		super.writeInBody(out);
	}
	public boolean isClosedTag() {
		return true;
	}
}
