/*
 * Loads form.properties once from a web context path into a single shared Properties set, which
 * static getters and setters then read and change. initialize must run first: before it,
 * getProperty and setProperty throw a RuntimeException with a localized message, while getWebRoot
 * returns null. A second initialize call is ignored, even with a different path.
 */
package com.neusoft.form.manage.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * 配置文件类，form.properties
 *  
 */
public class FormConfiguration {
	/** 属性信息 */
	private Properties props;

	/** 配置文件名称 */
	private String configFile = "WEB-INF/conf/unieap/form/form.properties";
	public final static String FORM_DATASOURCE_ID = "datasource";
	public static String JNDI = "datasource.jndiName";

	public static String PROVIDER = "rbc.connection.provider";
	public static final String WEBROOT = "webroot";
	public static boolean ISSTARTUP = true;

	private static FormConfiguration instance = null;
	
	/** 资源文件 */
	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.neusoft.form.resource.ApplicationResources");

	private FormConfiguration(String contextPath) throws IOException {
		props = new Properties();
		loadConfiguration(contextPath, configFile);
	}

	/**
	 * 加载配置文件
	 * @param contextPath 上下文路径
	 */
	public static void initialize(String contextPath) throws IOException {
		if (instance == null) {

			instance = new FormConfiguration(contextPath);
		}
	}

	/**
	 * 加载配置文件
	 * 
	 * @param contextPath
	 * @param configFile
	 * @throws IOException
	 */
	private void loadConfiguration(String contextPath, String configFile)
			throws IOException {
		// No separator is added, so contextPath must end with one, e.g. "/app/" gives
		// "/app/WEB-INF/conf/unieap/form/form.properties".
		InputStream is = new FileInputStream(contextPath + configFile);
		props.load(is);
		// Set after loading, so the context path replaces any webroot value in the file.
		props.setProperty(WEBROOT, contextPath);
	}

	/**
	 * 取得属性值
	 * 
	 * @param propName
	 * @return
	 */
	public static String getProperty(String propName) {
		if (instance == null) {
			throw new RuntimeException(bundle.getString("form.error.confnotinitial"));
		}

		// Keys are lowercased, so only lowercase keys in the file can be found; a missing key
		// yields "".
		return instance.props.getProperty(propName.toLowerCase(), "");
	}

	/**
	 * 设定属性值
	 * 
	 * @param propName
	 * @param value
	 */
	public static void setProperty(String propName, String value) {
		if (instance == null) {
			throw new RuntimeException(bundle.getString("form.error.confnotinitial"));
		}
		instance.props.setProperty(propName.toLowerCase(), value);
	}

	/**
	 * 取得webRoot
	 * 
	 * @return
	 */
	public static String getWebRoot() {
		if (instance == null) {
			return null;
		}
		return instance.props.getProperty(WEBROOT, "");
	}
}
