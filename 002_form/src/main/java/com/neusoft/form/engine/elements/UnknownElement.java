/*
 * An element whose tag name is whatever its "type" attribute holds, so the tag is set at run time.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;

public class UnknownElement extends FormDefaultElement {
	private static final long serialVersionUID = 3257005466767995189L;

    public UnknownElement(PropertyInfo propertyInfo,StyleInfo styleInfo){
		this.propertyInfo=propertyInfo;
		this.styleInfo=styleInfo;
    }

	public String getTagName() {
		// Returns null if no "type" attribute has been set.
		return (String)getAttribute("type");
	}

}
