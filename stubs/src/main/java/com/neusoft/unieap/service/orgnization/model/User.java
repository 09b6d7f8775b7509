/*
 * Stand-in for the organisation service's user (com.neusoft.unieap.service.orgnization.model),
 * which cannot be had. A user with his relations to roles, stations and units, and his extended
 * information (free key/value pairs, in the order put).
 */
package com.neusoft.unieap.service.orgnization.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class User {

	private String id;
	private String account;
	private String fullName;
	private String description;

	private Set administrators = new LinkedHashSet();
	private Set businessOperators = new LinkedHashSet();
	private Set stationedUsers = new LinkedHashSet();
	private Set userInUnits = new LinkedHashSet();
	private Map extendedInfo = new LinkedHashMap();

	public User(String id, String account, String fullName, String description) {
		this.id = id;
		this.account = account;
		this.fullName = fullName;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public String getAccount() {
		return account;
	}

	public String getFullName() {
		return fullName;
	}

	public String getDescription() {
		return description;
	}

	public Set getAdministrators() {
		return administrators;
	}

	public Set getBusinessOperators() {
		return businessOperators;
	}

	public Set getStationedUsers() {
		return stationedUsers;
	}

	public Set getUserInUnits() {
		return userInUnits;
	}

	public Map getExtendedInfo() {
		return extendedInfo;
	}
}
