/*
 * Stand-in for the organisation service's user in unit (com.neusoft.unieap.service.orgnization.model),
 * which cannot be had. A user's membership of a unit: the id names the unit.
 */
package com.neusoft.unieap.service.orgnization.model;

public class UserInUnit {

	private Id id;

	public UserInUnit(String unitId) {
		id = new Id(unitId);
	}

	public Id getId() {
		return id;
	}

	public static class Id {

		private String unitId;

		Id(String unitId) {
			this.unitId = unitId;
		}

		public String getUnitId() {
			return unitId;
		}
	}
}
