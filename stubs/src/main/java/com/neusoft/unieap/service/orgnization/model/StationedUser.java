/*
 * Stand-in for the organisation service's stationed user (com.neusoft.unieap.service.orgnization.model),
 * which cannot be had. A user's place in a station: the id names the station.
 */
package com.neusoft.unieap.service.orgnization.model;

public class StationedUser {

	private Id id;

	public StationedUser(String stationId) {
		id = new Id(stationId);
	}

	public Id getId() {
		return id;
	}

	public static class Id {

		private String stationId;

		Id(String stationId) {
			this.stationId = stationId;
		}

		public String getStationId() {
			return stationId;
		}
	}
}
