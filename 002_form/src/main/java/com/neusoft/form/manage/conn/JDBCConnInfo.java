/*
 * Builds a table of connection settings keyed by datasource id, according to the configured
 * provider. For the "DRM" provider it reads a data-source registry; for "TOMCAT", "WEBLOGIC" and
 * any other non-JDBC value it scans JNDI; for "JDBC" it parses an XML file under the web root.
 * Each entry holds id, name, URL, user, driver and pool settings under keys such as
 * "rbc.connection.default.jdbcUrl", plus a provider marker of "DRM", "DATASOURCE" or "DEFAULT".
 * initialize must run before getProperties or getAllDSNames can return anything.
 */
package com.neusoft.form.manage.conn;

import com.neusoft.drm.DrmSysManager;
import com.neusoft.drm.buildtime.DRMToolOperatorFactory;
import com.neusoft.drm.buildtime.DataSourceInfo;
import com.neusoft.drm.buildtime.DataSourceOperator;
import com.neusoft.form.manage.util.FormConfiguration;

import java.io.CharArrayWriter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.sql.DataSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.sax2.Driver;

/**
 * JDBC 连接信息实现
 * 
 */
public class JDBCConnInfo implements DBConnInfo {

	/**
	 * Relative path joined directly to the webroot setting, so webroot has to end with a path
	 * separator.
	 */
	private String fileName = "WEB-INF/conf/unieap/form/datasources.xml";

	/**
	 * Maps a datasource id to its Properties; a later entry with the same id replaces the earlier
	 * one.
	 */
	private Hashtable props = new Hashtable();

	/**
	 * 配置文件前缀
	 */
	public static final String CONFIG_PREFIX = "rbc.connection.";

	/**************************************************************************
	 * 连接配置文件的常量定义
	 *************************************************************************/
	/** JDBC URL */
	public static final String C3P0_URL = "default.jdbcUrl";

	/** 驱动程序 */
	public static final String C3P0_DRIVER = "default.driverClass";

	/** 用户名 */
	public static final String C3P0_USER = "default.user";

	/** 密码 */
	public static final String C3P0_PASS = "default.password";

	/** 连接个数最小值 */
	public static final String C3P0_MIN_SIZE = "default.minPoolSize";

	/** 空闲连接时间 超过这个时间就关闭连接 */
	public static final String C3P0_MAX_IDLE_TIME = "default.maxIdleTime";

	/** 连接个数最大值 */
	public static final String C3P0_MAX_SIZE = "default.maxPoolSize";

	/** 连接过期时间 在生成过这个时间的时候 应用程序报连数据库服务器超时 */
	public static final String C3P0_TIMEOUT = "default.checkoutTimeout";
	
	/**
	 * Returns a new array each call with nine field names in a fixed order; most of them match the
	 * suffixes of the default.* keys, e.g. "jdbcUrl" for C3P0_URL.
	 */
	public static final String[] getDBInfoNames(){
		String[] names = new String[9];
		names[0] = "name";
		names[1] = "driverClass";
		names[2] = "jdbcUrl";
		names[3] = "checkoutTimeout";
		names[4] = "minPoolSize";
		names[5] = "maxPoolSize";
		names[6] = "maxIdleTime";
		names[7] = "user";
		names[8] = "password";
		return names;
	}

	public JDBCConnInfo() {

	}

