/*
 * Models a table row as an ordered list of cells plus a row height that defaults to 25, and
 * renders it as a "tr" element whose cells write themselves in order. Geometry queries read
 * positions from the first and last cells, while move and setStyle pass each change on to every
 * cell. Among the write hooks, only writeInBody produces output.
 */
package com.neusoft.form.engine.table;

import com.neusoft.form.engine.model.GlyphContent;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

public class Row implements GlyphContent, Serializable, Cloneable{
	private static final long serialVersionUID = 3257291348364506425L;
	private Vector cells = new Vector();//element of vector is equal to cell of table
	protected int height = 25;

	public boolean isEmpty() {
		// A null cell list counts as empty, just like a list with no cells.
		return (cells != null) && (cells.size() != 0)?false:true;
	}

	public void addCell(int index, Cell cell) {
		cells.add(index, cell);
	}
	
	public boolean removeCell(Cell cell) {
		return cells.remove(cell);
	}
	
	public Cell removeCell(int index) {
		return (Cell) cells.remove(index);
	}
	
	public Enumeration getCells() {
		return cells.elements();
	}
	
	public Cell getCell(int index) {
		return (Cell) cells.get(index);
	}
	
	public boolean contains(Cell cell) {
		return cells.contains(cell);
	}
	
	public int getCellCount() {
		return cells.size();
	}
	
	public int getTop() {
		if(isEmpty())
			return 0;
		// The first cell's y stands for the whole row, and an empty row reports 0.
		return getCell(0).getY();
	}
	
	public void move(int dx, int dy) {
		for (int r = 0; r < cells.size(); r++) {
			Cell cell = (Cell) cells.get(r);
			cell.move(dx, dy);
		}
	}
	
	public int getHeight(){
		return height;
	}
	
	public int getWidth() {
		// The width spans from the first cell's left edge to the last cell's right edge: with the
		// head at x=10 and the tail at x=110 with width 40, the result is 100+40=140. An empty row
		// has no isEmpty guard here, so getCell(-1) throws ArrayIndexOutOfBoundsException.
		Cell tail = getCell(cells.size() - 1);
		Cell head = getCell(0);
		return ((tail.getX() - head.getX()) + tail.getWidth());
	}
	
	public void setHeight(int height){
		this.height = height;
	}
	
	public int indexOf(Cell cell){
		return cells.indexOf(cell);
	}

	public void write(Writer out) {}

	public String getTagName() {
		return "tr";
	}

	public void setStyle(String name, Object value) {
		for (int c = 0; c < cells.size(); c++) {
			Cell cell = (Cell) cells.get(c);
			cell.setStyle(name, value);
		}
	}

	public void writeInHead(FormWriter out) throws IOException {
	}

	public void writeInBody(FormWriter out) throws IOException {
		// With the default height this writes <tr height="25">, then each cell in index order,
		// then </tr>.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<");
		buffer.append(getTagName());
		buffer.append(" height=\"");
		buffer.append(height);
		buffer.append("\">");
		out.writeString(buffer.toString());
		for (int c = 0; c < getCellCount(); c++) {
			Cell cell = getCell(c);
			cell.write(out);
		}
		// The buffer is reused for the closing tag, so it must be cleared first or the opening tag
		// would be written again.
		buffer.delete(0, buffer.length());
		buffer.append("</");
		buffer.append(getTagName());
		buffer.append(">");
		out.writeString(buffer.toString());
	}

	public void writeAfterBody(FormWriter out) throws IOException {
	}

	public void writeInOnload(FormWriter out) throws IOException {
	}

	public void writeChildrenInBody(FormWriter out) throws IOException {
	}

	public boolean isClosedTag() {
		return true;
	}

	public void writeInOnSubmit(StringBuffer code) {
	}
}
