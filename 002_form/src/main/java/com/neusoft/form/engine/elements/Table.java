/*
 * Renders a table element whose rows are kept in an ordered list and written one by one.
 * writeInBody sets the id from the name and, when the adjustable attribute is "true", a fixed
 * table layout, before delegating to the superclass; writeChildrenInBody pushes border styles onto
 * each row before the row writes itself.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.CompositeFigure;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.table.Row;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;
import java.util.Vector;

public class Table extends CompositeFigure {

	private static final long serialVersionUID = 3835150670801417270L;

	public Table(PropertyInfo propertyInfo,StyleInfo styleInfo){
		this.propertyInfo=propertyInfo;
		this.styleInfo=styleInfo;		
        rows = new Vector();
	}
    public String getTagName() {
    	return "table";
    }
    
    /**
     * Row objects in insertion order; getRow casts each element to Row by index.
     */
    private Vector rows;

  

    public void addRow(Row row) {
        rows.add(row);
    }

    public void setRows(Vector rowVector) {
        // Builds a new list holding the given elements, so adding to the passed vector afterwards
        // does not change these rows.
        rows=new Vector();
        rows.addAll(rowVector);
        
    }

    public Row getRow(int rowIndex) {
        return (Row)rows.get(rowIndex);
    }

    public int getRowCount() {
        return rows.size();
    }
    
    public boolean isClosedTag() {
        return true;
    }
    
    public void writeChildrenInBody(FormWriter out) throws IOException{
    	int rowCount = getRowCount();
        for (int i = 0; i < rowCount; ++i) {
            Row row = getRow(i);
			// Each row inherits the table's border-style and border-color, each copied only when
			// set.
			if (this.styleInfo.getStyle("border-style") != null)
				row.setStyle("border-style", this.styleInfo.getStyle("border-style").getValue());
			if (this.styleInfo.getStyle("border-color") != null)
				row.setStyle("border-color", this.styleInfo.getStyle("border-color").getValue());
			row.writeInBody(out);
        }
    }
    public void writeInOnload(FormWriter out) throws IOException{
    	// Matches "true" in any case, so a table named t1 with adjustable "TRUE" emits new
    	// Drag("t1"); into the onload script.
    	if("true".equalsIgnoreCase((String)this.getAttribute("adjustable"))){
    		out.writeString("new Drag(\"" + getName() + "\");\n");
    	}
    }
    public void writeInBody(FormWriter out) throws IOException{
		propertyInfo.setValue("id",this.getAttribute("name"));
		if("true".equalsIgnoreCase((String)this.getAttribute("adjustable"))){
			this.styleInfo.setValue("table-layout","fixed");
		}
		super.writeInBody(out);
	}
}
