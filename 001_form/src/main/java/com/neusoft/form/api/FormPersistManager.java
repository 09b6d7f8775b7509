package com.neusoft.form.api;

import java.sql.Timestamp;
import java.util.List;

/**
 * Persists form definitions, print definitions and templates. Every failure surfaces as
 * FormDBException.
 */
public interface FormPersistManager {

	/*
	 * loadFormByID(String) 是根据表单的ID获取其表单定义
	 * 返回的是表单定义FormDef 的对象
	 */
	FormDef loadFormByID(String id) throws FormDBException;
	
	/*
	 * storeForm(FormDef) 是存储表单 
	 */
	void storeForm(FormDef form) throws FormDBException;
	
	/*
	 * loadFormBriefByID(String) 是根据表单的ID获取 表单定义的简要描述
	 * 返回FormDefBrief对象
	 */
	FormDefBrief loadFormBriefByID(String id) throws FormDBException;
	
	/*
	 * getFormDefIDList() 获取数据库中存储的表单定义的id列表
	 */
	List getFormDefIDList() throws FormDBException;
	
	/*
	 * loadFormBriefList() 获取所有表单定义的简洁描述的列表
	 * 返回 List 结构 ，包含所有的表单简洁描述 对象
	 */
	List loadFormBriefList() throws FormDBException;
	
	/*
	 * loadFormBriefByName() 功能同上
	 * 并根据名字的字母升序 排列   返回 List 结构 
	 */
	List loadFormBriefByName() throws FormDBException;
	
	/*
	 * loadFormBriefByAuthor() 功能同上
	 * 并根据表单作者的名字字母升序 排列   返回 List 结构 
	 */
	List loadFormBriefByAuthor() throws FormDBException;
	
	
	/**
	 * These brief lists are bounded by SQL timestamps. Between takes the start first and the end
	 * second.
	 */
	public List loadFormBriefBefore(java.sql.Timestamp time) throws FormDBException;
	
	public List loadFormDefBriefByCategory(String category) throws FormDBException;
	
	public List loadFormBriefAfter(java.sql.Timestamp time) throws FormDBException;
	
	public List loadFormBriefBetween(java.sql.Timestamp start, java.sql.Timestamp end) throws FormDBException;
	
	public void deleteForm(String id) throws FormDBException;
	
	/**
	 * Checks only form definitions. Print definitions and templates have their own checks,
	 * containPrint and containFormTemplate.
	 */
	public boolean contains(String id) throws FormDBException;
	
	public Timestamp getModifiedTime(String id) throws FormDBException;

	public void storeFormPrint(FormPrintDef prt) throws FormDBException;

	public FormPrintDef loadFormPrintByID(String prtID) throws FormDBException;

	public boolean containPrint(String id) throws FormDBException;

	public void deleteFormPrint(String id) throws FormDBException;

	//save the temlete of the form definition
	public void storeFormTemplete(FormDef temp)throws FormDBException;

	//load the temlete of the form definition
	public FormDef loadFormTemleteByName(String name) throws FormDBException;

	//get the temlete name list
	public List getFormTemleteList() throws FormDBException;

	//delete the form templete
	public void deleteFormTempleteByName(String name) throws FormDBException;

	//check the form templete is exist
	public boolean containFormTemplate(String name) throws FormDBException;

    //get printDef modify time
    public Timestamp getPrintModifiedTime(String id)throws FormDBException;
}
