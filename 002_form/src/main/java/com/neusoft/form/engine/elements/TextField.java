/*
 * Renders an input element and normalizes three attributes on the way in. readOnly becomes
 * "readonly" or is removed. validateExpr has its double quotes turned into single quotes. A
 * maxLength of "-1" is dropped. setValue uses this same path, and read-only fields get tabindex -1
 * when written.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public class TextField extends FormDefaultElement {
	
	private static final long serialVersionUID = 4050201955366220592L;

	public TextField(PropertyInfo propertyInfo,StyleInfo styleInfo){
		this.propertyInfo=propertyInfo;
		this.styleInfo=styleInfo;
	}
    public String getTagName() {
    	return "input";
    }
    
    public void setValue(String value) {
        
        setAttribute("value", value);
    }
    
	public void setAttribute(String name,Object value){
		if(name.equalsIgnoreCase("readOnly")){
			if(value!=null && (value.equals("true") || value.equals("readonly")))
				propertyInfo.setValue(name,"readonly");
			else
				propertyInfo.removeProperty(name);
		}
		else if(name.equalsIgnoreCase("validateExpr")){
			if(value!=null)
				propertyInfo.setValue(name,value.toString().replaceAll("\"","'"));
			else
				propertyInfo.removeProperty(name);
		}
		else if (name.equalsIgnoreCase("maxLength")) {
			// "-1" removes the limit. Other values, null included, reach the superclass as given.
			if (value!=null && value.equals("-1"))
				propertyInfo.removeProperty(name);
			else
				super.setAttribute(name, value);
		}
		else
			super.setAttribute(name,value);
	}
	public void writeInBody(FormWriter out) throws IOException{
		// Must precede super.writeInBody so the tabindex is written with the tag.
		if(this.propertyInfo.contains("readOnly"))this.propertyInfo.setValue("tabindex","-1");
		super.writeInBody(out);
	}
	
}
