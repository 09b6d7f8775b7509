/*
 * Handles a workflow form submission over POST: it checks the login session, wraps the request
 * (multipart or plain), binds the posted fields to the form's data sets, runs optional pre- and
 * post-submit handlers and saves grid data. It then submits to the workflow and may complete a
 * work item, all inside one transaction. On success `successInfo` redirects or writes a success
 * page and clears the submission's session state. Any failure rolls back, writes an HTML error
 * page with a return link, and marks the submit state "false".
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
import com.neusoft.unieap.transaction.ITransactionManager;
import com.neusoft.unieap.transaction.TransactionManagerAdaptor;
import com.neusoft.uniflow.web.util.UniflowManager;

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
 * 表单提交请求接收类，表单提交到流程或发送流程URL，
 * 处理流程引擎中提交表单的请求，先检验表单，之后进行表数据绑定，
 * 完成业务数据特化，最后返回信息，是否成功
 */
public class FormReceiver4Workflow extends HttpServlet {

	/**
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = -2224174324544260887L;
	
	/**
	 * 资源包对象.
	 */
	private static ResourceBundle bundle =	ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	/** Write log file. */
	private static Logger logger = Logger.getLogger(FormReceiver4Workflow.class);

	/**
	 * 处理Get请求.
	 * @param request 请求对象
	 * @param response 响应对象
	 */
	public void doGet(final HttpServletRequest request,
			final HttpServletResponse response) {
		
	}


