package com.neusoft.form.org;

import java.util.List;

/**
 * 权限接口设计
 */

public interface FormOrg {
	
	/**
	 * 获得roleIDs系列权限
	 * @param roleID 权限标识 
	 * @return 包含FormRole对象的List
	 * 
	 */
	public List getRoles(String roleID)  throws Exception;
}
