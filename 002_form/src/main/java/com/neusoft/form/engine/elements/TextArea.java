package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public class TextArea extends FormDefaultElement {
	private static final long serialVersionUID = 4049077154954491189L;

	public TextArea(PropertyInfo propertyInfo,StyleInfo styleInfo){
		this.propertyInfo=propertyInfo;
		this.styleInfo=styleInfo;
	}
    public String getTagName() {
    	return "textarea";
    }
    
    public void setValue(String value) {
        super.setAttribute("value",value);
    }

    /**
     * The value is written as element text, not as an attribute. It is HTML-ready: a bound value
     * comes escaped, and the default text of the form definition is escaped in setAttribute.
     */
    public void writeChildrenInBody(FormWriter out) throws IOException {
        String value = (String)getAttribute("value");
        if (value != null) 
            out.writeString(value);
    }   

    /**
     * Escapes only &, < and >, so "a<b & c" becomes "a&lt;b &amp; c"; quotes pass through
     * unchanged.
     */
    private static String escapeText(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    public void setAttribute(String name, Object value) {
		// Only "true" or "readonly" keep the property, stored as "readonly"; any other value,
		// including null, removes it.
		if (name.equalsIgnoreCase("readOnly")) {
			if (value!=null && (value.equals("true") || value.equals("readonly")) )
				propertyInfo.setValue(name,"readonly");
			else
				propertyInfo.removeProperty(name);
		}
		else if (name.equalsIgnoreCase("value")) {
			super.setAttribute(name, escapeText((String)value));
		}
		else if (name.equalsIgnoreCase("maxLength")) {
			// A maxLength of "-1" removes the property instead of storing it.
			if (value!=null && value.equals("-1"))
				propertyInfo.removeProperty(name);
			else
				super.setAttribute(name, value);
		}
		else
			super.setAttribute(name, value);
	}
	public boolean isClosedTag() {
		return true;
	}
	public void writeInBody(FormWriter out) throws IOException{
		// Read-only areas get tabindex -1 before the properties are written.
		if(this.propertyInfo.contains("readOnly"))this.propertyInfo.setValue("tabindex","-1");
		super.writeInBody(out);
	}
}
