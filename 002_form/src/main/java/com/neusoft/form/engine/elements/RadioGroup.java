/*
 * Groups radio figures under one span. Before writing, it copies its own name and required
 * attributes to every child and positions each child absolutely. It checks only the child whose
 * value equals the group's value. getBounds is the union of the children, moved to the group's
 * left and top styles.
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

/**
 * 单选按钮组元素，他是一个复合图形，包含多个radio元素，这是个虚拟的元素
 *
 */

public class RadioGroup extends CompositeFigure{
	private static final long serialVersionUID = 3258415049264936757L;
	public RadioGroup(PropertyInfo property,StyleInfo style){
		this.propertyInfo=property;
		this.styleInfo=style;
	}

	/**
	 * 返回元素的标签名称
	 */
	public String getTagName() {

		return "span";
	}

	/**
	 * 设置元素的值
	 * 过程:将String类型的元素值通过propertyInfo放入element中，不在验证元素值的类型；
	 */
	public void setValue(String value) {
		
		setAttribute("value",value);
	}

	/**
	 * 写子元素
	 * 过程:向out中写radio的信息。
	 * 	   
	 */
	public void writeInBody(FormWriter out) throws IOException {
		Object value=getAttribute("value");
		// A null group value becomes empty, so a child whose value is "" would be checked.
		if(value==null)
			value="";
		for(int i=0;i<figureCount();i++){
			Figure f=figureAt(i);
			f.setAttribute("name",getAttribute("name"));
			if(getAttribute("required")!=null)
				f.setAttribute("required",getAttribute("required"));
			f.setStyle("position","absolute");
			// With group value "2" only the child whose value equals "2" is checked; any checked
			// flag left on the other children is removed.
			if(value.equals(f.getAttribute("value"))){
				f.setAttribute("checked","checked");
			}else{
				f.getPropertyInfo().removeProperty("checked");
			}		
		}		
		//将该容器的name属性置空
		setAttribute("name","");
		super.writeInBody(out);
	}
	
	/**
	 * @return 该元素是自合闭合元素，返回true
	 */
	public boolean isClosedTag() {
		return true;
	}
	public Rectangle getBounds(){
		if (figureCount() == 0)
			return new Rectangle();
		FigureEnumeration fe = figures();
		Rectangle r = fe.nextFigure().getBounds();
		while (fe.hasMoreElements())
			r.add(fe.nextFigure().getBounds());
		// left and top must be integer strings; only the origin is replaced, and width and height
		// stay those of the union.
		int left=Integer.parseInt((String)getStyle("left"));
		int top=Integer.parseInt((String)getStyle("top"));
		r.x=left;
		r.y=top;
		return r;
	}
}
