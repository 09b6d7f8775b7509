/*
 * Wraps an ordinary request and leaves its parameters as the container parsed them, giving the
 * engine the same FormRequestWrapper view that FormMultipleRequest gives for multipart requests.
 */
package com.neusoft.form.engine;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 普通请求的包裹类，参数按请求原样取得，不重新解码.
 */
public class FormSimpleRequest extends HttpServletRequestWrapper implements FormRequestWrapper {

	/**
	 * 构造方法
	 * @param request http请求对象
	 */
	public FormSimpleRequest(HttpServletRequest request) {
		super(request);
	}

	/**
	 * 取得http请求对象.
	 * @return 被包裹的http请求对象
	 */
	public HttpServletRequest getHttpRequest() {
		return (HttpServletRequest) getRequest();
	}
}
