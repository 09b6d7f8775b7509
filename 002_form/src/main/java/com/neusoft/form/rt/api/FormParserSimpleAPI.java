package com.neusoft.form.rt.api;

import javax.servlet.http.HttpServletRequest;

/**
 * FormParserSimpleAPI是对form变量进行扩展的接口，此类变量是对于一个变量关联单一字段名和相应ID，如文本输入框等<br>
 */
public interface FormParserSimpleAPI {
	/**
	 * 初始化方法,在数据模型建立后初始化
	 * @param request
	 * @throws Exception
	 */
    public void init(HttpServletRequest request) throws Exception;
    /**
     * 接受request
     * @param request
     * @param name
     * @return
     */
    public String getAttribute(HttpServletRequest request,String name);
    /**
     * 根据request的值设置属性
     * @param request
     * @param name
     * @param value
     */
    public void setAttribute(HttpServletRequest request,String name,String value);
}
