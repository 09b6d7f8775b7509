/*
 * Stores form privileges and their role assignments in two database tables through a named
 * connection pool. F_FORM_PRV holds one privilege row per (PRV_ID, FRM_ID) pair, with a
 * description, an author, two timestamps and a binary data column. F_PRVROLE links a form and a
 * privilege to a role (PRV_ROLE) and, optionally, to a form-role id and name (FRM_ROLEID,
 * FRM_ROLENAME). connect must run first, because it sets the pool name that every other public
 * method uses to borrow one connection and hand it back before returning. Most failures reach the
 * caller wrapped in FormDBException, and no state except the pool name is kept between calls.
 */
package com.neusoft.form.api;

import com.neusoft.unieap.connection.PoolManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * <p>Description:Implement of privilege persistence manager to persist privileges in the database.</p>
 *
 */ 
class PrivilegePersistManagerImpl implements FormPrivilegePersistManager{
  
  /**
   * Null until connect runs; getConnection and freeConnection both look the pool up by this name.
   */
  private String poolName;
  

  /**
   * Reads the pool name from the given properties and configures a pool only if the pool manager
   * has none by that name. A second call with the same name therefore keeps the first
   * configuration and ignores the new properties.
   */
  public void connect(Properties props) throws FormDBException {
    poolName=props.getProperty("unieap.connection.datasoucename");
    try{
	    if(!PoolManager.getInstance().containConnectionPool(poolName))
	      PoolManager.configConnectionPool(poolName,props);
    }catch(Exception ex){
      throw new FormDBException(ex);
    }
  }

   /**
    * Returns the single privilege for this privilege and form, including its binary data, or null
    * when no row matches.
    */
   public FormPrivilege getPrivilegeByID(String prvID,String formID) throws FormDBException {
    FormPrivilege policies=null;
    Connection con = getConnection();
    try {
      PreparedStatement pm = con .prepareStatement(
      	  "select * from F_FORM_PRV where PRV_ID=? and FRM_ID=?");
      pm.setString(1,prvID);
      pm.setString(2,formID);
    	ResultSet rs = pm.executeQuery();
    	if (rs.next()) {
    	  // Columns are read by position from select *, so this relies on the table's column
    	  // order: id, form, description, author, creation time, modify time, data. Column 2 is
    	  // skipped because the caller's formID is used instead.
    	  String id = rs.getString(1);  	    
    	  String desc = rs.getString(3);     	      
    	  String author = rs.getString(4);
    	  Timestamp creationTime = rs.getTimestamp(5);      	      
    	  Timestamp modifyTime = rs.getTimestamp(6);
    	  // The binary column is copied into memory in 1024-byte chunks until read returns -1 at
    	  // end of stream. The privilege is built on a ByteArrayInputStream over that copy, so its
    	  // data stays readable after the result set and connection are released.
    	  BufferedInputStream in = new BufferedInputStream(rs.getBinaryStream(7));
    	  ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	  byte line[] = new byte[1024];
          int count = in.read(line);
    	  while (count > 0) {
    	    bos.write(line,0,count);
    	    count = in.read(line);
    	  }
    	  policies = FormPrivilegeFactory.createFormPrivilege(id, formID,desc, author, creationTime, modifyTime
    	  , new ByteArrayInputStream(bos.toByteArray()));
    	}
    	pm.close();
    } catch (Exception ex) {  
      throw new FormDBException(ex);
    } finally {
    	// freeConnection catches SQLException itself and only prints it, so this catch sees only
    	// unchecked exceptions.
    	try {
    		if (con!=null){
    		    this.freeConnection(con);
    		}
    	} catch (Exception ex) {
    	    throw new FormDBException(ex);
    	}
    } 
    return policies;
   }
   
