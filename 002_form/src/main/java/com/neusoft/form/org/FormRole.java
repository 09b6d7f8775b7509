package com.neusoft.form.org;

import java.util.HashMap;

/**
 * 表单权限设计类
 * 
 */
public class FormRole {
	
	private HashMap map=new HashMap();

	/**
	 * 获得权限ID
	 * @return
	 */
	public String getID() {
	   return getAttribute("");
	}

	/**
	 * 设置权限标识
	 * @param ID
	 */
	public void setID(String ID) {
		setAttribute("",ID);
	}

	/**
	 * 获得某个权限属性值
	 * @param key
	 * @return
	 */
	public String getAttribute(String key){
		Object value=map.get(key);
		if (value==null) return null;
		return value.toString();		
	}
	
	/**
	 * 设置权限属性
	 * @param key
	 * @param val
	 */
	public void setAttribute(String key,String val){
		map.put(key,val);	
	}
}