	public void initialize() throws Exception {
		String webroot = FormConfiguration.getProperty("webroot");
		String provider = FormConfiguration
				.getProperty(FormConfiguration.PROVIDER);
		if (!provider.equalsIgnoreCase("JDBC")) {
			String datasource = FormConfiguration.getProperty("datasource");
			if (provider.equalsIgnoreCase("DRM")) {
				// This system property is set before the DRM manager is obtained, pointing it at
				// the udolink configuration folder under webroot.
				System.setProperty("OP_SYS_PATH", webroot + "WEB-INF/conf/unieap/udolink/");
				DrmSysManager sysManager = DrmSysManager.getInstance();
				DRMToolOperatorFactory fact = sysManager
						.getDRMToolOperatorFactory();
				DataSourceOperator dsOP = (DataSourceOperator) fact
						.getOperator("com.neusoft.drm.buildtime.DataSourceOperator");
				List list = dsOP.readAllDataSources();
				for (int i = 0; i < list.size(); i++) {
					DataSourceInfo dsInfo = (DataSourceInfo) list.get(i);
					// Registry entries with a null or blank user name are skipped and produce no
					// datasource.
					if(dsInfo.getUserName()==null||"".equals(dsInfo.getUserName().trim()))
						continue;
					datasource = dsInfo.getDSID();
					Properties prop = new Properties();
					prop.setProperty("id", datasource);
					prop.setProperty("name", dsInfo.getDSName());
					prop.setProperty(CONFIG_PREFIX + C3P0_URL, dsInfo.getDBUrl());
					prop.setProperty(CONFIG_PREFIX + C3P0_USER, dsInfo.getUserName());
					prop.setProperty(CONFIG_PREFIX + C3P0_PASS, dsInfo.getPassword());
					prop.setProperty(CONFIG_PREFIX + C3P0_DRIVER, dsInfo.getDriverName());					
					// All four branches use the same fixed pool values: checkout timeout 60000,
					// max idle time 600, max size 4 and min size 1.
					prop.setProperty(CONFIG_PREFIX + C3P0_TIMEOUT, "60000");
					prop.setProperty(CONFIG_PREFIX + C3P0_MAX_IDLE_TIME, "600");
					prop.setProperty(CONFIG_PREFIX + C3P0_MAX_SIZE, "4");
					prop.setProperty(CONFIG_PREFIX + C3P0_MIN_SIZE, "1");
					prop.setProperty(FormConfiguration.PROVIDER, "DRM");
					props.put(datasource, prop);
				}
			}else if (provider.equalsIgnoreCase("TOMCAT")) {
				Context ctx = new InitialContext();
				NamingEnumeration ncs = ctx.list("java:comp/env");
				while (ncs.hasMore()) {
					NameClassPair nc = (NameClassPair) ncs.next();
					// indexOf greater than 0 needs "ResourceRef" after the first character;
					// "org.apache.naming.ResourceRef" matches, but a class name that begins with
					// "ResourceRef" does not.
					if (nc.getClassName().indexOf("ResourceRef") > 0) {
						datasource = nc.getName();
						DataSource ds = (DataSource) ctx.lookup("java:comp/env/" + datasource);
						Properties prop = new Properties();
						prop.setProperty("id", datasource);
						prop.setProperty("name", datasource);
						// The connection is opened only to read URL, user name and driver name
						// from its metadata, and the finally block closes it even if a getter
						// throws.
						Connection con = ds.getConnection();
						try {
							prop.setProperty(CONFIG_PREFIX + C3P0_URL, con.getMetaData().getURL());
							prop.setProperty(CONFIG_PREFIX + C3P0_USER, con.getMetaData().getUserName());
							prop.setProperty(CONFIG_PREFIX + C3P0_DRIVER, con.getMetaData().getDriverName());
						} finally {
							con.close();
						}
						prop.setProperty(CONFIG_PREFIX + C3P0_TIMEOUT, "60000");
						prop.setProperty(CONFIG_PREFIX + C3P0_MAX_IDLE_TIME, "600");
						prop.setProperty(CONFIG_PREFIX + C3P0_MAX_SIZE, "4");
						prop.setProperty(CONFIG_PREFIX + C3P0_MIN_SIZE, "1");
						// This branch stores the full lookup name "java:comp/env/<name>", while
						// the WebLogic branch and the fallback branch store the bare binding name.
						prop.setProperty(CONFIG_PREFIX+FormConfiguration.JNDI, "java:comp/env/" + datasource);
						prop.setProperty(FormConfiguration.PROVIDER,"DATASOURCE");
						props.put(datasource, prop);
					}
				}
			} else if (provider.equalsIgnoreCase("WEBLOGIC")) {
				Context ctx = new InitialContext();
				NamingEnumeration<Binding> bindings = ctx.listBindings("");
				while (bindings.hasMore()) {
					Binding bd = bindings.next();
					// Root bindings whose class name contains "DataSource" after the first
					// character are treated as data sources.
					if (bd.getClassName().indexOf("DataSource") > 0) {
						datasource = bd.getName();
						DataSource ds = (DataSource) ctx.lookup(datasource);
						Properties prop = new Properties();
						prop.setProperty("id", datasource);
						prop.setProperty("name", datasource);
						Connection con = ds.getConnection();
						try {
							prop.setProperty(CONFIG_PREFIX + C3P0_URL, con.getMetaData().getURL());
							prop.setProperty(CONFIG_PREFIX + C3P0_USER, con.getMetaData().getUserName());
							prop.setProperty(CONFIG_PREFIX + C3P0_DRIVER, con.getMetaData().getDriverName());
						} finally {
							con.close();
						}
						prop.setProperty(CONFIG_PREFIX + C3P0_TIMEOUT, "60000");
						prop.setProperty(CONFIG_PREFIX + C3P0_MAX_IDLE_TIME, "600");
						prop.setProperty(CONFIG_PREFIX + C3P0_MAX_SIZE, "4");
						prop.setProperty(CONFIG_PREFIX + C3P0_MIN_SIZE, "1");
						prop.setProperty(CONFIG_PREFIX+FormConfiguration.JNDI,datasource);
						prop.setProperty(FormConfiguration.PROVIDER,"DATASOURCE");
						props.put(datasource, prop);
					}
				}
			}else {
				Context ctx = new InitialContext();
				NamingEnumeration list = ctx.list("");
				while (list.hasMore()) {
					NameClassPair nc = (NameClassPair) list.next();
					// The match on "resource" is case-sensitive, while the excluded name
					// "DefaultDatasource" is matched in any case.
					if (nc.getClassName().indexOf("resource") > 0&&!nc.getName().equalsIgnoreCase("DefaultDatasource")) {
						datasource = nc.getName();
						DataSource ds = (DataSource) ctx.lookup(datasource);
						Properties prop = new Properties();
						prop.setProperty("id", datasource);
						prop.setProperty("name", datasource);
						Connection con = ds.getConnection();
						try {
							prop.setProperty(CONFIG_PREFIX + C3P0_URL,
									con.getMetaData().getURL());
							prop.setProperty(CONFIG_PREFIX + C3P0_USER,con.getMetaData().getUserName());
							prop.setProperty(CONFIG_PREFIX + C3P0_DRIVER,con.getMetaData().getDriverName());
						} finally {
							con.close();
						}
						prop.setProperty(CONFIG_PREFIX + C3P0_TIMEOUT, "60000");
						prop.setProperty(CONFIG_PREFIX + C3P0_MAX_IDLE_TIME, "600");
						prop.setProperty(CONFIG_PREFIX + C3P0_MAX_SIZE, "4");
						prop.setProperty(CONFIG_PREFIX + C3P0_MIN_SIZE, "1");
						prop.setProperty(CONFIG_PREFIX +FormConfiguration.JNDI,datasource);
						prop.setProperty(FormConfiguration.PROVIDER,"DATASOURCE");
						props.put(datasource, prop);
					}
				}
			}
		}else{
			// For the JDBC provider, entries come only from the datasources XML under webroot,
			// which DBServerInfoParser fills in.
			InputStream in = new FileInputStream(webroot + fileName);
			DBServerInfoParser parser = new DBServerInfoParser(this);
			InputSource is = new InputSource(in);
			Driver saxDriver = new Driver();
			saxDriver.setContentHandler(parser);
			saxDriver.parse(is);
		}		
	}

