package com.neusoft.form.engine;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

/**
 * 请求监听器：让 Jetty 按 ISO-8859-1 解码地址中的查询参数（请求属性
 * org.eclipse.jetty.server.Request.queryEncoding，Jetty 9.4 只能逐个请求设定）。
 * 代码按 ISO-8859-1 读取参数，再自行按页面编码重新解码（FormUtil、LoadFormListAction）；
 * 未指明编码的表单体由系统属性 org.eclipse.jetty.util.UrlEncoding.charset 设为同样的解码。
 */
public class QueryEncodingListener implements ServletRequestListener {

	public void requestInitialized(ServletRequestEvent event) {
		event.getServletRequest().setAttribute("org.eclipse.jetty.server.Request.queryEncoding", "ISO-8859-1");
	}

	public void requestDestroyed(ServletRequestEvent event) {
	}
}
