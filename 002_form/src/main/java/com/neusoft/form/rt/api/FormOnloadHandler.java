package com.neusoft.form.rt.api;

import javax.servlet.ServletRequest;

/**
 * <p>Form加载时执行的脚本<br>
 */
public interface FormOnloadHandler {
	/**
	 * 执行加载逻辑
	 * @param request
	 * @throws Exception
	 */
	public void execute(ServletRequest request) throws Exception;
 }
