package com.neusoft.form.engine.model;

import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;

/**
 * Rendering contract: each element contributes to the head, the body, after the body, the onload
 * script and the onsubmit script.
 */
public abstract interface GlyphContent {

	public abstract String getTagName();

	public abstract boolean isClosedTag();

	public abstract void writeInHead(FormWriter out) throws IOException;

	/**
	 * Renders the receiver as HTML.
	 * 
	 * @param fw
	 *            a writer to write the HTML to
	 * @exception IOException
	 *                if writing fails
	 */
	public abstract void writeInBody(FormWriter fw) throws IOException;

	public abstract void writeChildrenInBody(FormWriter fw) throws IOException;

	public abstract void writeInOnload(FormWriter fw) throws IOException;

	public abstract void writeAfterBody(FormWriter fw) throws IOException;

	/**
	 * Appends to a buffer instead of writing, so the caller decides where the script goes.
	 */
	public abstract void writeInOnSubmit(StringBuffer code) throws IOException;
}
