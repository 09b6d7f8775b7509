package com.neusoft.form.engine.databind;

import java.io.Serializable;

/**
 * 数据集SQL语句的参数：参数名、SQL类型(java.sql.Types)以及取值来源.
 * 来源以两个字符开头："@#"为图元，"@^"为变量，"@$"为常量，其他为系统属性.
 */
public class Parameter implements Serializable {

	private static final long serialVersionUID = 3546643200656814386L;

	/**
	 * 参数名
	 */
	private String name;

	/**
	 * 参数的SQL类型
	 */
	private int type;

	/**
	 * 参数值的来源
	 */
	private String from;

	/**
	 * 构造方法
	 * @param name 参数名
	 * @param type 参数的SQL类型
	 * @param from 参数值的来源
	 */
	public Parameter(String name, int type, String from) {
		this.name = name;
		this.type = type;
		this.from = from;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String getFrom() {
		return from;
	}
}
