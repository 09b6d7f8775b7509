/*
 * Radio button that reuses all CheckBox behavior and only states input as its tag.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;

/**
 * 单选按钮元素，是一个input标签
 *
 */
public class Radio extends CheckBox{
	private static final long serialVersionUID = 3545232552991143475L;
	public Radio(PropertyInfo property,StyleInfo style){
		super(property,style);
	}
	public String getTagName(){
		return "input";
	}
}
