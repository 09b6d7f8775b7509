/*
 * Caches one initialized connection-info object per implementation class name. The first request
 * creates it by reflection and calls initialize on it, and later requests get that same shared
 * instance.
 */
package com.neusoft.form.manage.conn;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * 连接信息管理类：按实现类名保存一个已初始化的连接信息实例。
 */
public class DBConnManager {

	/** 类名和已初始化实例的对应关系 */
	private static Hashtable objectPool = new Hashtable();

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	/**
	 * 根据类名取得连接信息实例，第一次取时实例化并初始化，以后返回同一实例。
	 * 出错时只记录日志并返回null，不放入池中。
	 * 
	 * @param className 连接信息实现类的类名
	 * @return 连接信息实例
	 */
	public static synchronized DBConnInfo getDBConnInfo(String className) {
		// 从池中取出
		DBConnInfo connInfo = (DBConnInfo) objectPool.get(className);

		// 如果没有取到，则新建并初始化
		if (connInfo == null) {
			try {
				DBConnInfo info = (DBConnInfo) Class.forName(className).newInstance();
				info.initialize();
				// The instance enters the pool only after initialize returns. A failed setup
				// leaves the pool empty, so the next call retries it. Because the method is
				// synchronized, two threads cannot build two instances.
				objectPool.put(className, info);
				connInfo = info;
			} catch (Exception e) {
				logger.error(e);
			}
		}

		return connInfo;
	}
}
