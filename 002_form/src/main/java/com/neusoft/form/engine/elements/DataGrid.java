/*
 * Renders a data grid as HTML plus two client-side data islands. writeInBody writes the container
 * element and a script that calls getDataGrid(...).refresh(pagesize). writeInHead copies header
 * and body font, colour and border settings into the GridColumn children, then writes an XML
 * island of records followed by an XSL island whose templates turn those records into table rows.
 * The row list given to setData or setDataList is used by one writeXML call and then cleared.
 * Expressions parsed in setAttribute become XSL variables over the valid_records set. Columns must
 * be added through add before output, because columnCount counts them there.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.datagrid.BindedColumn;
import com.neusoft.form.engine.datagrid.GridColumn;
import com.neusoft.form.engine.model.CompositeFigure;
import com.neusoft.form.engine.model.Figure;
import com.neusoft.form.engine.model.FigureEnumeration;
import com.neusoft.form.engine.model.FormElement;
import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.Repeatable;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.FormModelPool;
import com.neusoft.form.engine.util.FormWriter;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * DataGrid元素
 */
public class DataGrid extends CompositeFigure implements Repeatable,FormElement {

	private static final long serialVersionUID = 3258128063777943603L;
	
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");
	private static Logger logger = Logger.getLogger("UniEAP_Form");
	
	/**
	 * Not serialized. writeXML reads it once and then sets it to null, so a second write without
	 * new data produces only the empty template record.
	 */
	private transient List dataCollection;

	/**
	 * Maps an XSL variable name to its select expression; filled from the "expressions" attribute
	 * and written out by exprDefine.
	 */
	private Hashtable exprs = new Hashtable();
	
	/**
	 * Counts only GridColumn children passed to add. The output loops treat the first columnCount
	 * figures as the columns.
	 */
	private int columnCount = 0;

	private List columns;
	
	private String key = "";

	public DataGrid(PropertyInfo prop, StyleInfo style) {
		propertyInfo = prop;
		styleInfo = style;
	}
	
	public void setEnabled(boolean enabled) {
	
		this.enable = enabled;
	}

	public String getTagName() {
		return "div";
	}

	/**
	 * Other figure types, such as a trailing Table, are added without being counted as columns.
	 */
	public Figure add(Figure fig) {

		if (fig instanceof GridColumn) {
			columnCount++;
		}
		return super.add(fig);
	}

	public int getColumnCount() {
		return columnCount;
	}
	
	public void setAttribute(String name, Object value) {
		
		// The value is a list of name:expression pairs separated by ";", and every "record" is
		// rewritten to "$valid_records". For example, "total:sum(record/amt)" stores total ->
		// "sum($valid_records/amt)". Each pair needs a colon, otherwise pair[1] throws. Text after
		// a second colon is dropped.
		if (name.equalsIgnoreCase("expressions")) {
			String expressions = (String)value;	
			if ((value == null) || (value.equals("") == true)) {
				return;
			}
			String[] expr = expressions.split(";");
			for (int i=0; i<expr.length; i++) {
				String[] pair = expr[i].split(":");
				exprs.put(pair[0],StringUtils.replace(pair[1],"record","$valid_records"));
			}
		}else{
			super.setAttribute(name, value);
			
		}
	}