	/**
	 * 处理POST请求.
	 * @param request 请求对象
	 * @param response 响应对象
	 * @throws RuntimeException 运行时异常
	 * @throws ServletException Servlet异常
	 * @throws IOException IO异常
	 */
	public void doPost(final HttpServletRequest request,
			final HttpServletResponse response)
			throws RuntimeException, ServletException, IOException {
		
		// Kept so the `finally` block can restore the request's original encoding after it is
		// forced to utf-8.
		String oldEncoding = request.getCharacterEncoding();
		// 表单的字符编码设定为utf-8
		request.setCharacterEncoding("utf-8");
		//设定要响应出的页面的数据流编码
		response.setContentType("text/html; charset=utf-8");
		// Adds a compact P3P privacy policy header, which some browsers need before they keep
		// cookies for a page shown inside a frame.
		response.setHeader("P3P", "CP=CAO PSA OUR");
		//响应数据的字符编码为utf-8
		OutputStreamWriter output =	new OutputStreamWriter(response.getOutputStream(), "utf-8");
		// Form id is read from the raw request but only checked after the wrapper is built.
		String formID = request.getParameter("fid");
		//取得workItemId
		String workItemId = request.getParameter("workItemId");
		
		// Only the trimmed value "complete" has an effect: it makes the work item complete after
		// the workflow submit.
		String operation = request.getParameter("operation");
		
		// Declared outside the `try` so the `finally` block can clear it.
		FormModel model = null;
		try{
			// 检查用户是否登录，session是否过期
			String sessionID = request.getSession().getId();

			// The login marker is stored under a key made of a fixed prefix plus the session id. A
			// missing or empty value throws, so the outer `catch` shows the reload error page.
			String userID =	(String) request.
					getSession().getAttribute("form_userid10001@#$%01" + sessionID);
			if (userID == null || userID.equals("")) {
				throw new Exception(bundle.getString("error.reload"));
			}
			FormRequestWrapper requestWrapper =	null;
			//如果是文件上传表单
			if ((request.getContentType() != null) 
					&& (request.getContentType().startsWith("multipart/form-data"))) {
				// Multipart bodies need a wrapper that parses the upload. Either wrapper then
				// serves the parameter map that `DataBind` reads.
				requestWrapper = new FormMultipleRequest(request, true);
			} else {
				// 普通表单
				requestWrapper = new FormSimpleRequest(request);
			}
			// The literal string "null" is rejected as well, covering an id that was printed from
			// a null value.
			if (formID == null || formID.equals("") || formID.equals("null")) {
				throw new Exception(bundle.getString("error.noform"));
			}

			// Start time for the submit-duration debug message logged after the workflow submit.
			long time = System.currentTimeMillis();
			
			
			// Models come from a shared pool keyed by form id. An unknown id ends in the error
			// page.
			model = (FormModel) FormModelPool.getInstance().getObject(formID);
			if (model == null) {
				throw new Exception(bundle.getString("error.formmodelnotexist"));
			}
			
			// The data-set manager lives in the session under "datasetmanager" + session id + the
			// model's "id" attribute. `successInfo` removes the manager after a success, so a
			// second post of the same page finds none here.
			DataSetManager manager =
					(DataSetManager)request.getSession().getAttribute(
							"datasetmanager" + request.
							getSession().getId() + model.getAttribute("id"));
			// No manager is treated as a repeated submit: nothing is bound or saved, and the
			// success response is sent again.
			if (manager == null) {
				logger.info(bundle.getString("text.multiplesubmit"));
				
				this.successInfo(model, requestWrapper, response);
				return;
			}
			
			// Binds the posted parameters to the model's data sets through the session's manager.
			DataBind dataBind =new DataBind(model, requestWrapper, 
					requestWrapper.getParameterMap(),manager);
			
			// 存储表单缓存数据到文件
			FormDataCache cache =(FormDataCache)request.getSession().
					getAttribute("form_data_cache1001" + formID);
			// The cache is optional. When present, the posted data is written to its cache file
			// before any database work.
			if (cache!=null){
				cache.storeDataToCacheFile(requestWrapper, model);
			}	
			
			// 开始事务处理
			String strTransManager = Configuration.getInstance().getProperty("transactionmanager", "");
			// The transaction manager is chosen by the name configured under "transactionmanager".
			ITransactionManager transactionManager = TransactionManagerAdaptor.getTransactionManager(strTransManager);
			try {
				// This outer transaction spans data binding, grid saving, the workflow submit and
				// work-item completion. Any exception in it reaches the rollback in the `catch`
				// below.
				transactionManager.begin();
				// 进行对各DataSet的数据表的操作处理
				try {
					// 表单缓存目录
					String uploadpath = 
						Configuration.getInstance().getProperty(Configuration.WEBROOT, "") 
						+ "unieap/pages/form/temp/form_cache/" 
						+ request.getSession().getId()
						+ "/" + formID.replaceAll(":", "_") + "/";
					
					// 开始对DataSet的操作，分别对每条记录对DataSet做操作
					dataBind.beginTrans();
					// 调用提交之前的处理类
					processPresubmitactionHandler(requestWrapper, model);
					
					// Existing records are updated first, then new ones inserted, both inside the
					// data-bind transaction opened by `beginTrans`.
					dataBind.update();
					dataBind.insert();
					
					//持久化表格数据
					SaveGridData.persistDataGrids(request, uploadpath,
							model, dataBind);
					// 提交后的业务处理
					processAftersubmitactionHandler(requestWrapper, model);
					// Commits only after the post-submit handler, so a failing handler also undoes
					// the bound data.
					dataBind.commit();
					
				} catch (Exception ex) {
					// A failing rollback is only printed, so the original exception `ex` is still
					// the one rethrown.
					try {
						dataBind.rollback();
					} catch (Exception e) {
						e.printStackTrace();
					}
					throw ex;
				} finally {
					// Released on success and failure alike. Nulling it keeps later code from
					// reusing a released binder.
					dataBind.release();
					dataBind = null;
				}
		
				// 调用流程API启动流程
				FormUtil.setVeriableValues(model, requestWrapper,
						requestWrapper.getParameterMap());			

				// The workflow proxy is looked up by class name and receives the original request,
				// not the wrapper.
				VariableHandler api =AppManager.getInstance().
						getVariableAppInstance("com.neusoft.form.engine.appproxy.Workflow");
				
				api.submit(request);
				
				logger.debug(FormUtil.getMessage("debug.submittime", 
						new String [] { (System.currentTimeMillis() - time) + "" }));
				
				//提交后completeWorkItem
				if (operation != null && operation.trim().equals("complete")) {
					// Completes the work item for the logged-in user. A failure here still rolls
					// back everything above.
					UniflowManager.getNWSession().getWorkItem(userID, workItemId).doComplete(true);
				}
				// Committed only after the workflow submit and optional completion, so the success
				// response follows a full commit.
				transactionManager.commit();
				this.successInfo(model, requestWrapper, response);
				// Set after the response is written, marking the request for closing.
				request.setAttribute("close_flag", "close");
			} catch (Exception e) {
				// Rolls back, then rethrows so the outer handler writes the error page.
				transactionManager.rollback();
				throw e;
			}
			
		} catch (Throwable ex) {
			// Flags the session to go back. `successInfo` removes this flag after a later success.
			request.getSession().setAttribute(
					"form_listener_back10101" + formID, "goback");
			// The stored request URL becomes the "return" link target on the error page.
			Object url =request.getSession().
					getAttribute("form_request_url10001" + formID);
			logger.error(bundle.getString("error.title"), ex);

			output.write("<html><head><meta http-equiv="
					+ "\"Content-Type\" content=\"text/html; "
					+ "charset=utf-8\"/>\n");
			output.write("<script type=\"text/javascript\">\n");
			// `i` counts clicks. Even counts show the message and relabel the button to "hide";
			// odd counts hide it again. For example, the first click (i=0) shows it.
			output.write("var i=0;\n");
			output.write("function showmessage() {\n");
			output.write("if(i%2==0)"
					+ "{document.getElementsByName('info')[0].style.visibility='visible';"
					+ "document.getElementsByName('message')[0].value='"
					+ bundle.getString("text.hiddemessage") + "';}"
					+ "else {document.getElementsB"
					+ "yName('info')[0].style.visibility='hidden';"
					+ "document.getElementsByName('message')[0].value='"
					+ bundle.getString("text.viewmessage") + "';} i++;}"
					+ "</script></head><body>");
			output.write("<h4>" + bundle.getString("text.submiterror")
					+ "</h4>");

			output.write("<a onclick=\"document.location='" + url + "';\""
					+ "  style=\"text-decoration:underline;color:blue;"
					+ "cursor:hand;font-size:18px;font-weight:bold;\">"
					+ bundle.getString("text.return") + "</a>");

			output.write("<input type=\"button\" name=\"message\" value=\""
					+ bundle.getString("text.viewmessage") + "\" "
					+ "onclick=\"showmessage()\""
					+ "style=\"text-decoration:underline;color:blue;"
					+ "cursor:hand;font-size:12px;border:none;background-color: white\">"
					+ "</input>");
			output.write("<br>");
			// The exception message is escaped before being placed in the page.
			output.write("<p id='info' style=\"visibility='hidden';"
					+ "font-size:12px;\">" + escapeHtml(ex.getMessage())
					+ "</p></body></html>");
			output.flush();

			// Submit state is keyed by session id + form id. `successInfo` sets the same key to
			// "true".
			FormSubmitStateCmd.setState(request.getSession().getId()
					+ formID, "false");
		} finally {
			// The saved encoding is restored only when one existed and is non-empty.
			if (oldEncoding != null && !oldEncoding.equals("")) {
				request.setCharacterEncoding(oldEncoding);
			}
			model = null;
		}
	}