   /**
    * Lists every privilege of one form without its binary data. The result is empty, not null,
    * when the form has none.
    */
   public List getPrivilegesByFormID(String formID) throws FormDBException {
     List li;
     PreparedStatement pm;
     Connection con = getConnection();
     try {
       li = new ArrayList();
       pm = con .prepareStatement("select  PRV_ID,FRM_ID,PRV_DESC,PRV_AUTHOR,PRV_CREATIONTIME,PRV_MODIFYTIME " +
       		"from F_FORM_PRV where FRM_ID=?");
       pm.setString(1, formID);
       ResultSet rs = pm.executeQuery();
       FormPrivilege fp;
       while(rs.next()){
         String id = rs.getString(1);
         String desc = rs.getString(3);
         String author = rs.getString(4);
         Timestamp creationTime =rs.getTimestamp(5);
         Timestamp modifyTime = rs.getTimestamp(6);
         // The data argument is null because PRV_DATA is not selected. Callers that need it must
         // use getPrivilegeByID.
         fp = FormPrivilegeFactory.createFormPrivilege(id,formID,desc,author,
                                                       creationTime,modifyTime,null);
         li.add(fp);
       }  	    
       pm.close();
     } catch (Exception ex) {
       throw new FormDBException(ex);
     } finally {
       try {
         if (con!=null) {
           this.freeConnection(con);
         }
       } catch (Exception ex) {
         throw new FormDBException(ex);
       }
     } 
     return li;
  }

  /**
   * Saves a privilege as an update when a row with the same privilege and form ids exists, and as
   * an insert otherwise.
   */
  public void storePrivilegePolicies(FormPrivilege policies)
      throws FormDBException {
    PreparedStatement pm;
    Connection con = getConnection();
    // getData() must return an InputStream, and the same stream feeds whichever statement runs.
    BufferedInputStream stream = new BufferedInputStream((InputStream)(policies.getData()));
    try {
      pm = con.prepareStatement("select PRV_ID from F_FORM_PRV where PRV_ID=? and FRM_ID=?");
      pm.setString(1,policies.getID());
      pm.setString(2,policies.getFormID());
      ResultSet rs = pm.executeQuery();
      if(rs.next()){
        pm.close();  
        // An update rewrites description, author, modify time and data but keeps PRV_CREATIONTIME,
        // so the creation time on the object is used only for a new row.
        pm = con .prepareStatement("update F_FORM_PRV set PRV_DESC=?,PRV_AUTHOR=?,PRV_MODIFYTIME=?,PRV_DATA=? " +
        		"where PRV_ID=? and FRM_ID=?");
        
        pm.setString(1,policies.getDescription());
        pm. setString(2,policies.getAuthor());
        pm.setTimestamp(3,policies.getModifyTime());
        // The byte count comes from available(), so the data stream must report its whole
        // remaining length, as a ByteArrayInputStream does.
        pm.setBinaryStream(4,stream,stream.available());
	pm.setString(5,policies.getID());
        pm.setString(6,policies.getFormID());
        pm.execute();
      }else{
        pm.close();
        pm = con .prepareStatement("insert into F_FORM_PRV(PRV_ID,FRM_ID,PRV_DESC,PRV_AUTHOR," +
        		"PRV_CREATIONTIME,PRV_MODIFYTIME,PRV_DATA) values(?,?,?,?,?,?,?)");
        pm.setString(1,policies.getID());
        pm.setString(2,policies.getFormID());
        pm.setString(3,policies.getDescription());
        pm.setString(4,policies.getAuthor());
        pm.setTimestamp(5,policies.getCreationTime());
        pm.setTimestamp(6,policies.getModifyTime());
        pm.setBinaryStream(7,stream,stream.available());
	pm.execute();
      }
      pm.close();
    } catch (Exception ex) {
      throw new FormDBException(ex);
    } finally {
    	try {
    		if (con!=null){
    		  this.freeConnection(con);
    		}
    	} catch (Exception ex) {
    	    throw new FormDBException(ex);
    	}
    } 
  }

  /**
   * Removes the privilege from every form that has it. Its F_PRVROLE rows stay;
   * deletePrvRoleByPrivilegeID removes those.
   */
  public void deletePrivilegePolicies(String prvID) throws FormDBException {
    PreparedStatement pm;
    Connection con = getConnection();
    try {
      pm = con .prepareStatement("delete from F_FORM_PRV where PRV_ID=?");
      pm.setString(1,prvID);
      pm.execute();
      pm.close();
    } catch (Exception ex) {
      throw new FormDBException(ex);
    } finally {
    	try {
    		if (con!=null){
                this.freeConnection(con);
            }
        } catch (Exception ex) {
            throw new FormDBException(ex);
        }
    } 
  }  
  
