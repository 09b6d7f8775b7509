/*
 * Pools privilege policies under a combined key made of a privilege ID and a form ID joined by
 * @_@. create splits the key, loads the policies through PrivilegeReader and records their modify
 * time in milliseconds. validate splits the key again and compares the stored time with the
 * reader's current one, to the second. getInstance returns one shared pool.
 */
package com.neusoft.form.engine.util;

import com.neusoft.form.engine.model.PrivilegePolicies;

import java.sql.Timestamp;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * 
 * 表单权限模型的对象池,用于创建和管理表单权限对象.
 */

public class PrivilegePool extends SimpleObjectPool
{
	/**
	 * 用于记录表单模型最后修改起始的哈希表.
	 * key : 模型ID  value : 修改日期
	 */
	private Hashtable timePool;

  /**
   * 日志打印流句柄,用于错误信息流的输出,比如:"当找不到对应ID的权限时候"
   */
  private static Logger logger = Logger.getLogger("UniEAP_Form");

	/**
	 * 本类的静态实例
	 */
	private static PrivilegePool instance=null;

	public static PrivilegePool getInstance()
	{
		if(instance==null)
			instance = new PrivilegePool();
		return instance;
	}

	private PrivilegePool()
	{
    //对象池中对象销毁默认的时间毫秒数.定为一天
		timePool = new Hashtable();
		setExpirationTime(86400000);
	}

	/**
	 *取得表单模型权限对象.如果在现有表单模型中找不到,则找不到对应ID的权限
	 *@param key String 权限模型ID+表单模型ID 中间用@_@隔开
	 */
	public Object create(Object key) throws Exception {
		String refer = (String) key;
		// For "p1@_@f1" the index is 2, giving prvkey "p1" and formkey "f1". A key without @_@
		// gives -1, and substring then throws; create passes that exception to its caller.
		int index = refer.indexOf("@_@");
		String prvkey = refer.substring(0,index);
		String formkey = refer.substring(index+3);
		//创建相应的权限模型
		PrivilegePolicies model = PrivilegeReader.getInstance().
			restorePrivilege(prvkey,formkey);
		Timestamp time = model.getModifyTime();
		if(time==null) {
			// A null time is stored as 0 because Hashtable does not accept null values.
			timePool.put(key, new Long(0));
		}
		else {
			timePool.put(key, new Long(time.getTime()));
		}
		return model;
	}
   /**
   *校验对象是否有效.即表单模型的最后更新时间有没有变化.
   *@param key Object 对象的ID
   *@returns 对象是否有效
   */
	public boolean validate(Object key) {
		try {
			Long oldModifyTime = (Long) timePool.get(key);
			String refer = (String) key;
			int index = refer.indexOf("@_@");
			String prvkey = refer.substring(0,index);
			String formkey = refer.substring(index+3);
			Timestamp newModifyTime = PrivilegeReader.getInstance().
				getModifiedTime(prvkey,formkey);
			long newSeconds =0;
			if(newModifyTime!=null) newSeconds=newModifyTime.getTime()/1000;
			// A key with no stored entry makes oldModifyTime null. The resulting exception is
			// caught below, and the policies count as invalid.
			long oldSeconds = oldModifyTime.longValue()/1000;

			// 最后修改时间(秒)一致时对象有效
			if (newSeconds == oldSeconds){
			   return true;
			   }
			return false;
		} catch (Exception e) {
			logger.error("错误信息：",e);
		}
		return false;
	}
}
