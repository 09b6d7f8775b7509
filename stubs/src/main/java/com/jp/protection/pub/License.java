/*
 * Stand-in for the licence library's licence (com.jp.protection.pub.License), which cannot be had.
 * Only the member the form engine calls. This stand-in never accepts a licence file, so no
 * licence carries any property: every lookup gives the default.
 */
package com.jp.protection.pub;

import java.util.Properties;

public class License {

	private Properties properties = new Properties();

	public String getProperty(String name, String defaultValue) {
		return properties.getProperty(name, defaultValue);
	}
}
