/*
 * Writes form HTML and error pages to a servlet output stream through a character writer, counting
 * the characters written since the last flush and flushing once 4096 is reached. It also holds an
 * indent width that the model's HTML writer raises and lowers in steps of four and applies after
 * each new line, and it returns the session it was built with.
 */
package com.neusoft.form.engine;

import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpSession;

/**
 * 表单数据或者错误信息写到客户端浏览器的时候用到的输出流类
 * 
 */
public class FormOutput implements FormWriter {

	/**
	 * 写表单的时候，"<div......"填写的格式控制数字
	 */
	private int indent;
	
	/**
	 * 写表单或者错误信息的时候，使用的编码
	 */
	protected String encoding;	
	
	/**
	 * HttpSession
	 */
	private HttpSession session;
	
	/**
	 * 页面上的表单信息的字符个数
	 */
	private int incount;
	
	/**
	 * OutputStreamWriter对象
	 */
	private OutputStreamWriter writer;
	
	public FormOutput(OutputStream os,HttpSession session,String encoding) {		
		try {
			writer = new OutputStreamWriter(os,encoding);
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}		
		indent = 0;		
		this.encoding = encoding;
		this.session = session;
	}

	public FormOutput(OutputStream os,HttpSession session) throws IOException {
		this(os,session,"utf-8");
	}

	public void incrementIndent() {
		indent += 4;
	}

	public void decrementIndent() {
		indent -= 4;
		// The indent never goes below zero, so extra decrements have no effect.
		if(indent < 0)
			indent = 0;
	}

	public void startNewLine() throws IOException {
		writer.write("\n");
		for(int i = 0; i < indent; i++)
			space();
		
	}

	private void space() throws IOException {
		writer.write(" ");
	}

	public void writeForm(FormModel model) throws Exception {		
		model.writeHTML(this);	
		writer.flush();
	}
	
	public void writeString(String s) throws IOException {
		incount += s.length();
		writer.write(s);
		// The count builds up over calls; for example, writing 3000 and then 1500 characters gives
		// 4500, which triggers a flush and resets the count to 0.
		if(incount >= 4096) {
			flush();
		}
	}

	public int getIncount() {
		return incount;
	}

	public void flush() throws IOException {
		incount = 0;
		writer.flush();
	}
	
	public HttpSession getSession() {
		return session;
	}
	
}
