/*
 * Application-wide cache for parameterless list query results, shared through the lazily created
 * getInstance singleton on top of SimpleObjectPool. A miss yields null from create, so the caller
 * runs the query and puts the result in.
 */
package com.neusoft.form.engine.databind;

import com.neusoft.form.engine.util.SimpleObjectPool;

/**
 * 应用级数据缓存池，缓存不带参数的列表查询结果(如代码表)，
 * 键为数据库源名加SQL语句. 池中没有的键取得null，由调用者查询后放入.
 */
public class ApplicationDataPool extends SimpleObjectPool {

	/**
	 * 本类的静态实例
	 */
	private static ApplicationDataPool instance = null;

	private ApplicationDataPool() {
		super();
	}

	public static ApplicationDataPool getInstance() {
		if (instance == null)
			instance = new ApplicationDataPool();
		return instance;
	}

	/**
	 * 池中没有的数据不在此创建，返回null
	 */
	public Object create(Object key) throws Exception {
		return null;
	}

	/**
	 * 缓存的数据总是有效，超时后由对象池移除
	 */
	public boolean validate(Object key) {
		return true;
	}
}
