/*
 * Creates FormOrg implementations from a class name by reflection and keeps one instance per name
 * in a static table. getFormOrg returns the cached object, creating it on first use. A failed
 * creation is logged and returns null, which is not cached, so the next call tries again.
 */
package com.neusoft.form.org;

import java.util.Hashtable;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * 
 * 权限管理类
 */
public class FormOrgManager {

	/** 存放权限控制器*/
	private static Hashtable objectPool = new Hashtable();
	
	/** 日志管理 */
	private static Logger logger = Logger.getLogger("");
	
	/** 异常信息 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");
	
	/**
	 * 获得权限
	 * @param implName
	 * @return
	 */
	public static FormOrg newFormOrg(String implName) {

		FormOrg formOrg = null;
		try {
			// The class needs an accessible no-argument constructor for newInstance.
			Class classInfo = Class.forName(implName);
			formOrg = (FormOrg) classInfo.newInstance();
			// Any direct call replaces the cached instance for this name.
			objectPool.put(implName, formOrg);
			return formOrg;
		} catch (ClassNotFoundException cne) {
			logger.error(bundle.getString("error.title"),cne);
		} catch (InstantiationException ie) {
			logger.error(bundle.getString("error.title"),ie);
		} catch (IllegalAccessException iae) {
			logger.error(bundle.getString("error.title"),iae);
		}

		return formOrg;
	}

	/**
	 * 
	 * @return 返回权限
	 */
	public static FormOrg getFormOrg(String implName) {

		// Hashtable rejects a null key, so a null implName throws NullPointerException.
		Object formOrg = objectPool.get(implName);
		if (formOrg == null) {
			formOrg = newFormOrg(implName);
		}
		return ((FormOrg) formOrg);
	}
}
