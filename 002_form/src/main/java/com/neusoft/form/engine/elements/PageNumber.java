/*
 * Writes a page-number placeholder as a span. Its opening tag is built by hand from the properties
 * and styles flagged for output, and a label inside it holds the "format" text. The span's bounds
 * are the union of its child figures' bounds, moved to the span's own left and top styles.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.CompositeFigure;
import com.neusoft.form.engine.model.FigureEnumeration;
import com.neusoft.form.engine.model.Property;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormWriter;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Enumeration;

/**
 * 页码用span包裹
 *
 */
public class PageNumber extends CompositeFigure{
	private static final long serialVersionUID = 3977294408758802483L;
	public PageNumber(PropertyInfo property,StyleInfo style){
		this.propertyInfo=property;
		this.styleInfo=style;
	}
	public String getTagName(){
		return "span";
		
	}
	public void writeInBody(FormWriter out) throws IOException {
		StringBuffer buff=new StringBuffer();
		buff.append("<");
		buff.append(getTagName());
		buff.append(" ");
		Enumeration keys=propertyInfo.names();
		String value="";
		String name="";
		while(keys.hasMoreElements()){
			name=(String)keys.nextElement();
			Property property=propertyInfo.getProperty(name);
			// Only entries flagged for output are written, and empty values are skipped, so no
			// empty attribute appears.
			if(!property.isOut())continue;
			value=property.getValue();
			if(!value.equals(""))
				buff.append(name+"=\""+value+"\" ");
		}
		buff.append("style=\"");
		keys=styleInfo.names();
		while(keys.hasMoreElements()){
			name=(String)keys.nextElement();
			Property sp=styleInfo.getStyle(name);
			// Styles follow the same rule as properties: not flagged or empty means not written
			// into the style attribute.
			if(!sp.isOut())continue;
			value=sp.getValue();
			if(!value.equals(""))
				buff.append(name+":"+value+";");
		}
		buff.append("\" >");
		buff.append("<label>");
		// Each % followed by one word character is replaced by a space, so "Page %p of %t" becomes
		// "Page   of  " and only the fixed text is shown.
		buff.append(((String)propertyInfo.getValue("format")).replaceAll("%\\w"," "));
		buff.append("</label>");
		buff.append("</");
		buff.append(getTagName());
		buff.append(">");
		out.writeString(buff.toString());
	}
	/**
	 * isClosedTag:判断该元素是否是自闭合元素。
	 */
	public boolean isClosedTag() {
		  
		return true;
	}
	public Rectangle getBounds(){
		// With no children the result is an empty rectangle at the origin, and the left and top
		// styles are not applied.
		if (figureCount() == 0)
			return new Rectangle();
		FigureEnumeration fe = figures();
		Rectangle r = fe.nextFigure().getBounds();
		while (fe.hasMoreElements())
			r.add(fe.nextFigure().getBounds());
		// Only x and y are replaced, while width and height stay from the union; left and top must
		// be plain integers such as "12", or parseInt throws.
		int left=Integer.parseInt((String)getStyle("left"));
		int top=Integer.parseInt((String)getStyle("top"));
		r.x=left;
		r.y=top;
		return r;
	}

}
