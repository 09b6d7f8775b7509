package com.neusoft.form.api;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/**
 * Persistence contract for form privileges and the roles, organisation roles and persons attached
 * to them, keyed by form id, privilege id and role id. Lists are untyped; the element type is
 * stated only where a method's own comment names it (FormRole for getFormRoles, FormPrivilege for
 * getPrivilegesByFormID). Every method may throw FormDBException, and getFormListByRoleId and
 * getPrvByFormIDandRoleId also declare SQLException, so callers of those two must handle both.
 * storeFormRoles is overloaded: one form takes the form id, privilege id and FormRole list, the
 * other a single list. Deletion is offered by privilege id, by form id, by role id, by the form,
 * privilege and role triple, and by privilege role id.
 */
public interface FormPrivilegePersistManager {
	
	/**
	 * @param prvID (privilege_id)
	 * @param formID (form_id)
	 * */
	public FormPrivilege getPrivilegeByID(String prvID, String formID)
    throws FormDBException;
	
	/**
	 * 根据表单编 号，权限编号 取得 FormRole列表
	 * @param formID (form_id)
	 * @param prvID (privilege_id)
	 * @return List<FormRole>
	 * */
	public List getFormRoles(String formID, String prvID)
    throws FormDBException;
	
	 /**
     * 根据权限编号取得角色列表
     * 
     * @param prvID
     *            (privilege_id)
     * */
	public List getFormRolesByPrvID(String prvID)
	throws FormDBException;
	
	/**
     * 根据角色编号取得角色列表
     * 
     * @param roleId
     *            (role_id)
     * */
	public List getFormRolesByRoleId(String roleId)
	throws FormDBException;
	
	/**
     * 根据表单编号、权限编号和表单角色编号取得机构角色列表
     * 
     * @param formId
     *            (form_id)
     * @param prvId
     *            (privilege_id)
     * @param formRoleId
     * */
	public List getOrgRolesByFormRole(String formId, String prvId, String formRoleId)
	throws FormDBException;
	
	
	
	/**
     * 查询数据库中是否已存在该权限数据
     * 
     * @param prvId
     *            (privilege_id)
     * @param formId
     *            (form_id)
     * @return boolean
     * */
	public boolean contains(String prvId, String formId)
	throws FormDBException;
	
	/**
	 * 取得权限数据的修改时间
     * 
     * @param prvId
     *            (privilege_id)
     * @param formId
     *            (form_id)
     * @return Timestamp
     * */
	public Timestamp getModifiedTime(String prvId, String formId)
	throws FormDBException;
	
	
	/**
     * 将权限插入到数据库中(包括原则，人员，机构)
     * 
     * @param privilege
     * */
	public void storePrivilegePolicies(FormPrivilege privilege)
    throws FormDBException;
	
	
	/**
     * 将角色人员（包括角色和机构）插入到数据库中
     * 
     * @param formID
     *            (form_id)
     * @param prvID
     *            (privilege_id)
     * */
	public void storePrivilegeRoles(String formID, String prvID, List roles, List frmRoleIds, List frmRoleNames)
	throws FormDBException;
	
	/**
     * 将角色和管理员保存在数据库
     * 
     * @param formID
     *            (form_id)
     * @param prvID
     *            (privilege_id)
     * */
	public void storeFormRoles(String formID, String prvID, List formRoles)
	throws FormDBException;
	
	
	/**
     * 将角色和管理员保存在数据库
     * */
	public void storeFormRoles(List list)
	throws FormDBException;
	
	
	
	/**
     * 根据角色ID取得所有与之相关的表单
     * 
     * @param roleId
     *            (role_id)
     * */
	public List getFormListByRoleId(String roleId)
	throws FormDBException, SQLException;
	
	
	/**
	* 根据表单ID与角色ID取得权限
	* @return List privilegelist
	*/
	public List getPrvByFormIDandRoleId(String formId, String roleId)
	throws FormDBException, SQLException;
	
	/**
     * 根据表单的权限ID删除表单权限
     * 
     * @param prvID
     *            (privilege_id)
     * */
	
	public void deletePrivilegePolicies(String prvID) throws FormDBException;
	
	/**
     * 根据表单的formID删除表单权限
     * 
     * @param formID
     *            (form_id)
     * */
	public void deletePrivilegeByFormID(String formID) throws FormDBException;
	
	/**
	 * 删除Role
     * 
     * @param roleID
     *            (role_id)
     * */
	public void deleteRoleById(String roleID) throws FormDBException;
	
	
	
	
	/**
	 * 删除role
	 * */
	public void deletePrivilegesByFormRole(String formID, String prvID, String formRoleId)  throws FormDBException;

	/**
	 * 根据privilegeID 删表单、权限管理员数据
	 * */
	public void deletePrvRoleByPrivilegeID(String privilegeID)  throws FormDBException;
	
	/**
	 * 根据FormID 删表单、权限管理员数据
	 * */
	public void deletePrvRoleByFormID(String formID)  throws FormDBException;
	
	/**
	 * 根据profileRolelID 删表单、权限管理员数据
	 * */
	public void deletePrvRoleByPrvRoleID(String profileRolelID)  throws FormDBException;
	
	
	/**
     * 根据表单ID将权限从数据库取出
     * 
     * @param formId (公开表单的formId)
     * @return List<FormPrivilege>
     * */
	public List getPrivilegesByFormID(String formId)
    throws FormDBException;
	
	/**
	 * 根据权限ID得到相关设置的所有表单
	 * */
	public List getPrivilegesByPrivilegeID(String prvId) throws FormDBException;
	
		
}
