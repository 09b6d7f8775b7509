/*
 * Renders a date field as a span holding a read-only input and a calendar icon, which opens a
 * picker popup when the field is usable. setValue and setAttribute normalise the value, and
 * setStyle shrinks the width to leave room for the icon. writeInBody lays out the span with the
 * positioning styles and reformats the value using the format attribute. It then writes the
 * input's attributes, styles and events, and finally the icon.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.Property;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.ConvertionUtil;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;

public class Calendar extends FormDefaultElement {

	private static final long serialVersionUID = 4120852144455693363L;

	public Calendar(PropertyInfo propertyInfo, StyleInfo styleInfo) {
		this.propertyInfo = propertyInfo;
		this.styleInfo = styleInfo;
	}

	public String getTagName() {
		return "input";
	}

	public void setValue(String value) {
		super.setAttribute("value", value);
	}

	/**
	 * 绑定的值已转义（setValue）；表单定义中不是日期的默认值在这里转义一次，日期留待显示时格式化。
	 */
	public void setAttribute(String name, Object value) {
		// The value is parsed as a date with ConvertionUtil; anything that does not parse to a
		// Date is escaped now, while dates stay raw so they can be reformatted at render time.
		if (name.equalsIgnoreCase("value") && !(ConvertionUtil.toObject((String) value, Types.DATE, true) instanceof Date)) {
			super.setAttribute(name, ConvertionUtil.escape((String) value));
		} else {
			super.setAttribute(name, value);
		}
	}

	public void setStyle(String name, Object value) {
		// The width must be a numeric string or Integer.parseInt throws; 18 is taken off for the
		// 17-pixel icon, so "120" becomes "102".
		if (name.equalsIgnoreCase("width")) {
			int width = Integer.parseInt((String) value);
			super.setStyle("width", String.valueOf((width - 18)));
		} else {
			super.setStyle(name, value);
		}
	}

	public void writeInBody(FormWriter out) throws IOException {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<span ");
		buffer.append("style=\"");
		// Position, left and top go on the outer span so the input and icon move together; a
		// relative position is not copied.
		Property prop = styleInfo.getStyle("position");
		if (prop.isOut() && !"relative".equalsIgnoreCase(prop.getValue())) {
			buffer.append("position:");
			buffer.append(prop.getValue());
		}
		prop = styleInfo.getStyle("left");
		if(prop.isOut()) {
			buffer.append(";left:");
			buffer.append(prop.getValue());
		}
		prop = styleInfo.getStyle("top");
		if(prop.isOut()) {
			buffer.append(";top:");
			buffer.append(prop.getValue());
		}
		if (!isVisible()) {
			buffer.append(";visibility:hidden");
		}
		buffer.append("\">");
		
		// The read-only state is read before readonly is forced onto the input below, so it
		// reflects the element's own setting; the input itself is always read-only, so dates are
		// entered through the picker.
		boolean readonly = isReadOnly();
		String tabindex = "";
		setAttribute("readonly", "readonly");
		setAttribute("type", "calendar");
		Object value = getAttribute("value");
		if (value != null && !value.equals("")) {
			// A value equal to the literal marker string is replaced by the current time. Any
			// other value is parsed and rewritten in the display format. A parse failure is
			// printed and leaves the stored value unchanged.
			if ((value).equals("当前日期")) {
				value = format(java.util.Calendar.getInstance().getTime());
				propertyInfo.setValue("value", value);
			} else {
				try {
					Date date = (Date)ConvertionUtil.toObject((String)value, Types.DATE, true);
					propertyInfo.setValue("value", format(date));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		buffer.append("<");
		buffer.append(getTagName());
		buffer.append(" ");
		
		PropertyInfo propertyInfo = getPropertyInfo();
		// The original tabindex is saved and the input gets -1, which takes it out of tab order;
		// the saved value is put on the icon below when the picker is active.
		tabindex = (String)propertyInfo.getValue("tabindex");
		propertyInfo.setValue("tabindex", "-1");
		Enumeration names = propertyInfo.names();
		String name = "";
		value = "";
		while (names.hasMoreElements()) {
			name = (String) names.nextElement();
			Property property = propertyInfo.getProperty(name);
			if (!property.isOut()) {
				continue;
			}
			value = property.getValue();
			if (!value.equals("")) {
				buffer.append(name + "=\"" + value + "\" ");
			}
		}
				
		buffer.append("style=\"");
		StyleInfo styleInfo = getStyleInfo();
		// Positioning is switched off for the input because the span already carries it.
		styleInfo.setOut("position", false);
		styleInfo.setOut("left", false);
		styleInfo.setOut("top", false);
		names = styleInfo.names();
		String readOnly = (String) propertyInfo.getValue("readOnly");
		// A readOnly attribute equal to "readOnly", ignoring case, adds an 80 percent opacity
		// filter to the input.
		if ("readOnly".equalsIgnoreCase(readOnly)) {
			styleInfo.setValue("filter", "alpha(opacity=80)");
		}

		while (names.hasMoreElements()) {
			name = (String) names.nextElement();
			prop = styleInfo.getStyle(name);
			if (!prop.isOut()) {
				continue;
			}
			value = prop.getValue();
			if (!value.equals("")) {
				buffer.append(name + ":" + value + ";");
			}
		}
		buffer.append("\" ");
		// Event handlers are written only when the element is enabled.
		if (isEnabled()) {
			Enumeration entries = events.keys();
			while (entries.hasMoreElements()) {
				name = (String) entries.nextElement();
				value = events.get(name);
				buffer.append(name + "=\"" + value + "\" ");
			}
		}
		buffer.append("/>");
		buffer.append("<img type=\"calendar\" onfocus=\"drawFocusRect(this,this" + ".type)\" src=\"");
		buffer.append(Configuration.getInstance().getContext() + "unieap/pages/form/data/images/calendar.gif\" width=\"17\" height=\"17\"");
		// When read-only or disabled, the icon is dimmed to 50 percent opacity and gets no click
		// handler. Otherwise clicking calls popFormCalendar with the element name twice and
		// returns false.
		if (readonly || !isEnabled()) {
			buffer.append(" style=\"cursor:hand;filter:alpha(opacity=50)\"");
		} else {
			buffer.append(" tabindex= \"" + tabindex + "\"");
			buffer.append(" style=\"cursor:hand;\" onclick=\"popFormCalendar('");
			buffer.append(getName() + "','");
			buffer.append(getName() + "');");
			buffer.append("return false\" ");
		}
		buffer.append("/></span>");
		out.writeString(buffer.toString());
	}
	
	private boolean isReadOnly() {
		String readonly = (String) getAttribute("readonly");
		if (readonly == null) readonly = "false";
		if (readonly.equalsIgnoreCase("true") || readonly.equalsIgnoreCase("readonly")) {
			return true;
		}
		return false;
	}
	
	private String format(Date date) {
		// Without a format attribute, or with an empty one, dates are formatted with the pattern
		// yyyy-MM-dd HH:mm:ss.
		Object format = getAttribute("format");
		if (format == null || format.equals("")) {
			format = "yyyy-MM-dd HH:mm:ss";
		}
		return ConvertionUtil.formDate(date, (String) format);
		
	}
}