	public Properties getProperties(String datasourceID) {

		// Returns null for an unknown id or before initialize has run.
		return (Properties) props.get(datasourceID);
	}
	
	public Enumeration getAllDSNames(){
		return props.keys();
	}

	static class DBServerInfoParser extends DefaultHandler {

		private Stack tagStack;
		private CharArrayWriter contents;
		private Properties prop ;
		
		final JDBCConnInfo connInfo;

		DBServerInfoParser(JDBCConnInfo info) {
			this.connInfo = info;
			this.tagStack = new Stack();
			this.contents = new CharArrayWriter();
		}

		public void startElement(String namespaceURI, String localName,
				String qName, Attributes attr) throws SAXException {
			contents.reset();
			tagStack.push(localName);
			if(localName.equalsIgnoreCase("MetaData")){
				prop = new Properties();
				// Each MetaData start begins a new entry marked with provider "DEFAULT".
				prop.setProperty(FormConfiguration.PROVIDER, "DEFAULT");
			}
		}

		public void endElement(String namespaceURI, String localName,
				String qName) throws SAXException {
			// The pop comes first, so peek gives the parent of the closing tag; only direct
			// children of MetaData are stored. For example, an id child is stored as "id", and a
			// jdbcUrl child holding x is stored as "rbc.connection.default.jdbcUrl"=x.
			tagStack.pop();
			if(!tagStack.isEmpty()){
				if ("MetaData".equalsIgnoreCase((String)tagStack.peek())) {
					if (localName.equalsIgnoreCase("id")
							|| localName.equalsIgnoreCase("name")) {
						prop.put(localName, contents.toString().trim());
					} else {
						prop.put(
								CONFIG_PREFIX + "default." + localName, contents
										.toString().trim());
					}
				}
			}
			// The finished entry is keyed by its id child; a MetaData block needs that child,
			// because Hashtable throws NullPointerException for a null key.
			if (localName.equalsIgnoreCase("MetaData")) {
				connInfo.props.put(prop.get("id"),prop);
			}
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			contents.write(ch, start, length);
		}

	}

}
