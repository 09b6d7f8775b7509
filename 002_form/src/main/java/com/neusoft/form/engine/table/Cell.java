/*
 * Holds one table cell's position, size, spans, alignment, CSS class, border style and contained
 * figures, and writes it as a td element. x and y change only through setters and move, and write
 * does not output them. write always emits rowspan and colspan, then width, height, align, valign
 * and class only when set. It then adds a style attribute built from the non-empty style values,
 * the figures in the order added, and an optional xsl:value-of for the expression.
 */
package com.neusoft.form.engine.table;

import com.neusoft.form.engine.model.Figure;
import com.neusoft.form.engine.model.Property;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 表格单元格：位置、大小、跨行跨列、对齐方式、样式以及单元格中的图元，
 * 输出为td元素.
 */
public class Cell implements Serializable, Cloneable {

	private static final long serialVersionUID = 3544950727596765489L;

	private int x = 0;

	private int y = 0;

	private int width = 0;

	private int height = 0;

	/**
	 * Spans default to 1, so an untouched cell still writes rowspan="1" colspan="1".
	 */
	private int rowSpan = 1;

	private int columnSpan = 1;

	/**
	 * 填充方式
	 */
	private int fill = 0;

	/**
	 * An empty string means the attribute is left out of the td.
	 */
	private String align = "";

	private String vAlign = "";

	private String htmlClassName = "";

	/**
	 * 表达式(表格脚注中的统计值)，输出为xsl:value-of
	 */
	private String expression = "";

	/**
	 * 单元格中的图元
	 */
	private Vector contents = new Vector();

	/**
	 * 单元格样式(由表格设置的边框样式和颜色)
	 */
	private StyleInfo styleInfo = new StyleInfo();

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public void setColumnSpan(int columnSpan) {
		this.columnSpan = columnSpan;
	}

	public void setFill(int fill) {
		this.fill = fill;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public void setVAlign(String vAlign) {
		this.vAlign = vAlign;
	}

	public void setHTMLClassName(String htmlClassName) {
		this.htmlClassName = htmlClassName;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * 移动单元格
	 * @param dx 横向位移
	 * @param dy 纵向位移
	 */
	public void move(int dx, int dy) {
		// Shifts by the given deltas: a cell at (10, 20) moved by (5, -5) ends at (15, 15).
		x += dx;
		y += dy;
	}

	public void setStyle(String name, Object value) {
		// Stored values become entries of the td style attribute in write.
		styleInfo.setValue(name, value);
	}

	/**
	 * 向单元格中加入图元
	 * @param figure 图元
	 */
	public void addContent(Figure figure) {
		contents.add(figure);
	}

	/**
	 * 输出td元素：属性、样式，然后是单元格中的图元和表达式.
	 * 单元格中的图元随单元格排列，不输出其定位样式(position、left、top).
	 * @param out 输出流
	 * @throws IOException 输出出错
	 */
	public void write(FormWriter out) throws IOException {
		StringBuffer buffer = new StringBuffer();
		// Traced for a default cell with width 80 and no style values: <td rowspan="1" colspan="1"
		// width="80" style="">.
		buffer.append("<td rowspan=\"").append(rowSpan).append("\" colspan=\"").append(columnSpan).append("\" ");
		if (width > 0) {
			buffer.append("width=\"").append(width).append("\" ");
		}
		if (height > 0) {
			buffer.append("height=\"").append(height).append("\" ");
		}
		if (align != null && !align.equals("")) {
			buffer.append("align=\"").append(align).append("\" ");
		}
		if (vAlign != null && !vAlign.equals("")) {
			buffer.append("valign=\"").append(vAlign).append("\" ");
		}
		if (htmlClassName != null && !htmlClassName.equals("")) {
			buffer.append("class=\"").append(htmlClassName).append("\" ");
		}
		buffer.append("style=\"");
		// Entries come in the order StyleInfo.names returns them.
		Enumeration names = styleInfo.names();
		String name = null;
		Property prop = null;
		while (names.hasMoreElements()) {
			name = (String) names.nextElement();
			prop = styleInfo.getStyle(name);
			// Empty values are skipped, so a border-color of red adds border-color:red; and an
			// unset one adds nothing.
			if (prop.getValue() != null && !prop.getValue().equals("")) {
				buffer.append(name).append(":").append(prop.getValue()).append(";");
			}
		}
		buffer.append("\">");
		out.writeString(buffer.toString());
		Figure figure = null;
		for (int i = 0; i < contents.size(); i++) {
			figure = (Figure) contents.get(i);
			// The switches are set on the figure's own StyleInfo, so they stay in effect after
			// this call.
			figure.getStyleInfo().setOut("position", false);
			figure.getStyleInfo().setOut("left", false);
			figure.getStyleInfo().setOut("top", false);
			figure.writeInBody(out);
		}
		if (expression != null && !expression.equals("")) {
			// The expression goes into the select attribute as given, so it must be a valid XPath
			// expression without double quotes.
			out.writeString("<xsl:value-of select=\"" + expression + "\"/>");
		}
		out.writeString("</td>");
	}
}
