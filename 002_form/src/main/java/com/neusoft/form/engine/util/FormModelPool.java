/*
 * Keeps form models by model ID and loads them through the reader class named by the formreader
 * setting. create restores a model, applies default figure privileges and stores its modifyTime
 * string in timePool under the same key. validate then asks the reader for the current modified
 * time and counts the model as current only when the two times agree to the second. getInstance
 * gives out one shared pool, so both methods work on the same timePool.
 */
package com.neusoft.form.engine.util;

import com.neusoft.form.engine.FormUtil;
import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.engine.persist.FormPersitentManager;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * 
 * 表单模型的对象池,用于创建和管理表单对象.
 */

public class FormModelPool extends SimpleObjectPool
{

	/**
	 * 用于记录表单模型最后修改日期的哈希表.
	 * key : 模型ID  value : 修改日期
	 */
	private Hashtable timePool;

	/**
	 * 本类的静态实例
	 */
	private static FormModelPool instance=null;
	
	private static Logger logger     = Logger.getLogger(FormModelPool.class);

	/**
	 * The first call builds the pool, and every later call returns that same object.
	 */
	public static FormModelPool getInstance()
	{
		if(instance==null)
			instance = new FormModelPool();
		return instance;
	}

	private FormModelPool()
	{
		// 对象池中对象销毁默认的时间毫秒数.定为一天
		timePool = new Hashtable();
		// 86,400,000 ms is 24 × 3,600 × 1,000.
		setExpirationTime(86400000L);
		
		//用于表单模型读取操作的对象
		Configuration conf = Configuration.getInstance();
		String formreader=conf.getProperty("formreader","com.neusoft.form.engine.persist.DefaultFormModelReader");
	}

	/**
	 *取得表单模型对象.如果在现有表单模型中找不到,则根据模版创建新的模型.
	 *@param key String 表单模型ID
	 */
	public Object create(Object key) throws Exception {

		//取得formreader配置参数
		Configuration conf = Configuration.getInstance();
		String formreader=conf.getProperty("formreader","com.neusoft.form.engine.persist.DefaultFormModelReader");
		// 从数据库中恢复模型
		FormModel model = FormPersitentManager.getFormReader(formreader).restoreForm((String)key);

		// 根据配置是否需要图元按照步骤进行权限控制
		String privilege = Configuration.getInstance().getProperty(
				"privilege","false");
		long first = System.currentTimeMillis();
		// Only the value true, in any letter case, takes this branch. A missing setting defaults
		// to false and goes to the else branch.
		if (privilege.equalsIgnoreCase("true")) {
			FormUtil.setDefaultPrivileges(model.figures(), false, true);
		} else {
			FormUtil.setDefaultPrivileges(model.figures(), true, true);
		}
		logger.debug("设置默认权限耗时：" + (System.currentTimeMillis() - first)
				+ "毫秒");
		String modifyTime = (String)model.getAttribute("modifyTime");
		// Hashtable rejects null values, so a model with no modifyTime is recorded as the empty
		// string.
		if(modifyTime==null) modifyTime="";
		timePool.put(key, modifyTime);
		return model;
	}

	/**
	 *校验对象是否有效.即表单模型的最后更新时间有没有变化.
	 *@param key Object 对象的ID
	 *@returns 对象是否有效
	 */
	public boolean validate(Object key) {
		try{
			//取得formreader配置参数
			Configuration conf = Configuration.getInstance();
			String formreader=conf.getProperty("formreader","com.neusoft.form.engine.persist.DefaultFormModelReader");
			String oldModifyTime = (String) timePool.get(key);
			Timestamp newModifyTime = FormPersitentManager.getFormReader(formreader).getModifiedTime(
					(String) key);
			long newSeconds =0;
			if(newModifyTime!=null) newSeconds=newModifyTime.getTime()/1000;
			long oldSeconds=0;
			// An empty or unparseable stored time leaves oldSeconds at 0. Such an entry stays valid only
			// while the reader also reports null.
			if(oldModifyTime!=null && !oldModifyTime.equals(""))
			{
				try{
					// The stored text is parsed with this fixed pattern and, like the reader's
					// time, cut to whole seconds. A gap under one second, such as 12,001 ms
					// against 12,999 ms, still counts as unchanged.
					oldSeconds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(oldModifyTime).getTime()/1000;
				}
				catch(ParseException e)
				{
					
				}
			}

			// 最后修改时间(秒)一致时对象有效
			if (newSeconds == oldSeconds){
			   return true;
			   }

			return false;
		} catch (Exception e) {
			// Any failure, including one from the reader, is logged, and the model is reported
			// invalid.
			logger.error("错误信息：",e);
		}
		return false;
	}
 
}
