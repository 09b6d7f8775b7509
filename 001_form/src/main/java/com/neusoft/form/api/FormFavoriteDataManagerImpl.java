/*
 * Stores and reads a person's favorite/history entries in the PHISTORY table through a named
 * PoolManager connection pool. connect records the pool name and creates the pool on first use. It
 * must run before any other method, because every query borrows its connection by that name. Each
 * public method borrows one connection, runs its statements and hands the connection back in
 * finally, and failures surface as FormDBException wrapping the cause. Rows are keyed by ID and
 * grouped by PERSONID and NAME, which the query and delete methods filter on.
 */
package com.neusoft.form.api;

import com.neusoft.unieap.connection.PoolManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

class FormFavoriteDataManagerImpl implements FormFavoriteDataManager{
	/**
	 * Pool name read from the properties in connect; it is null until connect runs.
	 */
	private String poolName;
	
	public void connect(Properties prop) throws FormDBException{
		// The property key is used exactly as spelled here, and the same Properties object is
		// handed to configConnectionPool when the pool is created.
		poolName = prop.getProperty("unieap.connection.datasoucename");
		try{

			//如果还不存在连接池则创建，否则直接用。
			if (!PoolManager.getInstance().containConnectionPool(poolName)){
				PoolManager.configConnectionPool(poolName,prop);
			}
		}catch(Exception e){
			throw new FormDBException(e);
		}
		
	}

	private Connection getConnection() throws Exception{
		return PoolManager.getInstance().getConnection(poolName);		
	}
	
