/*
 * Renders an image field as a self-closed img tag whose src points into a per-session cache folder
 * under the web root. If the cached file is absent or empty, src points to a fixed placeholder
 * image instead. writeInBody resolves this URL and stores it back as src. It then writes the
 * non-empty properties, the event handlers (only when enabled) and the styles flagged for output
 * into one string.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.model.Property;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.FormWriter;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

public class Image extends FormDefaultElement{
	private static final long serialVersionUID = 3690195451597305654L;
	public Image(PropertyInfo property,StyleInfo style){
		this.propertyInfo=property;
		this.styleInfo=style;
	}
	public String getTagName(){
		return "img";
	}
	public void writeInBody(FormWriter out) throws IOException {
		Object src=getAttribute("src");
		
		// The web root gets a trailing separator so the cache path can be appended; for root
		// "/srv/app" the file checked is "/srv/app/unieap/pages/form/temp/form_cache/<session
		// id>/<src>".
		String webroot=Configuration.getInstance().getProperty(Configuration.WEBROOT, "/");
		if (!(webroot.endsWith("\\") || webroot.endsWith("/"))) {
			webroot = webroot + "/";
		}
		String filepath="unieap/pages/form/temp/form_cache/"+out.getSession().getId()+"/"+src;
		//判断这个文件是否存在，如果存在则使用，否则使用默认图片
		File file=new File(webroot+filepath);
		
		// A non-empty context path gets a leading and trailing separator, so "form" becomes
		// "/form/" and the URL starts "/form/unieap/"; an empty context leaves the URL relative.
		String context=Configuration.getInstance().getProperty(Configuration.CONTEXT_PATH, "/");
		if(!context.equals("")){
			if (!(context.startsWith("\\") || context.startsWith("/"))) {
				context = "/" + context;
			}
			if (!(context.endsWith("\\") || context.endsWith("/"))) {
				context = context + "/";
			}
		}
		// A zero-length file counts as missing, so the placeholder is used.
		if(file.exists()&&file.length()!=0){
			src=context+filepath;
		}else
			src=context+"unieap/pages/form/data/images/cannotfind.gif";
		
		// The resolved URL replaces src before the property loop below, so the tag carries the
		// URL, not the raw name.
		setAttribute("src", src);
		
		StringBuffer buff=new StringBuffer();
		buff.append("<");
		buff.append(getTagName());
		buff.append(" ");
		PropertyInfo prop=getPropertyInfo();
		Enumeration keys=prop.names();
		Object value="";
		String name="";
		while(keys.hasMoreElements()){
			name=(String)keys.nextElement();	
			// Each property value is cast to String, and empty values are left out of the tag.
			value=(String)prop.getValue(name);
			if(!value.equals(""))
				buff.append(name+"=\""+value+"\" ");
		}
		//写事件
		writeEvents(buff);
		buff.append("style=\"");
		StyleInfo sty=getStyleInfo();
		keys=sty.names();
		while(keys.hasMoreElements()){
			name=(String)keys.nextElement();
			Property sp=sty.getStyle(name);
			if(!sp.isOut())continue;
			value=sp.getValue();
			if(!value.equals(""))
				buff.append(name+":"+value+";");
		}
		buff.append("\"");
		buff.append("/>\n");
		out.writeString(buff.toString());
		buff=null;
	}
	public void setValue(String value){
		setAttribute("src",value);
	}
	public boolean isPinterValue(){
		return true;
	}
	
	/**
	 * Appends every entry of the events table as name="value", in the table's key order.
	 */
	protected void writeEvents(StringBuffer buff)throws IOException{
		//如果非激活状态，则不输出事件；
		if(!isEnabled()){
			return;
		}
		Object value="";
		String name="";
		Enumeration keys=events.keys();
		while(keys.hasMoreElements()){
			name=(String)keys.nextElement();
			value=events.get(name);
			buff.append(name+"=\""+value+"\" ");
		}
	}
}
