/*
 * Builds service URLs. getURL joins the current request's server name, port and context path with
 * a target path. getOrgServerURL takes host, port and path from toollistener.properties on the
 * context class loader and falls back to built-in defaults for any key that is blank.
 */
package com.neusoft.form.vml.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class Util {
	public static final String PROP_FILE = "toollistener.properties";
	/**
	 * These defaults are static, so a non-blank property value overwrites them and remains in
	 * effect for every later call.
	 */
	private static String host = "localhost"; 
	private static String port = "8080";
	private static String path = "/eapdomain/toollistener";
	private static Logger logger = Logger.getLogger("UniEAP_Form");
	
	/**
	 * 获取当前成员当前服务的ip地址 
	 * @param request
	 * @param path:目标服务的path
	 * @return 当前服务ip地址
	 */
	public static String getURL(HttpServletRequest request,String path){

		String url="";
		String protocal="http://";
		// These locals hide the static host and port fields, so this method uses only values from
		// the request, and the scheme is always http whatever the request's own scheme.
		String host=request.getServerName();
		int port=request.getServerPort();
		String contextpath=request.getContextPath();
		if(contextpath.startsWith("/")){
			url=protocal + host + ":" + port + contextpath + "/" + path;
		}else{
			url=protocal + host + ":" + port + "/" + contextpath + "/" + path;
		}
		return url;
	}
	
	
	/**
	 * 获取当前成员组织服务端的ip客户地址 
	 * @return 当前服务ip地址
	 */
	public static String getOrgServerURL(){

		String servletURL="";
		try {
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(PROP_FILE);
			// A missing file is thrown as an IOException, which the catch logs, and the method
			// returns an empty string.
			if (is == null) {
				throw new IOException("[" + PROP_FILE + "] 文件不存在.");
			}

			Properties prop=new Properties();
			prop.load(is);	
			is.close();
			String tempHost = prop.getProperty("host");
			String tempPort = prop.getProperty("port");
			String tempPath = prop.getProperty("path");
			
			if(tempHost!=null && !tempHost.equals("")){
				host = tempHost;
			}
			if(tempPort!=null && !tempPort.equals("")){
				port = tempPort;
			}
			if(tempPath!=null && !tempPath.equals("")){
				path = tempPath;
			}
			servletURL = "http://" + host + ":" + port + path;
			
		} catch (Exception e) {
			logger.error(e);
		}
		return servletURL;
	}
}
