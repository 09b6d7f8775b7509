/*
 * Declares an object with named attributes that writes its own head and body output through a
 * FormWriter.
 */
package com.neusoft.form.engine.model;

import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

public interface ExtendPoint {
	public Object getAttribute(String name);

	public void setAttribute(String name, Object value);

	public void writeInHead(FormWriter out) throws IOException;

	public void writeInBody(FormWriter out) throws IOException;

}
