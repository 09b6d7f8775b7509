/*
 * Stand-in for the organisation service's business operator (com.neusoft.unieap.service.orgnization.model),
 * which cannot be had. A user's holding of a business role: the id names the role.
 */
package com.neusoft.unieap.service.orgnization.model;

public class BusinessOperator {

	private Id id;

	private User user;

	public BusinessOperator(User user, String roleId) {
		this.user = user;
		id = new Id(roleId);
	}

	public Id getId() {
		return id;
	}

	public User getUser() {
		return user;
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
