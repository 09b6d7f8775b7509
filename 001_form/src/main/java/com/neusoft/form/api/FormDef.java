package com.neusoft.form.api;

import java.sql.Timestamp;

/**
 * 定义所有的表单定义对象的属性
 */
public interface FormDef {

	/**
	 * 取得表单的ID
	 */
	public String getID();

	/**
	 * 取得表单的名称
	 */
	public String getName();

	/**
	 * 取得表单的描述
	 */
	public String getDescription();

	/**
	 * 取得表单的作者
	 */
	public String getAuthor();

	/**
	 * 取得表单所属分类
	 */
	public String getCategory();

	/**
	 * 取得表单的创建时间
	 */
	public Timestamp getCreationTime();

	/**
	 * 取得表单的更改时间
	 */
	public Timestamp getModifyTime();

	/**
	 * 取得表单的版本
	 */
	public String getVersion();

	/**
	 * 取得表单的数据
	 */
	public Object getData();

}