	/**
	 * Errors from returning the connection are printed and swallowed, so a caller never sees a
	 * SQLException from the hand-back.
	 */
	private void freeConnection(Connection con){
		try{
			PoolManager.getInstance().freeConnection(poolName,con);
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	public void saveData(FormFavoriteData data) throws FormDBException{
		
	}

	
	/*
	 * get the items based on the person id and name
	 */
	public List getData(String personid,String name) throws FormDBException{
		Connection con=null;
		// Starts empty, so a person/name pair with no rows yields an empty list, never null.
		List list = new ArrayList();
		try {
			con = getConnection();
			String sql="SELECT ID,VCARD,ITEM,RECENTTIME,COUNT from PHISTORY where PERSONID = ? and NAME = ?";
			PreparedStatement pm = con.prepareStatement(sql);
			pm.setString(1, personid);
			pm.setString(2, name);
			ResultSet rs= pm.executeQuery();	
			while (rs.next()){
				// Columns are reordered for the factory: ID, then the name and person id taken
				// from the arguments, then RECENTTIME, VCARD, ITEM and COUNT.
				list.add(FormDefFactory.creatFormFavoriteData(rs.getString(1),name,personid,rs.getLong(4),rs.getString(2),rs.getString(3),rs.getInt(5)));
			}
			pm.close();
		}catch(Exception e){
			throw new FormDBException(e);
		}
		finally{
			try{
				if(con != null){
					freeConnection(con);
				}
			}catch(Exception e){
				throw new FormDBException(e);
			}
		}
		return list;
	}

	/*
	 * delete items based on personid and name
	 */
	public void deleteData(String personid,String name)throws FormDBException{
		Connection con=null;
		try {
			con = getConnection();
			String sql="delete from PHISTORY where PERSONID = ? and NAME = ?";
			PreparedStatement pm = con.prepareStatement(sql);
			pm.setString(1, personid);
			pm.setString(2, name);
			pm.execute();
			pm.close();
		}catch(Exception e){
			throw new FormDBException(e);
		}
		finally{
			try{
				if(con != null){
					freeConnection(con);
				}
			}catch(Exception e){
				throw new FormDBException(e);
			}
		}
		
	}
	
	
	/*
	 * delete items based on ID of items
	 */
	public void deleteData(String id) throws FormDBException{
		Connection con=null;
		try {
			con = getConnection();
			String sql="delete from PHISTORY where ID = ?";
			PreparedStatement pm = con.prepareStatement(sql);
			pm.setString(1, id);
			pm.execute();
			pm.close();
		}catch(Exception e){
			throw new FormDBException(e);
		}
		finally{
			try{
				if(con != null){
					freeConnection(con);
				}
			}catch(Exception e){
				throw new FormDBException(e);
			}
		}
	}
	
	/*
	 * delete items based on personid
	 */
	public void deleteDataByPerson(String personid) throws FormDBException{
		Connection con=null;
		try {
			con = getConnection();
			// Removes every row of the person whatever its NAME, unlike the two-argument
			// deleteData.
			String sql="delete from PHISTORY where PERSONID = ?";
			PreparedStatement pm = con.prepareStatement(sql);
			pm.setString(1, personid);
			pm.execute();
			pm.close();
		}catch(Exception e){
			throw new FormDBException(e);
		}
		finally{
			try{
				if(con != null){
					freeConnection(con);
				}
			}catch(Exception e){
				throw new FormDBException(e);
			}
		}
		
	}
	
	/*
	 * states: 1 = increase count, 2 = insert, 3 = replace item, 4 = delete
	 */
	public void saveData(List ids,List names, List items,int[] states,String personid) throws FormDBException{
		Connection con=null;
		try {
			con = getConnection();
			String sql="insert into PHISTORY(ID,PERSONID,NAME,VCARD,ITEM,RECENTTIME,COUNT) values(?,?,?,?,?,?,?)";
			PreparedStatement pmInsert = con.prepareStatement(sql);
			sql="update PHISTORY set COUNT=COUNT+1,RECENTTIME=? where ID=?";
			PreparedStatement pmUpdate = con.prepareStatement(sql);
			sql="update PHISTORY set ITEM=?,RECENTTIME=?,COUNT=? where ID=?";
			PreparedStatement pmNewUpdate = con.prepareStatement(sql);
			sql="delete from PHISTORY where ID=?";
			PreparedStatement pmDelete = con.prepareStatement(sql);
			
			// ids, names, items and states are parallel by index, and states needs at least
			// ids.size() entries. names is read only for state 2 and items only for states 2 and
			// 3. Any other state value skips that index.
			int i = 0;
			for(; i<ids.size(); i++){
				if(states[i]==1){
					// RECENTTIME is stored as milliseconds since the epoch, and a count increment
					// also refreshes it.
					pmUpdate.setLong(1,System.currentTimeMillis());
					pmUpdate.setString(2,ids.get(i).toString());
					pmUpdate.addBatch();
				}
				else if(states[i]==2){
					pmInsert.setString(1, (String)ids.get(i));
					pmInsert.setString(2, personid);
					pmInsert.setString(3, (String)names.get(i));
					pmInsert.setString(4, (String)names.get(i));
					pmInsert.setString(5, items.get(i).toString());
					pmInsert.setLong(6,System.currentTimeMillis());
					pmInsert.setInt(7,1);
					pmInsert.addBatch();
				}else if(states[i]==3){
					pmNewUpdate.setString(1, (String)items.get(i));
					pmNewUpdate.setLong(2,System.currentTimeMillis());
					// Replacing an item restarts its use count at 1, the same as a fresh insert.
					pmNewUpdate.setInt(3,1);
					pmNewUpdate.setString(4, (String)ids.get(i));
					pmNewUpdate.addBatch();
				}else if(states[i]==4){
					pmDelete.setString(1, (String)ids.get(i));
					pmDelete.addBatch();
				}
			}
			
			// Batches run by kind, not by list order: all inserts, then increments, then
			// replacements, then deletes. An id given state 2 at index 0 and state 4 at index 3 is
			// inserted and then removed. An increment listed before the insert of the same id runs
			// after it, leaving COUNT at 2.
			pmInsert.executeBatch();
			pmUpdate.executeBatch();
			pmNewUpdate.executeBatch();
			pmDelete.executeBatch();
            pmInsert.close();
            pmUpdate.close();
            pmNewUpdate.close();
            pmDelete.close();
		}catch(Exception e){
			throw new FormDBException(e);
		}
		finally{
			try{
				if(con != null){
					freeConnection(con);
				}
			}catch(Exception e){
				throw new FormDBException(e);
			}
		}
	}

}
