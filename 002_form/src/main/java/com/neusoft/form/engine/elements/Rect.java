/*
 * Draws an unfilled VML rectangle outline at the element's bounds. Stroke weight comes from
 * border-width, default 1, written with a px suffix. Stroke color comes from border-color, default
 * black.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.AbstractFigure;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormWriter;

import java.awt.Rectangle;
import java.io.IOException;

public class Rect extends AbstractFigure{
	private static final long serialVersionUID = 3546920290354345008L;
	public Rect(PropertyInfo property,StyleInfo style){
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
		
		// border-width is cast to String, so a value of 2 is written as strokeweight="2px".
		String strokeweight=(String)getStyle("border-width");
		if(strokeweight==null)
			strokeweight="1";
		String strokecolor=(String)getStyle("border-color");
		if(strokecolor==null)
			strokecolor="black";
		
		Rectangle bounds=getBounds();
		
		out.writeString("<v:rect filled=\"false\"");
		out.writeString(" stroke=\"true\"");
		out.writeString(" strokecolor=\""+strokecolor+"\"");
		out.writeString(" strokeweight=\""+strokeweight+"px\"");
		// Position and size come straight from getBounds; bounds 10,20,100,50 give
		// top:20;left:10;width:100;height:50.
		out.writeString(" style=\"position:absolute;top:"+bounds.y+";left:"+bounds.x+";width:"+bounds.width+";height:"+bounds.height+"\"/>");

	}
}
