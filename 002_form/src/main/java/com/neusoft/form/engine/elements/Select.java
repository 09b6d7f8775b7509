/*
 * Renders an HTML select whose options come from one of two sources, chosen by the "option"
 * attribute. A value starting with "#!" is parsed in setAttribute into the parallel itemIds and
 * itemTexts lists. A value starting with "@" names a data set: at write time setItems reads its
 * rows from the list given to setDataList, or else from the application data pool under the cache
 * key. In both cases the option whose id equals the "value" attribute is marked selected.
 */
package com.neusoft.form.engine.elements;

import com.neusoft.form.engine.databind.ApplicationDataPool;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.Repeatable;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.util.ConvertionUtil;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 主要继承FormDefaultElement，实现Repeatable接口以显示通用数据的功能；
 * 
 */
public class Select extends FormDefaultElement implements Repeatable{
	private static final long serialVersionUID = 3907217061066191673L;

	public Select(PropertyInfo property, StyleInfo style) {
		this.propertyInfo = property;
		this.styleInfo = style;
	}

	/**
	 * itemIds and itemTexts are parallel: addItem appends to both, so index i of each forms one
	 * option.
	 */
	private List itemIds = new ArrayList();

	private List itemTexts = new ArrayList();

	/**
	 * 传递过来的数据集列表的所有列名
	 */
	private List columns;

	/**
	 * 数据缓存的key，从数据集列表中取的数据缓存到pool中去
	 */
	private String key = "";

	/**
	 * 外面传递过来的数据
	 */
	private List dataList;

	public String getTagName() {
		return "select";
	}

	public void setValue(String value) {
		this.setAttribute("value", value);
	}

	/**
	 * 设定该元素是否可用；
	 */
	public void setEnabled(boolean enable) {
		this.enable = enable;		
		if(!enable)
			this.setAttribute("disabled", "disabled");
		else
			propertyInfo.removeProperty("disabled");			
	}

	/**
	 * 验证相关属性是否符合类型：
	 * 针对option属性,将该option强制转换为String类型。
	 * 过程:
	 * 如果option的值以"#!"开头，说明其以数据字典方式来配置静态数据
     * 而不是用@array的方式，这时按照配置格式存储于ItemIds和ItemTexts中
	 * 否则就是用外部数据显示的方式，这就不需要进行特殊处理, direct(!) set it.
	 * 格式:#!id1,!text1;!id2,!text2
	 */
	public void setAttribute(String name, Object value) {
		// Only "option" is intercepted; every other name goes to the parent unchanged.
		if(name.equalsIgnoreCase("option")){
			//if failed to cast , raise exception.
			if(value!=null&&!value.equals("")){
				String option=(String)value;
				//静态数据配置时格式为value是#!过滤表示,来与collection="@property"相区分 
				if(option.startsWith("#!")){
					//过滤掉#!标识。
					option=option.substring(2);
					//采用";!"拆分元素.
					String[] textValues=option.split(";!");
					// Example: "#!1,!Male;!2,!Female" becomes the items (1, Male) and (2, Female);
					// a piece with no ",!", such as "3", gets an empty text.
					for(int j=0;j<textValues.length;j++){
						//采用",!"拆分列名和值
						String[] textValue=textValues[j].split(",!");
						if(textValue==null||textValue.length==0)
							addItem("","");
						else
							if(textValue.length==1)
								//如果值为空
								addItem(textValue[0],"");
							else
								addItem(textValue[0],textValue[1]);
					}
					return;
				}
				//如果不是服务器端的静态数据，存起来，备后用.
				propertyInfo.setValue(name, value);
				return;
			}
			//return if option is null or empty
			return;		
		}else{
			super.setAttribute(name,value);
		}
	}

