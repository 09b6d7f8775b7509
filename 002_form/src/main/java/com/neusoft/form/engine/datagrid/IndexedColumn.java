/*
 * Emits the XSLT table cell for a grid's row-number column: a non-editable cell showing the
 * record's num attribute, sized and styled from the column's width, alignment and font settings.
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
		// The width attribute must be an integer string; it sizes both the cell and the inner
		// nobr.
		int width = Integer.parseInt((String) getAttribute("width"));
		out.writeString("<td class=\"normal_cell\" editable=\"false\" colname=\"index\" width=\"");
		out.writeString(String.valueOf(width));
		if (containAttribute("textalign")
				&& getAttribute("textalign") != null) {
			out.writeString("\" align=\"");
			out.writeString(getAttribute("textalign").toString());
		}
		out.writeString("\"  style=\"");
		out.writeString("font-family:" + getStyle("font-family"));
		out.writeString(";font-size:" + getStyle("font-size"));
		out.writeString(";font-weight:" + getStyle("font-weight"));
		out.writeString(";border-color:" + getStyle("border-color"));
		out.writeString("\">");
		// The inner nobr is two less than the cell, e.g. width 80 gives 78.
		out.writeString("<nobr style=\"width:" + (width - 2) + "\">");
		out.writeString("<xsl:value-of select=\"@num\"/></nobr></td>\n");
	}
}