	public void writeInHead(FormWriter out) throws IOException {

		// A grid with no columns writes nothing to the head.
		int count = getColumnCount();
		if (count <= 0) {
			return;
		}
		
		Object headerColor = getAttribute("headerforeground");
		if(headerColor==null){
			headerColor = "black";
		}
		
		Object headerBgColor = getAttribute("headerbackground");
		if(headerBgColor==null){
			headerBgColor = "white";
		}
		
		// headerfont must be "family,style,size" with exactly three parts, otherwise the defaults
		// stay. Style 1 gives bold, 2 gives italic and 3 gives both, so "Arial,3,14" yields Arial,
		// bold, italic, 14.
		Object font = getAttribute("headerfont");
		String headFontFamily = "宋体";
		String headFontSize = "12";
		String headFontStyle = "";
		String headFontWeight = "";
		if(font!=null){			
			String[] fonts = ((String)font).split(",");
			if(fonts.length==3){				
				headFontFamily = fonts[0];
				headFontStyle = fonts[1];
				headFontSize = fonts[2];
				if(headFontStyle.equals("1")){
					headFontWeight = "bold";					
				}else if(headFontStyle.equals("2")){
					headFontStyle = "italic";
				}else if(headFontStyle.equals("3")){
					headFontWeight = "bold";	
					headFontStyle = "italic";
				}				
			}
		}
		
		
		String fontFamily = "宋体";
		String fontSize = "12";
		String fontStyle = "";
		String fontWeight="";
		String borderColor="";
		
		if(containStyle("font-weight")){
			fontWeight = (String)getStyle("font-weight");
		}
		if(containStyle("font-family")){
			fontFamily = (String)getStyle("font-family");
		}
		if(containStyle("font-style")){
			fontStyle = (String)getStyle("font-style");
		}
		if(containStyle("font-size")){
			fontSize = (String)getStyle("font-size");
		}
		if(containAttribute("borderColor")){
			borderColor = (String)getAttribute("borderColor");
		}
		
		// The model ID is used to look up the FormModel, whose fontunit is appended to the header
		// size, e.g. "12" + "px". Any exception in this block is logged and not rethrown, so the
		// head output can be partial.
		String formID = (String)getAttribute("modelID");
		
		try{
			FormModel formModel = (FormModel)FormModelPool.getInstance().getObject(formID);
			GridColumn col;
			for (int i=0; i<count; i++) {
				// This cast assumes that figures 0 to count-1 are all GridColumns.
				col = (GridColumn)figureAt(i);
				col.setAttribute("gridName", getName());
				col.setAttribute("datasource", getAttribute("datasource"));
				
				col.setAttribute("headerfontfamily", headFontFamily);
				col.setAttribute("headerfontsize", headFontSize+formModel.getAttribute("fontunit"));
				col.setAttribute("headerfontstyle", headFontStyle);
				col.setAttribute("headerfontweight", headFontWeight);
				
				col.setAttribute("headercolor", headerColor);
				col.setAttribute("headerbgcolor", headerBgColor);
				
				col.setStyle("font-family", fontFamily);
				col.setStyle("font-weight", fontWeight);
				col.setStyle("font-size",fontSize);
				col.setStyle("font-style",fontStyle);
				col.setStyle("border-color", borderColor);
				
				col.setEnabled(isEnabled());
			}
			Object datasource = getAttribute("datasource");
			// The island IDs grid_<datasource> and grid_<datasource>_xsl match the "grid_" +
			// datasource name passed to getDataGrid in the page scripts.
			out.writeString(
					"\n<xml id=\"grid_" + datasource + "\">\n");
			writeXML(out);
			out.writeString("</xml>\n");
			writeXSL(out);
			formModel = null;
		}catch (Exception e) {
			logger.error(bundle.getString("error.title"),e);
		}
	}
	
	public void writeXML(FormWriter out) throws IOException {

		if (columnCount == 0) {
			return;
		}
		
		Object datasource = getAttribute("datasource");
		out.writeString(
				"<dataset id=\"" + datasource + "\">\n");
		
		// Records are numbered from 1 with state 0. An empty or null list writes a single record
		// with num 0 and state 3, which the XSL state filter keeps out of the displayed rows.
		if ((dataCollection != null) && (dataCollection.size() > 0)) {
			Map oneRow;
			for (int i=0; i<dataCollection.size(); i++) {
				oneRow = (Map)dataCollection.get(i);
				out.writeString(
						"<record num=\"" + (i + 1) + "\" state=\"0\">");
				writeRecord(oneRow, out);
				out.writeString("</record>\n");
			}
		} else {
			writeEmptyRecord(out);
		}
		out.writeString("</dataset>");
		dataCollection = null;
	}

