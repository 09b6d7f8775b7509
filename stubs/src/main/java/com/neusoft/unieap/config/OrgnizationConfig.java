/*
 * Stand-in for the organisation service's configuration (com.neusoft.unieap.config), which cannot
 * be had. The switches saying which of a user's authorities count, and ctx, which gives the
 * services by bean name: "userService", "roleService", "unitService" and "stationService" are all
 * one in-memory OrgnizationDirectory (filled by its add* methods).
 */
package com.neusoft.unieap.config;

import com.neusoft.unieap.service.orgnization.service.OrgnizationDirectory;

import java.util.Hashtable;

public class OrgnizationConfig {

	/**
	 * 超级管理员模式：此时不计管理角色
	 */
	public static boolean SUPERADMINISTRATOR_MODE = false;

	public static boolean BUSINESSROLE_AUTHORITY = true;
	public static boolean BUSINESSROLE_EXCLUSION = false;
	public static boolean BUSINESSROLE_TIME_CONSTRAINT = false;
	public static boolean DYNAMICROLE_AUTHORITY = false;
	public static boolean STATION_AUTHORITY = false;
	public static boolean STATION_EXCLUSION = false;
	public static boolean STATION_TIME_CONSTRAINT = false;
	public static boolean UNIT_AUTHORITY = false;
	public static boolean USER_AUTHORITY = false;
	public static boolean DELEGATEDROLE_AUTHORITY = false;

	public static Context ctx = new Context();

	/**
	 * The services by bean name; an unknown name gives null.
	 */
	public static class Context {

		private Hashtable beans = new Hashtable();

		Context() {
			OrgnizationDirectory directory = new OrgnizationDirectory();
			beans.put("userService", directory);
			beans.put("roleService", directory);
			beans.put("unitService", directory);
			beans.put("stationService", directory);
		}

		public Object getBean(String name) {
			return beans.get(name);
		}
	}
}
