/*
 * Submit button that inherits all behavior from Button, adding only its constructor.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;

/**
 * 提交按钮，是button标签
 *
 */
public class Submit extends Button{
	private static final long serialVersionUID = 3257847662610100529L;
	public Submit(PropertyInfo property,StyleInfo style){
		super(property,style);
	}
}
