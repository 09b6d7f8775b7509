/*
 * Shared status codes for load, store, delete, not-found and error outcomes, plus the name of the
 * resource bundle used for messages.
 */
package com.neusoft.form.manage.util;

public interface FormConstants {

	/** 读取成功 */
	public static final byte LOAD_SUCCESS = 1;

	/** 错误 */
	public static final byte ERROR = 2;
	
	/** 保存成功 */
	public static final byte STORE_SUCCESS = 3;
	
	/** 对象未找到 */
	public static final byte OBJECT_NOT_FOUND = 4;
	
	/** 删除成功 */	
	public static final byte DELETE_SUCCESS = 5;	
	/** 日志记录 */
	String LOGGER_CATEGORY = "";

	/** 资源文件 */
	String BUDDLE = "com.neusoft.form.resource.ApplicationResources";
}
