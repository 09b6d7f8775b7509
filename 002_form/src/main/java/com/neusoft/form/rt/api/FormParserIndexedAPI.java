package com.neusoft.form.rt.api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>FormParserIndexedAPI是对form变量进行扩展的接口，区别于单值类型的变量，此类变量是对于一个变量关联多个字段名和相应ID，
 *如数据展示类的多选控件<br>
 * </P>
 */
public interface FormParserIndexedAPI {
	/**
	 * 初始化方法,在数据模型建立后初始化
	 * @param request
	 * @throws Exception
	 */
    public void init(HttpServletRequest request)  throws Exception;
    /**
     * 接受数据
     * @param request
     * @param key 
     */
    public List getAttribute(HttpServletRequest request,String key);
}
