package com.neusoft.form.manage.org;

import java.util.Properties;

/**
 * 接口名：获取工作流引擎用户数据
 * 描述：用户可选择使用引擎自带的默认实现类或使用引擎提供的转换工具类进行二次开发。
 */
public interface FormManagerOrg {
	
	/**
	 * 获取用户数据（角色、人员等），数据以xml文档的形式存储。
	 * 该方法根据params属性中传入的参数获取对应的用户数据，用户可进行自定义实现，
	 * 以获取各种应用在引擎上的用户数据。
	 * @param params 参数对象
	 * @return 返回xml文档
	 */
	public Object requestOrg(Properties params) throws Exception;
	
	
}
