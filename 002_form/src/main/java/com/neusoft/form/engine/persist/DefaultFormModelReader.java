/*
 * Reads form definitions, print layouts and pictures from a database and turns form data into
 * FormModel objects. initialize looks up the connection properties of a named pool in PoolRegistry
 * and builds the form, picture and favorite-data managers from them once; every other method then
 * works through those managers. restoreForm and restoreFormPrint parse the stored stream with
 * FormParser, and exportFormModel copies the raw stream to a file.
 */
package com.neusoft.form.engine.persist;

import com.neusoft.form.api.FormDef;
import com.neusoft.form.api.FormFavoriteDataManager;
import com.neusoft.form.api.FormPersistManager;
import com.neusoft.form.api.FormPicture;
import com.neusoft.form.api.FormPicturePersistManager;
import com.neusoft.form.api.FormPrintDef;
import com.neusoft.form.api.PersistEntry;
import com.neusoft.form.engine.FormParser;
import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.pool.JDBCPoolMetaData;
import com.neusoft.unieap.connection.PoolRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public class DefaultFormModelReader implements FormModelReader {	
	
	private FormPersistManager formPersitManager;
	private FormPicturePersistManager picturePersitManager;
	private FormFavoriteDataManager favoriteDataManager;
	/**
	 * Supplies the localized error messages thrown below and is loaded once for the class.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");
	
	/**
	 * Managers are created only while both the form and picture managers are null, so calling
	 * initialize again, even with another data source, keeps the first ones. A null props throws
	 * with the error.dbconnectionnull message.
	 */
	private void init(Properties props) throws Exception{
		if(props == null)
			throw new Exception(bundle.getString("error.dbconnectionnull"));
		
		if(this.formPersitManager == null && this.picturePersitManager==null){
			try {
				JDBCPoolMetaData meta = new JDBCPoolMetaData(props);
				formPersitManager =PersistEntry.createFormPersistManager(meta);
				picturePersitManager=PersistEntry.createFormPicturePersistManager(meta);
				favoriteDataManager = PersistEntry.createFormFavoriteDataManager(meta);
			} catch (Exception e) {
				throw e;
			}catch(Error e){
				throw e;
			}
		}		
	}	

	/**
	 * 根据数据源名称初始化持久化管理器，已初始化时不再重复创建
	 */
	public void initialize(String datasource) throws Exception{
		// Passes whatever properties PoolRegistry holds for the name; if that is null, init
		// throws.
		init(PoolRegistry.getInstance().getPoolProperties(datasource));
	}
	
	
	/**
	 * 读取表单模型
	 * @param formID 要读取的表单的ID
	 * @return 读取的表单模型
	 * @throws Exception 表单获取失败
	 */
	public FormModel restoreForm(String formID) throws Exception{		
		try {
			// Needs initialize to have run first; otherwise it throws with the
			// error.dbnotconnection message.
			if(this.formPersitManager==null){
				throw new Exception(bundle.getString("error.dbnotconnection"));
			}
			FormDef formDef=formPersitManager.loadFormByID(formID);
			
			if(formDef==null)
				throw new Exception(bundle.getString("error.formnotexist"));
			
			// The definition's data is cast to InputStream, so any other type throws
			// ClassCastException.
			InputStream inputStream=(InputStream)formDef.getData();
			
			FormParser parser=new FormParser(inputStream);
			
			FormModel model=parser.readForm();

			// The modifyTime attribute is formatted as yyyy-MM-dd HH:mm:ss, or set to an empty
			// string when the definition has no modify time.
			if (formDef.getModifyTime() == null)
				model.setAttribute("modifyTime", "");
			else {
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				model.setAttribute("modifyTime", format.format(formDef
						.getModifyTime()));
			}
			
			return model;
		}catch(Exception e){
			throw e;
		}
				
	}

	/**
	 * There is no connection check here: calling before initialize throws NullPointerException,
	 * and the same holds for the next four methods.
	 */
	public Timestamp getModifiedTime(String formID) throws Exception{		
		return this.formPersitManager.getModifiedTime(formID);
	}
	
	
	public Timestamp getPrintModifiedTime(String formID) throws Exception{		
		return this.formPersitManager.getPrintModifiedTime(formID);
	}
	
	public List getFormIDList() throws Exception{
		return this.formPersitManager.getFormDefIDList();
	}
	
	@SuppressWarnings("unchecked")
	public List getFormPictureList(String formID) throws Exception {
		// Returns the picture IDs in the order the manager listed the pictures.
		List pics=picturePersitManager.loadPictureListByFormID(formID);
		List picIDs=new ArrayList();
		FormPicture pic;
		for(int i=0;i<pics.size();i++){
			pic=(FormPicture)pics.get(i);
			picIDs.add(pic.getID());
		}		
		return picIDs;
	}
	
	public InputStream restoreImage(String imgID, String formID) throws Exception {
		FormPicture picture=picturePersitManager.loadPicture(imgID, formID);
		// Returns null when no picture matches both IDs.
		if(picture!=null){
			return (InputStream)picture.getData();
		}
		return null;
	}
	
	
	/**
	 * Follows the same steps as restoreForm but loads the print definition and sets no modifyTime
	 * attribute.
	 */
	public FormModel restoreFormPrint(String formID)  throws Exception{		
		try {
			if(this.formPersitManager==null){
				throw new Exception(bundle.getString("error.dbnotconnection"));
			}
			FormPrintDef formDef = formPersitManager.loadFormPrintByID(formID);
			
			if(formDef == null)
				throw new Exception(bundle.getString("error.formprintnotexist"));
			
			InputStream inputStream=(InputStream)formDef.getData();
			
			FormParser parser=new FormParser(inputStream);
			
			return parser.readForm();
		}catch(Exception e){
			throw e;
		}
	}
	
	
	public boolean containsFormPrint(String formID) throws Exception{
		try {
			if (this.formPersitManager == null) {
				throw new Exception(bundle.getString("error.dbnotconnection"));
			}
			return formPersitManager.containPrint(formID);
		}catch(Exception e){
			throw e;
		}
	}
	
	
	/**
	 * Stays null until initialize has created the managers.
	 */
	public FormFavoriteDataManager getFormFavoriteManager()throws Exception{
		return this.favoriteDataManager;
	}

	public void exportFormModel(String formID, String filePath) throws Exception {
		try {
			if(this.formPersitManager==null){
				throw new Exception(bundle.getString("error.dbnotconnection"));
			}
			FormDef formDef=formPersitManager.loadFormByID(formID);
			
			if(formDef==null)
				throw new Exception(bundle.getString("error.formnotexist"));
			
			InputStream in =(InputStream)formDef.getData();
			
			File file = new File(filePath);
			// createNewFile leaves an existing file in place and FileOutputStream then truncates
			// it, so the export overwrites any earlier content.
			file.createNewFile();
			FileOutputStream out = new FileOutputStream(file);
			try {
				byte []buffer = new byte[1024];
				int count;
				// Copies in 1024-byte chunks until read returns -1; both streams are closed in
				// finally, the output first.
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			} finally {
				out.close();
				in.close();
			}
		}catch(Exception e){
			throw e;
		}		
	}
}
