/*
 * Contract for a sink that writes text line by line at an adjustable indent level, is tied to an
 * HTTP session and is flushed explicitly.
 */
package com.neusoft.form.engine.util;

import java.io.IOException;

import javax.servlet.http.HttpSession;

/**
 * <p>标题: FormWriter</p>
 * <p>描述: FormWriter</p>
 */

public interface FormWriter {
  public HttpSession getSession();
  public void writeString(String in)throws IOException;
  public void startNewLine()throws IOException ;
  public void decrementIndent();
  public void incrementIndent();
  public int getIncount();
  public void flush()throws IOException;
}