	/**
	 * Writes one blank element per bound column. Key columns get an empty ov attribute so the
	 * record keeps the same shape as a filled one.
	 */
	private void writeEmptyRecord(FormWriter out) throws IOException {
		Object isKey = "";
		out.writeString("<record num=\"0\" state=\"3\">");
		// Index 0 is skipped here, as in writeRecord and the xsl:param list, while the header and
		// row cell loops start at 0.
		for (int i=1; i<columnCount; i++) {
			Figure f = figureAt(i);
			if (f instanceof BindedColumn) {
				isKey = f.getAttribute("isKey");

				if (isKey==null) {
					isKey = "";
				}
				if (isKey.equals("true")) {
					out.writeString(
							"<" + f.getName() + " type=\"" + f.getAttribute("fieldType") + "\" ov=\"\">");
				} else {
					out.writeString(
							"<" + f.getName() + " type=\"" + f.getAttribute("fieldType") + "\">");
				}
				out.writeString(
						"</" + f.getName() + ">");
			}
		}
		out.writeString("</record>\n");
	}

	
	private void writeRecord(Map record, FormWriter out) throws IOException {

		Object isKey = "";
		String format = "";
		String value = "";
		String formattedValue = "";
		
		for (int i=1; i<columnCount; i++) {
			Figure f = figureAt(i);
			if (f instanceof BindedColumn) {				
				isKey = f.getAttribute("isKey");				
				// The display format comes from the first child of the bound column, so each
				// BindedColumn needs at least one child figure.
				format = (String)((BindedColumn)f).figures().nextFigure().getAttribute("format");	
						
				if (isKey==null) {
					isKey = "";
				}

				// A field missing from the row map is written as an empty string.
				Object rawValue = record.get(figureAt(i).getName());
				if(rawValue==null){
					rawValue="";
				}
				value = rawValue.toString();
				
				// Formatting reads the raw value by fixed character positions: year 0-3, month
				// 5-6, day 8-9, hour 11-12, minute 14-15, second 17-18. A value shorter than 10
				// characters makes substring throw.
				if((value.equals("")!=true) && (format!=null) && (format.equals("")!=true)){					
					formattedValue = format.replaceAll("yyyy", value.substring(0, 4)).replaceAll("MM", value.substring(5, 7)).replaceAll("dd", value.substring(8, 10));
					// A value too short to hold the hour (characters 11-12) gets 00 for the hour.
					// The same holds for mm and ss below.
					if(format.indexOf("HH")>0){
						if(value.length()>=13){							
							formattedValue = formattedValue.replaceAll("HH", value.substring(11, 13));
						}else{
							formattedValue = formattedValue.replaceAll("HH", "00");
						}
					}
					if(format.indexOf("mm")>0){
						if(value.length()>=16){							
							formattedValue = formattedValue.replaceAll("mm", value.substring(14, 16));
						}else{
							formattedValue = formattedValue.replaceAll("mm", "00");
						}
					}
					if(format.indexOf("ss")>0){
						if(value.length()>=19){							
							formattedValue = formattedValue.replaceAll("ss", value.substring(17, 19));
						}else{
							formattedValue = formattedValue.replaceAll("ss", "00");
						}
					}
					value = formattedValue;
				}
					
				// ov holds the unformatted raw value, so the original key value is kept even when
				// the displayed value has been reformatted.
				if (isKey.equals("true")) {										
					out.writeString(
							"<" + f.getName() + " type=\"" + f.getAttribute("fieldType") + "\" ov=\"" + rawValue.toString() + "\">");
				} else {
					out.writeString(
							"<" + f.getName() + " type=\"" + f.getAttribute("fieldType") + "\">");
				}
				out.writeString(
						value + "</" + f.getName() + ">");
			}
		}
	}

	/**
	 * Writes the stylesheet in a fixed order: header, then the dataset template, then the record
	 * template, then the closing tag.
	 */
	public void writeXSL(FormWriter out) throws IOException {
		
		Object datasource = getAttribute("datasource");
		out.writeString(
				"\n<xml id=\"grid_" + datasource + "_xsl\">\n");
		header(out);
		datasetTemplete(out);
		recordTemplete(out);
		out.writeString("</xsl:stylesheet></xml>");
	}

	private void header(FormWriter out) throws IOException {

		// Declares a JScript user:tonumber function that turns an empty string into 0, so
		// expressions can call it on blank fields.
		out.writeString(
				  "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"\n"
				+ " xmlns:msxsl=\"urn:schemas-microsoft-com:xslt\"\n"
				+ " xmlns:user=\"usercode\"> \n"
				+ " <msxsl:script language=\"jscript\" implements-prefix=\"user\">\n"
				+ " function tonumber(value){\n"
				+ "    if(value==\"\"){return 0;}  return value;\n"
				+ "}\n"
				+ "</msxsl:script> \n"
				+ "<xsl:output method=\"html\" indent=\"no\"/>");
	}

	private void applyTempletes(FormWriter out) throws IOException {

		// Applies the record template to every record child. The inner template filters out rows
		// whose state is outside 0 to 2.
		out.writeString(
				"<xsl:apply-templates select=\"record\"><xsl:sort select=\"record\" data-type=\"number\" order=\"ascending\"/></xsl:apply-templates>");
	}

