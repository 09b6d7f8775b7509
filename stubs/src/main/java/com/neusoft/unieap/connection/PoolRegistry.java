/*
 * Stand-in for the platform's connection pool registry, which cannot be had: the pool definitions
 * read by PoolManager.init, by pool name, in the keys of com.neusoft.form.pool.Constants.
 */
package com.neusoft.unieap.connection;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PoolRegistry {

	private static PoolRegistry instance = new PoolRegistry();

	private Map definitions = new HashMap();

	public static PoolRegistry getInstance() {
		return instance;
	}

	/**
	 * @return the definition of the pool, null for an unknown name.
	 */
	public synchronized Properties getPoolProperties(String name) {
		return (Properties) definitions.get(name);
	}

	synchronized void register(String name, Properties props) {
		definitions.put(name, props);
	}
}
