/*
 * Base for form elements that normalises readOnly, whose name is matched in any case: a value of
 * exactly true or readonly is stored as readonly, and null or any other value removes the
 * property.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.AbstractFigure;
import com.neusoft.form.engine.model.FormElement;

/**
 * 默认的表单元素实现.
 */
public abstract class FormDefaultElement extends AbstractFigure implements FormElement{
	
	public FormDefaultElement(){}
	
	public void setAttribute(String name, Object value){
		if(name.equalsIgnoreCase("readOnly")){
			if(value==null||(!value.equals("true")&&!value.equals("readonly"))){
				propertyInfo.removeProperty(name);
			}else{
				propertyInfo.setValue(name,"readonly");
			}
		}else{
			super.setAttribute(name,value);
		}
	}
}