	/**
	 * 往out中写入标签体，即select元素的option列表；
	 */
	public void writeChildrenInBody(FormWriter out) throws IOException {
		StringBuffer buff = new StringBuffer(256);
		Object value = getAttribute("value");
		if (value == null)
			value = "";
		
		String option=(String)getAttribute("option");
		if(option.startsWith("@")){
			List ids = new ArrayList();
			List texts = new ArrayList();
			//获得option所包含的option值，用不同的列表来保存。
			this.setItems(ids, texts);
			for (int i = 0; i < ids.size(); i++) {
				String idHtml = String.valueOf(ids.get(i));
				// equals compares against the row's id object itself, so the value matches only if
				// that object is an equal String.
				if (value.equals(ids.get(i)))
					buff.append("<option value=\"" + idHtml + "\" selected=\"selected\">");
				else
					buff.append("<option value=\"" + idHtml + "\" >");
				buff.append(texts.get(i) + "</option>");
			}	
		}else{
			for(int i = 0; i < itemIds.size(); i++){
				String idHtml = ConvertionUtil.escape(String.valueOf(itemIds.get(i)));
				// In the static branch the value is compared with the escaped id, so a selected
				// value must be given in escaped form.
				if (value.equals(idHtml))
					buff.append("<option value=\"" + idHtml + "\" selected=\"selected\">");
				else
					buff.append("<option value=\"" + idHtml + "\" >");
				buff.append(ConvertionUtil.escape(String.valueOf(itemTexts.get(i))) + "</option>");
			}		
		}
		//select元素的子节点仅为option子节点。	
		out.writeString(buff.toString());
	}

	/**
	 * 往Item列表中加入,用于后续生成Select元素的option列表
	 * @param id
	 * @param text
	 */
	public void addItem(String id, String text) {
		itemIds.add(id);
		itemTexts.add(text);
	}

	/**
	 * 获得数据集列表的名字
	 */
	public String getDataSourceName() {
		// "@orders" gives "orders", and any other option gives ""; the option attribute must be
		// non-null.
		String option = (String) this.getAttribute("option");
		if (option.startsWith("@")) {
			return option.substring(1);
		} else {
			return "";
		}
	}

	/**
	 * 设定数据列表；
	 */
	public void setDataList(List columns, List dataList) {
		// Only the rows are kept; columns are supplied separately through setDataColumns.
		this.dataList = dataList;
	}

	/**
	 * 自闭合标签
	 */
	public boolean isClosedTag() {

		return true;
	}

	/**
	 * 说明select需要保存列表数据
	 */
	public boolean requestDataCache() {

		return true;
	}

	/**
	 * 保存列数据
	 */
	public void setDataColumns(List columns) {
		this.columns = columns;
	}

	/**
	 * 返回列数据
	 */
	public List getDataColumns() {
		return this.columns;
	}

	/**
	 * 获得行数据
	 */
	public List getDataList() {
		try {
			// Rows are fetched from the pool once and then kept; on any exception the stack trace
			// is printed and null is returned, which setItems treats as no rows.
			if (dataList == null)
				dataList =(List)ApplicationDataPool.getInstance().getObject(this.getDataCacheKey());
			return dataList;
		} catch (Exception e) {
			e.printStackTrace();
			return null;		
		}
	}
	
	/**
	 * 往items列表中填充“ID-TEXT【名-值】”
	 */
	public void setItems(List ids, List texts) {
		// Each column name loses its prefix up to the first dot, so "t.code" gives the key "code",
		// and a name with no dot is kept whole. One column serves as both id and text. With any
		// other count both keys stay "".
		int columnCount = getDataColumns().size();
		String id = "";
		String text = "";
		int index = 0;
		/*
		 * 一般会有id=value的选项用来作为select元素的value值。
		 */
		if (columnCount == 2) {
			//第一列作为option的值，第二列作为option的文本
			index = ((String) columns.get(0)).indexOf('.');
			id = StringUtils.substring((String) columns.get(0), index + 1);
			index = ((String) columns.get(1)).indexOf('.');
			text = StringUtils.substring((String) columns.get(1), index + 1);
		} else if (columnCount == 1) {
			index = ((String) columns.get(0)).indexOf('.');
			id = StringUtils.substring((String) columns.get(0), index + 1);
			text = id;
		}
		Object value = "";
		Object textValue = "";
		// The leading empty pair always yields a blank first option, even when there are no rows.
		ids.add("");
		texts.add("");
		List dataList = this.getDataList();
		if (dataList != null) {
			for (int j = 0; j < dataList.size(); j++) {
				Map map=(Map)dataList.get(j);
				value=map.get(id);
				// Missing keys give "" instead of null, so the option renders with an empty value
				// or text.
				if(value==null)
					value="";
				ids.add(value);
				textValue=map.get(text);
				if(textValue==null)
					textValue="";
				texts.add(textValue);
			}
		}
	}

	public void setDataCacheKey(String key) {
		this.key = key;
	}

	public String getDataCacheKey() {

		return key;
	}

	public List getItemIds() {
		return itemIds;
	}

	public List getItemTexts() {
		return itemTexts;
	}

}
