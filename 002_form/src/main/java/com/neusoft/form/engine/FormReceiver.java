/*
 * Saves a submitted form page and reports the result to the browser as HTML or a redirect. doPost
 * checks for a login value in the session, wraps the request as multipart or simple, and looks up
 * the FormModel for the "fid" parameter in FormModelPool and a DataSetManager in the session. With
 * a manager present, it binds the page data and runs the pre-submit handler, update, insert, grid
 * persistence and post-submit handler inside one DataBind transaction, then calls successInfo. Any
 * failure produces an error page and marks the submit state "false", and successInfo marks it
 * "true".
 */
package com.neusoft.form.engine;

import com.neusoft.form.engine.databind.DataBind;
import com.neusoft.form.engine.databind.DataSetManager;
import com.neusoft.form.engine.datagrid.SaveGridData;
import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.engine.util.AppManager;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.FormModelPool;
import com.neusoft.form.engine.util.FormSubmitStateCmd;
import com.neusoft.form.rt.api.FormAfterSubmitHandler;
import com.neusoft.form.rt.api.FormOnSubmitHandler;
import com.neusoft.form.rt.api.VariableHandler;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * <p>
 * Title: FormReceiver
 * </p>
 * <p>
 * Description:主要完成表单页面的保存功能，根据页面的标识fid调用内存中的FormModel
 *             进行数据绑定，并完成表格的数据保存功能，然后为用户显示保存的结果。
 * </p>
 */
public class FormReceiver extends HttpServlet {
	private static final long serialVersionUID = 3977022855240102709L;

	// 日志
	private static Logger logger = Logger.getLogger(FormReceiver.class);

	// 资源文件
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");


	public void init() throws ServletException {
	}

