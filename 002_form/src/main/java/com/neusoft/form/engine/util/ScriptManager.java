/*
 * Holds one form's script sources, plus a static list, shared program-wide, of script files that
 * the property description loader imports. getScriptSources returns a shallow copy.
 */
package com.neusoft.form.engine.util;

import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

/**
 * 脚本管理器
 */
public class ScriptManager implements Serializable {
	private static final long serialVersionUID = 3761131548120264757L;

	// 设计器环境下加载的js文件
	public static Vector importScriptFiles = new Vector();
	
	private Vector scriptSources = new Vector();

	public Vector getScriptSources() {
		return (Vector) scriptSources.clone();
	}

	public void setScriptSources(Vector scriptSources) {
		this.scriptSources = scriptSources;
	}

	public void write(FormWriter out) throws IOException {
	}
	
	public void release() {
		scriptSources.clear();
	}
}
