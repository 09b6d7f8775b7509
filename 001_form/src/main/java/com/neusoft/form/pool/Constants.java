package com.neusoft.form.pool;

/**
 * Constants defined.
 * 
 */
public interface Constants {

	// The id of datasource
	public static final String PROPS_ID = "unieap.connection.datasoucename";

	// The name of datasource
	public static final String PROPS_NAME = "unieap.connection.datasoucename";

	// The name of Connection Provider.
	public static final String PROVIDER = "rbc.connection.provider";

	// The name of JNDI.
	public static final String JNDI = "datasource.jndiName";

	// The prefix of Connection.
	public static final String CONFIG_PREFIX = "rbc.connection.";

	// jdbcUrl.
	public static final String C3P0_URL = "default.jdbcUrl";

	// driverClass.
	public static final String C3P0_DRIVER = "default.driverClass";

	// User id.
	public static final String C3P0_USER = "default.user";

	// Password.
	public static final String C3P0_PASS = "default.password";

	// The minimum number of connections the pool keeps.
	public static final String C3P0_MIN_SIZE = "default.minPoolSize";

	// Seconds a Connection can remain pooled but unused before being discarded.
	public static final String C3P0_MAX_IDLE_TIME = "default.maxIdleTime";

	// The maximum number of Connections a pool will maintain at any given time.
	public static final String C3P0_MAX_SIZE = "default.maxPoolSize";

	// The time to wait for a connection to be checked out.
	public static final String C3P0_TIMEOUT = "default.checkoutTimeout";

}