	/**
	 * doGet
	 * 
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET requests take exactly the same save path as POST.
		doPost(request, response);
	}

	/**
	 * doPost
	 * 
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws RuntimeException RuntimeException
	 * @throws ServletException ServletException
	 * @throws IOException IOException
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
	throws RuntimeException,ServletException, IOException {
		// 获取request中的编码
		String oldEncoding = request.getCharacterEncoding();
		// 设置request中的编码为utf-8
		request.setCharacterEncoding("utf-8");
		// 设置输出的编码为utf-8
		response.setContentType("text/html; charset=utf-8");
		response.setHeader("P3P", "CP=CAO PSA OUR");
		// 通过response输出
		OutputStreamWriter output = new OutputStreamWriter(response.getOutputStream(), "utf-8");
		// 从请求中获取表单模板的标识
		String formID = request.getParameter("fid");
		FormModel model = null;
		try {
			String sessionID = request.getSession().getId();
			// 检查用户是否已经登录,如果在页面显示期间登录信息发生了改变，则对当前页面做无效处理
			String userID = (String) request.getSession().getAttribute("form_userid10001@#$%01" + sessionID);
			if (userID == null || userID.equals("")) {
				throw new Exception(bundle.getString("error.reload"));
			}
			FormRequestWrapper requestWrapper = null;
			// Multipart bodies need FormMultipleRequest to expose their fields; every other
			// content type uses FormSimpleRequest, and DataBind reads parameters through either
			// one.
			if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")){
				// 重新包装request
				requestWrapper = new FormMultipleRequest(request, true);
			}else{
				requestWrapper =new FormSimpleRequest(request);
			}
			// The literal text "null" is treated the same as a missing fid.
			if (formID == null || formID.equals("") || formID.equals("null")) {
				throw new Exception(bundle.getString("error.noform"));
			}
			long time = System.currentTimeMillis();
			// 通过标识从内存中取出FormModel
			model = (FormModel) FormModelPool.getInstance().getObject(formID);
			if (model == null) {
				throw new Exception(bundle.getString("error.formmodelnotexist"));
			}
			// The manager's key is built from the model's "id" attribute. successInfo removes a
			// key built from the fid, so when the two match, a repeated post of the same page
			// finds no manager and takes the else branch, which shows success without saving.
			DataSetManager manager =(DataSetManager) request.getSession().getAttribute(
					"datasetmanager" + request.getSession().getId()
					+ model.getAttribute("id"));
			
			if(manager!=null){
				// 从FormModel中取出数据源，绑定页面上的数据到模板中
				DataBind dataBind = new DataBind(model, requestWrapper, requestWrapper.getParameterMap(), manager);
				// 将页面数据写入表单数据缓存
				FormDataCache cache = (FormDataCache) request.getSession().getAttribute(
						"form_data_cache1001" + formID);
				// The page data is written to the cache file before the transaction, so it is
				// stored even if the save later fails.
				if (cache != null) {
					cache.storeDataToCacheFile(requestWrapper, model);
				}
				
				try {
					// 表格临时数据所在的目录
					String dir = Configuration.getInstance().getProperty(Configuration.WEBROOT, "")
					+ "unieap/pages/form/temp/form_cache/" + request.getSession().getId() + "/"
							+ formID.replaceAll(":", "_") + "/";

					// The pre-submit handler runs after beginTrans and the post-submit handler
					// runs before commit, so an exception from either one rolls back the update,
					// insert and grid changes.
					dataBind.beginTrans();
					
					processPresubmitactionHandler(requestWrapper,model);
					
					dataBind.update();

					dataBind.insert();
					// 修改表格数据dataset(增删改)
					SaveGridData.persistDataGrids(request, dir, model, dataBind);
					
					processAftersubmitactionHandler(requestWrapper,model);
					
					dataBind.commit();
				} catch (Exception e) {
					// A failed rollback is only printed; the original exception is still rethrown
					// to the outer catch.
					try {
						dataBind.rollback();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					throw e;
				} finally {
					// release runs on both success and failure.
					dataBind.release();
					dataBind = null;
				}
				// Form variables are set and the workflow is notified only after the commit
				// succeeds.
				FormUtil.setVeriableValues(model, requestWrapper, requestWrapper.getParameterMap());
				VariableHandler api = AppManager.getInstance().getVariableAppInstance("com.neusoft.form.engine.appproxy.Workflow");
				api.submit(request);
				logger.debug(FormUtil.getMessage("debug.submittime", new String[] { String.valueOf(
						System.currentTimeMillis() - time) }));
				// 通过成功标记通知用户
				successInfo(model, requestWrapper, response);
			}else{
				logger.info(bundle.getString("text.multiplesubmit"));
				successInfo(model, requestWrapper, response);
			}
		} catch (Throwable e) {
			request.getSession().setAttribute("form_listener_back10101" + formID, "goback");
			Object url = request.getSession().getAttribute("form_request_url10001" + formID);
			logger.error(bundle.getString("error.title"), e);
			output.write("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n");
			output.write("<script type=\"text/javascript\">\n");
			output.write("var i=0;\n");
			output.write("function showmessage() {\n");
			// The button toggles the details: even clicks show the message paragraph, odd clicks
			// hide it, and its label switches between the two bundle texts.
			output.write("if(i%2==0){document.getElementsByName('info')[0].style.visibility='visible';document.getElementsByName('message')[0].value='" + bundle.getString("text.hiddemessage") + "';}" + "else {document.getElementsB" + "yName('info')[0].style.visibility='hidden';" + "document.getElementsByName('message')[0].value='" + bundle.getString("text.viewmessage") + "';} i++;}" + "</script></head><body>");
			output.write("<h4>" + bundle.getString("text.submiterror") + "</h4>");
			// The URL is escaped for a single-quoted script string first and for the HTML
			// attribute second, because it sits inside both. A missing URL becomes the text
			// "null".
			output.write("<a onclick=\"document.location='" + escapeHtml(escapeScript(String.valueOf(url))) + "';\"" + "  style=\"text-decoration:underline;color:blue;cursor:hand;font-size:18px;font-weight:bold;\">" + bundle.getString("text.return") + "</a>");
			output.write("<input type=\"button\" name=\"message\" value=\"" + bundle.getString("text.viewmessage") + "\" onclick=\"showmessage()\"" + "style=\"text-decoration:underline;color:blue;cursor:hand;font-size:12px;border:none;background-color: white\">" + "</input>");
			output.write("<br>");
			// 出现什么错误就显示什么错误信息
			output.write("<p id='info' style=\"visibility='hidden';font-size:12px;\">" + escapeHtml(String.valueOf(e.getMessage())) + "</p></body></html>");
			output.flush();
			// Recording "false" under the session id plus the fid lets other code see that this
			// submit failed.
			FormSubmitStateCmd.setState(request.getSession().getId() + formID, "false");
			
		} finally {
			// The original request encoding is restored only if one was set.
			if (oldEncoding != null && !oldEncoding.equals("")) {
				request.setCharacterEncoding(oldEncoding);

			}
			model = null;
		}
	}

	/**
	 * 执行用户按钮保存按钮对应的事件（提交前）
	 * @param requestWrapper
	 * @param model
	 * @throws RuntimeException
	 * @throws Exception
	 */
	private void processPresubmitactionHandler(FormRequestWrapper requestWrapper,FormModel model)
    throws RuntimeException,Exception{
		// 执行保存按钮的事件
		Object submitHandler  = model.getAttribute("presubmitaction");
		if(submitHandler!=null  && !submitHandler.equals("")){
			FormOnSubmitHandler handler = (FormOnSubmitHandler) AppManager.getInstance().create(submitHandler);
			handler.execute(requestWrapper);
		}
	}
	/**
	 * 执行按钮对应事件（提交后）
	 * @param requestWrapper
	 * @param model
	 * @throws RuntimeException
	 * @throws Exception
	 */
	private void processAftersubmitactionHandler(FormRequestWrapper requestWrapper,FormModel model)
	throws RuntimeException,Exception{
		// A null or empty "aftersubmitaction" attribute skips the post-submit handler.
		Object afterSubmitHandler  = model.getAttribute("aftersubmitaction");
		if(afterSubmitHandler!=null  && !afterSubmitHandler.equals("")){
			FormAfterSubmitHandler handler = (FormAfterSubmitHandler) AppManager.getInstance().create(afterSubmitHandler);
			handler.execute(requestWrapper);
		}
	}
	/**
	 * 跳转到forward指定的URL页面
	 * @param request
	 * @param response
	 * @param model
	 * @throws IOException
	 */
	private void sendRedirect(FormRequestWrapper request,HttpServletResponse response,FormModel model)
	throws IOException{
		// "parameters" is a semicolon-separated list of request field names to forward. For
		// example, "a;b" with a="x y" and b absent gives "a=x+y&b=", joined to forward with "&" if
		// it contains "?" after the first character, else with "?".
		String forward = (String)model.getAttribute("forward");
		String params = (String)model.getAttribute("parameters");
		if(params != null && !params.equals("")){
			String [] parameters = params.split(";");
			if (parameters!=null){
				String value = "";
				StringBuffer parmString = new StringBuffer();
				for(int i=0;i<parameters.length;i++){
					value = request.getParameter(parameters[i]);
					if(value == null) value = "";
					parmString.append(parameters[i]);
					parmString.append("=");
					parmString.append(URLEncoder.encode(value, "utf-8"));

					if(i<parameters.length-1) parmString.append("&");
				}
				if(forward.indexOf("?")>0) forward = forward + "&" + parmString.toString();
				else forward = forward + "?" + parmString.toString();
			}
		}
		response.sendRedirect(forward);
	}

