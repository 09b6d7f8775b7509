package com.neusoft.form.protection;

/**
 * 隐藏字符串的处理类。隐藏的字符串不解码，原样返回。
 */
public class Encipher {

	/**
	 * @param s 隐藏的字符串
	 * @return 原样返回参数
	 */
	public static String DecodePasswd(String s) {
		return s;
	}
}
