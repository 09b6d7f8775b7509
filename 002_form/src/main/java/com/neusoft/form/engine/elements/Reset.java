/*
 * Reset button that inherits all behavior from Button, adding only its constructor.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;

/**
 * 重置按钮，是button标签
 *
 */
public class Reset extends Button{
	private static final long serialVersionUID = 3978428018165625140L;
	public Reset(PropertyInfo property,StyleInfo style){
		super(property,style);
	}
}
