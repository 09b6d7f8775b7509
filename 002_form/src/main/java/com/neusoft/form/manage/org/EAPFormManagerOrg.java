/*
 * Answers org-data requests by parsing the XML request held in the param property. It runs the
 * person or role queries that the request names against the user and role services and returns one
 * XML string of data elements wrapped in an org element. Each query builds its elements by
 * appending to one StringBuffer, which the build helpers return. Person elements also gather
 * authority ids from several sources, each switched on by an OrgnizationConfig flag. The three
 * services are fetched from OrgnizationConfig.ctx when an instance is created, so that context
 * must be ready before construction.
 */
package com.neusoft.form.manage.org;

import com.neusoft.form.engine.util.ConvertionUtil;
import com.neusoft.unieap.config.OrgnizationConfig;
import com.neusoft.unieap.service.org.communication.xml.XMLOperation;
import com.neusoft.unieap.service.org.communication.xml.XMLOrg;
import com.neusoft.unieap.service.org.communication.xml.XMLOrgData;
import com.neusoft.unieap.service.orgnization.model.Administrator;
import com.neusoft.unieap.service.orgnization.model.BusinessOperator;
import com.neusoft.unieap.service.orgnization.model.BusinessRole;
import com.neusoft.unieap.service.orgnization.model.StationedUser;
import com.neusoft.unieap.service.orgnization.model.Unit;
import com.neusoft.unieap.service.orgnization.model.User;
import com.neusoft.unieap.service.orgnization.model.UserInUnit;
import com.neusoft.unieap.service.orgnization.security.dao.impl.UniEAPGrantedAuthorityImpl;
import com.neusoft.unieap.service.orgnization.service.IRoleService;
import com.neusoft.unieap.service.orgnization.service.IStationService;
import com.neusoft.unieap.service.orgnization.service.IUnitService;
import com.neusoft.unieap.service.orgnization.service.IUserService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 类名：获取工作流引擎用户数据的EAP实现类
 * 描述：该类通过EAP系统的服务获得用户数据。
 */
public class EAPFormManagerOrg implements FormManagerOrg {

	/**
	 * These are looked up by bean name for each new instance. A bean of another type fails
	 * construction with a ClassCastException.
	 */
	private IUserService userService = (IUserService) OrgnizationConfig.ctx.getBean("userService");
	private IRoleService roleService = (IRoleService) OrgnizationConfig.ctx.getBean("roleService");
	private IUnitService unitService = (IUnitService) OrgnizationConfig.ctx.getBean("unitService");
	
	// ---- XML 字符串 ----//
	protected static String xmlHeader = "<?xml version=\"1.0\" encoding=\"GBK\"?><org>";
	protected static String xmlTailer = "</org>";
	
