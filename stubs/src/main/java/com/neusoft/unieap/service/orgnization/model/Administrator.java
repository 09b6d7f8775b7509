/*
 * Stand-in for the organisation service's administrator (com.neusoft.unieap.service.orgnization.model),
 * which cannot be had. A user's administration of a role: the id names the administrative role.
 */
package com.neusoft.unieap.service.orgnization.model;

public class Administrator {

	private Id id;

	public Administrator(String roleId) {
		id = new Id(roleId);
	}

	public Id getId() {
		return id;
	}

	public static class Id {

		private String roleId;

		Id(String roleId) {
			this.roleId = roleId;
		}

		public String getRoleId() {
			return roleId;
		}
	}
}
