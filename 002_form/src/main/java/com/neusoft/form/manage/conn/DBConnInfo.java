/*
 * Contract for loading data source settings, then fetching Properties by id and listing ids.
 */
package com.neusoft.form.manage.conn;

import java.util.Enumeration;
import java.util.Properties;

/**
 * 连接管理信息 接口
 * 
 */
public interface DBConnInfo {
	public abstract void initialize() throws Exception;

	public abstract Properties getProperties(String dbServerName);

	public abstract Enumeration getAllDSNames();

}
