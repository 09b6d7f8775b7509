/*
 * Process-wide singleton that resolves the web root, loads form.properties, and builds
 * JDBCPoolMetaData for the form data source from the pool registry. The three persist managers are
 * created lazily from that metadata and held in static fields, so every command shares them.
 * getDBMetaData separately builds and caches metadata per data source id through the JDBC
 * connection info class.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormPersistManager;
import com.neusoft.form.api.FormPicturePersistManager;
import com.neusoft.form.api.FormPrivilegePersistManager;
import com.neusoft.form.api.PersistEntry;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.manage.conn.DBConnInfo;
import com.neusoft.form.manage.conn.DBConnManager;
import com.neusoft.form.manage.util.FormConfiguration;
import com.neusoft.form.pool.JDBCPoolMetaData;
import com.neusoft.unieap.connection.PoolRegistry;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.xml.DOMConfigurator;

/**
 * 管理器工厂类
 * 
 */
public class FormManagerFactory {

    /**工厂类实例*/
    private static FormManagerFactory instance = null;

    /** FormPersistManager类对象*/
    private static FormPersistManager formPersistManager = null;

    /**FormPicturePersistManager类对象*/
    private static FormPicturePersistManager formPicturePersistManager = null;

    /**FormPrivilegePersistManager类对象*/
    private static FormPrivilegePersistManager formPrivilegeManager = null;

    /**JDBCPoolMetaData类对象*/
    private JDBCPoolMetaData mata = null;

    /**按数据源id缓存的JDBCPoolMetaData对象*/
    private Hashtable metaDatas = new Hashtable();

    /**
     * 构造方法
     * 
     * @param request
     *            HttpServletRequest
     * @throws Exception
     */
    private FormManagerFactory(HttpServletRequest request) throws Exception {
        // A configured web root is used as it is; otherwise the session's servlet context supplies
        // it, FormConfiguration is initialized with it, and log4j is configured.
        String webroot = FormConfiguration.getWebRoot();

        if (webroot == null || webroot.equals("")) { //$NON-NLS-1$
            webroot = request.getSession().getServletContext().getRealPath("/");

            if (!webroot.endsWith("/") && !webroot.endsWith("\\"))
                webroot = webroot + "/"; //$NON-NLS-1$ 
            FormConfiguration.initialize(webroot);
            DOMConfigurator.configure(webroot + "WEB-INF/classes/log4j.xml"); //$NON-NLS-1$
        }

        // A configured root may lack a trailing separator, so it is normalized again: "/srv/app"
        // becomes "/srv/app/".
        if (!webroot.endsWith("/") && !webroot.endsWith("\\"))
            webroot = webroot + "/"; //$NON-NLS-1$ 

        try {

            // A failed load is only printed, and the data source lookup below then reads whatever
            // Configuration already holds.
            Configuration.load(webroot + "WEB-INF/conf/unieap/form/form.properties");//$NON-NLS-1$
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Without a FORM_DS entry, the data source id defaults to "SYS_FM".
        String datasource = Configuration.getInstance().getProperty(
                Configuration.FORM_DS, "SYS_FM");

        mata = new JDBCPoolMetaData(PoolRegistry.getInstance().getPoolProperties(datasource));// JDBC类型
    }

    /**
     * 单例创建工厂类实例
     * 
     * @param request
     *            HttpServletRequest
     * @return 工厂类实例
     * @throws Exception
     */
    public static FormManagerFactory createManagerFactory(
            HttpServletRequest request) throws Exception {
        // A constructor exception leaves instance null, so the next call builds it again.
        if (instance == null) {
            instance = new FormManagerFactory(request);
        }
        return instance;
    }

    /**
     * 获取FormPersistManager实例
     * 
     * @return FormPersistManager实例
     * @throws FormDBException
     */
    public FormPersistManager getFormPersistManager() throws FormDBException {
        // Created on first use and reused afterwards; a FormDBException from creation leaves the
        // field null, so the next call retries.
        if (formPersistManager == null) {
            formPersistManager = PersistEntry.createFormPersistManager(mata);
        }

        return formPersistManager;
    }

    /**
     * 获取FormPicturePersistManager实例
     * 
     * @return FormPicturePersistManager实例
     * @throws FormDBException
     */
    public FormPicturePersistManager getFormPicturePersistManager()
            throws FormDBException {
        if (formPicturePersistManager == null) {
            formPicturePersistManager = PersistEntry
                    .createFormPicturePersistManager(mata);
        }
        return formPicturePersistManager;
    }

    /**
     * 表单控制管理Manager接口
     * 
     * @return FormPrivilegePersistManager实例
     * @throws FormDBException
     */

    public FormPrivilegePersistManager getFormPrivilegeManager()
            throws FormDBException {
        if (formPrivilegeManager == null) {
            formPrivilegeManager = PersistEntry
                    .createFormPrivilegePersistManager(mata);
        }

        return formPrivilegeManager;
    }

    /**
     * 获取JDBCPoolMetaData实例
     * 
     * @param datasourceID
     *            数据源id
     * @return JDBCPoolMetaData实例
     */
    public JDBCPoolMetaData getDBMetaData(String datasourceID) {
        JDBCPoolMetaData meta = null;

        // Each id is resolved once; later calls return the cached object without reading the
        // connection settings again.
        meta = (JDBCPoolMetaData) metaDatas.get(datasourceID);
        if (meta == null) {
            DBConnInfo connInfo = DBConnManager
                    .getDBConnInfo("com.neusoft.form.manage.conn.JDBCConnInfo");
            meta = new JDBCPoolMetaData(connInfo.getProperties(datasourceID));
            metaDatas.put(datasourceID, meta);
        }

        return meta;
    }

}
