/*
 * Renders a header as a closed span around child figures, forcing each child to absolute
 * positioning, and reports bounds as the union of its children placed at the header's own left and
 * top.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.CompositeFigure;
import com.neusoft.form.engine.model.Figure;
import com.neusoft.form.engine.model.FigureEnumeration;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormWriter;

import java.awt.Rectangle;
import java.io.IOException;

public class Header extends CompositeFigure {
	private static final long serialVersionUID = 3977294408758802483L;

	public Header(PropertyInfo propertyInfo, StyleInfo styleInfo) {
		this.propertyInfo = propertyInfo;
		this.styleInfo = styleInfo;
	}

	public String getTagName() {
		return "span";
	}

	public void writeInBody(FormWriter out) throws IOException {
		Object value = getAttribute("value");
		if(value==null) value="";
		
		// Every child is set to absolute before the parent writes it, and that style stays on the
		// child.
		for (int i = 0; i < figureCount(); i++) {
			Figure f = figureAt(i);
			f.setStyle("position","absolute");
		}
		
		super.writeInBody(out);
	}

	public boolean isClosedTag() {
		return true;
	}
	
	/**
	 * 重写包围盒计算
	 */
	public Rectangle getBounds(){
		// Width and height come from the union of the child bounds, while x and y become the
		// header's left and top, which must be integer strings. Children at (5,5) 10×10 and (5,25)
		// 10×5 give a 10×25 box.
		if(figureCount()==0){
			return new Rectangle();
		}
		FigureEnumeration fe = figures();
		Rectangle r = fe.nextFigure().getBounds();
		while(fe.hasMoreElements()){
			r.add(fe.nextFigure().getBounds());
		}
		
		int left = Integer.parseInt((String)getStyle("left"));
		int top = Integer.parseInt((String)getStyle("top"));
		r.x=left;
		r.y=top;
		
		return r;
	}
}
