/*
 * Copies and deletes form privileges and their form-role rows through a static persistence manager
 * and favorite-data manager, built once from the JDBC pool named by the configured form
 * datasource. getInstance keeps one instance once init succeeds, and the copy methods and
 * delFormPrvByPrvID rerun init while the manager is still null. Both copy methods first store each
 * form's privilege under the target privilege ID, then save the collected form-role rows in a
 * single call. delFormRoles pulls role IDs out of a tagged string and deletes each one from the
 * role table and the favorite data.
 */
package com.neusoft.form.autocopy;

import com.neusoft.form.api.FormFavoriteDataManager;
import com.neusoft.form.api.FormPrivilege;
import com.neusoft.form.api.FormPrivilegeFactory;
import com.neusoft.form.api.FormPrivilegePersistManager;
import com.neusoft.form.api.FormRole;
import com.neusoft.form.api.PersistEntry;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.pool.JDBCPoolMetaData;
import com.neusoft.unieap.connection.PoolRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class FormPrivilegeManager {
	/**
	 * Static, so one persistence manager and one favorite-data manager serve every instance; init
	 * sets both together from the same pool metadata.
	 */
	private static FormPrivilegePersistManager manager=null;
	private static FormFavoriteDataManager favoriteDataManager=null;
	
	private static ResourceBundle bundle =ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");
	
	/**
	 * Form datasource name, read again from configuration on every init call and defaulting to
	 * SYS_FM when the FORM_DS key is absent.
	 */
	private  String datasource;
	
	public static FormPrivilegeManager instance=null;
	
	/**
	 * The instance is kept only after init succeeds, so a call after a failed init runs init
	 * again.
	 */
	public static synchronized FormPrivilegeManager getInstance()throws Exception{
		if(instance==null){
			FormPrivilegeManager newInstance=new FormPrivilegeManager();
			newInstance.init();
			instance=newInstance;
		}
		return instance;
	}
	
	public FormPrivilegeManager() throws Exception{		
	}

	/**
	 * Loads form.properties under the configured webroot, resolves the datasource and fails with
	 * the bundle's error.dbconnectionnull message when the pool registry has no properties for it.
	 * The pool check runs before the early return, so it repeats on every call even after the
	 * managers exist.
	 */
	private void init() throws Exception{
		String webroot = Configuration.getInstance().getProperty("webroot", "");
		Configuration.load(webroot + "WEB-INF/conf/unieap/form/form.properties");
		datasource = Configuration.getInstance().getProperty(Configuration.FORM_DS, "SYS_FM");
		/*数据源为空时抛出异常*/
		Properties props = PoolRegistry.getInstance().getPoolProperties(datasource); 
		if( props== null){
		  throw new Exception(this.bundle.getString("error.dbconnectionnull"));
		}
		// The static managers are built only once; later init calls stop here.
		if(manager != null){
			return;
		}
		try{
			JDBCPoolMetaData meta = new JDBCPoolMetaData(props);
			manager = PersistEntry.createFormPrivilegePersistManager(meta);
			favoriteDataManager= PersistEntry.createFormFavoriteDataManager(meta);
		}catch (Exception e) {
			throw e;
		}catch (Error e) {
			throw e;
		}	
	}
	
	/**
	 * 按照选择的权限复制表单权限
	 * @param prvID         ：复制的权限ID
	 * @param aimPrvID      ：复制到的权限ID
	 */
	public void copyFormPrivilege(String prvID,String aimPrvID)throws Exception{
		// Builds the managers lazily when this instance came from the constructor rather than from
		// getInstance.
		if(manager==null){
			init();
		}
		// Only the form IDs are taken from this list; each privilege is then read again by
		// privilege and form ID for its full content.
		List formPrvs=manager.getPrivilegesByPrivilegeID(prvID);
		FormPrivilege formPrv=null;
		FormPrivilege aimPrv=null;
		String formID="";
		for(int i=0;i<formPrvs.size();i++){
			formID=((FormPrivilege)formPrvs.get(i)).getFormID();
			formPrv=manager.getPrivilegeByID(prvID,formID);
			//将选择权限的每一个表单权限追加到表单权限表中
			aimPrv=FormPrivilegeFactory.createFormPrivilege(aimPrvID,
					formID,
					formPrv.getDescription(),
					formPrv.getAuthor(),
					formPrv.getCreationTime(),
					formPrv.getModifyTime(),
					formPrv.getData());
			// Each copy keeps the source description, author, times and data, changing only the
			// privilege ID, and is stored one at a time before any role row is written.
			manager.storePrivilegePolicies(aimPrv);
		}
		//将选择权限的每一个表单和角色追加到表单角色表中
		List formRoles=manager.getFormRolesByPrvID(prvID);
		FormRole formRole=null;
		FormRole aimFormRole=null;
		List list=new ArrayList();
		// Role copies keep the source form, role id, id and name and change only the privilege ID,
		// so three source rows give three target rows.
		for(int i=0;i<formRoles.size();i++){
			formRole=(FormRole)formRoles.get(i);
			formID=formRole.getFormId();
			aimFormRole=FormPrivilegeFactory.createFormRole(formID,
					aimPrvID,
					formRole.getRoleId(),
					formRole.getId(),
					formRole.getName());
			list.add(aimFormRole);
		}
		// All role copies go to storage in one call, and the list may be empty.
		manager.storeFormRoles(list);
	}
	
	/**
	 * 按照选择的权限复制表单权限
	 * @param prvID         ：复制的权限ID
	 * @param roleID        ：要复制的角色ID 
	 * @param roleType      ：复制角色的类型，USER,ORG
	 * @param aimPrvID      ：复制到的权限ID
	 * @param aimRoleIDs    :目的的角色，可能是USER，也可能是ORG
	 */
	public void copyFormPrivilege(String prvID,String roleID,String roleType,String aimPrvID,String[] aimRoleIDs,String aimFormRolesType[]) throws Exception{
		if(manager==null){
			init();
		}	
		// Nothing is copied when no source role or no target role is given.
		if(roleID==null || roleID.equals("")||aimRoleIDs==null || aimRoleIDs.length==0){
			return;
		}
		List formRoles=manager.getFormRolesByPrvID(prvID);
		FormRole formRole=null;
		FormRole aimFormRole=null;    //目标角色
		FormPrivilege formPrv=null;
		FormPrivilege aimFormPrv=null;
		String formID="";
		List list=new ArrayList();
		for(int i=0;i<formRoles.size();i++){
			formRole=(FormRole)formRoles.get(i);
			// The role id match ignores case. Every matching form-role is copied.
			if(roleID.equalsIgnoreCase(formRole.getRoleId())){
				formID=formRole.getFormId();
				formPrv=manager.getPrivilegeByID(prvID,formID);
				//将选择权限的每一个表单权限追加到表单权限表中
				aimFormPrv=FormPrivilegeFactory.createFormPrivilege(aimPrvID,
						formID,
						formPrv.getDescription(),
						formPrv.getAuthor(),
						formPrv.getCreationTime(),
						formPrv.getModifyTime(),
						formPrv.getData());
				manager.storePrivilegePolicies(aimFormPrv);
				// Each matching form gets one role row per target role ID, reusing the source
				// row's id and name; two matching forms and three targets store two privileges and
				// six role rows.
				for(int j=0;j<aimRoleIDs.length;j++){
					//将选择权限的每一个表单和角色追加到表单角色表中
					aimFormRole=FormPrivilegeFactory.createFormRole(formID,
							aimPrvID,
							aimRoleIDs[j],
							formRole.getId(),
							formRole.getName());
					list.add(aimFormRole);
				}
			}
		}
		manager.storeFormRoles(list);
	}
	
	/**
	 * 删除某一个权限下面的表单权限
	 * @param prvID ：权限ID 
	 */
	public void delFormPrvByPrvID(String prvID)  throws Exception{
		// Policies are deleted before the role rows of the same privilege.
		if(manager==null){
			init();
		}
		//删除表单权限表
		manager.deletePrivilegePolicies(prvID);
		//删除表单角色表
		manager.deletePrvRoleByPrivilegeID(prvID);
	}
	
	/**
	 * 删除某一个表单下面的权限
	 * @param formID ：表单ID 
	 */
	public void delFormPrvByFormID(String formID) throws Exception{
		//删除表单权限表
		manager.deletePrivilegeByFormID(formID);
		//删除表单角色表
		manager.deletePrvRoleByFormID(formID);
	}
	
	/**删除某一条表单角色 
	 * @param elementid
	 */
	public void delFormRoleByID(String elementid) throws Exception{
		//删除表单角色表
		manager.deletePrvRoleByPrvRoleID(elementid);
		//个人笔记删除
		favoriteDataManager.deleteDataByPerson(elementid);
	}
	
	/**
	 * 删除表单角色
	 * @param operation ：页面传过来的需要删除的表单角色ID
	 */
	public void delFormRoles(String operation) throws Exception{
		StringTokenizer token=null;
		StringBuffer buf=new StringBuffer(operation);
		List delRoles=new ArrayList();
		int start=0;
		int end=0;
		String word="";
		String span="";
		
		// Each pass cuts the first <data ... </data> block out of the buffer, and the loop stops
		// when either tag is missing.
		while(buf.length()>0){
			start=buf.indexOf("<data");
			end=buf.indexOf("</data>");
			if(start==-1||end==-1){
				break;
			}
			// Skips the 5 chars of <data so only the attributes and body remain.
			span=buf.substring(start+5,end);
			if(span.indexOf("delete")!=-1&&(span.indexOf("person")!=-1||span.indexOf("role")!=-1)){
				// Splitting on space, <, quote, /, = and > turns value="r1" into the tokens value
				// and r1, and the token after each value is kept. For <data op="delete"
				// type="role" value="r1"/></data> the span yields op, delete, type, role, value,
				// r1, so r1 is collected.
				token=new StringTokenizer(span," <\"/=>");
				while(token.hasMoreTokens()){
					word=token.nextToken();
					if(word.equals("value")){
						delRoles.add(token.nextToken());
					}	
				}
			}
			// end+7 covers the 7 chars of </data>, so the whole block is removed and the next pass
			// finds the following one.
			buf=buf.replace(start,end+7,"");
		}
		if(delRoles.size()==0){
			return;
		}
		for(int i=0;i<delRoles.size();i++){
			// Each collected ID is removed both from the role table and from the favorite data.
			manager.deleteRoleById(delRoles.get(i).toString());	
			favoriteDataManager.deleteDataByPerson(delRoles.get(i).toString());							
		}
	}
	/**
	 * 空实现，不做任何操作
	 */
	public void undo() throws Exception{
		
	}

}