  /**
   * Returns null both when no row matches and when the stored modify time is SQL NULL.
   */
  public Timestamp getModifiedTime(String prvID, String formID) throws FormDBException {
    Timestamp ts=null;
    PreparedStatement pm;
    Connection con = getConnection();
    try {
      pm = con .prepareStatement("select PRV_MODIFYTIME from F_FORM_PRV where PRV_ID=? and FRM_ID=?");
      pm.setString(1, prvID);
      pm.setString(2, formID);
      ResultSet rs = pm.executeQuery();
      if(rs.next()){
        ts=rs.getTimestamp(1);
      }
      pm.close();
    } catch (Exception ex) {
      throw new FormDBException(ex);
    } finally {
    	try {
    		if (con!=null){
    		  this.freeConnection(con);
    		}
    	} catch (Exception ex) {
    	    throw new FormDBException(ex);
    	}
    } 
    return ts;
  }
  
	/**
	 * Any pool failure, including a null pool name before connect, is rethrown as FormDBException.
	 */
	private Connection getConnection() throws FormDBException{
		try{
			return PoolManager.getInstance().getConnection(poolName);
		}catch(Exception ex){
			throw new FormDBException(ex);
		}
	}
	
	/**
	 * A SQLException while returning the connection is printed and swallowed, so callers never see
	 * it.
	 */
	private void freeConnection(final Connection con){
		try {
			PoolManager.getInstance().freeConnection(poolName,con);
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * True when at least one F_FORM_PRV row matches the privilege and form pair.
	 */
	public boolean contains(String prvID, String formID) throws FormDBException {
		boolean found=false;
		Connection con = getConnection();
		try {
			PreparedStatement pm = con .prepareStatement("select PRV_ID from F_FORM_PRV where PRV_ID=? and FRM_ID= ?");
			pm.setString(1,prvID);
			pm.setString(2,formID);
			ResultSet rs = pm.executeQuery();
			if(rs.next()) found=true;
			rs.close();
			pm.close();
		} catch (Exception ex) {
			throw new FormDBException(ex);
		} finally {
			try {
				if (con!=null) this.freeConnection(con);
			} catch (Exception ex) {
				throw new FormDBException(ex);
			}
		} 
		return found;
	}
	
	/**
	 * Builds one FormRole per F_PRVROLE row for the form and privilege. The form and privilege ids
	 * come from the arguments and the other three values from the row.
	 */
	public List getFormRoles(String formId, String prvId) throws FormDBException {
	    PreparedStatement pm;
	    Connection con = getConnection();
	    List list = new ArrayList();
	    try{
	      pm = con.prepareStatement("select PRV_ROLE,FRM_ROLEID,FRM_ROLENAME from F_PRVROLE where FRM_ID=? and PRV_ID = ?");
	      pm.setString(1,formId);
	      pm.setString(2,prvId);
	      ResultSet rs = pm.executeQuery();
	      String roleId = "";
	      String frmRoleId = "";
	      String frmRoleName = "";
	      while(rs.next()){
	        roleId = rs.getString(1);
	        frmRoleId = rs.getString(2);
	        frmRoleName = rs.getString(3);
	        FormRole formRole = FormPrivilegeFactory.createFormRole(formId,prvId,roleId,frmRoleId,frmRoleName);
	        list.add(formRole);
	      }
	      pm.close();
	    }catch(Exception ex){
	      throw new FormDBException(ex);
	    }finally{
	      try{
	        if (con != null){    
	          this.freeConnection(con);
	        } 
	      }catch(Exception ex){
	        throw new FormDBException(ex);
	      }
	    }
	    return list;
	}

	/**
	 * Deletes every assignment of this role across all forms and privileges, with the same effect
	 * as deletePrvRoleByPrvRoleID.
	 */
	public void deleteRoleById(String roleId) throws FormDBException {
	    PreparedStatement pm;
	    Connection con = getConnection();
	    try{
	      //從"F_PRVROLE"表中删除该角色(PRV_ROLE)的所有记录
	      pm = con.prepareStatement("delete from F_PRVROLE where PRV_ROLE = ?");
	      pm.setString(1,roleId);
	      pm.execute();
	      pm.close();
	    }catch(Exception ex){
	      throw new FormDBException(ex);
	    }finally{
	      try{
	        if (con != null){    
	          this.freeConnection(con);
	        } 
	      }catch(Exception ex){
	        throw new FormDBException(ex);
	      }
	    }
	    
	}

	/**
	 * Reconciles the stored roles of one form and privilege with the given list. Stored roles
	 * missing from the list are deleted, and list roles not yet stored are inserted. The caller's
	 * list is modified: matched entries are removed from it, so it must be mutable. Example:
	 * stored {A, B} and roles [B, C] give a delete of A, a list reduced to [C], and an insert of
	 * C.
	 */
	public void storePrivilegeRoles(String formId, String prvId, 
			List roles) throws FormDBException {
	    PreparedStatement pm;
	    Connection con = getConnection();
	    try{
	      //1、根据参数更新"F_PRVROLE"表中的信息
	      String selSQL = "select PRV_ROLE from F_PRVROLE where PRV_ID=? and FRM_ID=?";
	      String delSQL = "delete from F_PRVROLE where FRM_ID=? and PRV_ID=? and PRV_ROLE = ?";
	      String insSQL = "insert into F_PRVROLE(FRM_ID,PRV_ID,PRV_ROLE) values(?,?,?)";
	      pm = con.prepareStatement(selSQL);
	      pm.setString(1,prvId);
	      pm.setString(2,formId);
	      ResultSet rs = pm.executeQuery();
	      String roleId = "";
	      //删除不是授权的角色
	      //此处的意思是取出F_PRVROLE里面存在的数据，如果存在于roles里面则去掉roles里面的相应数据，不存在则删除原有数据库记录
	      while(rs.next()){
	        roleId = rs.getString(1);
	        // contains and remove compare with equals, so the list needs String elements to match
	        // stored ids. remove drops only the first equal element.
	        if(!roles.contains(roleId)){
	          //使用单独的语句删除，以免关闭正在遍历的结果集
	          PreparedStatement delPm = con.prepareStatement(delSQL);
	          delPm.setString(1,formId);
	          delPm.setString(2,prvId);
	          delPm.setString(3,roleId);
	          delPm.execute();
	          delPm.close();
	        }else{
	          roles.remove(roleId);
	        }
	      }
	      //插入新授权的角色
	      for(int i=0; i<roles.size(); i++){
	        // String.valueOf turns a non-String element into its toString form and a null element
	        // into the text "null".
	        roleId = String.valueOf(roles.get(i));
	        // The first pass closes the select statement, whose results are fully read by now.
	        // Later passes close the previous insert.
	        pm.close();
	        // Only FRM_ID, PRV_ID and PRV_ROLE are written, so rows added here carry no form-role
	        // id or name.
	        pm = con.prepareStatement(insSQL);
	        pm.setString(1,formId);
	        pm.setString(2,prvId);
	        pm.setString(3,roleId);
	        pm.execute();
	      }
	      pm.close();
	      
	    }catch(Exception ex){
	      throw new FormDBException(ex);
	    }finally{
	      try{
	        if (con != null){    
	          this.freeConnection(con);
	        } 
	      }catch(Exception ex){
	        throw new FormDBException(ex);
	      }
	    }
	}
	
	/**
	 * Lists one privilege entry per form that holds this privilege id, without binary data, and
	 * takes the form id from each row.
	 */
	public List getPrivilegesByPrivilegeID(String prvId) throws FormDBException{
	     List li;
	     PreparedStatement pm;
	     Connection con = getConnection();
	     try {
	       li = new ArrayList();
	       pm = con.prepareStatement("select  FRM_ID,PRV_DESC,PRV_AUTHOR,PRV_CREATIONTIME,PRV_MODIFYTIME " +
	       		"from F_FORM_PRV where PRV_ID=?");
	       pm.setString(1, prvId);
	       ResultSet rs = pm.executeQuery();
	       FormPrivilege fp;
	       while(rs.next()){
	         String formID = rs.getString(1);
	         String desc = rs.getString(2);
	         String author = rs.getString(3);
	         Timestamp creationTime =rs.getTimestamp(4);
	         Timestamp modifyTime = rs.getTimestamp(5);
	         fp = FormPrivilegeFactory.createFormPrivilege(prvId,formID,desc,author,
	                                                       creationTime,modifyTime,null);
	         li.add(fp);
	       }  	    
	       pm.close();
	     } catch (Exception ex) {
	       throw new FormDBException(ex);
	     } finally {
	       try {
	         if (con!=null) {
	           this.freeConnection(con);
	         }
	       } catch (Exception ex) {
	         throw new FormDBException(ex);
	       }
	     } 
	     return li;
	}
	
	/**
	 * Like getFormRoles but across all forms for one privilege, so each FormRole takes its form id
	 * from its own row.
	 */
	public List getFormRolesByPrvID(String prvID) throws FormDBException {
	    PreparedStatement pm;
	    Connection con = getConnection();
	    List list = new ArrayList();
	    try{
	      pm = con.prepareStatement("select FRM_ID,PRV_ROLE,FRM_ROLEID,FRM_ROLENAME from F_PRVROLE where PRV_ID = ?");
	      pm.setString(1,prvID);
	      ResultSet rs = pm.executeQuery();
	      String roleId = "";
	      String formId = "";
	      String frmRoleId = "";
	      String frmRoleName = "";
	      while(rs.next()){
	        formId = rs.getString(1);
	        roleId = rs.getString(2);
	        frmRoleId = rs.getString(3);
	        frmRoleName = rs.getString(4);
	        FormRole formRole = FormPrivilegeFactory.createFormRole(formId,prvID,roleId,frmRoleId,frmRoleName);
	        list.add(formRole);
	      }
	      pm.close();
	    }catch(Exception ex){
	      throw new FormDBException(ex);
	    }finally{
	      try{
	        if (con != null){    
	          this.freeConnection(con);
	        } 
	      }catch(Exception ex){
	        throw new FormDBException(ex);
	      }
	    }
	    return list;
	}

  /**
   * Deletes the rows that map one form role of a form and privilege, whichever roles they point
   * to.
   */
  public void deletePrivilegesByFormRole(String formID, String prvID, String formRoleId) throws FormDBException{
    PreparedStatement pm;
    Connection con = getConnection();
    try{
      pm = con.prepareStatement("delete from F_PRVROLE where FRM_ID = ? and PRV_ID = ? and FRM_ROLEID = ?");
      pm.setString(1,formID);
      pm.setString(2,prvID);
      pm.setString(3,formRoleId);
      pm.execute();
      pm.close();
    }catch(Exception ex){
      throw new FormDBException(ex);
    }finally{
      try{
        if (con != null){    
          this.freeConnection(con);
        } 
      }catch(Exception ex){
        throw new FormDBException(ex);
      }
    }
  }
  
  /**
   * Returns the PRV_ROLE values as plain strings, not FormRole objects. The list is empty when
   * nothing matches.
   */
  public List getOrgRolesByFormRole(String formID, String prvID, String formRoleId) throws FormDBException {
    PreparedStatement pm;
    Connection con = getConnection();
    List list = new ArrayList();
    try{
      pm = con.prepareStatement("select PRV_ROLE from F_PRVROLE where FRM_ID = ? and PRV_ID = ? and FRM_ROLEID = ?");
      pm.setString(1,formID);
      pm.setString(2,prvID);
      pm.setString(3,formRoleId);
      ResultSet rs = pm.executeQuery();
      String roleId = "";
      while(rs.next()){
        //列表中的内容为角色id
        roleId = rs.getString(1);
        list.add(roleId);
      }
      pm.close();
    }catch(Exception ex){
      throw new FormDBException(ex);
    }finally{
      try{
        if (con != null){    
          this.freeConnection(con);
        } 
      }catch(Exception ex){
        throw new FormDBException(ex);
      }
    }
    return list;
  }
  
  /**
   * Replaces all role rows of a form and privilege: the existing rows are deleted first, and the
   * new ones are then inserted in list order.
   */
  public void storePrivilegeRoles(String formId, String prvId, List roles,List frmRoleIds,List frmRoleNames) throws FormDBException {
    PreparedStatement pm;
    Connection con = getConnection();
    try{
      //首先将旧信息删除
      String delSQL = "delete from F_PRVROLE where FRM_ID=? and PRV_ID=?";
      pm = con.prepareStatement(delSQL);
      pm.setString(1,formId);
      pm.setString(2,prvId);
      pm.execute();
      pm.close();
      String roleId = "";
      //插入授权信息
      if(frmRoleIds == null){
	      for(int i=0; i<roles.size(); i++){
	        String insSQL = "insert into F_PRVROLE(FRM_ID,PRV_ID,PRV_ROLE,FRM_ROLEID,FRM_ROLENAME) values(?,?,?,?,?)";
	        pm = con.prepareStatement(insSQL);
	        roleId = (String)roles.get(i);
	        pm.setString(1,formId);
	        pm.setString(2,prvId);
	        pm.setString(3,roleId);
	        // For example, roles [r1, r2] are stored with form-role ids and names FormRole0 and
	        // FormRole1.
	        pm.setString(4,"FormRole" + i);
	        pm.setString(5,"FormRole" + i);
	        pm.execute();
	        pm.close();
	      }
      }else{
        for(int i=0; i<roles.size(); i++){
          String insSQL = "insert into F_PRVROLE(FRM_ID,PRV_ID,PRV_ROLE,FRM_ROLEID,FRM_ROLENAME) values(?,?,?,?,?)";
          pm = con.prepareStatement(insSQL);
          roleId = (String)roles.get(i);
          pm.setString(1,formId);
          pm.setString(2,prvId);
          pm.setString(3,roleId);
          // frmRoleIds and frmRoleNames are read as lists parallel to roles by index, so each
          // needs at least roles.size() String entries. A short list fails inside the loop, after
          // the delete and the earlier inserts have already run.
          pm.setString(4,(String)frmRoleIds.get(i));
          pm.setString(5,(String)frmRoleNames.get(i));
          pm.execute();
          pm.close();
        }
      }
    }catch(Exception ex){
      throw new FormDBException(ex);
    }finally{
      try{
        if (con != null){    
          this.freeConnection(con);
        } 
      }catch(Exception ex){
        throw new FormDBException(ex);
      }
    }
  }

  /**
   * Replaces all role rows of a form and privilege with the given FormRole objects. The form and
   * privilege ids come from the arguments, not from the objects.
   */
  public void storeFormRoles(String formId, String prvId, List formRoles) throws FormDBException {
    PreparedStatement pm;
    Connection con = getConnection();
    try{
      String delSQL = "delete from F_PRVROLE where FRM_ID=? and PRV_ID=?";
      pm = con.prepareStatement(delSQL);
      pm.setString(1,formId);
      pm.setString(2,prvId);
      pm.execute();
      pm.close();
      //插入授权信息
      FormRole formRole = null;
      for(int i=0; i<formRoles.size(); i++){
        formRole = (FormRole)formRoles.get(i);
        String insSQL = "insert into F_PRVROLE(FRM_ID,PRV_ID,PRV_ROLE,FRM_ROLEID,FRM_ROLENAME) values(?,?,?,?,?)";
        pm = con.prepareStatement(insSQL);
        pm.setString(1,formId);
        pm.setString(2,prvId);
        // Mapping: getRoleId fills PRV_ROLE, getId fills FRM_ROLEID and getName fills
        // FRM_ROLENAME.
        pm.setString(3,formRole.getRoleId());
        pm.setString(4,formRole.getId());
        pm.setString(5,formRole.getName());
        pm.execute();
        pm.close();
      }
    }catch(Exception ex){
      throw new FormDBException(ex);
    }finally{
      try{
        if (con != null){    
          this.freeConnection(con);
        } 
      }catch(Exception ex){
        throw new FormDBException(ex);
      }
    }
  }
  
  /**
   * Unlike the other storeFormRoles, this deletes only the row matching each object's own form,
   * privilege and role before re-inserting it. Other roles of the same form and privilege are left
   * alone.
   */
  public void storeFormRoles(List formRoles) throws FormDBException {
    PreparedStatement pm = null;
    Connection con = getConnection();
    try{
      //逐个删除旧记录后插入授权信息
      FormRole formRole = null;
      for(int i=0; i<formRoles.size(); i++){
        formRole = (FormRole)formRoles.get(i);
        String deleteSQL = "delete from F_PRVROLE where FRM_ID=? and PRV_ID=? and PRV_ROLE=?";
        pm = con.prepareStatement(deleteSQL);
        pm.setString(1,formRole.getFormId());
        pm.setString(2,formRole.getPrvId());
        pm.setString(3,formRole.getRoleId());
        pm.execute();
        pm.close();
        String insSQL = "insert into F_PRVROLE(FRM_ID,PRV_ID,PRV_ROLE,FRM_ROLEID,FRM_ROLENAME) values(?,?,?,?,?)";
        pm = con.prepareStatement(insSQL);
        pm.setString(1,formRole.getFormId());
        pm.setString(2,formRole.getPrvId());
        pm.setString(3,formRole.getRoleId());
        pm.setString(4,formRole.getId());
        pm.setString(5,formRole.getName());
        pm.execute();
        pm.close();
      }
    }catch(Exception ex){
      throw new FormDBException(ex);
    }finally{
      try{
        if (con != null){    
          this.freeConnection(con);
        } 
      }catch(Exception ex){
        throw new FormDBException(ex);
      }
    }
  }
  
  /**
   * Lists the form roles that point to one role, across all forms and privileges. The list is
   * returned from inside the try, and the finally block still returns the connection.
   */
  public List getFormRolesByRoleId(String roleId) throws FormDBException {
    PreparedStatement pm;
    Connection con = getConnection();
    try{
      pm = con.prepareStatement("select FRM_ID,PRV_ID,FRM_ROLEID,FRM_ROLENAME from F_PRVROLE where PRV_ROLE = ?");
      pm.setString(1,roleId);
      String formId = "";
      String prvID = "";
      String frmRoleId = "";
      String frmRoleName = "";
      List formRoles = new ArrayList();
      ResultSet rs = pm.executeQuery();
      while(rs.next()){
        formId = rs.getString(1);
        prvID = rs.getString(2);
        frmRoleId = rs.getString(3);
        frmRoleName = rs.getString(4);
        FormRole formRole = FormPrivilegeFactory.createFormRole(formId,prvID,roleId,frmRoleId,frmRoleName);
        formRoles.add(formRole);
      }
      pm.close();
      return formRoles;
    }catch(Exception ex){
      throw new FormDBException(ex);
    }finally{
      try{
        if (con != null){    
          this.freeConnection(con);
        } 
      }catch(Exception ex){
        throw new FormDBException(ex);
      }
    }
  }
  
  /**
   * 此方法是根据float型字段的版本号构造出"*.**"格式的String型版本号
   * @param version
   * @return str
   */
  private String formatFloat(float version) { 
    String str = "1.0";
    // The pattern keeps at most two fraction digits and no required integer digit, so 2.5 becomes
    // "2.5", 1.0 becomes "1" and 0.5 becomes ".5". The separator follows the default locale.
    NumberFormat formatter = new java.text.DecimalFormat(".##");
    str = formatter.format(version);
    
    return str;
  } 
  /**
   * Joins F_PRVROLE to F_FORM_LIB to list brief definitions of the forms a role has been assigned
   * to. A form appears once per matching F_PRVROLE row.
   */
  public List getFormListByRoleId(String roleId) throws FormDBException, SQLException {
    PreparedStatement pm;
    Connection con = getConnection();
    // This is prepared before the try, so a failure here reaches the caller as SQLException rather
    // than FormDBException, after the connection is returned.
    try{
      pm = con.prepareStatement("select F_PRVROLE.FRM_ID,FRM_NAME,FRM_DESC,FRM_AUTHOR,FRM_CATEGORY," +
      		"FRM_CREATIONTIME,FRM_MODIFYTIME,FRM_VERSION from F_FORM_LIB,F_PRVROLE " +
      		"where F_PRVROLE.FRM_ID=F_FORM_LIB.FRM_ID and F_PRVROLE.PRV_ROLE = ?");
      pm.setString(1,roleId);
    }catch(SQLException ex){
      // The connection goes back to the pool before the SQLException is rethrown, because the
      // finally block below does not cover this step.
      this.freeConnection(con);
      throw ex;
    }
    List formList = new ArrayList();
    
    String id, name, description, author, categ;
    Timestamp creationTime, modifyTime;
    String version;
    try{
      id = "";
      name = "";
      description = "";
      author = "";
      categ = "";
      creationTime = null;
      modifyTime = null;
      version = "";
      
      ResultSet rs = pm.executeQuery();
      while(rs.next()){
        id = rs.getString(1);
        name = rs.getString(2);
        description = rs.getString(3);
        author = rs.getString(4);
        categ = rs.getString(5);
        creationTime = rs.getTimestamp(6);
        modifyTime = rs.getTimestamp(7);
        // getFloat reads SQL NULL as 0, and the float is then turned into a version string by
        // formatFloat.
        version = formatFloat(rs.getFloat(8));
        FormDefBrief form = FormDefFactory.createFormDefBrief(id,name,description,author,categ,creationTime,modifyTime,version);
        formList.add(form);
      }
      
    }catch(Exception ex){
      throw new FormDBException(ex);
    }finally{
      // The statement is closed before the connection is returned. A SQLException from this close
      // reaches the caller unwrapped.
      pm.close();
      try{
        if (con != null){    
          this.freeConnection(con);
        } 
      }catch(Exception ex){
        throw new FormDBException(ex);
      }
    }
    return formList;
    
  }

  /**
   * Lists the privileges that a role holds on one form, without binary data.
   */
  public List getPrvByFormIDandRoleId(String formID, String roleId) throws FormDBException, SQLException {
    PreparedStatement pm;
    Connection con = getConnection();
    try{
      // The form and role filters sit in the subquery. The outer query matches only on PRV_ID, and
      // every result is labelled with the given formID.
      pm = con.prepareStatement("select PRV_ID,PRV_DESC,PRV_AUTHOR,PRV_CREATIONTIME," +
      		"PRV_MODIFYTIME from F_FORM_PRV where PRV_ID in " +
      		"(select PRV_ID from F_PRVROLE where FRM_ID=? and PRV_ROLE = ?)");
      pm.setString(1,formID);
      pm.setString(2,roleId);
    }catch(SQLException ex){
      this.freeConnection(con);
      throw ex;
    }
    String prvID,desc,author;
    Timestamp creationTime,modifyTime;
    List list = new ArrayList();
    try{
      prvID = "";
      desc = "";
      author = "";
      creationTime = null;
      modifyTime = null;
      ResultSet rs = pm.executeQuery();
      while(rs.next()){
        prvID = rs.getString(1);
        desc = rs.getString(2);
        author = rs.getString(3);
        creationTime = rs.getTimestamp(4);
        modifyTime = rs.getTimestamp(5);
        FormPrivilege policies = FormPrivilegeFactory.createFormPrivilege(prvID,formID,desc,
          author,creationTime,modifyTime, null);
        list.add(policies);
      }
    }catch(Exception ex){
      throw new FormDBException(ex);
    }finally{
      pm.close();
      try{
        if (con != null){    
          this.freeConnection(con);
        } 
      }catch(Exception ex){
        throw new FormDBException(ex);
      }
    }
    return list;
  } 
  
  /**
   * Deletes every privilege row of the form. Its F_PRVROLE rows are removed separately by
   * deletePrvRoleByFormID.
   */
  public void deletePrivilegeByFormID(String formID) throws FormDBException {
    PreparedStatement pm;
    Connection con = getConnection();
    try {
      pm = con .prepareStatement("delete from F_FORM_PRV where FRM_ID=?");
      pm.setString(1,formID);
      pm.execute();
      pm.close();
    } catch (Exception ex) {
      throw new FormDBException(ex);
    } finally {
    	try {
    		if (con!=null){
                this.freeConnection(con);
            }
        } catch (Exception ex) {
            throw new FormDBException(ex);
        }
    } 
  }
  
  /**
   * Removes every role assignment of a privilege across all forms.
   */
  public void deletePrvRoleByPrivilegeID(String privilegeID) throws FormDBException {
    PreparedStatement pm;
    Connection con = getConnection();
    try {
      pm = con .prepareStatement("delete from F_PRVROLE where PRV_ID=?");
      pm.setString(1,privilegeID);
      pm.execute();
      pm.close();
    } catch (Exception ex) {
      throw new FormDBException(ex);
    } finally {
    	try {
    		if (con!=null){
                this.freeConnection(con);
            }
        } catch (Exception ex) {
            throw new FormDBException(ex);
        }
    } 
  }
  
  /**
   * Removes every role assignment of a form across all privileges.
   */
  public void deletePrvRoleByFormID(String formID) throws FormDBException {
    PreparedStatement pm;
    Connection con = getConnection();
    try {
      pm = con .prepareStatement("delete from F_PRVROLE where FRM_ID=?");
      pm.setString(1,formID);
      pm.execute();
      pm.close();
    } catch (Exception ex) {
      throw new FormDBException(ex);
    } finally {
    	try {
    		if (con!=null){
    			this.freeConnection(con);
    		}
    	} catch (Exception ex) {
    		throw new FormDBException(ex);
    	}
    } 
  }
  
  /**
   * Removes every row that assigns this role, whatever the form or privilege.
   */
  public void deletePrvRoleByPrvRoleID(String prvRoleID) throws FormDBException {
    PreparedStatement pm;
    Connection con = getConnection();
    try {
      pm = con .prepareStatement("delete from F_PRVROLE where PRV_ROLE=?");
      pm.setString(1,prvRoleID);
      pm.execute();
      pm.close();
    } catch (Exception ex) {
      throw new FormDBException(ex);
    } finally {
    	try {
    		if (con!=null){
    			this.freeConnection(con);
    		}
    	} catch (Exception ex) {
    	    throw new FormDBException(ex);
    	}
    } 
  }
}
