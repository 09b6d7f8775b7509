package com.neusoft.form.engine.datagrid;

import com.neusoft.form.engine.model.CompositeFigure;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

/**
 * This class represents a column in a data grid control.
 * 
 */
public class GridColumn extends CompositeFigure {
	private static final long serialVersionUID = 3257283643126069045L;

	/**
	 * Creates a new grid column object to render in the client side and write
	 * to a template tag at the same time.
	 * 
	 * @param propertyInfo property info object contains attributes and their values of this column.
	 * @param styleInfo style info object contains styles and their values of this column.
	 */
	public GridColumn(PropertyInfo propertyInfo, StyleInfo styleInfo) {
		this.propertyInfo = propertyInfo;
		this.styleInfo = styleInfo;
		
	}

	/**
	 * Returns the tag name of this grid column object.
	 * 
	 * @return the tag name of this grid column object
	 */
	public String getTagName() {
		return "td";
	}

	/**
	 * Write this grid column object to the client side.
	 * @param out the formatter to write the data
	 * @throws IOException 
	 */
	public void writeInTempletes(FormWriter out) throws IOException {
		// The width attribute must be a numeric string, or parseInt throws. The cell text gets 2
		// less than the head cell, e.g. 80 becomes 78.
		int width = Integer.parseInt((String) getAttribute("width"));

		width -= 2;
		
		// Generate the start of a xsl template table cell.
		out.writeString("<td class=\"normal_cell\" ");
		// A plain column has no bound figure, so it is always written as text with an empty
		// textname.
		out.writeString("ftype=\"text\" textname=\"\" colname=\"" + this.getName() + "\" ");
	
		// Unlike BindedColumn, the editable flag depends only on the enabled state.
		if (this.isEnabled()) {
			out.writeString("editable=\"true\" ");
		} else {
			out.writeString("editable=\"false\" ");
		}
		out.writeString("style=\"border-color:" + this.getStyle("border-color") + "; font-family:" + this.getStyle("font-family"));
		out.writeString(";font-size:" + this.getStyle("font-size"));
		out.writeString(";font-weight:" + this.getStyle("font-weight"));		
		out.writeString(";word-wrap:break-word" + "\"");

		out.writeString("><nobr style=\"width:" + width + ";overflow:hidden;text-overflow:ellipsis\">");
		
		// Generate xsl template for a value of the figure bound to this column.
		out.writeString("<xsl:value-of select=\"$" + this.getName() +"\"/></nobr></td>\n");
	}

	/**
	 * Write the head of this grid column object to the client side.
	 * @param out the formatter to write the data
	 * @throws IOException 
	 */
	public void writeInHead(FormWriter out) throws IOException {		
		// The head of a plain column is always named "index" instead of the column's own name.
		StringBuffer buffer = new StringBuffer(64);
		
		//List header
		
		int width = Integer.parseInt((String) getAttribute("width"));

		  buffer.append("<td");
		  buffer.append(" class=\"normal_cell\" align=\"center\"");
		  
		  buffer.append(" width=\"");
		  buffer.append(width);
		  buffer.append("\" height=\"");
		  buffer.append(getAttribute("height"));
		  	 
		  buffer.append("\" ");
	 	  //list header
		  buffer.append("colname=\"index\" ");

		  buffer.append("style=\"");

    	  Object value = getAttribute("headerfontfamily"); 	  

    	  value = getAttribute("headercolor"); 
		  // Each colour is written only when it is set, so a missing value leaves that style out.
		  if (value != null) {
			  buffer.append(";color:" + value);	    	  
		  } 

     	  value = getAttribute("headerbgcolor"); 
		  if (value != null) {
			  buffer.append(";background-color:" + value);	    	  
		  } 

		  value = this.getStyle("border-color"); 
		  if (value != null) {
			  buffer.append(";border-color:" + value);	    	  
		  }
		  buffer.append("\">");      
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
	
	/**
	 * Writes nothing; a column is written through its template and head.
	 */
	public void writeInBody(FormWriter out) throws IOException {
		//Nothing to do here.
	}
	
	public boolean isVisible() {
		//if the visible is true, the column will be written to the FormWriter.
		Object visible = this.getAttribute("visible");
		
		// Only the exact string "true" makes a column visible; a null or any other value hides it.
		if (visible != null && visible.equals("true")) {
			return true;
		}
		return false;
	}
	
	public boolean isClosedTag() {
		return true;
	}
}
