/*
 * Stand-in for the platform's connection pool manager, which cannot be had: pools named by data
 * source, each configured from Properties in the keys of com.neusoft.form.pool.Constants and
 * handed on to c3p0 (provider JDBC, DEFAULT or empty; provider DRM: with the url, user, password
 * and driver of the DRM registry's data source whose id is the pool name) or to a JNDI data source
 * (provider DATASOURCE).
 * init(dir) defines one pool per file *.properties in dir.
 */
package com.neusoft.unieap.connection;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.PooledDataSource;
import com.neusoft.drm.buildtime.DataSourceInfo;
import com.neusoft.drm.buildtime.DataSourceOperator;

public class PoolManager {

	private static final String NAME = "unieap.connection.datasoucename";

	private static final String PROVIDER = "rbc.connection.provider";

	private static final String PREFIX = "rbc.connection.default.";

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	private static PoolManager instance = new PoolManager();

	private Map pools = new HashMap();

	public static PoolManager getInstance() {
		return instance;
	}

	/**
	 * Reads one pool definition per file *.properties in configDir, registers it in PoolRegistry
	 * and configures it. The pool name is unieap.connection.datasoucename, else the file's base
	 * name. A missing folder defines nothing; a pool that cannot be configured is logged.
	 */
	public void init(String configDir) throws Exception {
		File[] files = new File(configDir).listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			String fileName = files[i].getName();
			if (!files[i].isFile() || !fileName.endsWith(".properties")) {
				continue;
			}
			Properties props = new Properties();
			InputStream in = new FileInputStream(files[i]);
			try {
				props.load(in);
			} finally {
				in.close();
			}
			String name = props.getProperty(NAME, "");
			if (name.length() == 0) {
				name = fileName.substring(0, fileName.length() - ".properties".length());
				props.setProperty(NAME, name);
			}
			PoolRegistry.getInstance().register(name, props);
			try {
				configConnectionPool(name, props);
			} catch (Exception e) {
				logger.error(new StringBuffer("connection pool ").append(name).append(": ").append(files[i]).toString(), e);
			}
		}
	}

	public synchronized boolean containConnectionPool(String name) {
		return pools.containsKey(name);
	}

	/**
	 * Configures the pool from props. An existing pool of that name is kept.
	 */
	public static void configConnectionPool(String name, Properties props) throws Exception {
		synchronized (instance) {
			if (instance.pools.containsKey(name)) {
				return;
			}
			String provider = props.getProperty(PROVIDER, "");
			DataSource ds;
			if (provider.equalsIgnoreCase("DATASOURCE")) {
				ds = (DataSource) new InitialContext().lookup(props.getProperty("rbc.connection.datasource.jndiName"));
			} else {
				if (provider.equalsIgnoreCase("DRM")) {
					props = drmProperties(name);
				}
				ComboPooledDataSource cpds = new ComboPooledDataSource();
				String driver = props.getProperty(PREFIX + "driverClass", "");
				if (driver.length() > 0) {
					cpds.setDriverClass(driver);
				}
				cpds.setJdbcUrl(props.getProperty(PREFIX + "jdbcUrl"));
				cpds.setUser(props.getProperty(PREFIX + "user"));
				cpds.setPassword(props.getProperty(PREFIX + "password"));
				cpds.setMinPoolSize(intValue(props, "minPoolSize", 2));
				cpds.setMaxPoolSize(intValue(props, "maxPoolSize", 50));
				cpds.setMaxIdleTime(intValue(props, "maxIdleTime", 60));
				cpds.setCheckoutTimeout(intValue(props, "checkoutTimeout", 2000));
				ds = cpds;
			}
			instance.pools.put(name, ds);
		}
	}

	/**
	 * The connection values of the DRM registry's data source with this id.
	 */
	private static Properties drmProperties(String id) throws Exception {
		List list = new DataSourceOperator().readAllDataSources();
		for (int i = 0; i < list.size(); i++) {
			DataSourceInfo info = (DataSourceInfo) list.get(i);
			if (id.equals(info.getDSID())) {
				Properties props = new Properties();
				props.setProperty(PREFIX + "jdbcUrl", info.getDBUrl());
				props.setProperty(PREFIX + "user", info.getUserName());
				props.setProperty(PREFIX + "password", info.getPassword() == null ? "" : info.getPassword());
				props.setProperty(PREFIX + "driverClass", info.getDriverName() == null ? "" : info.getDriverName());
				return props;
			}
		}
		throw new Exception(new StringBuffer("connection pool ").append(id).append(": no DRM data source of that id").toString());
	}

	private static int intValue(Properties props, String key, int def) {
		String value = props.getProperty(PREFIX + key, "").trim();
		return value.length() == 0 ? def : Integer.parseInt(value);
	}

	public Connection getConnection(String name) throws Exception {
		DataSource ds;
		synchronized (this) {
			ds = (DataSource) pools.get(name);
		}
		if (ds == null) {
			throw new SQLException(new StringBuffer("connection pool not defined: ").append(name).toString());
		}
		return ds.getConnection();
	}

	/**
	 * Resets autocommit and closes the connection, which hands it back to its pool.
	 */
	public void freeConnection(String name, Connection con) throws SQLException {
		try {
			con.setAutoCommit(true);
		} finally {
			con.close();
		}
	}

	/**
	 * Closes every c3p0 pool and forgets all pools (JNDI data sources are not ours to close).
	 */
	public synchronized void releaseAll() {
		Iterator it = pools.values().iterator();
		while (it.hasNext()) {
			Object ds = it.next();
			if (ds instanceof PooledDataSource) {
				try {
					((PooledDataSource) ds).close();
				} catch (SQLException e) {
					logger.error("close connection pool", e);
				}
			}
		}
		pools.clear();
	}
}
