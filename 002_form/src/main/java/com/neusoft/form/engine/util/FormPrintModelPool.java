/*
 * Pools print-layout form models by ID in the same way as the ordinary form pool, but restores
 * each one through restoreFormPrint. create fetches the model with the configured formreader,
 * applies default figure privileges and keeps its modifyTime string in timePool. validate compares
 * that string with the reader's current modified time to the second. getInstance gives out a
 * single shared pool, so both methods use the same timePool.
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
 *打印表单模型的对象池,用于创建和管理表单对象.
 */
public class FormPrintModelPool extends SimpleObjectPool {

	/**
	 * 用于记录表单模型最后修改起始的哈希表. key : 模型ID value : 修改日期
	 */
	private Hashtable timePool;

	/**
	 * 本类的静态实例
	 */
	private static FormPrintModelPool instance = null;

	private static Logger logger = Logger.getLogger(FormPrintModelPool.class);

	public static FormPrintModelPool getInstance() {
		// The pool is built on the first call, and later calls return that same object.
		if (instance == null)
			instance = new FormPrintModelPool();
		return instance;
	}

	private FormPrintModelPool() {
		// 对象池中对象销毁默认的时间毫秒数.定为一天
		timePool = new Hashtable();
		// 86,400,000 ms equals 24 × 3,600 × 1,000.
		setExpirationTime(86400000L);

		// 用于表单模型读取操作的对象
		Configuration conf = Configuration.getInstance();
		String formreader = conf
				.getProperty("formreader",
						"com.neusoft.form.engine.persist.DefaultFormModelReader");
	}

	/**
	 * 根据表单id创建新的表单对象,或者取得现有的表单对象.
	 * 
	 * @param key
	 *            String 表单模型ID
	 */
	public Object create(Object key) throws Exception {
		Configuration conf = Configuration.getInstance();
		String formreader = conf
				.getProperty("formreader",
						"com.neusoft.form.engine.persist.DefaultFormModelReader");
		FormModel model = FormPersitentManager.getFormReader(formreader)
				.restoreFormPrint((String) key);
		
		// 设置默认权限
		String privilege = Configuration.getInstance().getProperty(
				"privilege","false");
		long first = System.currentTimeMillis();
		// Only true, in any letter case, selects this branch. Any other value, including the
		// default false, uses the else branch.
		if (privilege.equalsIgnoreCase("true")) {
			FormUtil.setDefaultPrivileges(model.figures(), false, true);
		} else {
			FormUtil.setDefaultPrivileges(model.figures(), true, true);
		}
		logger.debug("设置默认权限耗时：" + (System.currentTimeMillis() - first)
				+ "毫秒");
		String modifyTime = (String) model.getAttribute("modifyTime");
		if (modifyTime == null)
			modifyTime = "";
		timePool.put(key, modifyTime);
		return model;
	}

	/**
	 * 校验对象是否有效.即表单模型的最后更新时间有没有变化.
	 * 
	 * @param key
	 *            Object 对象的ID
	 * @returns 对象是否有效
	 */
	public boolean validate(Object key) {
		try {
			Configuration conf = Configuration.getInstance();
			String formreader = conf
					.getProperty("formreader",
							"com.neusoft.form.engine.persist.DefaultFormModelReader");
			String oldModifyTime = (String) timePool.get(key);
			Timestamp newModifyTime = FormPersitentManager.getFormReader(
					formreader).getModifiedTime((String) key);
			// Both sides are truncated to seconds. A stored "" or unparseable time leaves oldSeconds
			// at 0, which matches only a null time from the reader.
			long newSeconds = 0;
			if (newModifyTime != null)
				newSeconds = newModifyTime.getTime() / 1000;
			long oldSeconds = 0;
			if (oldModifyTime != null && !oldModifyTime.equals("")) {
				try {
					// This parses with the default locale's medium date-time format rather than a
					// fixed pattern. The stored modifyTime text therefore has to be in that
					// locale's form to give a nonzero oldSeconds.
					oldSeconds = SimpleDateFormat.getDateTimeInstance().parse(
							oldModifyTime).getTime() / 1000;
				} catch (ParseException e) {

				}
			}
			// 最后修改时间(秒)一致时对象有效
			if (newSeconds == oldSeconds) {
				// A model whose stored and current times fall in the same second is kept. So is
				// one where neither side has a time, since both are then 0.
				return true;
			}

			return false;
		} catch (Exception e) {
			// Any exception, including one from the reader, is logged, and the model is treated as
			// invalid.
			logger.error("错误信息：", e);
		}
		return false;
	}

}
