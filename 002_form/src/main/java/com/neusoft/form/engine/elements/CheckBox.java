/*
 * Renders a checkbox with a caption label inside a positioned span, with box and label ordered by
 * the textposition attribute. setValue and checked decide the checked state from the bound value
 * and the checked attribute, and setEnabled keeps the disabled attribute in step. writeInBody
 * writes the span, then calls writeBox and writeLabel, which change the element's property and
 * style info while writing.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.Property;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormConstants;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;
import java.util.Enumeration;

public class CheckBox extends FormDefaultElement {

	private static final long serialVersionUID = 3258407314045415985L;

	public CheckBox(PropertyInfo propertyInfo, StyleInfo styleInfo) {
		this.propertyInfo = propertyInfo;
		this.styleInfo = styleInfo;
	}

	public String getTagName() {
		return "input";
	}
	
	public void setValue(String value) {
		// The box is checked only when the bound value equals the default value; a null, empty or
		// different value leaves the checked property as it was.
		if ((value != null) && !value.equals("") && value.equals(getDefaultValue())) {
			propertyInfo.setValue("checked", "checked");
		}
	}

	public void setEnabled(boolean enable) {
		this.enable = enable;
		if (!enable) {
			setAttribute("disabled", "disabled");
		} else {
			propertyInfo.removeProperty("disabled");
		}
	}

	public void writeInBody(FormWriter out) throws IOException {
		String textPosition = (String) getAttribute("textposition");
		StringBuffer buffer = new StringBuffer();
		buffer.append("<span ");
		buffer.append("style=\"");
		Object value = getStyle("position");
		// The wrapper span carries position, coordinates, background, visibility and size; top is
		// written only together with left, when left is marked for output.
		if (value != null && !value.equals("")) {
			buffer.append("position:");
			buffer.append(value);
		}
		if (styleInfo.getStyle("left").isOut()) {
			buffer.append(";left:");
			buffer.append(getStyle("left"));
			buffer.append(";top:");
			buffer.append(getStyle("top"));
		}
		buffer.append(";background-color:");
		buffer.append(getStyle("background-color"));
		if(!isVisible()) {
			buffer.append(";visibility:hidden");
		}
		buffer.append(";width:");
		buffer.append(getStyle("width"));
		buffer.append(";height:");
		buffer.append(getStyle("height"));
		buffer.append("\">");
		out.writeString(buffer.toString());
		
		
		// These styles are switched off so the label written next does not repeat the span's
		// positioning or visibility.
		styleInfo.setOut("left", false);
		styleInfo.setOut("top", false);
		styleInfo.setOut("position", false);
		styleInfo.setOut("visibility", false);
		// The textposition attribute must be present; TEXT_RIGHT puts the box first, and any other
		// value puts the label first.
		if (textPosition.equals(FormConstants.TEXT_RIGHT)) {
			writeBox(out);
			writeLabel(out);
		} else {
			writeLabel(out);
			writeBox(out);
		}
		out.writeString("</span>\n");
	}

	private void writeBox(FormWriter out) throws IOException {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<");
		buffer.append(getTagName());
		buffer.append(" ");
		PropertyInfo propertyInfo = getPropertyInfo();
		Enumeration names = propertyInfo.names();
		// The checked property is removed unless checked() sees "checked" or "true".
		if (!checked()) {
			propertyInfo.removeProperty("checked");
		}
		Object value = "";
		String name = "";
		value = propertyInfo.getValue("readOnly");
		// A read-only box is written as disabled instead, since the HTML readonly attribute does
		// not stop a checkbox from being toggled.
		if (value != null && (value.equals("true") || value.equals("readonly"))) {
			propertyInfo.setValue("disabled", "disabled");
			propertyInfo.removeProperty("readonly");
		}		
		// The value attribute is set to the default value, the same value setValue compares
		// against.
		propertyInfo.setValue("value", getDefaultValue());
		while (names.hasMoreElements()) {
			name = (String) names.nextElement();
			value = (String) propertyInfo.getValue(name);
			if (value.equals("")) continue;
			buffer.append(name + "=\"" + value + "\" ");
		}
		// Events are written whether or not the box is enabled; blocking input is left to the
		// disabled attribute.
		Enumeration entries = events.keys();
		while (entries.hasMoreElements()) {
			name = (String) entries.nextElement();
			value = events.get(name);
			buffer.append(name + "=\"" + value + "\" ");
		}
		buffer.append("style=\"");
		buffer.append("background-color:" + styleInfo.getValue("background-color"));
		buffer.append("\"");
		buffer.append("/>");
		out.writeString(buffer.toString());
	}

	private void writeLabel(FormWriter out) throws IOException {
		StringBuffer buffer = new StringBuffer();
		Object oldWidth = styleInfo.getValue("width");
		Property printable = propertyInfo.getProperty("printable");
		String print = "";
		if (printable != null) print = printable.getValue();
		// The width must be numeric; 25 is taken off for the box, so a width of "100" gives the
		// label 75, and the old width is restored after writing.
		int width = Integer.parseInt((String) styleInfo.getValue("width"));
		styleInfo.setValue("width", String.valueOf((width - 25)));
		buffer.append("<label printable=\"" + print + "\"");
		buffer.append(" style=\"");
		StyleInfo styleInfo = getStyleInfo();
		// Line height equals the height in pixels, so "20" becomes "20px", which centres one line
		// of caption vertically; overflowing text is clipped with an ellipsis. These three styles
		// stay set after the call.
		styleInfo.setValue("line-height",getStyle("height") + "px");
		styleInfo.setValue("text-overflow", "ellipsis");
		styleInfo.setValue("overflow", "hidden");
		Enumeration names = styleInfo.names();
		String name = "";
		Object value = "";
		while (names.hasMoreElements()) {
			name = (String) names.nextElement();
			Property prop = styleInfo.getStyle(name);
			if (!prop.isOut()) continue;
			value = prop.getValue();
			if (!value.equals("")) {
				buffer.append(name + ":" + value + ";");
			}
		}
		buffer.append("\"");
		buffer.append(">");
		value = getAttribute("caption");
		if (value == null) value = "";
		// Spaces become non-breaking entities so runs of spaces are kept in the HTML output.
		value = ((String) value).replaceAll(" ", "&#160;");
		buffer.append(value);
		buffer.append("</label>");
		out.writeString(buffer.toString());
		styleInfo.setValue("width", oldWidth);
	}
	
	public boolean checked() {
		String checked = (String) getAttribute("checked");
		// Both "checked" and "true" count, ignoring case; null or anything else means unchecked.
		if (checked != null && (checked.equalsIgnoreCase("checked") || checked.equalsIgnoreCase("true"))) {
			return true;
		}
		return false;
	}
}