	/**
	 * 转义HTML特殊字符.
	 * @param text 原文本
	 * @return 转义后的文本，原文本为null时返回null
	 */
	private static String escapeHtml(final String text) {
		// Null in gives null out. The five characters are escaped so the text can sit in element
		// content or a quoted attribute, e.g. a<'b' becomes a&lt;&#39;b&#39;.
		if (text == null) {
			return null;
		}
		// Capacity starts at the input length and grows as entities expand the text.
		StringBuffer buffer = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': buffer.append("&lt;"); break;
			case '>': buffer.append("&gt;"); break;
			case '&': buffer.append("&amp;"); break;
			case '"': buffer.append("&quot;"); break;
			case '\'': buffer.append("&#39;"); break;
			default: buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * 提交到数据库前的处理.
	 * @param requestWrapper 请求对象
	 * @param model 模型
	 * @throws RuntimeException 运行时异常
	 * @throws Exception Throws if an error occured in handling.
	 */
	private void processPresubmitactionHandler(
			final FormRequestWrapper requestWrapper, final FormModel model) 
			throws RuntimeException, Exception {
		
		// The model attribute names the handler to create through `AppManager`. Its exceptions
		// propagate into the data-bind rollback.
		Object submitHandler = model.getAttribute("presubmitaction"); 
		// Skipped when the attribute is missing or empty.
		if (submitHandler != null && !submitHandler.equals("")) {
			FormOnSubmitHandler handler = (FormOnSubmitHandler) AppManager
					.getInstance().create(submitHandler);
			handler.execute(requestWrapper);
		}
	}

	/**
	 * 提交到数据库后的处理.
	 * @param requestWrapper 请求对象
	 * @param model 模型
	 * @throws RuntimeException 运行时异常
	 * @throws Exception Throws if an error occured in handling.
	 */
	private void processAftersubmitactionHandler(
			final FormRequestWrapper requestWrapper, final FormModel model) 
			throws RuntimeException, Exception {
		
		// Runs after the grids are persisted but before `dataBind.commit`, so it sees the
		// uncommitted writes.
		Object afterSubmitHandler = model.getAttribute("aftersubmitaction"); 
		if (afterSubmitHandler != null && !afterSubmitHandler.equals("")) {
			FormAfterSubmitHandler handler = (FormAfterSubmitHandler) AppManager
					.getInstance().create(afterSubmitHandler);
			handler.execute(requestWrapper);

		}
	}

	/**
	 * 处理forward指定.
	 * @param request 请求对象
	 * @param response 响应对象
	 * @param model 模型
	 * @throws IOException IO异常
	 */
	private void sendRedirect(
			final FormRequestWrapper request, 
			final HttpServletResponse response, final FormModel model)
			throws IOException {
		// 得到forward
		String forward = (String) model.getAttribute("forward");
		// Semicolon-separated parameter names whose request values are appended to the forward
		// URL.
		String params = (String) model.getAttribute("parameters");
		if (params != null && !params.equals("")) {
			String[] parameters = params.split(";");
			if (parameters != null) {
				String value = "";
				StringBuffer parmString = new StringBuffer();
				for (int i = 0; i < parameters.length; i++) {
					// 从request请求中根据字段名取值，
					// 同时parameters写forward参数时一定要和request请求的一致
					value = request.getParameter(parameters[i]);
					// A missing request value is sent as an empty value. For example, "a;b" with
					// only a=x gives "a=x&b=".
					if (value == null) {
						value = "";
					}
					parmString.append(parameters[i]);
					parmString.append("=");
					// 取值有可能有中文，所以转换下
					parmString.append(URLEncoder.encode(value, "utf-8"));

					// 除最后一行不需要多加&符号,其他行都要加&符号
					if (i < parameters.length - 1) {
						parmString.append("&");
					}
				}
				// 处理forward含？号的问题
				if (forward.indexOf("?") > 0) {
					forward = forward + "&" + parmString.toString();
				} else {
					forward = forward + "?" + parmString.toString();
				}
			}
		}

		// Called from `successInfo` only when "forward" is non-empty.
		response.sendRedirect(forward);
	}

	
	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#destroy()
	 */
	public void destroy() {
		// Only delegates to the servlet's default cleanup.
		super.destroy();
	}
	
	/**
	 * returnback处理.
	 * @param model 模型
	 * @param requestWrapper 请求对象
	 * @param response 响应对象
	 * @throws IOException IO异常
	 */
	public void successInfo(final FormModel model,
			final FormRequestWrapper requestWrapper,
			final HttpServletResponse response) throws IOException {
		
		// The form id read from the wrapper builds the session keys cleaned up below.
		String formID = requestWrapper.getParameter("fid");
		// 得到forward
		String forward = (String) model.getAttribute("forward");
		
		String returnback = (String) model.getAttribute("returnback");
		String sessionID = requestWrapper.getSession().getId();
		Object url = requestWrapper.getSession().getAttribute(
				"form_request_url10001" + formID);
		// 默认拼装防止
		// 重复提交的参数，返回相应页面时该参数值为新的随机数，以保证页面不被缓存了
		String random = requestWrapper.getParameter("formrandomtocleariecache0110");
		// With no random parameter in the request, a fresh one is appended. For example,
		// "/f.jsp?fid=1" becomes "/f.jsp?fid=1&formrandomtocleariecache0110=0.42".
		if("".equals(random) || random == null){
			url = String.valueOf(url) + "&"
					+ "formrandomtocleariecache0110" + "=" + Math.random();
		}
		else{
			// 用新的随机数替换url中原有的随机参数值
			String temp = (String) url;
			requestWrapper.setAttribute("formrandomtocleariecache0110", new Double(Math.random()));
			// 29 skips the 28-character parameter name plus '='. For example, "...0110=0.42&x=1"
			// leaves "0.42&x=1", and the next step cuts it to "0.42".
			temp = temp.substring(temp.
					lastIndexOf("formrandomtocleariecache0110")+29,temp.length());
			if(temp.indexOf("&") > -1){
				temp = temp.substring(0,temp.indexOf("&"));
			}
			// The first match of the old value is replaced by a new random number, so the returned
			// page is not served from cache.
			url = ((String) url).replaceFirst(temp, String.valueOf(Math.random()));
		}
		
		
		// Opened in every branch but written only when the success page is shown.
		OutputStreamWriter output = new OutputStreamWriter(response
				.getOutputStream(), "utf-8");

		// "forward" takes priority. Otherwise a case-insensitive "true" in "returnback" redirects
		// to the stored URL, and any other value writes the success page.
		if (forward != null && !forward.equals("")) { 
			sendRedirect(requestWrapper, response, model);
		} else {
			if ("true".equalsIgnoreCase(returnback)) {
				response.sendRedirect(url.toString());
			} else {

				output.write("<html><meta http-equiv=" + "\"Content-Type\" "
						+ "content=\"text/html; charset=utf-8\"/>\n");
				output.write("<h3>");
				output.write(bundle.getString("text.success"));
				output.write("</h3>");
				output.write("<br><a onclick=\"document.location='"
						+ url
						+ "';\" style=\"text-decoration:underline;"
						+ "color:blue;cursor:hand\">");
				output.write(bundle.getString("text.return"));
				output.write("</a></html>");
				output.flush();
			}
		}
		
		// Cleanup runs after the response is sent. Removing the data-set manager makes a repeated
		// post take the multiple-submit path.
		requestWrapper.getSession().removeAttribute(
				"form_listener_back10101" + formID);
		// 移除session中的表单数据访问管理器(清空表单对应的数据集)
		requestWrapper.getSession().removeAttribute(
				"datasetmanager" + requestWrapper.getSession().getId() 
				+ formID);
		// Marks this session's submission of the form as successful.
		FormSubmitStateCmd.setState(sessionID + formID, "true");
	}

}
