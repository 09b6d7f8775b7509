/*
 * Renders multi-line text as a td cell wrapped in a one-row table that carries the position and
 * the printable flag. Newlines in the text become <br/> and spaces become &#160;. The wrapper is
 * written first, and then the cell's position styles are switched off so the inherited writer does
 * not place the cell a second time inside the table.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.AbstractFigure;
import com.neusoft.form.engine.model.Property;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public class Paragraph extends AbstractFigure{
	private static final long serialVersionUID = 3256439226869495859L;
	public Paragraph(PropertyInfo property,StyleInfo style){
		this.propertyInfo=property;
		this.styleInfo=style;
	}
	public String getTagName(){
		return "td";
	}
	public void writeChildrenInBody(FormWriter out) throws IOException {
		Object value=getAttribute("value");
		if(value==null)
			value="";
		value=((String)value).replaceAll("\n", "<br/>");
		value=((String)value).replaceAll(" ","&#160;");
		out.writeString((String)value);
	}
	public void writeInBody(FormWriter out) throws IOException {
		setStyle("text-overflow","ellipsis");
		setStyle("overflow","hidden");
		setStyle("word-wrap","break-word");
		Property posx=styleInfo.getStyle("left");
		Property posy=styleInfo.getStyle("top");
		Property position=styleInfo.getStyle("position");
		String pos="";
		// Position is copied onto the table only when left is flagged for output; left, top and
		// position must all exist, because each is dereferenced.
		if(posx.isOut())
			pos="style=\"position:"+position.getValue()+";left:"+posx.getValue()+";top:"+posy.getValue()+"\"";
		Property printable=propertyInfo.getProperty("printable");
		String print="";
		if(printable!=null)
			print=printable.getValue();
		// Removing printable keeps it on the table only, not on the inner td; a missing property
		// gives printable="".
		propertyInfo.removeProperty("printable");
		out.writeString("<table type=\"paragraph\" printable=\""+print+"\" "+pos+" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr>");
		posx.setOut(false);
		posy.setOut(false);
		position.setOut(false);
		super.writeInBody(out);
		out.writeString("</tr></table>\n");
	}

	public boolean isClosedTag() {
		return true;
	}
}
