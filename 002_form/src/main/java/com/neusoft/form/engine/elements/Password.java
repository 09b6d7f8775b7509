/*
 * Password input that normalizes readOnly and maxLength as they are set, and takes a read-only
 * field out of tab order when it is written.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

/**
 * 密码框元素，input标签
 *
 */
public class Password extends FormDefaultElement{
	private static final long serialVersionUID = 3256725099859292722L;
	public Password(PropertyInfo property,StyleInfo style){
		this.propertyInfo=property;
		this.styleInfo=style;
	}
	public String getTagName(){
		return "input";
	}
	public void setValue(String value){
		setAttribute("value",value);
	}
	public void setAttribute(String name,Object value){
		// readOnly is kept only for "true" or "readonly", stored as "readonly"; any other value,
		// null included, removes it.
		if(name.equalsIgnoreCase("readOnly")){
			if(value!=null&&(value.equals("true")||value.equals("readonly")))
				super.setAttribute(name,"readonly");
			else
				propertyInfo.removeProperty(name);
		}else if(name.equalsIgnoreCase("maxLength")){
			// A maxLength of "-1" removes the property instead of writing a limit.
			if(value!=null&&value.equals("-1"))
				propertyInfo.removeProperty(name);
			else
				super.setAttribute(name, value);
		}else{
			super.setAttribute(name,value);
		}	
	}
	public void writeInBody(FormWriter out) throws IOException {
		// A read-only field gets tabindex -1, so keyboard tabbing skips it.
		if(propertyInfo.contains("readOnly"))
			propertyInfo.setValue("tabindex","-1");
		super.writeInBody(out);
	}
}
