/*
 * Base figure that keeps its HTML attributes in a PropertyInfo, its CSS in a StyleInfo and its
 * event handlers in a table keyed by lowercase names, and renders itself as one HTML element.
 * writeInBody builds the opening tag from properties marked for output, then the handlers when the
 * figure is enabled, then a style attribute, and writes the children and the closing tag after it.
 * The other write phases only forward to children, and a leaf has none because figures() returns
 * null here. propertyInfo and styleInfo are never assigned in this class, so a subclass must set
 * both before any attribute, style, bounds or write call.
 */
package com.neusoft.form.engine.model;

import com.neusoft.form.engine.util.FormWriter;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class AbstractFigure implements Figure {
	protected PropertyInfo propertyInfo;

	protected StyleInfo styleInfo;

	/**
	 * Holds one script per lowercase event name; repeated handlers for the same event are joined
	 * with ";".
	 */
	protected Hashtable events = new Hashtable();

	private int zOrder;

	protected boolean visible = true;// 图元是否可见

	/**
	 * Starts false, so writeEvents emits no handlers until setEnabled(true) is called.
	 */
	protected boolean enable = false;// 图元是否可编辑

	protected String defaultValue = "";

	protected AbstractFigure() {
	}

	/**
	 * A leaf has no children; the null result makes every forwarding write method skip its loop.
	 */
	public FigureEnumeration figures() {
		return null;
	}

	public String getType() {
		return (String) this.getAttribute("type");
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String value) {
		defaultValue = value;
	}

	public boolean includes(Figure figure) {
		if (figure == this)
			return true;
		return false;
	}

	/**
	 * Each of left, top, width and height must be a plain integer string, e.g. "5", "8", "100",
	 * "20" give Rectangle(5,8,100,20); a value like "10px" or a missing style throws
	 * NumberFormatException.
	 */
	public Rectangle getBounds() {
		int x = Integer.parseInt((String) styleInfo.getValue("left"));
		int y = Integer.parseInt((String) styleInfo.getValue("top"));
		int width = Integer.parseInt((String) styleInfo.getValue("width"));
		int height = Integer.parseInt((String) styleInfo.getValue("height"));
		return new Rectangle(x, y, width, height);
	}

	public String getName() {
		return (String) this.getAttribute("name");
	}

	public void setName(String name) {
		this.setAttribute("name", name);
	}

	public Object getAttribute(String name) {
		return propertyInfo.getValue(name);
	}

	public void setAttribute(String name, Object value) {
		propertyInfo.setValue(name, value);
	}

	public Object getStyle(String name) {
		return this.styleInfo.getValue(name);
	}

	public void setStyle(String name, Object value) {
		// "border" in any case is stored under "border-style", so a later getStyle("border") will
		// not find it.
		if (name.equalsIgnoreCase("border")) {
			this.styleInfo.setValue("border-style", value);
		}
		else {
			this.styleInfo.setValue(name, value);
		}

	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Keeps the flag and the visibility style in step; the empty value used for visible is skipped
	 * by writeInBody, so no visibility rule is rendered.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible) {
			this.setStyle("visibility", "hidden");
		}
		else {
			this.setStyle("visibility", "");
		}
	}

	public boolean isEnabled() {
		return enable;
	}

	/**
	 * When disabled, readonly is set to "readonly"; when enabled, it is set to empty, and
	 * writeInBody does not render empty values.
	 */
	public void setEnabled(boolean enable) {
		this.enable = enable;
		if (!enable) {
			this.setAttribute("readonly", "readonly");
		}
		else {
			this.setAttribute("readonly", "");
		}
	}

	public boolean containAttribute(String name) {
		return propertyInfo.contains(name);
	}

	public boolean containStyle(String name) {
		return styleInfo.contains(name);
	}

	public Enumeration getEventEntries() {
		return events.keys();
	}

	public String getEventSource(String entry) {
		// Lowercases the entry so lookups match the keys that setEventSource stores.
		return (String) this.events.get(entry.toLowerCase());
	}

	public void setEventSource(String entry, String source) {
		// A null or empty source is ignored; a new source is appended to an existing non-empty
		// one, e.g. "a()" then "b()" gives "a();b()".
		if (source == null || source.equals(""))
			return;
		Object original = events.get(entry.toLowerCase());
		if (original != null && !original.equals("")) {
			events.put(entry.toLowerCase(), original + ";" + source);

		}
		else {
			events.put(entry.toLowerCase(), source);
		}

	}

	public void removeEventSource(String entry) {
		events.remove(entry.toLowerCase());
	}

	public int getZOrder() {
		return zOrder;
	}

	public void setZOrder(int z) {
		zOrder = z;
	}

	public PropertyInfo getPropertyInfo() {
		return propertyInfo;
	}

	/**
	 * Does nothing in the base class.
	 */
	public void setValue(String value) {

	}

	public StyleInfo getStyleInfo() {
		return this.styleInfo;
	}

	public void writeInHead(FormWriter out) throws IOException {
		FigureEnumeration fe = this.figures();
		if (fe != null) {
			while (fe.hasMoreElements()) {
				fe.nextFigure().writeInHead(out);
			}
		}
	}

	public void writeInOnload(FormWriter out) throws IOException {
		FigureEnumeration fe = this.figures();
		if (fe != null) {
			while (fe.hasMoreElements()) {
				fe.nextFigure().writeInOnload(out);
			}
		}
	}

	/**
	 * Produces e.g. <tag name="f1" onclick="a()" style="left:5;top:8;"> followed by the children
	 * and </tag>, with attribute and style order set by the PropertyInfo and StyleInfo
	 * enumerations.
	 */
	public void writeInBody(FormWriter out) throws IOException {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<").append(this.getTagName()).append(" ");
		PropertyInfo propertyInfo = this.getPropertyInfo();
		Enumeration names = propertyInfo.names();
		Object value = "";
		String name = "";
		Property property = null;
		while (names.hasMoreElements()) {
			name = (String) names.nextElement();
			property = propertyInfo.getProperty(name);
			// Only properties marked for output with non-empty values become attributes.
			if (property.isOut()) {
				value = property.getValue();
				if (!value.equals("")) {
					buffer.append(name).append("=\"").append(value).append("\" ");
				}
			}
		}
		this.writeEvents(buffer);
		buffer.append("style=\"");
		StyleInfo styleInfo = this.getStyleInfo();
		// When readOnly equals "readOnly" ignoring case, an 80% opacity filter is written into
		// styleInfo itself before the styles are emitted, so it stays on the figure after
		// rendering.
		String readOnly = (String) propertyInfo.getValue("readOnly");
		if ("readOnly".equalsIgnoreCase(readOnly)) {
			styleInfo.setValue("filter", "alpha(opacity=80)");
		}
		names = styleInfo.names();
		Property prop = null;
		while (names.hasMoreElements()) {
			name = (String) names.nextElement();
			prop = styleInfo.getStyle(name);
			if (prop.isOut()) {
				value = prop.getValue();
				if (!value.equals("")) {
					buffer.append(name).append(":").append(value).append(";");
				}
			}

		}
		buffer.append("\">");
		out.writeString(buffer.toString());
		// Children are written between the opening and closing tags, so nesting in the HTML
		// follows the figure tree.
		this.writeChildrenInBody(out);
		out.writeString("</" + this.getTagName() + ">\n");
		buffer = null;
	}

	protected void writeEvents(StringBuffer buffer) throws IOException {
		// Handlers are emitted only for enabled figures, as name="script" pairs in Hashtable key
		// order, which is unspecified.
		if (isEnabled()) {
			Object value = "";
			String name = "";
			Enumeration entries = events.keys();
			while (entries.hasMoreElements()) {
				name = (String) entries.nextElement();
				value = events.get(name);
				buffer.append(name).append("=\"").append(value).append("\" ");
			}
		}
	}

	public void writeAfterBody(FormWriter out) throws IOException {
		FigureEnumeration fe = this.figures();
		if (fe != null) {
			while (fe.hasMoreElements()) {
				fe.nextFigure().writeAfterBody(out);
			}
		}
	}

	public void writeChildrenInBody(FormWriter out) throws IOException {
		FigureEnumeration fe = this.figures();
		if (fe != null) {
			while (fe.hasMoreElements()) {
				fe.nextFigure().writeInBody(out);
			}
		}
	}

	public void writeInOnSubmit(StringBuffer code) throws IOException {
		FigureEnumeration fe = this.figures();
		if (fe != null) {
			while (fe.hasMoreElements()) {
				fe.nextFigure().writeInOnSubmit(code);
			}
		}
	}

	public boolean isClosedTag() {
		return false;
	}

	public boolean isPinterValue() {
		return false;
	}
}