	public void destroy() {
		super.destroy();
	}

	/**
	 * Replaces the five HTML-special characters with entities so the text can go into element
	 * content or a double-quoted attribute.
	 */
	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Backslash-escapes quotes, backslashes and line breaks so the text stays inside one
	 * JavaScript string literal.
	 */
	private static String escapeScript(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\r': sb.append("\\r"); break;
			case '\n': sb.append("\\n"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Chooses the response in this order: redirect to the model's "forward" URL, redirect back to
	 * the stored request URL when "returnback" is "true", otherwise a success page with a return
	 * link.
	 */
	public void successInfo(FormModel model,FormRequestWrapper requestWrapper,HttpServletResponse response) throws IOException{
		String  formID = requestWrapper.getParameter("fid");
		String forward = (String)model.getAttribute("forward");
		String returnback =(String)model.getAttribute("returnback");
		String sessionID = requestWrapper.getSession().getId();
		// 取得forward标识,如果存在跳转到该URL中,否则,显示操作结果.
		Object url = requestWrapper.getSession().getAttribute("form_request_url10001" + formID);
		String  random = requestWrapper.getParameter("formrandomtocleariecache0110");
		if(!"".equals(random) && random != null){
			String temp = (String)url;
			requestWrapper.setAttribute("formrandomtocleariecache0110", new Double(Math.random()));
			// The offset of 29 is the 28-character parameter name plus "=", so temp starts at the
			// old random value. For "...&formrandomtocleariecache0110=0.5&b=2", temp becomes
			// "0.5".
			temp = temp.substring(temp.lastIndexOf("formrandomtocleariecache0110")+29,temp.length());
			if(temp.indexOf("&")>-1){
				temp = temp.substring(0,temp.indexOf("&"));
			}
			// The first occurrence of the old value in the URL is replaced with a new random
			// number, so the return URL differs on each visit.
			url = ((String)url).replaceFirst(temp,String.valueOf(Math.random()));
		}else{
			// With no random parameter in the request, a new one is appended to the stored URL.
			url = String.valueOf(url) + "&" + "formrandomtocleariecache0110" + "=" + Math.random();
		}
		OutputStreamWriter output = new OutputStreamWriter(response.getOutputStream(), "utf-8");
		if (forward != null && !forward.equals("")) {
			sendRedirect(requestWrapper, response, model);
		}else if ("true".equalsIgnoreCase(returnback)) {
			response.sendRedirect((String)url);
		}else {
			output.write("<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n");
			output.write("<h3>");
			output.write(bundle.getString("text.success"));
			output.write("</h3>");
			// 返回到原先执行动作的请求页面
			output.write("<br><a onclick=\"document.location='" + escapeHtml(escapeScript(String.valueOf(url))) + "';\" style=\"text-decoration:underline;color:blue;cursor:hand\">");
			output.write(bundle.getString("text.return"));
			output.write("</a></html>");
			output.flush();
		}
		// Clearing the back flag and the manager makes a later post of the same page skip saving.
		// The submit state is then set to "true".
		requestWrapper.getSession().removeAttribute("form_listener_back10101" + formID);
		requestWrapper.getSession().removeAttribute(
				"datasetmanager" + requestWrapper.getSession().getId() + formID);
		
		FormSubmitStateCmd.setState(sessionID + formID, "true");
	}
}
