/*
 * Default FormOrg that looks nothing up: it returns a one-element list with a FormRole holding
 * only the given ID.
 */
package com.neusoft.form.org;

import java.util.ArrayList;
import java.util.List;

/**
 * 默认的权限接口实现类
 * 
 *
 */
public class DefaultFormOrg implements FormOrg{

	/**
	 * 默认的查询方法，创建只带有ID属性的FormRole对象
	 */
	public List getRoles(String roleID)  {
		List list=new ArrayList();
		FormRole role=new FormRole();
		role.setID(roleID);
		list.add(role);
		return list;
	}

}
