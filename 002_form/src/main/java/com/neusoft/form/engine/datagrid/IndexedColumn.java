/*
 * Writes the row-number cell of a data grid into its XSL template: a non-editable td named index
 * whose text is the row's num attribute, sized and styled from the column's attributes and styles.
 */
package com.neusoft.form.engine.datagrid;

import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public class IndexedColumn extends GridColumn {
	private static final long serialVersionUID = 4051041973777413686L;

	public IndexedColumn(PropertyInfo propertyInfo, StyleInfo styleInfo) {
		super(propertyInfo, styleInfo);
	}

	public void writeInTempletes(FormWriter out) throws IOException {
		// width must be a numeric string or parseInt throws; the inner nobr is 2 narrower, e.g. 80
		// gives 78.
		int width = Integer.parseInt((String) getAttribute("width"));
		out.writeString("<td class=\"normal_cell\" editable=\"false\" colname=\"index\" width=\"");
		out.writeString(new StringBuffer(String.valueOf(width)).toString());
		// align is written only when textalign is present and non-null; the quote written next
		// closes whichever attribute came last.
		if (containAttribute("textalign")
				&& getAttribute("textalign") != null) {
			out.writeString("\" align=\"");
			out.writeString(getAttribute("textalign").toString());
		}
		out.writeString("\"  style=\"");
		out.writeString(new StringBuffer("font-family:").append(
				getStyle("font-family")).toString());
		out.writeString(new StringBuffer(";font-size:").append(
				getStyle("font-size")).toString());
		out.writeString(new StringBuffer(";font-weight:").append(
				getStyle("font-weight")).toString());
		out.writeString(new StringBuffer(";border-color:").append(
				getStyle("border-color")).toString());
		out.writeString("\">");
		out.writeString(new StringBuffer("<nobr style=\"width:").append(
				width - 2).append("\">").toString());
		out.writeString("<xsl:value-of select=\"@num\"/></nobr></td>\n");
	}
}
