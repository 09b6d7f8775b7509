/*
 * Stand-in for the organisation service's granted authority
 * (com.neusoft.unieap.service.orgnization.security.dao.impl), which cannot be had: the id of a
 * role, station, unit or user granted to a person, and the kind of it.
 */
package com.neusoft.unieap.service.orgnization.security.dao.impl;

public class UniEAPGrantedAuthorityImpl {

	private String roleID;
	private String type;

	public UniEAPGrantedAuthorityImpl(String roleID, String type) {
		this.roleID = roleID;
		this.type = type;
	}

	public String getRoleID() {
		return roleID;
	}
}
