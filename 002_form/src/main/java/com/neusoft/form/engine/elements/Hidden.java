package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.AbstractFigure;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;

/**
 * <p>Description: Hidden field</p>
 */
public class Hidden extends AbstractFigure {
	/**
	 * Extends AbstractFigure directly, so FormDefaultElement's readOnly handling does not apply
	 * here.
	 */
	private static final long serialVersionUID = 3691035491332075825L;

	/**
	 * Creates a hidden field.
	 *
	 * @param propertyInfo a Set of properties
	 * @param styleInfo a Set of style properties
	 */
	public Hidden(PropertyInfo propertyInfo, StyleInfo styleInfo) {
		this.propertyInfo = propertyInfo;
		this.styleInfo = styleInfo;
	}

	public String getTagName() {
		return "input";
	}

	/**
	 * The value is stored as the "value" attribute of the input.
	 */
	public void setValue(String value) {
		setAttribute("value",value);
	}
}
