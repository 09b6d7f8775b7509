package com.neusoft.form.engine.model;

import java.io.Serializable;

/**
 * 图元的属性或样式项：名称、值以及是否输出到HTML的标记.
 */
public class Property implements Serializable, Cloneable {

	private static final long serialVersionUID = 3689064847620306229L;

	/**
	 * 属性名
	 */
	private String name;

	/**
	 * 属性值
	 */
	private String value;

	/**
	 * 是否输出到HTML，缺省为输出
	 */
	private boolean out = true;

	/**
	 * 构造方法，属性缺省输出
	 * @param name 属性名
	 * @param value 属性值
	 */
	public Property(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * 构造方法
	 * @param name 属性名
	 * @param value 属性值
	 * @param out 是否输出到HTML
	 */
	public Property(String name, String value, boolean out) {
		this.name = name;
		this.value = value;
		this.out = out;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isOut() {
		return out;
	}

	public void setOut(boolean out) {
		this.out = out;
	}

	/**
	 * 复制一个新对象，名称、值和输出标记相同
	 */
	public Object clone() {
		return new Property(name, value, out);
	}
}
