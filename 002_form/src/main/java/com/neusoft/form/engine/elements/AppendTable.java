/*
 * Renders a table of GridColumn children as a scrollable div plus two client-side XML islands: a
 * data island holding one seed record, and an XSL island whose templates draw the header row and
 * one row per record. writeInHead copies header and body font settings onto every column, then
 * writes the data island and the stylesheet. writeInBody later emits the div, its children and a
 * script that asks the client-side table object, looked up by this element's name, to update its
 * view.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.datagrid.GridColumn;
import com.neusoft.form.engine.model.CompositeFigure;
import com.neusoft.form.engine.model.Figure;
import com.neusoft.form.engine.model.FigureEnumeration;
import com.neusoft.form.engine.model.FormElement;
import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormModelPool;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

import org.apache.log4j.Logger;

public class AppendTable extends CompositeFigure implements FormElement {

	private static final long serialVersionUID = 3690191062224614195L;

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	/**
	 * Overflow and scroll are set to auto so the div gets scrollbars when its rows exceed its
	 * size.
	 */
	public AppendTable(PropertyInfo propertyInfo, StyleInfo styleInfo) {
		this.propertyInfo = propertyInfo;
		this.styleInfo = styleInfo;
		setStyle("overflow", "auto");
		setStyle("scroll", "auto");

	}
	
	public String getTagName() {
		return "div";
	}

	/**
	 * Binding a value has no effect on this element.
	 */
	public void setValue(String value) {
	}
	
	public void writeInHead(FormWriter out) throws IOException {
		int count = figureCount();
		Object headerColor = getAttribute("headerforeground");
		if (headerColor == null) headerColor = "black";

		Object headerBgColor = getAttribute("headerbackground");
		if (headerBgColor == null) headerBgColor = "white";
		
		// The header font is a comma-separated triple of family, style code and size; a string
		// without exactly three parts keeps the defaults. Style code 2 gives italic and 3 gives
		// bold italic, so "Arial,3,14" yields family Arial, weight bold, style italic and size 14.
		// For code 1 the weight becomes bold while the style string keeps the code itself.
		Object font = getAttribute("headerfont");
		String headFontFamily = "宋体";
		String headFontSize = "12";
		String headFontStyle = "";
		String headFontWeight = "";
		if (font != null) {
			String[] fonts = ((String) font).split(",");
			if (fonts.length == 3) {
				headFontFamily = fonts[0];
				headFontStyle = fonts[1];
				headFontSize = fonts[2];
				if (headFontStyle.equals("1")) {
					headFontWeight = "bold";
				} else if (headFontStyle.equals("2")) {
					headFontStyle = "italic";
				} else if (headFontStyle.equals("3")) {
					headFontWeight = "bold";
					headFontStyle = "italic";
				}
			}
		}
		
		// Body font settings start from the same defaults and are overridden only by styles
		// explicitly present on this element.
		String fontFamily = "宋体";
		String fontSize = "12";
		String fontStyle = "";
		String fontWeight = "";
		if(containStyle("font-weight")) {
			fontWeight = (String)getStyle("font-weight");
		}
		if(containStyle("font-family")) {
			fontFamily = (String)getStyle("font-family");
		}
		if(containStyle("font-style")) {
			fontStyle = (String)getStyle("font-style");
		}
		if(containStyle("font-size")) {
			fontSize = (String)getStyle("font-size");
		}
		
		String formID = (String) getAttribute("modelID");
		
		// The form model is taken from the pool by the modelID attribute, and its fontunit is
		// appended to the header size, so "14" becomes 14 followed by that unit. Any exception,
		// including a missing model or a child that is not a GridColumn, is logged and swallowed,
		// so the head output may be missing or partial.
		try {
			FormModel formModel = (FormModel)FormModelPool.getInstance().getObject(formID);
			for (int i = 0; i < count; i++) {
				GridColumn col = (GridColumn) figureAt(i);
				col.setAttribute("headerfontfamily", headFontFamily);
				col.setAttribute("headerfontsize", headFontSize + formModel.getAttribute("fontunit"));
				col.setAttribute("headerfontstyle", headFontStyle);
				col.setAttribute("headerfontweight", headFontWeight);
				col.setAttribute("headercolor", headerColor);
				col.setAttribute("headerbgcolor", headerBgColor);
				col.setStyle("font-family", fontFamily);
				col.setStyle("font-weight", fontWeight);
				col.setStyle("font-size", fontSize);
				col.setStyle("font-style", fontStyle);
				// Columns take on the table's enabled state before they render their header cells.
				col.setEnabled(isEnabled());
			}
			writeXML(out);
			writeXSL(out);
			formModel = null;
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		}
	}

	public void writeXML(FormWriter out) throws IOException {
		String name = getName();
		out.writeString("\n<xml id=\"" + name + "_xml" + "\">\n");
		out.writeString("<dataset id=\"" + name + "_xml" + "\">\n");
		// The seed record has state 3, which the record template's test (state from 0 up to but
		// not including 3) excludes, so it produces no visible row.
		out.writeString("<record num=\"0\" state=\"3\">");
		writeRecord(out);
		out.writeString("</record>\n");
		out.writeString("</dataset></xml>\n");
	}

	private void writeRecord(FormWriter out) throws IOException {
		Figure f;
		// Children are written from index 1, so the first column gets no data field;
		// recordTemplete skips it the same way when declaring parameters.
		for (int i = 1; i < this.figureCount(); i++) {
			f = this.figureAt(i);
			out.writeString("<" + f.getName() + ">");
			out.writeString("</" + f.getName() + ">");
		}
	}
	
	public void writeXSL(FormWriter out) throws IOException {
		String name = getName();
		out.writeString("\n<xml id=\"" + name + "_xml" + "_xsl\">\n");
		header(out);
		datasetTemplete(out);
		recordTemplete(out);
		out.writeString("</xsl:stylesheet></xml>");
	}

	private void header(FormWriter out) throws IOException {
		out.writeString("<xsl:stylesheet version=\"1.0\" "
						+ "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n<xsl:output method=\"html\" indent=\"no\"/>");
	}

	private void applyTempletes(FormWriter out) throws IOException {
		out.writeString("<xsl:apply-templates select=\"record\"/>");
	}

	private void datasetTemplete(FormWriter out) throws IOException {
		// The header row is filled by each column's own writeInHead, then record rows are appended
		// through the record template inside the same table.
		out.writeString("<xsl:template match=\"/dataset\">\n"
						+ "<html><body><table cellpadding=\"0\" cellspacing=\"0\" style=\"border:solid;border-collapse:collapse;border-width:0px;\"><tr>");
		int count = figureCount();
		for (int i = 0; i < count; i++) {
			figureAt(i).writeInHead(out);
		}
		out.writeString("</tr>");
		applyTempletes(out);
		out.writeString("</table></body></html></xsl:template>");
	}

	private void recordTemplete(FormWriter out) throws IOException {
		out.writeString("<xsl:template match=\"record\">");
		int count = this.figureCount();
		// One xsl:param per data column, bound to the record's child element of the same name.
		for (int i = 1; i < count; i++) {
			out.writeString("<xsl:param name=\""
							+ figureAt(i).getName() + "\" select=\""
							+ figureAt(i).getName() + "\"/>");
		}
		String appendTable = "getAppendTable('"+getName()+"')";
		out.writeString("<xsl:if test=\"@state &gt;= 0 and @state &lt; 3\">");
		// Each row passes its position() and @num to the client-side handlers through XSL
		// attribute value templates in braces; the row height comes from the rowHeight attribute.
		out.writeString("<tr height=\"" + getAttribute("rowHeight")+ "\" class=\"td1\" onclick=\""+appendTable+".editCurrentRow(this,'{position()}','{@num}')\""
					    + " onmouseover=\""+appendTable+".rowMouseOver(this,'{position()}')\""
					    + " onmouseout=\""+appendTable+".rowMouseOut(this,'{position()}')\">");
		for (int i = 0; i < count; i++) {
			GridColumn col = (GridColumn) figureAt(i);
			// The gridName attribute lets each column's cell template refer back to this table.
			col.setAttribute("gridName", getName());
			col.setEnabled(isEnabled());
			col.writeInTempletes(out);
		}
		out.writeString("</tr></xsl:if></xsl:template>");
	}

	public void writeInBody(FormWriter out) throws IOException {

		// The id equals the name so client script can find the div; the click handler is attached
		// only when enabled, while mousedown bubbling is always cancelled.
		setAttribute("id", getName());
		if (isEnabled()) {
			setEventSource("onclick", "showPageControl('" + getName() + "')");
		}
		setEventSource("onmousedown", "window.event.cancelBubble=true");
		super.writeInBody(out);
		// The script follows the element so the div already exists when updateView runs.
		out.writeString("<script type=\"text/javascript\">" + "getAppendTable('"+getName()+"').updateView();" + "</script>\n");
	}

	public void writeChildrenInBody(FormWriter out) throws IOException {
		// Children render in enumeration order; a null enumeration writes nothing.
		FigureEnumeration fe = figures();
		if (fe != null) {
			while (fe.hasMoreElements()) {
				fe.nextFigure().writeInBody(out);
			}
		}
	}

	public void writeAfterBody(FormWriter out) throws IOException {
	}
	
	public boolean isClosedTag() {
		return true;
	}
}
