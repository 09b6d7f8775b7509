/*
 * Reads privilege policy models from the form data source through a FormPrivilegePersistManager
 * built once from that pool's connection properties. restorePrivilege fetches a record by
 * privilege and form ID and parses its data as UTF-8 into PrivilegePolicies. getModifiedTime and
 * getPrivilegeRoles pass their IDs straight to the manager. All access goes through the single
 * instance from getInstance.
 */
package com.neusoft.form.engine.util;

import com.neusoft.form.api.FormPrivilege;
import com.neusoft.form.api.FormPrivilegePersistManager;
import com.neusoft.form.api.PersistEntry;
import com.neusoft.form.engine.PrivilegeParser;
import com.neusoft.form.engine.model.PrivilegePolicies;
import com.neusoft.form.pool.JDBCPoolMetaData;
import com.neusoft.unieap.connection.PoolRegistry;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * 根据权限id读取模型内容,仅供内部类调用
 */

public class PrivilegeReader
{
  /**
   * 表单权限持久化管理
   */
  private FormPrivilegePersistManager prvPersistManager;
  /**
   * 表单权限解析器的唯一实例
   */
  private static PrivilegeReader instance = null;

	/**
   * 属性文件资源对象.
   */
	private static ResourceBundle bundle=ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	/**
   * 用于获得权限解析器唯一实例的同步方法,采用单例模式.
   */
  public static synchronized PrivilegeReader getInstance() throws Exception {
    if(instance == null){
      // The data source name comes from the Configuration.FORM_DS setting and defaults to
      // "SYS_FM"; its pool properties feed the constructor.
      String datasource = Configuration.getInstance().
        getProperty(Configuration.FORM_DS, "SYS_FM");
      java.util.Properties dbProperties =
        PoolRegistry.getInstance().getPoolProperties(datasource);
      instance = new PrivilegeReader(dbProperties);
    }
    return instance;
  }

  /**
   * 通过数据库连接信息实例化权限解析器
   * @param props 数据源的配置信息
   * @throws Exception 根据props构建JDBCMetaData的时候异常
   */
  private PrivilegeReader(Properties props) throws Exception {
    // Null properties stop construction with the bundle's "error.dbconnectionnull" message.
    // instance then stays null, so the next getInstance call tries again.
    if(props == null)
      throw new Exception(bundle.getString("error.dbconnectionnull"));
    try
    {
      JDBCPoolMetaData meta = new JDBCPoolMetaData(props);
      //设置data持久化管理器相关信息,即获取数据方式,采用jdbc或是LAPI接口的方式
      prvPersistManager = PersistEntry.createFormPrivilegePersistManager(meta);
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  /**
   * 根据ID以及模板ID恢复权限模型对象
   * @param prvID 权限ID
   * @param formID 表单ID
   * @return 权限模型对象
   */
  public PrivilegePolicies restorePrivilege(String prvID,String formID) throws Exception
  {
    try
    {
      FormPrivilege prv = prvPersistManager.getPrivilegeByID(prvID,formID);
      if ((prv == null))
        throw new Exception(bundle.getString("error.notprivilege"));
      // The record's data must be an InputStream; it is parsed as UTF-8.
      InputStream in = (InputStream) prv.getData();
      PrivilegeParser parser = new PrivilegeParser(in, "utf-8");
      return parser.restore();
    }
    catch (Exception e)
    {
      throw e;
    }

  }

  /**
   * 用于获得权限模型最后修改时间.为判断缓存对象是否失效时候用.
   * @param prvID 权限id
   * @param formID 表单ID
   * @returns 最后修改时间
   */
  public Timestamp getModifiedTime(String prvID,String formID) throws Exception {
    return prvPersistManager.getModifiedTime(prvID,formID);
  }

  /**
   * 根据权限ID查找相应的角色列表
   * @param formID 表单ID，权限使用对象
   * @param prvID 权限ID
   * @return 角色列表
   */
  public List getPrivilegeRoles(String formID,String prvID) throws Exception{
    // Argument order here is form ID then privilege ID, the reverse of restorePrivilege and
    // getModifiedTime.
    return prvPersistManager.getFormRoles(formID,prvID);
  }

}
