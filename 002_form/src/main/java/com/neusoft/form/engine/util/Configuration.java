/*
 * Keeps system settings in one static Properties table shared by all callers. load finds a
 * properties file with IOUtil.findURL, relative to this class, and merges its entries into the
 * table, so a later load overwrites keys it shares with an earlier one. setProperty adds single
 * values, and getProperty and getContext read values with a default. The public constants name the
 * keys.
 */
package com.neusoft.form.engine.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * 读取配置文件的类
 *
 */
public class Configuration {
	
	//配置文件里面的关键字
	public static String FORM_DS = "datasource";
	public static String JNDI = "datasource.jndiName";
	public static String PROVIDER = "rbc.connection.provider";
	public static String CONTEXT = "context";
	public static String CONTEXT_PATH = "context_path";
	public static String WEBROOT = "webroot";
	public static boolean ISSTARTUP = true;
	public static String DXP_PROXY = "dxp_proxy";
	
	//存放系统配置信息
	private static Properties systemProperties = new Properties();
	
	private static Configuration instance = null;
	
	static Class configurationClass;
	private Configuration() {
		super();
	}
	
	public static Configuration getInstance(){
		if (instance == null)
			instance = new Configuration();
		return instance;
	}
	
	/**
	 * 取得上下文
	 */
	public String getContext(){
		return getProperty(Configuration.CONTEXT,"");
	}
	
	public static void setProperty(String key, String value) {
		// A null value is skipped because Properties, being a Hashtable, rejects null values.
		if (value == null)
			return;
		systemProperties.setProperty(key, value);
	}
	
	/**
	 * 取得配置信息
	 */
	public String getProperty(String key, String defaultValue){
		return systemProperties.getProperty(key,defaultValue);
	}
	
	public static void load(String path) throws IOException {
		URL url = null;
		try {
			Class configClass = configurationClass;
			
			// The Class object is resolved once and kept in configurationClass for later loads.
			if ( configClass == null ) {
				try {
					configClass = Class.forName("com.neusoft.form.engine.util.Configuration");
				} catch (ClassNotFoundException cnfe) {
					throw new NoClassDefFoundError( cnfe.getMessage() );
				}
				configurationClass = configClass;
			}
			
			url = IOUtil.findURL(null,configClass,path);
		} catch (Exception e) {
			// Any failure in locating the file is rethrown as an IOException that keeps only the
			// message.
			throw new IOException(e.getMessage());
		}
		
		InputStream in = null;
		// Read errors are printed and swallowed, so the table may hold only part of the file.
		try {
			in = url.openStream();
			systemProperties.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				// An error while closing the stream is the one read-phase failure that reaches the
				// caller.
				in.close();
			}
		}
	}
}