	private void datasetTemplete(FormWriter out) throws IOException {

		String tableStart = "<xsl:template match=\"/dataset\">\n<html><body><table name=\"" + getAttribute("name") + "\" " + "tableHeight=\"" + getStyle("height") + "\" ";
		// With autoadapt set to "true", the table gets fixed border sides and no width. Otherwise
		// it takes the grid's width style.
		if("true".equalsIgnoreCase((String)getAttribute("autoadapt"))){
			tableStart = tableStart + "type=\"datagrid\" cellpadding=\"0\" cellspacing=\"0\" style=\"border-collapse:collapse;border-width:0px;width:;border-top:1px solid white;border-left:1px solid white;border-right:1px solid white;border-bottom:1px solid black;\"><tr>";			
		}else{
			tableStart = tableStart + "type=\"datagrid\" cellpadding=\"0\" cellspacing=\"0\" style=\"border:solid;border-collapse:collapse;border-width:0px;width:" + getStyle("width") + "\"><tr>";		
		}
		out.writeString(tableStart);
		int visibleColumn = 0;
		for (int i=0; i<columnCount; i++) {
			Figure f = figureAt(i);
			if (f.isVisible()) {
				f.writeInHead(out);
				visibleColumn++;
			}
		}
		out.writeString("</tr>");
		// The record rows follow the header row inside the table. The expression variables come
		// after them, and the expression Table is drawn after the table closes.
		applyTempletes(out);

		exprDefine(out);
		out.writeString("</table>");
		exprTable(out);
		out.writeString("</body></html></xsl:template>");
	}

	
	private void recordTemplete(FormWriter out) throws IOException {
		out.writeString("<xsl:template match=\"record\">");

		int count = getColumnCount();
		for (int i=1; i<count; i++) {
			out.writeString(
					"<xsl:param name=\"" + figureAt(i).getName()
					+ "\" select=\"" + figureAt(i).getName() + "\"/>\n");
		}

		String getDataGrid = "getDataGrid('"
			+ getName() + "','" + "grid_"
			+ getAttribute("datasource") + "')";
		
		// Only records with state 0, 1 or 2 become rows, the same filter that valid_records uses,
		// so the num 0, state 3 template record stays hidden.
		out.writeString("\n<xsl:if test=\"@state &gt;= 0 and @state &lt; 3\">");
		// Each row passes its XSL position() and its @num attribute to the client grid's edit and
		// hover handlers.
		out.writeString(
				"<tr height=\"" + getAttribute("rowHeight") + "\" class=\"td1\" onclick=\""
				+ getDataGrid + ".editCurrentRow(this,'{position()}','{@num}')\" onmouseover=\""
				+ getDataGrid + ".rowMouseOver(this,'{position()}')\""								
								+ " onmouseout=\""		
				+ getDataGrid + ".rowMouseOut(this,'{position()}')\">\n");
		GridColumn col;
		// gridName and datasource are set again here because writeXSL is public and may run
		// without writeInHead having set them first.
		for (int i=0; i<count; i++) {
			col = (GridColumn)figureAt(i);
			col.setAttribute("gridName", getName());
			col.setAttribute("datasource", getAttribute("datasource"));
			if (col.isVisible()) {
				col.writeInTempletes(out);
			}
		}
		out.writeString("</tr></xsl:if></xsl:template>\n");
	}

