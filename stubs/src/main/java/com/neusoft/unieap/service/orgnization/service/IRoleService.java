/*
 * Stand-in for the organisation service's role service
 * (com.neusoft.unieap.service.orgnization.service), which cannot be had. Implemented by
 * OrgnizationDirectory.
 */
package com.neusoft.unieap.service.orgnization.service;

import com.neusoft.unieap.service.orgnization.model.User;

import java.util.List;

public interface IRoleService {

	/**
	 * The business roles from index start (0 first), at most count of them; -1 for either means
	 * from the first / all.
	 */
	public List getAllBusinessRoles(int start, int count);

	/**
	 * The holders (BusinessOperator) of the role.
	 */
	public List getBusinessOperatorsByRoleID(String roleID);

	/**
	 * Those of the ids that exclude another of them.
	 */
	public List getExclusionBusinessRoleIDs(String[] roleIDs);

	/**
	 * Those of the ids whose end date has passed.
	 */
	public List getExpiredBusinessRoleIDs(String[] roleIDs);

	/**
	 * The dynamic roles whose condition the user meets.
	 */
	public String[] getMatchedDynamicRoleIDs(User user);

	/**
	 * The roles delegated to the user that have not passed their end date.
	 */
	public List getAvailableDelegatedRoleIDsByTrusteeID(String userID);
}
