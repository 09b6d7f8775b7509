package com.neusoft.form.pool;

import java.util.Properties;

/**
 * 访问DB时对数据连接的配置信息.
 * 
 */
public class JDBCPoolMetaData {

	private String id = ""; // the id of data source.

	private String driver = ""; // 数据驱动

	private String userName = ""; // 数据库用户

	private String password = ""; // 该用户的密码.

	private String dbURL = ""; // 数据库的连接地址

	private String dbName = ""; // 连接数据库的名字.

	private int initCons = 2;

	private int maxCons = 4;

	private int connectionTimeout = 60;

	private int userTimeout = 10;

	private String provider = "";

	private String jndiName = "";

	private int maxIdleTime = 60;

	/**
	 * Constructor
	 * 
	 * @param props:
	 *            the properties.<br>
	 *            props 取值参考 Constants interface.
	 */
	public JDBCPoolMetaData(Properties props) {
		// Values absent from props fall back to the defaults in setProperties, not the field
		// initialisers, so maxCons becomes 50 and connectionTimeout 2000.
		setProperties(props);
	}

	/**
	 * @return Returns the initCons.
	 */
	public int getInitialConnections() {
		return initCons;
	}

	/**
	 * @return Returns the maxCons.
	 */
	public int getMaxConnections() {
		return maxCons;
	}

	/**
	 * @return Returns the dbName.
	 */
	public String getDbName() {
		return dbName;
	}

	/**
	 * @return Returns the userName.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return Returns the password.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return Returns the driver.
	 */
	public String getDriver() {
		return driver;
	}

	/**
	 * @return Returns the url.
	 */
	public String getDbURL() {
		return dbURL;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public int getUserTimeout() {
		return userTimeout;
	}

	public String getID() {
		return id;
	}

	/**
	 * @return Returns the provider.
	 */
	public String getProvider() {
		return provider;
	}

	/**
	 * @return Returns the jndiName.
	 */
	public String getJndiName() {
		return jndiName;
	}

	public int getMaxIdleTime() {
		return maxIdleTime;
	}

	/**
	 * jdbc配置信息.
	 * 
	 * @return Properties .
	 */
	public Properties getProperties() {
		Properties configs = new Properties();
		String provide = getProvider();
		// The provider match ignores case; an empty or unrecognised provider falls through to the
		// JDBC URL and driver branch.
		if (provide != null && provide.equalsIgnoreCase("DATASOURCE")) {
			configs.setProperty(Constants.PROPS_ID, getID());
			// PROPS_ID and PROPS_NAME hold the same key, so this write replaces the id and dbName
			// is the value returned.
			configs.setProperty(Constants.PROPS_ID, getDbName());
			configs.setProperty(Constants.PROVIDER, getProvider());
			configs.setProperty(Constants.CONFIG_PREFIX + Constants.JNDI,
					getJndiName());
		} else if (provide != null && provide.equalsIgnoreCase("DRM")) {
			configs.setProperty(Constants.PROPS_ID, getID());
			configs.setProperty(Constants.PROPS_ID, getDbName());
			configs.setProperty(Constants.PROVIDER, getProvider());
		} else {
			configs.setProperty(Constants.PROPS_ID, getID());
			// Same key as the previous line, so here too dbName replaces the id.
			configs.setProperty(Constants.PROPS_NAME, getDbName());
			configs.setProperty(Constants.CONFIG_PREFIX + Constants.C3P0_URL,
					getDbURL());
			configs.setProperty(Constants.CONFIG_PREFIX + Constants.C3P0_DRIVER,
					getDriver());
			configs.setProperty(Constants.CONFIG_PREFIX + Constants.C3P0_TIMEOUT,
					String.valueOf(getConnectionTimeout()));
			configs.setProperty(Constants.CONFIG_PREFIX + Constants.C3P0_MIN_SIZE,
					String.valueOf(getInitialConnections()));
			configs.setProperty(Constants.CONFIG_PREFIX + Constants.C3P0_MAX_SIZE,
					String.valueOf(getMaxConnections()));
			configs.setProperty(Constants.CONFIG_PREFIX + Constants.C3P0_USER,
					getUserName());
			configs.setProperty(Constants.CONFIG_PREFIX + Constants.C3P0_PASS,
					getPassword());
			configs.setProperty(
					Constants.CONFIG_PREFIX + Constants.C3P0_MAX_IDLE_TIME,
					new Integer(getMaxIdleTime()).toString());
			configs.setProperty(Constants.PROVIDER, getProvider());
		}
		return configs;
	}

	/**
	 * jdbc配置信息.<br>
	 * 
	 * @param configs
	 *            the properties.
	 * @see Constants.
	 */
	public void setProperties(Properties configs) {
		// PROPS_ID and PROPS_NAME are the same key, so id and dbName always receive the same
		// value. Data source definitions that name themselves "id" (JDBCConnInfo) give that id.
		id = configs.getProperty(Constants.PROPS_ID, configs.getProperty("id", ""));
		dbName = configs.getProperty(Constants.PROPS_NAME, id);
		driver = configs.getProperty(Constants.CONFIG_PREFIX
				+ Constants.C3P0_DRIVER, "");
		dbURL = configs.getProperty(Constants.CONFIG_PREFIX + Constants.C3P0_URL,
				"");
		userName = configs.getProperty(Constants.CONFIG_PREFIX
				+ Constants.C3P0_USER, "");
		password = configs.getProperty(Constants.CONFIG_PREFIX
				+ Constants.C3P0_PASS, "");
		provider = configs.getProperty(Constants.PROVIDER, "");
		jndiName = configs
				.getProperty(Constants.CONFIG_PREFIX + Constants.JNDI, "");
		try {
			// If one value is not a valid integer, parsing stops there; that value and those after
			// it keep their previous values. userTimeout and initCons are not read here.
			maxCons = new Integer(configs.getProperty(Constants.CONFIG_PREFIX
					+ Constants.C3P0_MAX_SIZE, "50"));
			connectionTimeout = new Integer(configs.getProperty(
					Constants.CONFIG_PREFIX + Constants.C3P0_TIMEOUT, "2000"));
			maxIdleTime = new Integer(configs.getProperty(
					Constants.CONFIG_PREFIX + Constants.C3P0_MAX_IDLE_TIME,
					"60"));
		} catch (RuntimeException ex) {
		}
	}
}
