package com.neusoft.form.rt.api;

import javax.servlet.ServletRequest;

/**
 * <p>Form提交时执行的脚本<br>
 * </p>
 */
public interface FormOnSubmitHandler {
	/**
	 * 提交执行的逻辑
	 * @param request
	 * @throws Exception
	 */
	public void execute(ServletRequest request) throws Exception;
}
