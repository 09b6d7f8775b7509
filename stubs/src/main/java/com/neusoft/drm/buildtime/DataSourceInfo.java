/*
 * Stand-in for the data resource manager's data source description (com.neusoft.drm.buildtime),
 * which cannot be had. One data source as DataSourceOperator read it.
 */
package com.neusoft.drm.buildtime;

public class DataSourceInfo {

	private String id;
	private String name;
	private String url;
	private String user;
	private String password;
	private String driver;

	public DataSourceInfo(String id, String name, String url, String user, String password,
			String driver) {
		this.id = id;
		this.name = name;
		this.url = url;
		this.user = user;
		this.password = password;
		this.driver = driver;
	}

	public String getDSID() {
		return id;
	}

	public String getDSName() {
		return name;
	}

	public String getDBUrl() {
		return url;
	}

	public String getUserName() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getDriverName() {
		return driver;
	}
}
