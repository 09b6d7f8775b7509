package com.neusoft.form.api;

/**
 * 角色、权限管理员实体类接口
 * 
 */
public interface FormRole {

	/**
	 * 取得公开表单编号
	 * @return formID
	 */
	public String getFormId();
	
	/**
	 * 取得权限编号
	 * @return privilegeID
	 * */
	public String getPrvId();
	
	/**
	 * 取得角色编号
	 * @return roleID
	 * */
	public String getRoleId();

	
	/**
	 * 取得编号
	 * */
	public String getId();
	
	/**
	 * 取得角色名
	 * @return roleName
	 * */
	public String getName();

	
	
	
}
