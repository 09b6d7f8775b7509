/*
 * Stand-in for the organisation service's implementation, which cannot be had: a plain in-memory
 * organisation directory of users, business roles, units and stations behind the services
 * IUserService, IRoleService, IUnitService and IStationService (OrgnizationConfig.ctx gives it
 * under each of their bean names). It starts empty and is filled by the add* and setEndDate
 * methods. Stations are known by their ids only; exclusions and end dates are kept by id for roles
 * and stations alike.
 */
package com.neusoft.unieap.service.orgnization.service;

import com.neusoft.unieap.service.orgnization.model.Administrator;
import com.neusoft.unieap.service.orgnization.model.BusinessOperator;
import com.neusoft.unieap.service.orgnization.model.BusinessRole;
import com.neusoft.unieap.service.orgnization.model.StationedUser;
import com.neusoft.unieap.service.orgnization.model.Unit;
import com.neusoft.unieap.service.orgnization.model.User;
import com.neusoft.unieap.service.orgnization.model.UserInUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrgnizationDirectory implements IUserService, IRoleService, IUnitService, IStationService {

	private Map users = new LinkedHashMap();
	private Map roles = new LinkedHashMap();
	private Map units = new LinkedHashMap();

	/**
	 * 角色或岗位ID -> 与之互斥的ID列表
	 */
	private Map exclusions = new Hashtable();

	/**
	 * 角色或岗位ID -> 截止日期
	 */
	private Map endDates = new Hashtable();

	/**
	 * 动态角色ID -> {扩展信息名, 值}：用户扩展信息中该名的值相等时即属于该角色
	 */
	private Map dynamicRoles = new LinkedHashMap();

	/**
	 * 受托人用户ID -> 委托给他的角色ID列表
	 */
	private Map delegations = new Hashtable();

	// ---- filling the directory ----//

	public User addUser(String id, String account, String fullName, String description) {
		User user = new User(id, account, fullName, description);
		users.put(id, user);
		return user;
	}

	public BusinessRole addRole(String id, String name, String description) {
		BusinessRole role = new BusinessRole(id, name, description);
		roles.put(id, role);
		return role;
	}

	public Unit addUnit(String id) {
		Unit unit = new Unit(id);
		units.put(id, unit);
		return unit;
	}

	public void addBusinessOperator(String userID, String roleID) {
		User user = (User) users.get(userID);
		user.getBusinessOperators().add(new BusinessOperator(user, roleID));
	}

	public void addAdministrator(String userID, String roleID) {
		((User) users.get(userID)).getAdministrators().add(new Administrator(roleID));
	}

	public void addUserInUnit(String userID, String unitID) {
		((User) users.get(userID)).getUserInUnits().add(new UserInUnit(unitID));
	}

	public void addStationedUser(String userID, String stationID) {
		((User) users.get(userID)).getStationedUsers().add(new StationedUser(stationID));
	}

	/**
	 * Makes two roles, or two stations, exclude each other.
	 */
	public void addExclusion(String id1, String id2) {
		list(exclusions, id1).add(id2);
		list(exclusions, id2).add(id1);
	}

	public void setEndDate(String id, Date endDate) {
		endDates.put(id, endDate);
	}

	public void addDynamicRole(String roleID, String infoName, String infoValue) {
		dynamicRoles.put(roleID, new String[] { infoName, infoValue });
	}

	public void addDelegation(String trusteeID, String roleID) {
		list(delegations, trusteeID).add(roleID);
	}

	// ---- IUserService ----//

	public List getAllUsers(int start, int count) {
		return page(users.values(), start, count);
	}

	/**
	 * A unit the directory does not hold gives null in the list.
	 */
	public List getUnitsByUserID(String userID) {
		List list = new ArrayList();
		User user = (User) users.get(userID);
		if (user != null) {
			for (Iterator it = user.getUserInUnits().iterator(); it.hasNext();) {
				list.add(units.get(((UserInUnit) it.next()).getId().getUnitId()));
			}
		}
		return list;
	}

	// ---- IRoleService ----//

	public List getAllBusinessRoles(int start, int count) {
		return page(roles.values(), start, count);
	}

	public List getBusinessOperatorsByRoleID(String roleID) {
		List list = new ArrayList();
		for (Iterator users = this.users.values().iterator(); users.hasNext();) {
			Iterator operators = ((User) users.next()).getBusinessOperators().iterator();
			while (operators.hasNext()) {
				BusinessOperator operator = (BusinessOperator) operators.next();
				if (operator.getId().getRoleId().equals(roleID)) {
					list.add(operator);
				}
			}
		}
		return list;
	}

	public List getExclusionBusinessRoleIDs(String[] roleIDs) {
		return exclusive(roleIDs);
	}

	public List getExpiredBusinessRoleIDs(String[] roleIDs) {
		return expired(roleIDs);
	}

	public String[] getMatchedDynamicRoleIDs(User user) {
		List list = new ArrayList();
		for (Iterator it = dynamicRoles.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String[] condition = (String[]) entry.getValue();
			if (condition[1].equals(user.getExtendedInfo().get(condition[0]))) {
				list.add(entry.getKey());
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	public List getAvailableDelegatedRoleIDsByTrusteeID(String userID) {
		List list = new ArrayList();
		List roleIDs = (List) delegations.get(userID);
		for (int i = 0; roleIDs != null && i < roleIDs.size(); i++) {
			if (!isExpired((String) roleIDs.get(i))) {
				list.add(roleIDs.get(i));
			}
		}
		return list;
	}

	// ---- IStationService ----//

	public List getExclusionStationIDs(String[] stationIDs) {
		return exclusive(stationIDs);
	}

	public List getExpiredStationIDs(String[] stationIDs) {
		return expired(stationIDs);
	}

	// ---- helpers ----//

	/**
	 * The list kept under id in map, made when there is none yet.
	 */
	private static List list(Map map, String id) {
		List list = (List) map.get(id);
		if (list == null) {
			list = new ArrayList();
			map.put(id, list);
		}
		return list;
	}

	private List exclusive(String[] ids) {
		List list = new ArrayList();
		for (int i = 0; i < ids.length; i++) {
			List excluded = (List) exclusions.get(ids[i]);
			for (int j = 0; excluded != null && j < ids.length; j++) {
				if (excluded.contains(ids[j])) {
					list.add(ids[i]);
					break;
				}
			}
		}
		return list;
	}

	private boolean isExpired(String id) {
		Date endDate = (Date) endDates.get(id);
		return endDate != null && endDate.before(new Date());
	}

	private List expired(String[] ids) {
		List list = new ArrayList();
		for (int i = 0; i < ids.length; i++) {
			if (isExpired(ids[i])) {
				list.add(ids[i]);
			}
		}
		return list;
	}

	private static List page(Collection all, int start, int count) {
		List list = new ArrayList(all);
		int from = start < 0 ? 0 : Math.min(start, list.size());
		int to = count < 0 ? list.size() : Math.min(from + count, list.size());
		return new ArrayList(list.subList(from, to));
	}
}
