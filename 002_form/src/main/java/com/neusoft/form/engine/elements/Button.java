/*
 * Renders an input element whose value attribute holds the given value, with text ellipsis set at
 * construction. Enabling removes the disabled attribute and disabling adds it.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;

public class Button extends FormDefaultElement {

	private static final long serialVersionUID = 3762248651916719152L;

	public Button(PropertyInfo propertyInfo, StyleInfo styleInfo) {
		this.propertyInfo = propertyInfo;
		this.styleInfo = styleInfo;
		this.styleInfo.setValue("text-overflow", "ellipsis");
	}

	public String getTagName() {
		return "input";
	}

	public void setValue(String value) {
		setAttribute("value", value);
	}
	
	/**
	 * The flag and the disabled attribute are kept in step, so the written markup matches
	 * isEnabled.
	 */
	public void setEnabled(boolean enable) {
		this.enable = enable;
		if (!enable) {
			setAttribute("disabled", "disabled");
		} else {
			propertyInfo.removeProperty("disabled");
		}
	}
}
