/*
 * Renders a read-only grid column whose cell shows the XSL expression held in the "expr"
 * attribute, formatted to two decimals. The header comes from GridColumn.
 */
package com.neusoft.form.engine.datagrid;

import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public class ExprColumn extends GridColumn {
	
	private static final long serialVersionUID = 3257850978324591159L;

	public ExprColumn(PropertyInfo propertyInfo, StyleInfo styleInfo) {
		super(propertyInfo, styleInfo);
	}
	
	public void  writeInTempletes(FormWriter out) throws IOException {
		// Generate the start of a xsl template table cell.
		out.writeString("<td class=\"normal_cell\" editable=\"false\" style=\"");
		out.writeString("font-family:" + this.getStyle("font-family"));
		out.writeString(";font-size:" + this.getStyle("font-size"));
		out.writeString(";border-color:" + this.getStyle("border-color"));
		out.writeString(";font-weight:" + this.getStyle("font-weight") + "\">");
		// The "#.00" pattern always gives two decimals and no forced integer digit: 3.5 becomes
		// "3.50" and 0.5 becomes ".50".
		out.writeString("<xsl:value-of select='format-number(" + this.getAttribute("expr") + ",\"#.00\")'/></td>\n");		
	}
}
