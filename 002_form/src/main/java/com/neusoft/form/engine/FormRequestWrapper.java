package com.neusoft.form.engine;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 包裹类，负责对所有请求进行包裹，抽象出对各种请求的处理方法.
 */
public interface FormRequestWrapper extends ServletRequest {
	
	/**
     * 取得request中参数的值.
     * @param name 参数名
     * @return 参数值
     */
    public abstract String getParameter(final String name);

    /**
     * 取得参数名列表.
     * @return 参数名列表
     */
    public abstract Enumeration getParameterNames();

    /**
     * 取得参数值数组.
     * @param name 参数名
     * @return 参数值数组
     */
    public abstract String[] getParameterValues(String name);

    /**
     * 取得session对象.
     * @return session对象
     */
    public abstract HttpSession getSession();
    
    /**
     * 设置属性值.
     * @param name 属性名
     * @param value 属性值
     */
    public abstract void setAttribute(String name, Object value);
    
    /**
     * 取得属性值.
     * @param name 属性名
     * @return 属性值
     */
    public abstract Object getAttribute(String name);

    /**
     * 取得http请求对象.
     * @return http请求对象
     */
    public abstract HttpServletRequest getHttpRequest();
    
	/**
     * 取得全部参数值.
     * @return 参数值得Map包
     */
    public Map getParameterMap();
    
}
