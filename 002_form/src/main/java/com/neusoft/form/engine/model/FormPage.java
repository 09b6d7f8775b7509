/*
 * Models one form page as a div whose children are the page's controls. It is a Graph, so
 * FormModel can add it as a page. Before the superclass writes the div, it turns the bgcolor,
 * background and background_repeat properties into inline styles. Its bounds are the union of its
 * children's bounds.
 */
package com.neusoft.form.engine.model;

import com.neusoft.form.engine.util.FormWriter;

import java.awt.Rectangle;
import java.io.IOException;

public class FormPage extends CompositeFigure implements Graph{

	private static final long serialVersionUID = 3257284734131254585L;

	public FormPage(PropertyInfo propertyInfo, StyleInfo styleInfo) {
		this.propertyInfo = propertyInfo;
		this.styleInfo = new StyleInfo();
	}

	public String getTagName() {
		return "div";
	}

	public Rectangle getBounds() {
		if(fFigures.size()>0){
			FigureEnumeration fe = figures();
			// The first child's rectangle seeds the union and each later child enlarges it; a page
			// with no children gives a 0×0 rectangle at the origin.
			Rectangle bounds = fe.nextFigure().getBounds();
			while (fe.hasMoreElements())
				bounds.add(fe.nextFigure().getBounds());
			return bounds;
		}else{
			return new Rectangle(0,0,0,0);
		}
	}

	public void writeInHead(FormWriter out) throws IOException {
		FigureEnumeration fe = this.figures();
		if (fe != null) {
			while (fe.hasMoreElements())
				fe.nextFigure().writeInHead(out);
		}
	}

	public void writeInBody(FormWriter out) throws IOException {
		Object bgcolor = this.propertyInfo.getValue("bgcolor");
		Object repeat = this.propertyInfo.getValue("background_repeat");

		if (bgcolor != null)
			this.setStyle("background-color", bgcolor);

		// An image name such as "bg.gif" with session "S1" becomes
		// url(unieap/pages/form/temp/form_cache/S1/bg.gif). The repeat style is set only when an
		// image is set.
		Object bgImage = this.propertyInfo.getValue("background");
		if (bgImage != null && !bgImage.equals("")) {
			bgImage = "unieap/pages/form/temp/form_cache/"
					+ out.getSession().getId() + "/"
					+ bgImage;
			this.setStyle("background-image", "url(" + bgImage + ")");
			this.setStyle("background-repeat", repeat);
		}

		super.writeInBody(out);
	}
	public boolean isClosedTag()
	{
		return true;
	}
}
