/*
 * Renders an electronic seal field as a positioned div holding a seal object and a hidden input
 * with the signed data, and wires page script around it. writeInHead binds handlers to four events
 * of the seal object. writeAfterBody loads an existing seal. writeInOnSubmit adds a check that
 * stops submission when verifySeal fails. Every script addresses the object as the field name plus
 * _object, so that suffix must match the id written in writeInBody.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

/**
 * 电子印章域定义
 * 
 */
public class GDCASignature extends FormDefaultElement {

	public GDCASignature(PropertyInfo propertyInfo, StyleInfo styleInfo) {
		this.propertyInfo = propertyInfo;
		this.styleInfo = styleInfo;
		enable = true;
	}

	private static final long serialVersionUID = 1L;

	public String getTagName() {
		return "div";
	}

	public void setValue(String value) {
		setAttribute("value",value);
	}

	public Object getValue() {
		return getAttribute("value");
	}
	
	public void writeInBody(FormWriter out) throws IOException {
		// The field name becomes the element id before rendering.
		propertyInfo.setValue("id", getName());
		// Width and height are written both as object attributes and as inline style, with z-index
		// 3000 on the object. The hidden input then carries the name, the signedfields list and
		// the HTML-escaped value that are submitted.
		out.writeString("<div id=\"" + getName()
				+ "_div\" style=\"position:absolute;top:"
				+ getStyle("top") + "px;left:"
				+ getStyle("left") + "\">\n");
		// write signature object
		out.writeString("<object id=\"" + getName()
				+ "_object\" type=\"seal\" "
				+ "classid=\"" + getAttribute("classid") + "\" "
				+ "width=\"" + getStyle("width") + "\" height=\""
				+ getStyle("height") + "\" "
				+ "style=\"width:" + getStyle("width") + ";height:"
				+ getStyle("height") + ";z-index:3000\"></object>\n");
		// signature data
		out.writeString("<input type=\"hidden\" name=\""
				+ getName() + "\" "
				+ "signedfields=\"" + getAttribute("signedfields") + "\" "
				+ "value=\"" + escapeAttribute(getValue()) + "\"></input>\n");
		out.writeString("</div>\n");
	}

	/**
	 * Turns the characters & < > " and ' into entities so the stored value fits in a double-quoted
	 * attribute.
	 */
	private static String escapeAttribute(Object value) {
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void writeAfterBody(FormWriter out) throws IOException {
		String name = getName();
		Object value = getValue();
		StringBuffer buffer = new StringBuffer();
		buffer.append("<script language=\"JavaScript\">\n");
		// loadSeal is called only when a saved value exists, so an empty field gets an empty
		// script block.
		if(value!=null && !value.equals("")){
			buffer.append("loadSeal(\""
				+ name
				+ "\",\""
				+ getStyle("width")
				+ "\",\""
				+ getStyle("height")
				+ "\");\n"
			);
		}
		buffer.append("</script>\n");
		out.writeString(buffer.toString());
	}

	public void writeInOnSubmit(StringBuffer buffer) {
		// Appended to the form's submit handler; a false result from verifySeal makes the handler
		// return false and halts the submit.
		buffer.append("if(!verifySeal(\""
		+ getName()
		+ "_object\")) return false;");
	}

	public void writeInHead(FormWriter out) throws IOException {
		// Each block attaches to the seal object through for and event attributes, and the comment
		// markers hide the script body from browsers that do not run script.
		String name = getName();
		// "OnGetContentData"
		out.writeString("<script language=\"javascript\" for=\""
				+ name + "_object\" event=\"OnGetContentData\">\n");
		out.writeString("<!--\n");
		out.writeString("getContentData(\""
				+ name
				+ "\")\n");
		out.writeString("//--></script>\n");
		// "OnStampComplete"
		out.writeString("<script language=\"javascript\" for=\""
				+ name + "_object\" event=\"OnStampComplete\">\n");
		out.writeString("<!--\n");
		out.writeString("signCompleted(\""
				+ name
				+ "\")\n");
		out.writeString("//--></script>\n");
		// "OnMoveComplete(ID,X,Y)"
		out.writeString("<script language=\"javascript\" for=\""
				+ name + "_object\" event=\"OnMoveComplete(ID,X,Y)\">\n");
		out.writeString("<!--\n");
		// The move handler passes the X and Y event arguments through to sealMoveCompleted.
		out.writeString("sealMoveCompleted(\""
				+ name + "\",X,Y)\n");
		out.writeString("//--></script>\n");
		// "OnSynAreaSizeComplete(ID)"
		out.writeString("<script language=\"javascript\" for=\""
				+ name + "_object\" event=\"OnSynAreaSizeComplete(ID)\">\n");
		out.writeString("<!--\n");
		out.writeString("sealAreaSizeComplete(\""
				+ name
				+ "\")\n");
		out.writeString("//--></script>\n");
	}

}
