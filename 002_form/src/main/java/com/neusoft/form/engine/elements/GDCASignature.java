/*
 * Renders an electronic seal field: a positioned div holding a seal object element and a hidden
 * input that carries the signature data and the list of signed fields. writeInHead binds four
 * events of the object, named <name>_object, to page script functions. writeAfterBody loads an
 * existing seal when a value is present, and writeInOnSubmit stops form submission unless
 * verifySeal on the object returns true. Every emitted id and function argument is derived from
 * the element name.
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

	/**
	 * The field starts out enabled.
	 */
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
	
	/**
	 * Sets the id property to the element name, and that change stays on the shared PropertyInfo.
	 * Top gets a px suffix appended, while left is written as stored.
	 */
	public void writeInBody(FormWriter out) throws IOException {
		propertyInfo.setValue("id", getName());
		out.writeString(new StringBuffer()
				.append("<div id=\"").append(getName())
				.append("_div\" style=\"position:absolute;top:")
				.append(getStyle("top")).append("px;left:")
				.append(getStyle("left")).append("\">\n").toString());
		// write signature object
		out.writeString(new StringBuffer()
				.append("<object id=\"").append(getName())
				.append("_object\" type=\"seal\" ")
				.append("classid=\"").append(getAttribute("classid")).append("\" ")
				.append("width=\"").append(getStyle("width")).append("\" height=\"")
				.append(getStyle("height")).append("\" ")
				.append("style=\"width:").append(getStyle("width")).append(";height:")
				.append(getStyle("height")).append(";z-index:3000\"></object>\n")
				.toString());
		// signature data
		out.writeString(new StringBuffer()
				.append("<input type=\"hidden\" name=\"")
				.append(getName()).append("\" ")
				.append("signedfields=\"").append(getAttribute("signedfields")).append("\" ")
				.append("value=\"").append(escapeAttribute(getValue())).append("\"></input>\n")
				.toString());
		out.writeString("</div>\n");
	}

	/**
	 * Applies the same five-character entity escaping as DataTree to the seal value before it goes
	 * into the value attribute.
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

	/**
	 * The script block is always written, but the loadSeal call inside it is added only when the
	 * value is non-null and non-empty; it passes the name and the element's width and height
	 * styles.
	 */
	public void writeAfterBody(FormWriter out) throws IOException {
		String name = getName();
		Object value = getValue();
		StringBuffer buffer = new StringBuffer();
		buffer.append("<script language=\"JavaScript\">\n");
		if(value!=null && !value.equals("")){
			buffer.append(new StringBuffer()
				.append("loadSeal(\"")
				.append(name)
				.append("\",\"")
				.append(getStyle("width"))
				.append("\",\"")
				.append(getStyle("height"))
				.append("\");\n")
				.toString()
			);
		}
		buffer.append("</script>\n");
		out.writeString(buffer.toString());
	}

	/**
	 * Appends to the form's submit handler text; the return false cancels submission when
	 * verification fails.
	 */
	public void writeInOnSubmit(StringBuffer buffer) {
		buffer.append( new StringBuffer()
		.append("if(!verifySeal(\"")
		.append(getName())
		.append("_object\")) return false;").toString());
	}

	/**
	 * Each handler uses script-for-event binding on <name>_object, and OnMoveComplete passes its X
	 * and Y event arguments on to sealMoveCompleted. The <!-- and //--> wrapping hides each script
	 * body from browsers that do not run scripts.
	 */
	public void writeInHead(FormWriter out) throws IOException {
		String name = getName();
		// "OnGetContentData"
		out.writeString(new StringBuffer()
				.append("<script language=\"javascript\" for=\"")
				.append(name).append("_object\" event=\"OnGetContentData\">\n").toString());
		out.writeString("<!--\n");
		out.writeString(new StringBuffer()
				.append("getContentData(\"")
				.append(name)
				.append("\")\n").toString());
		out.writeString("//--></script>\n");
		// "OnStampComplete"
		out.writeString(new StringBuffer()
				.append("<script language=\"javascript\" for=\"")
				.append(name).append("_object\" event=\"OnStampComplete\">\n").toString());
		out.writeString("<!--\n");
		out.writeString(new StringBuffer()
				.append("signCompleted(\"")
				.append(name)
				.append("\")\n").toString());
		out.writeString("//--></script>\n");
		// "OnMoveComplete(ID,X,Y)"
		out.writeString(new StringBuffer()
				.append("<script language=\"javascript\" for=\"")
				.append(name).append("_object\" event=\"OnMoveComplete(ID,X,Y)\">\n").toString());
		out.writeString("<!--\n");
		out.writeString(new StringBuffer()
				.append("sealMoveCompleted(\"")
				.append(name).append("\",X,Y)\n").toString());
		out.writeString("//--></script>\n");
		// "OnSynAreaSizeComplete(ID)"
		out.writeString(new StringBuffer()
				.append("<script language=\"javascript\" for=\"")
				.append(name).append("_object\" event=\"OnSynAreaSizeComplete(ID)\">\n").toString());
		out.writeString("<!--\n");
		out.writeString(new StringBuffer()
				.append("sealAreaSizeComplete(\"")
				.append(name)
				.append("\")\n").toString());
		out.writeString("//--></script>\n");
	}

}
