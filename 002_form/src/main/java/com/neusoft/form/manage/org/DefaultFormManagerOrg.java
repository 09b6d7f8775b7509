/*
 * Supplies a fixed organization document: requestOrg ignores its properties and, on every call,
 * builds an XML string holding one role element and one person element. It prints that string to
 * standard output and returns it. The two private writers append their data elements to the shared
 * buffer in that order, between the opening and closing org tags.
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
		// props is never read, so any value, including null, gives the same string.
		return getOrg();
	}

	
	/**
	 * 获取用户数据（角色、人员等）
	 */
	private String getOrg(){
		
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"GBK\"?>");
		buf.append("<org>");
		writeRoles(buf);
		writePersons(buf);
		buf.append("</org>");
		System.out.println(buf.toString());
		return buf.toString();
		
	}
	
	
	/**
	 * 写入默认情况下的机构角色数据。
	 */
	private void writeRoles(StringBuffer buf){
		buf.append("<data type=\"role\" operation=\"query\" method=\"queryAllRoles\">");
		buf.append("<property name=\"id\" value=\"1c1f5b2:fe70ebea19:-7c81\"/>");
		// The role lists no members and no parent role, so no person is linked to it.
		buf.append("<property name=\"members\" value=\"\"/>");
		buf.append("<property name=\"name\" value=\"OA办公\"/>");
		buf.append("<property name=\"ownerunitid\" value=\"1c1f5b2:fe70ebea19:-7c83\"/>");
		buf.append("<property name=\"parentroleid\" value=\"\"/>");
		buf.append("<property name=\"description\" value=\"OA\"/>");
		buf.append("</data>");
	}
	
	
	/**
	 * 写入默认情况下的机构用户数据。
	 */
	private void writePersons(StringBuffer buf){
		// The single person uses admin as both id and account and leaves every other property
		// empty, including ownerroles and ownerunits.
		buf.append("<data type=\"person\" operation=\"query\" method=\"queryAllPsns\">");
		buf.append("<property name=\"id\" value=\"admin\"/>");
		buf.append("<property name=\"account\" value=\"admin\"/>");
		buf.append("<property name=\"password\" value=\"\"/>");
		buf.append("<property name=\"fullname\" value=\"admin\"/>");
		buf.append("<property name=\"description\" value=\"\"/>");
		buf.append("<property name=\"ownerroles\" value=\"\"/>");
		buf.append("<property name=\"ownerunits\" value=\"\"/>");
		buf.append("<property name=\"phone\" value=\"\"/>");
		buf.append("<property name=\"address\" value=\"\"/>");
		buf.append("<property name=\"email\" value=\"\"/>");
		buf.append("</data>");
	}
}
