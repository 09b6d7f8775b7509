/*
 * Keeps form images in F_FORM_IMG, each row identified by IMG_ID together with FRM_ID and carrying
 * a type, a file name and binary IMG_DATA. connect records the pool name and creates the
 * PoolManager pool if needed; it must run first, since every other method borrows a connection by
 * that name. Loaders copy each blob fully into memory and build FormPicture objects through
 * FormPictureFactory, so the returned data can still be read after the connection is returned.
 * storePicture inserts or updates depending on whether the id pair already exists, and the remove
 * methods delete by pair or by whole form.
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

class FormPicturePersistManagerImpl implements FormPicturePersistManager{
	/**
	 * Set by connect; every borrow and return looks the pool up by this name.
	 */
	private String poolName;
	
	protected FormPicturePersistManagerImpl() {
	}
	
	public void connect(Properties prop) throws FormDBException{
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
	
	/**
	 * Borrow errors arrive as FormDBException. The public methods call this before their try
	 * block, so a failed borrow leaves nothing to free.
	 */
	private Connection getConnection() throws FormDBException{
		try{
			return PoolManager.getInstance().getConnection(poolName);
		}catch(Exception e){
			throw new FormDBException(e);
		}
	}
	
	private void freeConnection(Connection con){
		try{
			PoolManager.getInstance().freeConnection(poolName,con);
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
    public FormPicture loadPicture(String id, String f_ID) throws FormDBException{
    	Connection con=getConnection();  
    	try{
	        String sql ="select IMG_TYPE,IMG_FILE,IMG_DATA  from F_FORM_IMG where IMG_ID=? and FRM_ID=?";
	        PreparedStatement pm = con.prepareStatement(sql);
	        pm.setString(1,id);
	        pm.setString(2,f_ID);
	        ResultSet rs = pm.executeQuery();
	        FormPicture pic = null ;
            // Only the first matching row is used; with no match pic stays null and null is
            // returned.
            if (rs.next()) {
            	String type = rs.getString(1);
            	String file = rs.getString(2);
            	InputStream in = rs.getBinaryStream(3);
            	if(in != null){
            		// copy the blob into memory so it stays readable after the statement is closed
            		ByteArrayOutputStream bos = new ByteArrayOutputStream();
            		// Reads in 1024-byte chunks until read reports -1 at end of stream. A
            		// 2500-byte image takes reads of 1024, 1024 and 452 bytes before the fourth
            		// read returns -1.
            		byte[] line = new byte[1024];
            	    int count = in.read(line);
            	    while(count>0) {
            	    	bos.write(line,0,count);
            	    	count = in.read(line);
            	 	}
            	   	in = new ByteArrayInputStream(bos.toByteArray());
            	}
            	// in is null here when IMG_DATA is NULL, so the picture then carries no data.
            	pic = FormPictureFactory.createFormPicture(id, f_ID, type, file, in);
            }
            pm.close();
            return pic;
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

	public void storePicture(FormPicture fp) throws FormDBException {
		Connection con=getConnection();  
    	try{
	        String sql = "select IMG_ID from F_FORM_IMG where IMG_ID=? and FRM_ID=?";
	        PreparedStatement pm = con.prepareStatement(sql);
	        pm.setString(1,fp.getID());
	        pm.setString(2,fp.getFormID());
	        ResultSet rs = pm.executeQuery();
	        // A row for this IMG_ID and FRM_ID means update, and none means insert, so storing the
	        // same pair again overwrites it instead of adding a second row.
	        if (rs.next()) {
	        	// The lookup statement is closed before pm is pointed at the write statement,
	        	// since its reference is lost after the reassignment.
	        	pm.close();
	        	sql = "update F_FORM_IMG set IMG_TYPE=?,IMG_FILE=? ,IMG_DATA=? where IMG_ID=? and FRM_ID=?";
	        	pm = con.prepareStatement(sql);
	        	pm.setString(1,fp.getType());
	        	pm.setString(2,fp.getFile());
                // getData must return an InputStream or null, because the cast fails for any other
                // type. null stores a NULL IMG_DATA.
	        	if(fp.getData() == null){
	        		pm.setNull(3,Types.BLOB);
	        	}else{
	                BufferedInputStream in = new BufferedInputStream((InputStream)fp.getData());
		        	// The length given is what available() reports when this runs. For a
		        	// ByteArrayInputStream, as the loaders produce, that is every unread byte, so
		        	// a 2500-byte image passes 2500.
		        	pm.setBinaryStream(3,in,in.available());
	        	}
	            pm.setString(4,fp.getID());
	            pm.setString(5,fp.getFormID());
	            pm.execute();
	        }else{
	        	pm.close();
	        	sql ="insert into F_FORM_IMG(IMG_ID,FRM_ID,IMG_TYPE,IMG_FILE ,IMG_DATA) values(?,?,?,?,?)";
	        	pm = con.prepareStatement(sql);
	            pm.setString(1,fp.getID());
	            pm.setString(2,fp.getFormID());
	            pm.setString(3,fp.getType());
	            pm.setString(4,fp.getFile());
	            if(fp.getData() == null){
	            	pm.setNull(5,Types.BLOB);
	            }else{
		            BufferedInputStream in = new BufferedInputStream((InputStream)fp.getData());
		            // Same length rule as in the update branch: whatever available() reports on
		            // the wrapped stream at this moment.
		            pm.setBinaryStream(5,in,in.available());
	            }
	            pm.execute();
	            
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
	}

	public List loadPictureList() throws FormDBException {
		List list = new ArrayList();
		Connection con=getConnection();  
    	try{
	        // No filter: every image of every form is loaded, each with its data held fully in
	        // memory.
	        String sql = "select IMG_ID,FRM_ID,IMG_TYPE,IMG_FILE,IMG_DATA from F_FORM_IMG";
	        PreparedStatement pm = con.prepareStatement(sql);
	        ResultSet rs = pm.executeQuery();
	        FormPicture pic  ;
            String id, formID,type, file;
            InputStream in;
            while (rs.next()) {
            	id = rs.getString(1);
            	formID = rs.getString(2);
            	type = rs.getString(3);
            	file = rs.getString(4);
            	in = rs.getBinaryStream(5);
            	if(in != null){
            		ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] line = new byte[1024];
                    int count = in.read(line);
                    while(count>0) {
                        bos.write(line,0,count);
                        count = in.read(line);
                    }
                    in = new ByteArrayInputStream(bos.toByteArray());
            	}
            	// formID comes from the FRM_ID column here, while the form-filtered loader reuses
            	// its argument.
            	pic = FormPictureFactory.createFormPicture(id, formID, type, file, in);
            	list.add(pic);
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

	public List loadPictureListByFormID(String fid) throws FormDBException {
		List list = new ArrayList();
		Connection con=getConnection();  
    	try{
	        String sql = "select IMG_ID,IMG_TYPE,IMG_FILE,IMG_DATA from F_FORM_IMG where FRM_ID=?";
	        PreparedStatement pm = con.prepareStatement(sql);
	        pm.setString(1,fid);
	        ResultSet rs = pm.executeQuery();
	        FormPicture pic  ;
            String id,type, file;
            InputStream in;
            while (rs.next()) {
                id = rs.getString(1);
                type = rs.getString(2);
                file = rs.getString(3);
                in = rs.getBinaryStream(4);
                if(in != null){
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] line = new byte[1024];
                    int count = in.read(line);
                    while(count>0) {
                        bos.write(line,0,count);
                        count = in.read(line);
                    }
                    in = new ByteArrayInputStream(bos.toByteArray());
                }
                // The argument fid is used as the form id, since the query returns only rows whose
                // FRM_ID equals it.
                pic = FormPictureFactory.createFormPicture(id, fid, type, file, in);
                list.add(pic);
            }
            pm.close();
    	}
    	catch(Exception e){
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
    	
		// The list is empty when the form has no images.
		return list;
	}

	public void removePicturesByFormID(String fid) throws FormDBException {
		Connection con=getConnection();  
	    try{
	        // Deletes all images of the form; a form without images deletes nothing and raises no
	        // error.
	        String sql ="delete from F_FORM_IMG where FRM_ID=?";
	        PreparedStatement pm = con.prepareStatement(sql);
	        pm.setString(1,fid);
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

	public void removePicture(String img_id, String frm_id)
			throws FormDBException {
		Connection con=getConnection();
		try{
			// Both keys must match, so an image with this id under another form is left untouched.
			String sql ="delete from F_FORM_IMG where IMG_ID=? and FRM_ID=?";
	        PreparedStatement pm = con.prepareStatement(sql);
	        pm.setString(1,img_id);
	        pm.setString(2,frm_id);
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

	
}