	/**
	 * The bundle is loaded once at class initialisation, and a missing bundle makes getBundle
	 * throw MissingResourceException. Its keys supply the text used when a query returns nothing.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.resource.ApplicationResources");
	private static Logger logger = Logger.getLogger("UniEAP_Form");

	// ---- 人员信息 ----//
	protected static String OBJ_PSN = "person";

	// ---- 角色信息 ----//
	protected static String OBJ_ROLE = "role";
	
	// ---- 机构信息 ----//
	protected static String OBJ_UNIT = "unit";

	// ---- 机构用户信息 ----//
	protected static String OBJ_USERDATABASE = "org";

	// ---- 版本信息 ----//
	protected static String OBJ_VERSION = "version";

	// ---- 信息输出标识 ----//
	protected static String MSG_INFO = "message";

	// ---- 错误输出标识 ----//
	protected static String MSG_ERROR = "exception";

	// ---- XML文件所包含的操作标识 ----//
	protected static String OPER_INSERT = "insert";
	protected static String OPER_DELETE = "delete";
	protected static String OPER_UPDATE = "update";
	protected static String OPER_QUERY = "query";				// 查询操作
	protected static String OPER_IMPORT = "import";
	protected static String OPER_EXPORT = "export";
	
	/* (non-Javadoc)
	 * @see com.neusoft.form.manage.org.FormManagerOrg#requestOrg(java.util.Properties)
	 */
	public Object requestOrg(Properties props) throws Exception {
		StringBuffer buf = new StringBuffer();
		try
		{
			// The request XML comes from the param property and is parsed into data nodes, each
			// naming a type, an operation and a method.
			String xml = props.getProperty("param");
			XMLOperation oper = new XMLOperation(xml);
			XMLOrg xmlOrg = oper.getXmlOrg();
			
			Vector vecData = new Vector();
			vecData = xmlOrg.getData();
			
			XMLOrgData xmlData = null;
			String type = null;
			String method = null;
			String operation = null;
			
			// 组装返回信息
			buf.append(xmlHeader);
			for (int i=0; i<vecData.size(); i++)
			{
				xmlData = (XMLOrgData)vecData.get(i);
				type = xmlData.getType();						// 对象类型
				method = xmlData.getMethod();					// 调用方法
				operation = xmlData.getOperation();
				
				// Matching is case-insensitive. Only person/query/queryAllPsns and
				// role/query/queryAllRoles produce output, and any other node is skipped without a
				// message. A null type throws NullPointerException, which lands in the catch block
				// and stops processing of later nodes.
				if (type.equalsIgnoreCase(OBJ_PSN))
				{
					// 查询所有人员信息
					if (operation.equalsIgnoreCase(OPER_QUERY) && method.equalsIgnoreCase("queryAllPsns"))
						buf.append(queryAllPsns());
				}
				else if (type.equalsIgnoreCase(OBJ_ROLE))
				{
					// 查询所有机构角色
					if (operation.equalsIgnoreCase(OPER_QUERY) && method.equalsIgnoreCase("queryAllRoles"))
						buf.append(queryAllRoles());
				}
			}
			
		}catch(Exception e)
		{
			// The message is appended as raw text after whatever was already built, or as null
			// when the exception has no message. The closing tag is still added, so callers get a
			// string, not an exception.
			buf.append(e.getMessage());
			e.printStackTrace();
		}
		
		buf.append(xmlTailer);
		
		return buf.toString();
	}

	/**
	 * Builds one data element per role returned by getAllBusinessRoles, in list order, and looks
	 * up each role's members separately. A null or empty list is logged as an error and replaced
	 * by a single message element holding the text of form.error.roleinfoisnull.
	 */
	protected String queryAllRoles()
	{
		StringBuffer buf = new StringBuffer();			// 返回信息
		
		List vecRoles = roleService.getAllBusinessRoles(-1, -1);			// 所有机构角色
		BusinessRole role = null;
		
		if (vecRoles == null || vecRoles.size() == 0)
		{
			logger.error(bundle.getString("form.error.roleinfoisnull"));
			return buildMsgXml(OBJ_ROLE, OPER_QUERY, "queryAllRoles", MSG_INFO, bundle.getString("form.error.roleinfoisnull"));
		}
		
		for (int i = 0; i < vecRoles.size(); i++)
		{
			role = (BusinessRole)vecRoles.get(i);
			
			// 创建角色信息节点
			buf = buildRoleXml(buf, role, "queryAllRoles");
		}
		
		return buf.toString();
	}
	
	/**
	 * Builds one data element that holds a single property, with the value written unescaped. For
	 * example, the arguments role, query, queryAllRoles, message, none give a data element with
	 * type role, operation query and method queryAllRoles, containing one property named message
	 * whose value is none.
	 */
	protected String buildMsgXml(String type, String operation, String method, String name, String value)
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append("<data type=\"");
		buf.append(type);
		buf.append("\" operation=\"");
		buf.append(operation);
		buf.append("\" method=\"");
		buf.append(method);
		buf.append("\">");
		
		buf.append("<property name=\"");
		buf.append(name);
		buf.append("\" value=\"");
		buf.append(value);
		buf.append("\"/>");
		
		buf.append("</data>");
		
