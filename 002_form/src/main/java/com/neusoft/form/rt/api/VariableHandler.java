package com.neusoft.form.rt.api;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * 用于变量的替换
 *
 */
public interface VariableHandler {
	/**
	 * 初始化方法,在数据模型建立后初始化
	 * @throws Exception
	 */
    public void init()  throws Exception;
    /**
    * 接受request
    * @param request
    * @throws Exception
    */
    public void load(HttpServletRequest request)  throws Exception;
    /**
    * 根据request的值设置属性
    * @param request
    * @throws Exception
    */
    public void submit(HttpServletRequest request)  throws Exception;
    /**
     * 接受request
     * @param request
     * @param key
     * @return
     */
    public String getAttribute(HttpServletRequest request,String key);
    /**
     * 设置属性
     * @param request
     * @param key
     * @param value
     */
    public void setAttribute(HttpServletRequest request,String key,String value);
}
