/*
 * Creates FormManagerOrg instances by fully qualified class name through reflection and the
 * no-argument constructor. It caches them in a static table, so each name is shared after its
 * first successful creation.
 */
package com.neusoft.form.manage.org;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class FormOrgManager {
	
	/** 类名和类实例的对应关系 */
	private static Hashtable objectPool = new Hashtable();
	
	private static Logger logger = Logger.getLogger("UniEAP_Form");
	
	/**
	 * 根据传入的参数实例化获取机构接口工具类的实例
	 * 
	 * @param implName 传入的实例名称
	 * @return 返回的实例对象
	 */
	public static FormManagerOrg newFormOrg(String implName)
	{
		// Always builds a fresh instance and replaces any pooled one. If the class is missing or
		// construction fails, the error is logged, nothing is pooled and null is returned, so the
		// next getFormOrg call tries again.
		FormManagerOrg formOrg = null;
		
		try
		{
			Class implClass = Class.forName(implName);
			
			// 初始化实例
			formOrg = (FormManagerOrg)implClass.newInstance();
			
			// 放入对象池中
			objectPool.put(implName, formOrg);
		}catch(ClassNotFoundException e)
		{
			logger.error(e);
		}catch(InstantiationException e)
		{
			logger.error(e);
		}catch(IllegalAccessException e)
		{
			logger.error(e);
		}
		
		return formOrg;
	}
	
	
	/**
	 * 根据传入的类名生成相应的实例
	 * 
	 * @param implName 传入类实例的名称
	 * @return 返回所创建的实例对象
	 */
	public static FormManagerOrg getFormOrg(String implName)
	{
		Object formOrg;
		
		// 从池中取出
		formOrg = objectPool.get(implName);

		// 如果没有取到，则新建一对象
		if (formOrg == null)
		{
			formOrg = newFormOrg(implName);
		}
		
		return (FormManagerOrg)formOrg;
	}

}
