package com.neusoft.form.engine.persist;

import com.neusoft.form.api.FormFavoriteDataManager;
import com.neusoft.form.engine.model.FormModel;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.List;

/**
 * FormPersitentManager instantiates implementations by reflection, calls initialize once with the
 * configured form data source, then caches them.
 */
public interface FormModelReader {	
	/**
	 * 连接的数据源
	 * @param datasource 数据源的名称
	 * @throws Exception 初始化失败
	 */
	public void initialize(String datasource) throws Exception;
	/**
	 * 读取表单模型
	 * @param formID 要读取的表单的ID
	 * @return 读取的表单模型
	 * @throws Exception 表单获取失败
	 */
	public FormModel restoreForm(String formID) throws Exception;
	
	/**
	 * Reads the print layout stored for a form; DefaultFormModelReader throws when the form has
	 * none.
	 */
	public FormModel restoreFormPrint(String formID) throws Exception;
	
	/**
	 * Lets callers check for a print layout before calling restoreFormPrint, which throws when it
	 * is missing.
	 */
	public boolean containsFormPrint(String formID) throws Exception;

	/**
	 * 获取表单最后一次的修改时间
	 * @param formID 表单ID
	 * @return 表单修改时间
	 * @throws Exception 表单不存在
	 */
	public Timestamp getModifiedTime(String formID) throws Exception;
	
	/**
	 * 获取表单打印样式最后一次的修改时间
	 * @param formID 表单ID
	 * @return 表单打印样式修改时间
	 * @throws Exception 表单不存在
	 */
	public Timestamp getPrintModifiedTime(String formID) throws Exception;
	
	/**
	 * 获取所有表单的ID
	 * @return 存储表单ID的List
	 * @throws Exception 数据连接失败
	 */
	public List getFormIDList() throws Exception;
	
	/**
	 * 获取表单图片的ID列表
	 * @param formID 目标表单ID
	 * @return 图片ID的List
	 * @throws Exception 表单不存在
	 */
	public List getFormPictureList(String formID) throws Exception;
	
	/**
	 * 从数据库中获取图片
	 * @param imgID 所要求取的图片ID
	 * @param formID 图片所在的表单ID
	 * @return 图片的输入流
	 * @throws Exception 图片不存在
	 */
	public InputStream restoreImage(String imgID, String formID) throws Exception;
	
	/**
	 * 获取收藏夹对象
	 */
	public FormFavoriteDataManager getFormFavoriteManager()throws Exception;
	
	/**
	 * 导出表单
	 * @param formID 表单ID
	 * @param filePath 表单导出路径
	 * @throws Exception 表单无法导出
	 */
	public void exportFormModel(String formID, String filePath) throws Exception;
}
