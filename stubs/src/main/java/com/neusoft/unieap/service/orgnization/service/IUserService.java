/*
 * Stand-in for the organisation service's user service
 * (com.neusoft.unieap.service.orgnization.service), which cannot be had. Implemented by
 * OrgnizationDirectory.
 */
package com.neusoft.unieap.service.orgnization.service;

import java.util.List;

public interface IUserService {

	/**
	 * The users from index start (0 first), at most count of them; -1 for either means from the
	 * first / all.
	 */
	public List getAllUsers(int start, int count);

	/**
	 * The units (Unit) of the user.
	 */
	public List getUnitsByUserID(String userID);
}
