/*
 * Builds the form, privilege, picture, favorite and metadata persistence objects from one
 * JDBCPoolMetaData, and releases the pools afterwards. Each of the five factory methods creates
 * its implementation, calls connect with the Properties derived by getProperties, and returns the
 * object; release is a separate call on the PoolManager singleton.
 */
package com.neusoft.form.api;

import com.neusoft.form.pool.JDBCPoolMetaData;
import com.neusoft.unieap.connection.PoolManager;

/**
 * 创建表单持久化管理器实现的入口类.<br>
 * 
 */
public class PersistEntry {

	/**
	 * 创建表单数据持久化管理实现的入口方法
	 * 
	 * @param poolMetaData
	 * @return FormPersistManager
	 */
	public static FormPersistManager createFormPersistManager(
			JDBCPoolMetaData poolMetaData) {
		FormPersistManagerImpl formPersistManager = new FormPersistManagerImpl();
		try {
			// getProperties builds a new Properties on each call and picks its keys by provider:
			// DATASOURCE, DRM, or direct pooled-connection settings otherwise.
			formPersistManager.connect(poolMetaData.getProperties());
		} catch (FormDBException e) {
			// A connect failure is only printed, and the manager is still returned, so callers get
			// an object whether or not connect succeeded.
			e.printStackTrace();
		}
		return formPersistManager;
	}

	/**
	 * 创建表单权限数据持久化管理实现的入口方法.
	 * 
	 * @param poolMetaData
	 * @return FormPrivilegePersistManager
	 */
	public static FormPrivilegePersistManager createFormPrivilegePersistManager(
			JDBCPoolMetaData poolMetaData) {
		PrivilegePersistManagerImpl formPrivilegePersistManager = new PrivilegePersistManagerImpl();
		try {
			// Callers see only the interface, where getFormListByRoleId and
			// getPrvByFormIDandRoleId also throw SQLException.
			formPrivilegePersistManager.connect(poolMetaData.getProperties());
		} catch (FormDBException e) {
			e.printStackTrace();
		}
		return formPrivilegePersistManager;
	}

	/**
	 * 创建表单图片数据持久化管理实现的入口方法.
	 * 
	 * @param poolMetaData
	 * @return FormPicturePersistManager
	 */
	public static FormPicturePersistManager createFormPicturePersistManager(
			JDBCPoolMetaData poolMetaData) {
		// Failures are handled like the other factories'.
		FormPicturePersistManagerImpl formPicturePersistManager = new FormPicturePersistManagerImpl();
		try {
			formPicturePersistManager.connect(poolMetaData.getProperties());
		} catch (FormDBException e) {
			e.printStackTrace();
		}
		return formPicturePersistManager;
	}

	/**
	 * 创建表单收藏数据持久化管理实现的入口方法.
	 * 
	 * @param poolMetaData
	 * @return FormFavoriteDataManager
	 */
	public static FormFavoriteDataManager createFormFavoriteDataManager(
			JDBCPoolMetaData poolMetaData) {
		FormFavoriteDataManagerImpl fvtManager = new FormFavoriteDataManagerImpl();
		try {
			fvtManager.connect(poolMetaData.getProperties());
		} catch (FormDBException e) {
			e.printStackTrace();
		}
		return fvtManager;
	}

	/**
	 * 取得表单Meta信息持久化管理实现的入口方法.
	 * 
	 * @param poolMetaData
	 * @return FormDBMetaData
	 */
	public static FormDBMetaData getDBMetaData(JDBCPoolMetaData poolMetaData) {
		FormDBMetaDataImpl dbMetaData = new FormDBMetaDataImpl();
		try {
			// Same pattern as the managers above: the error is printed and the object is returned.
			dbMetaData.connect(poolMetaData.getProperties());
		} catch (FormDBException e) {
			e.printStackTrace();
		}
		return dbMetaData;
	}

	/**
	 * 释放创建的数据池(主要包括访问数据源的Provider或创建的数据池).
	 */
	public static void release() {
		try {
			// Any Exception is caught here, so release never throws to its caller.
			PoolManager.getInstance().releaseAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