	private void exprDefine(FormWriter out) throws IOException {
		StringBuffer buffer = new StringBuffer(64);
		 
		// valid_records is the node set that every rewritten expression refers to through
		// $valid_records.
		buffer.append("\n<xsl:variable name=\"valid_records\" select=\"record[@state &gt;=0 and @state &lt; 3]\"/>\n");

		Enumeration keys = exprs.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			buffer.append("<xsl:variable name=\"");
			buffer.append((String)key);
			buffer.append("\" select=\"");
			buffer.append((String)exprs.get(key));
			buffer.append("\"/>\n");
		}	
		out.writeString(buffer.toString());
	}

	private void exprTable(FormWriter out) throws IOException {

		// If the last child is a Table, it is rendered below the grid, moved up 3 units and given
		// the grid's border colour. Its top style must parse as an integer.
		Figure f = figureAt(figureCount() - 1);
		if (f instanceof Table) {
			int top = Integer.parseInt((String)f.getStyle("top"));
			f.setStyle("top", String.valueOf(top-3));
			f.setStyle("border-color",getAttribute("borderColor"));
			f.writeInBody(out);

		}
	}

	public void writeInBody(FormWriter out) throws IOException {

		// With no children, the grid is replaced by a red error label placed at its bounds, and
		// nothing else is written.
		if (figureCount() <= 0) {
			Rectangle rect = getBounds();
			out.writeString("<label style='overflow:hidden;text-overflow:ellipsis;word-wrap:break-word;");		
			out.writeString("position:absolute;width:" + rect.width
					+ ";height:" + rect.height + ";top:" + rect.y
					+ ";left:" + rect.x + ";");
			out.writeString("font-family:宋体;font-size:12;color:red;background-color:white;border:solid black 1;'>");
			out.writeString(bundle.getString("error.dgnods") + "</label>\n");
			return;
		}

		String borderColor = (String)getAttribute("borderColor");
		// The name becomes the element ID, and a click opens the page control for this grid.
		setAttribute("id", getName());
		setEventSource("onclick", "showPageControl('" + getName() + "')");	
		
		// The border uses borderColor when it is set, otherwise black.
		if ((borderColor != null) && (borderColor.equals("") == false)) {
			styleInfo.setValue("border", "solid " + getAttribute("borderColor") + " 1px");
		} else {
			styleInfo.setValue("border", "solid black 1px");
		}
		styleInfo.setValue("overflow-y","auto");

		
		String backgroundColor = (String)styleInfo.getValue("background-color");
		if(backgroundColor==null || backgroundColor.equals("")){
			// If no background-color style is set, it falls back to the "background" property.
			styleInfo.setValue("background-color",getPropertyInfo().getValue("background"));
		}
		
		// autoadapt makes the grid fill its container at 100% and drops the explicit border.
		if("true".equalsIgnoreCase((String)getAttribute("autoadapt"))){									
			styleInfo.removeStyle("height");
			styleInfo.removeStyle("width");
			styleInfo.removeStyle("border");
			styleInfo.setValue("height", "100%");
			styleInfo.setValue("width", "100%");						
		}
		
		super.writeInBody(out);
		if (figureCount() <= 0) {
			return;
		}
		
		// The page size defaults to 10 rows. The refresh call is wrapped in a JavaScript
		// try/catch, so a client error does not stop the page.
		Object pagesize = getAttribute("pagesize");
		if(pagesize==null){
			pagesize = "10";
		}
		out.writeString(
				"<script type=\"text/javascript\">try{getDataGrid('" + getName() + "','" + "grid_" + getAttribute("datasource") + "',"+ isEnabled()+ "," + getAttribute("rowaccess") + ").refresh(" + pagesize + ");}catch(e){}</script>");
	}

	/**
	 * Writes each registered event as a name="value" attribute followed by a space, in Hashtable
	 * key order.
	 */
	protected void writeEvents(StringBuffer out) throws IOException {
		Object value = "";
		String name = "";
		Enumeration keys = events.keys();
		while (keys.hasMoreElements()) {
			name = (String)keys.nextElement();
			value = events.get(name);
			out.append(
					name + "=\"" + value + "\" ");
		}
	}

	/**
	 * Left empty so that children are not written as body elements. Columns are output through the
	 * head and the XSL templates instead.
	 */
	public void writeChildrenInBody(FormWriter out) throws IOException {}

	/**
	 * Each child still gets its own after-body output.
	 */
	public void writeAfterBody(FormWriter out) throws IOException {
		FigureEnumeration fe = figures();
		if (fe != null) {
			while (fe.hasMoreElements()) {
				fe.nextFigure().writeAfterBody(out);
			}
		}
	}

	/**
	 * For an enabled grid, form submission is cancelled when saveXML('1') on the client grid
	 * returns false.
	 */
	public void writeInOnSubmit(StringBuffer out) throws IOException {

		if (figureCount() <= 0) {
			return;
		}
		
		if (isEnabled()) {
			out.append(
					"if(!getDataGrid('" + getName() + "').saveXML('1')) return false;");
		}
	}

	public void setData(List dataCollection) {
		this.dataCollection = dataCollection;
	}
	
	/**
	 * 获取数据源的名字
	 * @return 数据源的名字
	 */
	public String getDataSourceName(){
		// A missing datasource attribute is reported as an empty name.
		Object ds = getAttribute("datasource");
		if(ds == null){
			return "";
		}
		return (String)ds;
	}
		

	/**
	 * Stores only the data list, which then feeds the next writeXML in the same way as setData.
	 */
	public void setDataList(List columns, List dataCollection) {
		
		this.dataCollection = dataCollection;
	}

	/**
	 *是否需要缓存数据源，默认不需要
	 */
	public boolean requestDataCache() {

		// Always false, so the grid asks for no data caching.
		return false;
	}

	/**
	 *返回GRID的列定义，
	 */
	public List getDataColumns() {

		return columns;
	}

	/**
	 *返回要缓存的数据
	 */
	public List getDataList() {

		return this.dataCollection;
	}

	/**
	 *设置GRID的列数据，可以不实现
	 * @param columns
	 */
	public void setDataColumns(List columns) {

	}

	/**
	 * 设置数据缓存关键字
	 * @param key
	 */
	public void setDataCacheKey(String key){
		// Stores the caching key, which is empty until this is called.
		this.key = key;
	}
	
	/**
	 *  获取数据缓存关键字
	 */
	public String getDataCacheKey(){
		return this.key;
	}
}
