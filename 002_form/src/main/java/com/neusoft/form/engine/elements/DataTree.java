/*
 * Renders a form field whose value is picked from a tree. A hidden input carries the submitted
 * value, a read-only display input shows the selection, and an optional image button opens the
 * picker. Tree rows are fetched from ApplicationDataPool under the key given to setDataCacheKey.
 * They are built into a TreeModel along the path parsed from the structure attribute and written
 * into an XML block in the page head. Onload script then pushes the current value into the
 * client-side tree. The model is set by setModel or setDataList, or built in writeInHead, and
 * writeInHead always clears it when it finishes.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.databind.ApplicationDataPool;
import com.neusoft.form.engine.model.Property;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.Repeatable;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.tree.TreeConstruction;
import com.neusoft.form.engine.tree.TreeModel;
import com.neusoft.form.engine.tree.TreeParser;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class DataTree extends FormDefaultElement implements Repeatable {
	
	/**
	 * Only these attribute names, in this order, are copied onto the hidden input, so properties
	 * such as tabindex or readonly never reach it.
	 */
	private static final String[] properties = {"name","type","structure","value","datasource"};
	private static final long serialVersionUID = 4048791277619591221L;
	
	/**
	 * Transient, so a serialized element carries no tree data; it is rebuilt from the data cache
	 * when the head is written.
	 */
	private transient TreeModel model;
	/**
	 * Key into ApplicationDataPool; empty until setDataCacheKey is called.
	 */
	private String key = "";
	/**
	 * Path parsed from the structure attribute and handed with the cached rows to
	 * TreeConstruction; null until a structure attribute is set.
	 */
	public Vector structure;

	
	public DataTree(PropertyInfo propertyInfo, StyleInfo styleInfo) {
		this.propertyInfo = propertyInfo;
		this.styleInfo = styleInfo;
	}
	
	public String getTagName() {
		return "input";
	}
	
	public void setValue(String value) {
		setAttribute("value",value);
	}
	
	/**
	 * Parsing on every structure assignment keeps the parsed path in step with the attribute,
	 * while the raw string is still stored through the superclass.
	 */
	public void setAttribute(String name, Object value){
		if(name.equalsIgnoreCase("structure")){
			this.structure=new TreeParser((String)value).getTreePath();
		}
		super.setAttribute(name,value);
	}
	
	public void setStyle(String name,Object value){
		// The given width covers both the display input and the 17-pixel button, so the input gets
		// the rest: "200" is stored as "183". The value must be a plain integer string or parseInt
		// throws NumberFormatException.
		if(name.equalsIgnoreCase("width")){
			int width = Integer.parseInt((String)value);
			super.setStyle("width",String.valueOf(width - 17));
		}else{
			super.setStyle(name,value);
		}
	}
	
	
	public void writeInOnload(FormWriter out) throws IOException {
		
		Object value = getAttribute("value");
		// Without a value no initializing script is emitted at all.
		if(value==null) return;
		out.writeString("//data tree "+getName()+" initializing\n");
		out.writeString("tree  = getFormTree(\""+getName()+"\");\n");
		// The value is escaped for a double-quoted script string, so quotes, backslashes and line
		// breaks in it cannot end the literal early.
		out.writeString("tree.setValue(\""+escapeScript(value)+"\");\n");
	}
	
	public void writeInHead(FormWriter out) throws IOException {
		out.writeString("\n<xml id=\""+getAttribute("datasource")+"_xml\">\n");
		try {
			List datalist = getDataList();
			if (datalist != null) {
				// If the cache lookup returns null, any model supplied earlier through setModel or
				// setDataList is written instead.
				model = new TreeConstruction(datalist,structure).getModel();
			}
			if(model!=null)
				model.write(out);
			out.writeString("</xml>\n");
		} catch (IOException e) {
			throw e;
		}finally{
			// Runs on success and on failure alike, so the model is never kept past one head
			// rendering.
			model=null;
		}
	}
	
	public void writeInBody(FormWriter out) throws IOException {
		StringBuffer buffer = new StringBuffer();
		//布局
		buffer.append("<span ");
		buffer.append("style=\"");
		Property prop=styleInfo.getStyle("position");
		// A relative position is not written on the span; left and top follow only when their
		// properties are marked for output.
		if(prop.isOut()){
			if(!"relative".equalsIgnoreCase(prop.getValue())){
				buffer.append("position:");
				buffer.append(prop.getValue());
			}
		}
		
		prop=styleInfo.getStyle("left");
		if(prop.isOut()){
			buffer.append(";left:");
			buffer.append(prop.getValue());
		}
		
		prop=styleInfo.getStyle("top");
		if(prop.isOut()){
			buffer.append(";top:");
			buffer.append(prop.getValue());
		}
		
		//隐藏
		if(!isVisible()){
			buffer.append(";visibility:hidden");
		}
		buffer.append("\">");

		// The read-only state is captured before the next line forces readonly to true, because
		// that earlier state decides whether the picker button is drawn.
		boolean readonly = isReadOnly();
		setAttribute("readonly","true");
		//(1)hidden 
		buffer.append("<");
		buffer.append(getTagName());
		buffer.append(" ");
		
		PropertyInfo propertyInfo = getPropertyInfo();
		String tabindex =(String)propertyInfo.getValue("tabindex") ;
		// The hidden input is taken out of the tab order, and the original tabindex is kept for
		// the button.
		propertyInfo.setValue("tabindex","-1") ;
		Enumeration names = propertyInfo.names();
		Object value = "";

		String name="";
		
		propertyInfo.setValue("type","hidden") ;
		for(int i=0;i<properties.length;i++){
			value = (String)propertyInfo.getValue(properties[i]);
			// Null or empty properties are skipped, and each written value is HTML-escaped for a
			// double-quoted attribute.
			if(value != null && !value.equals("")){
				buffer.append(properties[i]+"=\""+escapeAttribute(value)+"\" ");
			}
		}
		// Every registered event handler is attached to the hidden input.
		Enumeration entries = events.keys();
		while(entries.hasMoreElements()){
			name = (String) entries.nextElement();
			value = events.get(name);
			buffer.append(name+"=\""+value+"\" ");
		}
		buffer.append(">");
		out.writeString(buffer.toString());
		
		out.writeString("</"+getTagName()+">");
		buffer.delete(0,buffer.length());

		//(2)datatree
		buffer.append("<input type=\"datatree\" readonly=\"readonly\" name=\"");
		buffer.append(getName());
		buffer.append("_displaytext\"");
		buffer.append(" showpath=\"" + propertyInfo.getValue("showpath") + "\"");
		buffer.append(" multiselect=\"" + propertyInfo.getValue("multiselect")
				+ "\"");

		// 将属性里面的自定义扩展属性写到上面去
		buffer.append(" required=\""+propertyInfo.getValue("required")+"\"");
		buffer.append(" printable=\""+propertyInfo.getValue("printable")+"\"");
		buffer.append(" title=\""+propertyInfo.getValue("title")+"\"");
		buffer.append(" onclick=\"popTreeTitle(this.name)\"");		
		String readOnly = (String)propertyInfo.getValue("readOnly");

		buffer.append(" style=\"");
		StyleInfo styleInfo = getStyleInfo();
		
		// Placement and visibility are already on the wrapping span, so they are switched off on
		// the shared StyleInfo to keep the inner input from applying them again.
		styleInfo.setOut("left", false);
		styleInfo.setOut("top", false);
		styleInfo.setOut("position", false);
		styleInfo.setOut("visibility", false);
		names = styleInfo.names();
		// The 80 percent opacity filter is added only when the readOnly property equals readOnly,
		// ignoring case.
		if ("readOnly".equalsIgnoreCase(readOnly)) {
			styleInfo.setValue("filter", "alpha(opacity=80)");
		}
		
		while(names.hasMoreElements()){
			name = (String) names.nextElement();
			prop = styleInfo.getStyle(name);
			if(!prop.isOut()) continue;
			
			value = prop.getValue();
			if(!value.equals("")){
				buffer.append(name+":"+value+";");
			}
		}		
		buffer.append("\"");

		buffer.append("/>");
		out.writeString(buffer.toString());
		buffer.delete(0,buffer.length());
		//(3)image path-button
		if(!readonly && isEnabled()){
			buffer.append("<img type=\"datatree\" onfocus=\"drawFocusRect(this,this.type)\" src=\"");
			buffer.append(Configuration.getInstance().getContext());
			buffer.append("unieap/pages/form/data/images/datatree.gif\" width=\"17\" height=\"17\"");
			buffer.append(" tabindex= \""+tabindex+"\"");
			buffer.append(" style=\"cursor:hand;\" ");
			buffer.append(" onclick=\"popFormTree('");
			buffer.append(getName());
			buffer.append("','");
			buffer.append(getName());
			buffer.append("')\"");
			buffer.append("/>");
		}
		buffer.append("</span>");
		out.writeString(buffer.toString());
		buffer=null;
	}
	public void writeChildrenInBody(FormWriter out) throws IOException {
		
	}
	
	/**
	 * Replaces the five HTML special characters with entities for use inside an attribute; for
	 * example, a<b becomes a&lt;b.
	 */
	private static String escapeAttribute(Object value) {
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private static String escapeScript(Object value) {
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			case '&': sb.append("\\u0026"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private boolean isReadOnly() {
		// A missing attribute counts as false; only true or readonly, in any case, mean read-only.
		String readonly=(String)getAttribute("readonly");
		if(readonly==null) readonly="false";
		if(readonly.equalsIgnoreCase("true")||readonly.equalsIgnoreCase("readonly")){
			return true;
		}else{
			return false;
		}
	}
	
	public Vector getPath(){
		return structure;
	}
	
	/**
	 * One tree entry with an id, a display name, a single child link and a selectable flag that
	 * defaults to "0".
	 */
	public static class Node implements Serializable{
		private static final long serialVersionUID = 3257844389777783097L;
		public String id = "";
		public String name = "";
		private Node child;
		public String selectable = "0";

		public Node(String id, String name) {
			this(id,name,"0");
		}

		public Node(String id, String name, String selectable) {
			this.id = id;
			this.name = name;
			this.selectable = selectable;
		}

		public void setChild(Node child) {
			this.child = child;
		}

		public boolean equals(Object o) {
			// Two nodes are equal when either the name or the id matches, so Node("1","A") equals
			// Node("2","A").
			if (o instanceof Node && ((((Node) o).name.equals(name)) || ((Node) o).id
					.equals(id))) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public String getDataSourceName() {
		// Returns an empty string instead of null when no datasource is set.
		Object ds = getAttribute("datasource");
		if(ds == null){
			return "";
		}else{
			return (String)ds;
		}
	}

	/**
	 * The columns argument is ignored; the model is built from the rows and the parsed structure
	 * alone.
	 */
	public void setDataList(List columns, List dataList) {
		setModel(new TreeConstruction(dataList,structure).getModel());
	}
	public void setModel(TreeModel data) {
		model = data;
	}
	public TreeModel getModel(){
		return model;
	}

	public boolean requestDataCache() {
		return true;
	}
	public List getDataColumns() {
		return null;
	}

	/**
	 * Any failure in the pool lookup is printed and reported as null, which writeInHead treats as
	 * no cached data.
	 */
	public List getDataList() {
		try {
			return (List) ApplicationDataPool.getInstance().getObject(getDataCacheKey());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	public void setDataColumns(List columns) {
	}
	public void setDataCacheKey(String key) {
		this.key=key;
	}
	public String getDataCacheKey() {
		return key;
	}

}
