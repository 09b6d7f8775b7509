/*
 * Draws a line element as a filled VML polyline that traces the element's bounding box, so a thin
 * box appears as a solid line. The color comes from the color style, else background-color, else
 * black.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.AbstractFigure;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormWriter;

import java.awt.Rectangle;
import java.io.IOException;

public class Line extends AbstractFigure{
	private static final long serialVersionUID = 3689628077844214581L;
	public Line(PropertyInfo property,StyleInfo style){
		this.propertyInfo=property;
		this.styleInfo=style;
	}
	public String getTagName(){
		return "v:rect";
	}
	public void writeInBody(FormWriter out)throws IOException{
		
		Object color=getStyle("color");
		if(color==null)
			color=getStyle("background-color");
		if(color==null)
			color="black";
		
		Rectangle bounds=getBounds();
		
		out.writeString("<v:polyline ");
		// Points run round the box edge in local coordinates; width 100 and height 2 give 0 0 99 0
		// 99 1 0 1 0 0, closing back at the start.
		out.writeString(" points=\"0 0 "+(bounds.width-1)+" 0 "+(bounds.width-1)+" "+(bounds.height-1)+" 0 "+(bounds.height-1)+" 0 0"+"\"");
		out.writeString(" strokecolor=\""+color+"\"");
		out.writeString(" filled=\"true\"");
		out.writeString(" fillcolor=\""+color+"\"");
		out.writeString(" style=\"position:absolute;top:"+bounds.y+";left:"+bounds.x+"\"/>");
		out.writeString("<v:polyline  points=\"0 0\" style=\"position:absolute;top:0;left:0;visibility:hidden;\"/>");
	}
	public boolean isClosedTag() {
		return true;
	}
}