		return buf.toString();
	}
	
	/**
	 * Appends one role element to buf and returns the same buffer, so the caller keeps a single
	 * StringBuffer. The operation attribute is always query, whatever method says. Properties are
	 * written in the order id, members, name, description. A null or empty field writes an empty
	 * value. Only name and description pass through ConvertionUtil.escape; id and the member list
	 * are written as they are.
	 */
	protected StringBuffer buildRoleXml(StringBuffer buf, BusinessRole role, String method)
	{
		// <data type="role" operation="query" method="queryAllRole">
		buf.append("<data type=\"");
		buf.append(OBJ_ROLE);
		buf.append("\" operation=\"");
		buf.append(OPER_QUERY);
		buf.append("\" method=\"");
		buf.append(method);
		buf.append("\">");
		
		// Members are fetched before any property is written, at one service call per role.
		String members = getMembersByRoleID(role.getId());
		
		// <property name="id" value="roleid"/>
		buf.append("<property name=\"");
		buf.append("id");
		buf.append("\" value=\"");
		if (role.getId() != null && !role.getId().equals(""))
			buf.append(role.getId());
		buf.append("\"/>");
		
		// <property name="members" value="psn1, psn2" />
		buf.append("<property name=\"");
		buf.append("members");
		buf.append("\" value=\"");
		if (members != null)
			buf.append(members);
		buf.append("\"/>");
		
		// <property name="name" value="" />
		buf.append("<property name=\"");
		buf.append("name");
		buf.append("\" value=\"");
		if (role.getName() != null && !role.getName().equals(""))
			buf.append(ConvertionUtil.escape(role.getName()));
		buf.append("\"/>");
		
		// <property name="description" value="" />
		buf.append("<property name=\"");
		buf.append("description");
		buf.append("\" value=\"");
		if (role.getDescription() != null && !role.getDescription().equals(""))
			buf.append(ConvertionUtil.escape(role.getDescription()));
		buf.append("\"/>");
				
		buf.append("</data>");
		
		return buf;
	}
	
	/**
	 * Joins the user ids of the role's business operators with commas and no spaces, then trims
	 * the trailing comma. Operators for users a, b and c give a,b,c, and a single operator a gives
	 * a. A null or empty list gives the empty string.
	 */
	protected String getMembersByRoleID(String roleID)
	{
		List vecMembers = new ArrayList();		// 返回数据
		StringBuffer ids = new StringBuffer();	// 成员id
		String members = "";					// 成员字符串

		vecMembers = roleService.getBusinessOperatorsByRoleID(roleID);
		if (vecMembers == null)
			return members;
		else
		{
			for (int j=0; j<vecMembers.size(); j++)
			{
				ids.append(((BusinessOperator)vecMembers.get(j)).getUser().getId());
				ids.append(",");
			}
			if (vecMembers.size() > 0)
				members = ids.substring(0, ids.length()-1);
			else
				members = "";
		}
		
		return members;
	}
	
	/**
	 * Same shape as queryAllRoles, but for users. It builds one person element per user from
	 * getAllUsers, or a single message element with the text of form.error.personinfoisnull when
	 * the list is null or empty.
	 */
	protected String queryAllPsns()
	{
		StringBuffer buf = new StringBuffer();			// 返回信息
		
		List users = userService.getAllUsers(-1, -1);
		User user = null;
		
		if (users == null || users.size() == 0)
		{
			logger.error(bundle.getString("form.error.personinfoisnull"));
			return buildMsgXml(OBJ_PSN, OPER_QUERY, "queryAllPsns", MSG_INFO, bundle.getString("form.error.personinfoisnull"));
		}
		
		for (int i = 0; i < users.size(); i++)
		{
			user = (User)users.get(i);
			
			// 创建人员信息节点
			buf = buildPsnXml(buf, user, "queryAllPsns");
		}
		
		return buf.toString();
		
	}
	
	/**
	 * Appends one person element for user to buf and returns the same buffer. It first collects
	 * authorities into listAuths from sources in a fixed order, each gated by a flag. The order is
	 * administrative roles (skipped in super administrator mode), business roles, dynamic roles,
	 * stations, units, the user's own id and delegated roles. Their role ids become ownerroles,
	 * the units from getUnitsByUserID become ownerunits, and extended info entries follow as extra
	 * properties.
	 */
	protected StringBuffer buildPsnXml(StringBuffer buf, User user, String method)
	{
		String psnID;
		List vecUnits;
		
		psnID = user.getId();
		// These units feed only ownerunits. They are fetched apart from the unit authorities
		// gathered under UNIT_AUTHORITY, so a unit id can appear in both ownerroles and
		// ownerunits.
		vecUnits = userService.getUnitsByUserID(psnID);
		
		// 人员拥有的权限
		List listAuths = new ArrayList();		// 返回数据
		
		if (!OrgnizationConfig.SUPERADMINISTRATOR_MODE) {			
			Iterator administrators = user.getAdministrators().iterator();
			while(administrators.hasNext()){
				Administrator administrator = (Administrator)administrators.next();
				listAuths.add(new UniEAPGrantedAuthorityImpl(administrator.getId().getRoleId(),"administrativeRole"));
			}
		}
		
		if (OrgnizationConfig.BUSINESSROLE_AUTHORITY) {
			Iterator businessOperators = user.getBusinessOperators().iterator();
			// The array is sized from the operator set and filled from that set's iterator, so
			// both must report the same members.
			String[] businessRoleIDs = new String[user.getBusinessOperators().size()];
			int i = 0;
			while(businessOperators.hasNext()){
				BusinessOperator businessOperator = (BusinessOperator)businessOperators.next();
				businessRoleIDs[i++] = businessOperator.getId().getRoleId();
			}
			// Ids in this set are left out of the authorities: exclusion ids when
			// BUSINESSROLE_EXCLUSION is on, and expired ids when BUSINESSROLE_TIME_CONSTRAINT is
			// on. For roles r2 and r3 with r3 expired, only r2 is added.
			Set notIncludedBusinessRoleIDs = new HashSet();
			//互斥的角色
			if (OrgnizationConfig.BUSINESSROLE_EXCLUSION) {
				notIncludedBusinessRoleIDs.addAll(roleService.getExclusionBusinessRoleIDs(businessRoleIDs));
			}
			
			//过期角色
			if (OrgnizationConfig.BUSINESSROLE_TIME_CONSTRAINT) {
				notIncludedBusinessRoleIDs.addAll(roleService.getExpiredBusinessRoleIDs(businessRoleIDs));
			}// 互斥、过期的角色不授权
			
			for (int j = 0; j < businessRoleIDs.length; j++) {
				if (!notIncludedBusinessRoleIDs.contains(businessRoleIDs[j])) {
					listAuths.add(new UniEAPGrantedAuthorityImpl(businessRoleIDs[j],"businessRole"));
				}
			}
		}
		
		if (OrgnizationConfig.DYNAMICROLE_AUTHORITY) {			
			String[] dynamicRoleIDs = roleService.getMatchedDynamicRoleIDs(user);
			for (int j = 0; j < dynamicRoleIDs.length; j++) {
				listAuths.add(new UniEAPGrantedAuthorityImpl(dynamicRoleIDs[j],"dynamicRole"));
			}
		}
		
		if (OrgnizationConfig.STATION_AUTHORITY) {
			// The station service is fetched from the context on every call, unlike the other
			// services, which are held in fields.
			IStationService stationService=(IStationService)OrgnizationConfig.ctx.getBean("stationService");
			Iterator stationedUsers = user.getStationedUsers().iterator();
			String[] stationIDs = new String[user.getStationedUsers().size()];
			int i = 0;
			while(stationedUsers.hasNext()){
				StationedUser stationedUser = (StationedUser)stationedUsers.next();
				stationIDs[i++] = stationedUser.getId().getStationId();
			}
			// Stations are filtered the same way as business roles, dropping excluded ids and
			// expired ids according to their own flags.
			Set notIncludedStationIDs = new HashSet();
			if (OrgnizationConfig.STATION_EXCLUSION) {
				notIncludedStationIDs.addAll(stationService.getExclusionStationIDs(stationIDs));
			}
			if (OrgnizationConfig.STATION_TIME_CONSTRAINT) {
				notIncludedStationIDs.addAll(stationService.getExpiredStationIDs(stationIDs));
			}
			for (int j = 0; j < stationIDs.length; j++) {
				if (!notIncludedStationIDs.contains(stationIDs[j])) {
					listAuths.add(new UniEAPGrantedAuthorityImpl(stationIDs[j],"station"));
				}
			}
		}
		
		if (OrgnizationConfig.UNIT_AUTHORITY) {
			Iterator userInUnits = user.getUserInUnits().iterator();
			while(userInUnits.hasNext()){
				UserInUnit userInUnit = (UserInUnit)userInUnits.next();
				listAuths.add(new UniEAPGrantedAuthorityImpl(userInUnit.getId().getUnitId(),"unit"));
			}
		}
		
		if (OrgnizationConfig.USER_AUTHORITY) {
			// With this flag on, the user's own id is added as an authority, so it also shows up
			// in ownerroles.
			listAuths.add(new UniEAPGrantedAuthorityImpl(user.getId(),"user"));
		}
		
		if (OrgnizationConfig.DELEGATEDROLE_AUTHORITY) {
			List delegatedRoleID = roleService.getAvailableDelegatedRoleIDsByTrusteeID(user.getId());
			for (int j = 0; j < delegatedRoleID.size(); j++) {
				listAuths.add(new UniEAPGrantedAuthorityImpl(delegatedRoleID.get(j).toString(),"delegatedRole"));
			}
		}
		
		buf.append("<data type=\"");
		buf.append(OBJ_PSN);
		buf.append("\" operation=\"");
		buf.append(OPER_QUERY);
		buf.append("\" method=\"");
		buf.append(method);
		buf.append("\">");
		
		// <property name="id" value="" />
		buf.append("<property name=\"");
		buf.append("id");
		buf.append("\" value=\"");
		if (psnID != null && !psnID.equals(""))
			buf.append(psnID);
		buf.append("\" />");
		
		// <property name="account" value="user1" />
		buf.append("<property name=\"");
		buf.append("account");
		buf.append("\" value=\"");
		if (user.getAccount() != null && !user.getAccount().equals(""))
			buf.append(ConvertionUtil.escape(user.getAccount()));
		buf.append("\" />");
		
		// <property name="fullname" value="" />
		buf.append("<property name=\"");
		buf.append("fullname");
		buf.append("\" value=\"");
		if (user.getFullName() != null && !user.getFullName().equals(""))
			buf.append(ConvertionUtil.escape(user.getFullName()));
		buf.append("\" />");
		
		// <property name="description" value="" />
		buf.append("<property name=\"");
		buf.append("description");
		buf.append("\" value=\"");
		if (user.getDescription() != null && !user.getDescription().equals(""))
			buf.append(ConvertionUtil.escape(user.getDescription()));
		buf.append("\" />");
		
		// <property name="ownerroles" value="" />
		UniEAPGrantedAuthorityImpl role = null;
		// Role ids are joined in listAuths order, skipping null entries, and duplicates are kept.
		// With only an administrative role r1, business roles r2 and r3 where r3 is expired, and
		// USER_AUTHORITY on for user u1, the value is r1,r2,u1.
		String roleIDs = "";
		for (int i = 0; i < listAuths.size(); i++)
		{
			role = (UniEAPGrantedAuthorityImpl)listAuths.get(i);
			if (role != null)
			{
				roleIDs = roleIDs.concat(role.getRoleID());
				roleIDs = roleIDs.concat(",");
			}
		}
		if (roleIDs.length() > 0)			// 去掉最右的","
		{
			// lastIndexOf removes only the final comma added by the loop.
			roleIDs = roleIDs.substring(0, roleIDs.lastIndexOf(","));
		}
		
		buf.append("<property name=\"ownerroles\" value=\"");
		buf.append(roleIDs);
		buf.append("\" />");
		
		// <property name="ownerunits" value="" />
		Unit unit = null;
		// Unit ids are joined the same way, skipping null entries and trimming the last comma.
		String unitIDs = "";
		for (int i = 0; i < vecUnits.size(); i++)
		{
			unit = (Unit)vecUnits.get(i);
			if (unit != null)
			{
				unitIDs = unitIDs.concat(unit.getId());
				unitIDs = unitIDs.concat(",");
			}
		}
		if (unitIDs.length() > 0)			// 去掉最右的","
		{
			unitIDs = unitIDs.substring(0, unitIDs.lastIndexOf(","));
		}
		
		buf.append("<property name=\"ownerunits\" value=\"");
		buf.append(unitIDs);
		buf.append("\" />");
		
		// 扩展信息属性
		Map extInfo = user.getExtendedInfo();
		String key = null;
		String value = null;
		Iterator keys = null;
		
		if (extInfo != null)
		{
			keys = extInfo.keySet().iterator();
			
			while(keys.hasNext())
			{
				key = keys.next().toString();
				
				buf.append("<property name=\"");
				buf.append(ConvertionUtil.escape(key));
				buf.append("\" value=\"");
				
				if (extInfo.get(key) != null)
					value = extInfo.get(key).toString();
				else
					value = "";
				
				buf.append(ConvertionUtil.escape(value));
				buf.append("\" />");
			}
		}
		
		buf.append("</data>");
		
		return buf;
	}
}
