/*
 * Lets a browser wait on the server for the outcome of a form submission. Other code records a
 * result with setState under the session ID followed by the form ID. doPost builds the same key
 * from the current session and the "fid" parameter, then waits in getState until a non-empty value
 * appears or about 20 seconds pass. It writes the result and then removes the entry; the map is
 * static, so all requests share it.
 */
package com.neusoft.form.engine.util;

import com.neusoft.form.rt.api.FormCommandAPI;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 服务器端监控客户端表单提交状态
 */
public class FormSubmitStateCmd implements FormCommandAPI {
	private static Hashtable states = new Hashtable();
	/**
	 * 20 × 1000 = 20,000 ms. Polling every 50 ms gives about 400 checks before getState gives up
	 * and returns null or "".
	 */
	private static long expirationTime = 20 * 1000;// 等待状态超过这个时间则不再等待

	public static void setState(String key, String value) {
		states.put(key, value);
	}

	public static String getState(String key) {
		String result = (String) states.get(key);
		// 默认1/20秒钟查询一次状态 空闲时候刷新
		long sleep = 50;
		// 记录时间
		long now;
		long startTime = System.currentTimeMillis();
		while (result == null || result.equals("")) {
			now = System.currentTimeMillis();
			if ((now - startTime) > expirationTime) {
				break;
			}
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			result = (String) states.get(key);
		}
		return result;
	}

	public static void remove(String key) {
		states.remove(key);
	}

	/*
	 * 执行其他的get请求 (non-Javadoc)
	 * 
	 * @see com.neusoft.form.rt.api.FormCommandAPI#doGet(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	/*
	 * 执行post请求 (non-Javadoc)
	 * 
	 * @see com.neusoft.form.rt.api.FormCommandAPI#doPost(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String sessionID = request.getSession().getId();
		String formID = request.getParameter("fid");
		OutputStreamWriter output = new OutputStreamWriter(response
				.getOutputStream(), "utf-8");
		String result = "";
		try {
			// For session "S1" and fid "7" the key is "S17". A missing fid makes the key end in
			// "null".
			result = getState(sessionID + formID);
			if(result == null || result.equals("")){
				// 错误返回。或者超时
				output.write("false");	
			}
			else if (result.equals("true")) {
				// 提交成功
				output.write("true");
			}
			// Any other non-empty value, such as "false", falls through both branches and leaves
			// the response body empty.
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			output.close();
			remove(sessionID + formID);// 清除本次提交的状态
		}
	}
}
