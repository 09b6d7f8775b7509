package com.neusoft.form.rt.api;

import javax.servlet.ServletRequest;

/**
 * <p>Form提交插件接口，在Form数据提交后执行</p>
 */
public interface FormAfterSubmitHandler {
	/**
	 * 进行提交
	 * @param request
	 */
	public void execute(ServletRequest request) throws Exception;
}
