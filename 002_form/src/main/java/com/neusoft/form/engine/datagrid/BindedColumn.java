/*
 * Renders a data-grid column that is bound to a form figure as markup. writeInHead emits the
 * header cell. writeInTempletes emits an XSL template cell that shows each row's value under this
 * column's name. writeAfterBody writes the figure itself, hidden. Each of these methods takes its
 * figure from figures().nextFigure(), and both cell writers parse the "width" attribute as an
 * integer, so that attribute must hold a numeric string.
 */
package com.neusoft.form.engine.datagrid;

import com.neusoft.form.engine.elements.Select;
import com.neusoft.form.engine.model.Figure;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BindedColumn extends GridColumn {
	private static final long serialVersionUID = 3258132436121695536L;
	
	public BindedColumn(PropertyInfo propertyInfo, StyleInfo styleInfo) {
		super(propertyInfo, styleInfo);
	}
	
	public void  writeInTempletes(FormWriter out) throws IOException {
		// A missing or non-numeric width attribute throws here, before anything is written.
		int width = Integer.parseInt((String) getAttribute("width"));
		Figure figure = this.figures().nextFigure();
		
		// The cell is drawn two units narrower than the attribute; for example, width "100" gives
		// 98 for both the td width and the inner span.
		width -= 2;
		
		// Generate the start of a xsl template table cell.
		out.writeString("<td class=\"normal_cell\" title=\"");
		// The title is an XSL attribute value template, so each row gets its own value for this
		// column as its tooltip.
		out.writeString("{$" + this.getName() + "}\" ");
		out.writeString("ftype=\"" + figure.getType() + "\" textname=\"" + figure.getName() + "\" colname=\"" + this.getName() + "\" ");
		Object prop = this.getAttribute("editable");		

		// Editable is written only when the attribute is the exact string "true" and the column is
		// enabled; any other value, or a disabled column, yields "false".
		if (prop != null && prop.equals("true") && isEnabled()) {
			out.writeString("editable=\"true\" ");
		} else {
			out.writeString("editable=\"false\" ");
		}
		out.writeString("width=\"" + width + "\" ");
		out.writeString("style=\"border-color:" + this.getStyle("border-color") + ";font-family:" + this.getStyle("font-family"));
		out.writeString(";font-size:" + this.getStyle("font-size"));
		out.writeString(";font-weight:" + this.getStyle("font-weight"));
		out.writeString(";font-style:" + this.getStyle("font-style"));
		out.writeString((";word-wrap:break-word;word-break:break-all") + "\" ");
		
		String textAlign = (String) figure.getStyle("text-align");
		// A null or empty text-align on the figure falls back to left alignment.
		if (textAlign == null || textAlign.equals("")) {
			textAlign = "left";
		}
		out.writeString("><span style=\"width:" + width + ";overflow:hidden;text-overflow:ellipsis;text-align:" + textAlign + "\">");
		
		if (figure != null) {
			// Generate xsl template for a value of the figure bound to this column.
			String type = (String) figure.getAttribute("type");
			// For a combobox the cell shows display text instead of the raw id: one xsl:if per
			// item compares the row value with that item's id.
			if (type.equalsIgnoreCase("combobox")) {			
				String option = (String) figure.getAttribute("option");
				List ids = new ArrayList();
				List texts = new ArrayList();

				// An option starting with "@" hands fresh empty lists to setItems; otherwise ids
				// and texts come from the Select's own item lists, and both are read by the same
				// index.
				if (option.startsWith("@")) {
					((Select)figure).setItems(ids, texts);
				} else {
					ids = ((Select)figure).getItemIds();
					texts = ((Select)figure).getItemTexts();
				}
				// Map each item id to its display text.
				for (int i = 0; i < ids.size(); i++) {
					out.writeString("<xsl:if test=\"$" + this.getName() + "='" + ids.get(i) + "'\">");
					out.writeString("<xsl:text>" + texts.get(i) + "</xsl:text></xsl:if>");
				}
				out.writeString("</span></td>\n");
				// Returning here skips the plain xsl:value-of below, so a combobox cell never
				// prints the raw id.
				return;
			}
		} 
		
		out.writeString("<xsl:value-of select=\"$" + this.getName() + "\"/></span></td>\n");
	
	}

	public void writeInHead(FormWriter out) throws IOException {
		StringBuffer buffer = new StringBuffer(64);

		// Write the head cell of this column.
		int width = Integer.parseInt((String) getAttribute("width"));

		  buffer.append("<td class=\"normal_cell\" align=\"center\" width=\"");
		  buffer.append(width);
		  	buffer.append("\" height=\"");
		  buffer.append(getAttribute("height")); 	  
		  buffer.append("\" ");
    	  //list header
		  buffer.append("colname=\"");
		  buffer.append(this.getName());		
		  buffer.append("\" ");

		  buffer.append("style=\"");
    	  buffer.append(";background-color:");
     	  buffer.append(getAttribute("headerbgcolor")); 	  
      
     	  buffer.append(";border-color:");
       	  buffer.append(this.getStyle("border-color")); 	  

        buffer.append("\"");        
        Object sortable = this.getAttribute("sortable");
        // Only a sortable attribute equal to "true" adds a click handler, which finds the grid by
        // its gridName attribute and sorts on this column's name.
        if (sortable != null && sortable.equals("true")) {        
			buffer.append(" onclick=\"getFormObjectByName('" + this.getAttribute("gridName") + "').sort('" + this.getName() + "')\" ");        
        }
		
		buffer.append(">");

		// The header is a nested table: a 99% cell holds displayName styled from the header
		// attributes, and a 1% cell holds the resize handle driven by the mouse handlers.
		buffer.append("<table width=\"100%\" height=\"100%\"><tr><td width=\"99%\" align=\"center\" ");
		 buffer.append("style=\"");
		 buffer.append("font-family:");
		 buffer.append(getAttribute("headerfontfamily")); 	  	 
		 buffer.append(";font-size:");
		 buffer.append(getAttribute("headerfontsize")); 	  	 
		 buffer.append(";font-weight:");
		 buffer.append(getAttribute("headerfontweight")); 	  		   
		 buffer.append(";font-style:");
		 buffer.append(getAttribute("headerfontstyle"));
		 buffer.append(";color:");
		 buffer.append(getAttribute("headercolor")); 		 
		 
		 buffer.append(";word-break:break-all;");		
		 buffer.append("\"");
		 buffer.append(">");
		buffer.append(getAttribute("displayName"));
		buffer.append("</td><td width=\"1%\">");	
		buffer.append("<span class=\"resizeDivClass\" onmouseup=\"MouseUpToResize(event,this);\" onmousedown=\"MouseDownToResize(event,this);\"></span>");		
		buffer.append("</td></tr></table>");

		buffer.append("</td>\n");
		
		// Write the string to the formatter.
		out.writeString(buffer.toString());
		buffer = null;
    }	
	
	// Writes the bound figure hidden, without its validation and favorite handlers.
	public void writeAfterBody(FormWriter out) throws IOException {
		Figure figure = this.figures().nextFigure();
				
		figure.setVisible(false);
		figure.setStyle("position", "");
		figure.setStyle("disabled", "");

		String blurEvent = figure.getEventSource("onblur");
		String focusEvent = figure.getEventSource("onfocus");
		
		// Each handler is removed and then set again with only the first occurrence of the call
		// text stripped; a null handler is left untouched.
		if (blurEvent != null) {
			figure.removeEventSource("onblur");
			blurEvent = StringUtils.replaceOnce(blurEvent, "validateType(this)", "");
			figure.setEventSource("onblur", blurEvent);
		}
		if (focusEvent != null) {
			figure.removeEventSource("onfocus");
			focusEvent = StringUtils.replaceOnce(focusEvent, "getFavorite(this)",		"");
			figure.setEventSource("onfocus", focusEvent);
		}		
		figure.writeInBody(out);
	}
	
	public void setEnabled(boolean enable) {
		// The bound figure is switched along with the column, so its enabled state follows the
		// column's.
		super.setEnabled(enable);
		
		Figure figure = this.figures().nextFigure();
		figure.setEnabled(enable);
	}
}
