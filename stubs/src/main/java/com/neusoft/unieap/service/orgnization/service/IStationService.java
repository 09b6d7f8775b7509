/*
 * Stand-in for the organisation service's station service
 * (com.neusoft.unieap.service.orgnization.service), which cannot be had. Implemented by
 * OrgnizationDirectory.
 */
package com.neusoft.unieap.service.orgnization.service;

import java.util.List;

public interface IStationService {

	/**
	 * Those of the ids that exclude another of them.
	 */
	public List getExclusionStationIDs(String[] stationIDs);

	/**
	 * Those of the ids whose end date has passed.
	 */
	public List getExpiredStationIDs(String[] stationIDs);
}
