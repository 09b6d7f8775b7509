/*
 * Builds the persistence managers the form engine uses, after loading form.properties under the
 * configured webroot and registering a database connection description. getInstance creates the
 * shared object and runs init. init reads the provider type and datasource name and registers
 * connection properties with DBConnectionsInfo. It then creates the privilege, favorite-data and
 * form persistence managers from one JDBCPoolMetaData. getFormList runs init again while the form
 * manager is still missing, so a call after a failed setup retries it.
 */
package com.neusoft.form.util;

import com.neusoft.drm.DrmSysManager;
import com.neusoft.form.api.FormFavoriteDataManager;
import com.neusoft.form.api.FormPersistManager;
import com.neusoft.form.api.FormPrivilegePersistManager;
import com.neusoft.form.api.PersistEntry;
import com.neusoft.form.engine.persist.DBConnectionsInfo;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.pool.JDBCPoolMetaData;

import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public class FormServerUtil {

    private static FormPrivilegePersistManager privilegemanager;

    private static FormFavoriteDataManager favoriteDataManager;

    private static FormPersistManager persistmanager;

	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

    private String datasource;

	public static FormServerUtil instance;

	public static FormServerUtil getInstance() throws Exception {
		if (instance == null) {
			instance = new FormServerUtil();
			instance.init();
		}
		return instance;
	}

	public FormServerUtil() throws Exception {
	}

	private void init() throws Exception {
		String webroot = Configuration.getInstance().getProperty("webroot", "");
		//读取系统配置文件
		Configuration.load(webroot+"WEB-INF/conf/unieap/form/form.properties");
		String provider = Configuration.getInstance().getProperty(Configuration.PROVIDER, "");//数据源类型
		datasource = Configuration.getInstance().getProperty(Configuration.FORM_DS, "");//数据源标识
		//添加数据库连接信息
		if (DBConnectionsInfo.getInstance().size() == 0) {
			if (provider.equalsIgnoreCase(""))
				DBConnectionsInfo.getInstance().load(null,webroot+"WEB-INF/conf/unieap/form/datasources.xml");
			else if (provider.equalsIgnoreCase("")) {
				//使用UDOLINK框架
				System.setProperty("", webroot + "WEB-INF/conf/unieap/udolink/");
	            DrmSysManager.getInstance();
			}
		}
        if (!provider.equalsIgnoreCase("")) {
            Properties props = new Properties();
            props.setProperty("", datasource);
            props.setProperty("name", datasource);
            if (provider.equalsIgnoreCase(""))
                props.setProperty(Configuration.PROVIDER, "");
            else if (provider.equalsIgnoreCase("TOMCAT")) {
                // Under TOMCAT the JNDI name is put under java:comp/env/, so a datasource "formDS"
                // becomes "java:comp/env/formDS". Other providers use the name unchanged, and both
                // are marked with the DATASOURCE provider.
                props.setProperty("rbc.connection." + Configuration.JNDI, "java:comp/env/" + datasource);
                props.setProperty(Configuration.PROVIDER, "DATASOURCE");
            } else {
                props.setProperty("rbc.connection." + Configuration.JNDI, datasource);
                props.setProperty(Configuration.PROVIDER, "DATASOURCE");
            }
            DBConnectionsInfo.getInstance().addDBServerInfo(props);
        }
		Properties props = DBConnectionsInfo.getInstance().getDBConnectionInfo(datasource);
		// If no connection properties exist for the datasource, init fails with the bundle's
		// error.dbconnectionnull message before any manager is built.
		if (props==null) throw new Exception(bundle.getString("error.dbconnectionnull"));
		// Managers are static and are built only once. A later init still rereads the
		// configuration and registers connection info, but it stops here.
		if (privilegemanager != null) return;
		try {
			JDBCPoolMetaData meta = new JDBCPoolMetaData(props);
            privilegemanager = PersistEntry.createFormPrivilegePersistManager(meta);
            favoriteDataManager = PersistEntry.createFormFavoriteDataManager(meta);
			persistmanager = PersistEntry.createFormPersistManager(meta);
		} catch (Exception e) { 
			throw e;
		} catch (Error e) {
			throw e;
		}
	}

	
	public List getFormList() throws Exception {
		if(persistmanager==null) init();
		return persistmanager.loadFormBriefList();
	}
	
	
	public void undo() throws Exception{

	}
}
