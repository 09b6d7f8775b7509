/*
 * Renders a file upload field as an input tag whose value is kept in the value attribute;
 * isPinterValue returns true for it.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;

/**
 * 文件上传域
 */
public class File extends FormDefaultElement{
	
	private static final long serialVersionUID = 4050204154389804088L;

	public File(PropertyInfo propertyInfo, StyleInfo styleInfo) {
		this.propertyInfo = propertyInfo;
		this.styleInfo = styleInfo;
	}
	
	public String getTagName() {
		return "input";
	}
	
	public void setValue(String value) {
		setAttribute("value",value);
	}
	
	public boolean isPinterValue(){
		return true;
	}
}
