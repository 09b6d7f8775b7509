/*
 * Answers every org request with one fixed XML document and never reads the given properties.
 * requestOrg calls getOrg, which writes the GBK declaration and an org root holding one role data
 * element and one person data element, prints the text to standard output and returns it as a
 * String.
 */
package com.neusoft.form.manage.org;

import java.util.Properties;

/**
 * 类名:获取工作流引擎用户数据接口的默认实现类
 * 描述：提供机构化系统用户数据的静态模拟数据。
 */
public class DefaultFormManagerOrg implements FormManagerOrg {
	
	String xmlString = null;
	
	/* (non-Javadoc)
	 * @see com.neusoft.form.manage.org.FormManagerOrg#requestOrg(java.util.Properties)
	 */
	public Object requestOrg(Properties props) throws Exception {
		Object rtnObject = getOrg();
		return rtnObject;
	}

	
	/**
	 * 获取用户数据（角色、人员等）
	 */
	private String getOrg(){
		
		StringBuffer str = new StringBuffer();
		str.append("<?xml version=\"1.0\" encoding=\"GBK\"?>");
		str.append("<org>");
		// Both helpers append to the same buffer, so the order of these two calls is the order of
		// the data elements in the output: roles first, then persons.
		writeRoles(str);
		writePersons(str);
		str.append("</org>");
		System.out.println(str.toString());
		return str.toString();
		
	}
	
	
	/**
	 * 写入默认情况下的机构角色数据。
	 */
	private void writeRoles(StringBuffer str){
		str.append("<data type=\"role\" operation=\"query\" method=\"queryAllRoles\">");
		str.append("<property name=\"id\" value=\"1c1f5b2:fe70ebea19:-7c81\"/>");
		// members is empty, so this role lists no persons, and the person below likewise names no
		// owner roles or units.
		str.append("<property name=\"members\" value=\"\"/>");
		str.append("<property name=\"name\" value=\"OA办公\"/>");
		str.append("<property name=\"ownerunitid\" value=\"1c1f5b2:fe70ebea19:-7c83\"/>");
		str.append("<property name=\"parentroleid\" value=\"\"/>");
		str.append("<property name=\"description\" value=\"OA\"/>");
		str.append("</data>");
	}
	
	
	/**
	 * 写入默认情况下的机构用户数据。
	 */
	private void writePersons(StringBuffer str){
		str.append("<data type=\"person\" operation=\"query\" method=\"queryAllPsns\">");
		// The single person has id, account and fullname admin, and every other property is
		// written with an empty value.
		str.append("<property name=\"id\" value=\"admin\"/>");
		str.append("<property name=\"account\" value=\"admin\"/>");
		str.append("<property name=\"password\" value=\"\"/>");
		str.append("<property name=\"fullname\" value=\"admin\"/>");
		str.append("<property name=\"description\" value=\"\"/>");
		str.append("<property name=\"ownerroles\" value=\"\"/>");
		str.append("<property name=\"ownerunits\" value=\"\"/>");
		str.append("<property name=\"phone\" value=\"\"/>");
		str.append("<property name=\"address\" value=\"\"/>");
		str.append("<property name=\"email\" value=\"\"/>");
		str.append("</data>");
	}
}
