/*
 * Starts the form engine and serves rendered forms over HTTP. init resolves the web root, sets up
 * the connection pool, logging and configuration, checks the license and starts scanning the
 * applications directory. It then calls initServlet, which wires data access, the org
 * implementation, optional attachments and the model pool size, and can preload models. The static
 * initialized flag and webroot are shared, so doGet can run initServlet itself when init did not
 * finish. Each GET or POST copies a pooled form model, applies workflow state and privileges,
 * binds data and writes HTML through FormOutput, and destroy releases the pools and stops the
 * scanner.
 */
package com.neusoft.form.engine;

import com.neusoft.form.appmgr.scanner.FormAppScannerListener;
import com.neusoft.form.engine.appproxy.Workflow;
import com.neusoft.form.engine.databind.DataBind;
import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.engine.model.PrivilegePolicies;
import com.neusoft.form.engine.persist.DataAccess;
import com.neusoft.form.engine.persist.FormPersitentManager;
import com.neusoft.form.engine.util.AppManager;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.FormModelPool;
import com.neusoft.form.engine.util.IOUtil;
import com.neusoft.form.engine.util.PrivilegePool;
import com.neusoft.form.engine.util.PropertyDescription;
import com.neusoft.form.org.FormOrgManager;
import com.neusoft.form.protection.CheckLicense;
import com.neusoft.form.protection.ProtectionManager;
import com.neusoft.form.rt.api.FormOnloadHandler;
import com.neusoft.form.rt.api.VariableHandler;
import com.neusoft.unieap.connection.PoolManager;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * 表单引擎主程序初始化Servlet类
 * 
 */
public class FormListener extends HttpServlet {
	
	private static final long serialVersionUID = 3257005466818393145L;	
	
	/**
	 * Set to TRUE only after initServlet returns without throwing, either at the end of init or
	 * lazily in doGet; doGet reads it to decide whether startup must still run.
	 */
	public static Boolean initialized = Boolean.FALSE;
	
	private static Logger logger = Logger.getLogger("UniEAP_Form");
	
	private static java.util.ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");
	
	/**
	 * Twelve hours in milliseconds: 1000*60*60*12 = 43,200,000, passed to CheckLicense as its
	 * check interval.
	 */
	private long checkTimeInterval = 1000*60*60*12;
	
	/**
	 * 缺省的证书文件的存放目录
	 * license和ProtectionManager类配合使用，控制平台使用的有效期
	 */
	private String licenseFolder = "";
	
	/**
	 * 证书文件名
	 * license和ProtectionManager类配合使用，控制平台使用的有效期
	 */
	private String licenseFileName = "";
	
	/**
	 * 版本号
	 */
	private String formVersion = "2.1.10";
	
	/**
	 * Built in init; destroy calls destroy on it only when non-null, which covers init failing
	 * before this line was reached.
	 */
	private CheckLicense checklicense;
	
	/**
	 * Created and started in init; destroy stops it only if it was created.
	 */
	private  FormAppScannerListener fasl ;
	/**
	 * Servlet运行根目录
	 */
	public static String webroot = "";
	
	/**
	 * 初始化应用监听器。
	 * 覆盖Servlet的init方法。
	 * 加载连接池、日志和表单配置，检查证书，启动应用目录扫描并初始化表单引擎；出错时只记录日志。
	 */
	public void init() throws ServletException {		
			//load parameters
		try {
			// getPath always returns a value ending in a separator, so the plain concatenations
			// below yield paths such as webroot + "WEB-INF/conf/...".
			webroot = getPath();
			PoolManager.getInstance().init(webroot + "WEB-INF/conf/unieap/connection");
			DOMConfigurator.configure(webroot + "WEB-INF/classes/log4j.xml");
			Configuration.load(webroot + "WEB-INF/conf/unieap/form/form.properties");
			Configuration.setProperty(Configuration.WEBROOT, webroot);
			// The servlet init parameters privilege, poolsize and preload are copied into
			// Configuration, where initServlet and doGet later read them with the defaults
			// "false", "40" and "false".
			Configuration.setProperty("privilege", getInitParameter("privilege"));	
			Configuration.setProperty("poolsize", getInitParameter("poolsize"));
			Configuration.setProperty("preload", getInitParameter("preload"));
			  licenseFolder = new StringBuffer(webroot).append("WEB-INF/conf/unieap/license").toString();
			  licenseFileName = "unieap.license";
			  checklicense = new CheckLicense(licenseFolder,licenseFileName, checkTimeInterval,formVersion);
			  // The license is checked before scanning and engine startup; if it throws, every
			  // remaining step is skipped by the catch below and initialized stays FALSE.
			  checklicense.check();
			  String scanDir = webroot + "WEB-INF/applications";
			  fasl = new FormAppScannerListener();
			  fasl.init(scanDir);
			  // initServlet turns any failure into a ServletException, which the catch below
			  // swallows, so init itself does not throw and the servlet stays in service with
			  // startup left to doGet.
			  initServlet();
			  initialized = Boolean.TRUE;
		}catch (Exception ex) {
			// Both Exception and Error are logged with a fixed bundle message only, without the
			// cause.
			logger.info(bundle.getString("error.calssloaderfail"));
		}catch (Error er) {
			logger.info(bundle.getString("error.calssloaderfail"));
		}
		// Runs whether or not startup succeeded, so these lines also appear after a failed init.
		logger.info("Form Webroot:" + Configuration.getInstance().getProperty(Configuration.WEBROOT, ""));
		logger.info("Form Org:" + Configuration.getInstance().getProperty("formorg", ""));
		
	}
	
	/**
	 * 初始加载表单DTD文件以及配置文件。
	 * @throws ServletException 当表单引擎启动过程中出现错误时，抛出例外。
	 */
	public static void initServlet() throws ServletException {
		try {
			logger.info(bundle.getString("info.start"));
			// Being static and callable from doGet, this method repeats the logging and property
			// setup and depends on webroot already having been set by init.
			DOMConfigurator.configure(webroot + "WEB-INF/classes/log4j.xml");
			Configuration.load(webroot + "WEB-INF/conf/unieap/form/form.properties");
			Configuration.setProperty(Configuration.WEBROOT, webroot);
			
			PropertyDescription.getInstance().load("/data/palette/form_prop.xml");
			
			String className = Configuration.getInstance().getProperty("datapersistent", ""); 

			/* load data persist */
			DataAccess dataAccess = FormPersitentManager.newDataAccess("com.neusoft.form.engine.persist.DefaultDataAccess");
			// The data access and the form model reader are created from fixed class names; the
			// reader registered here is fetched again under the same name for preloading below.
			dataAccess.initialize();
			FormPersitentManager.createFormReader("com.neusoft.form.engine.persist.DefaultFormModelReader");
			
			/* load org */
			className = Configuration.getInstance().getProperty("formorg", "");
			// formorg is mandatory: a missing or empty value aborts startup, and the outer catch
			// turns it into a ServletException.
			if(className == null || className.equals("")) {
				throw new Exception(bundle.getString("error.argisnull"));
			}
			Configuration.setProperty("formorg", className);
			FormOrgManager.newFormOrg(className);
			
			className = Configuration.getInstance().getProperty("formattachment", "");
			// Attachment support is optional and is created only when formattachment is non-empty.
			if(className != null && !className.equals("")) {
				Configuration.setProperty("formattachment", className);
				FormPersitentManager.createFormAttachments(className);
			}
			
			/* init ResourceCache */
			String poolSize = Configuration.getInstance().getProperty("poolsize", "40");	
			// Pool size defaults to 40; a non-numeric value is logged and leaves 40, and anything
			// above 100 or below 0 is reset to 40, so "150" gives 40 while "0" stays 0.
			int size = 40;
			try {
				size = Integer.parseInt(poolSize);
				if(size>100||size<0) {
					size = 40;
				}
			} catch(Exception ex) {
				logger.error(bundle.getString("error.argiswrong"), ex);
			}
			FormModelPool.getInstance().setMaxSize(size);
			
			//preload forms
			Object model = null;
			String preload = Configuration.getInstance().getProperty("preload", "false");
			if(preload!=null&&preload.equalsIgnoreCase("true")){
				List list = FormPersitentManager.getFormReader("com.neusoft.form.engine.persist.DefaultFormModelReader").getFormIDList();
				String formID = "";
				// Preloading stops at the smaller of the form ID count and the pool size; with 60
				// IDs and size 40, only the first 40 are created and put into the pool.
				for(int i=0;i<list.size()&&i<size;i++) {					
					formID = (String)list.get(i);
					model = FormModelPool.getInstance().create(formID);
					FormModelPool.getInstance().putObject(formID,model);					
				}
			}
			logger.info(bundle.getString("info.startsuccess"));
		} catch (Exception ex) {
			logger.error(bundle.getString("error.startfail") + ex.getMessage(), ex);
			// The full stack is logged, but the rethrown ServletException carries only the message
			// text.
			throw new ServletException(bundle.getString("error.startfail") + ex.getMessage());
		}catch (Error er) {
			logger.error(bundle.getString("error.startfail") + er.getMessage(), er);
			throw new ServletException(bundle.getString("error.startfail") + er.getMessage());
		}
	}
	
	/**
	 * doget方法
	 * @param request 请求对象
	 * @param response 响应对象
	 * @throws ServletException 当doget出现错误的时候，抛出此异常
	 * @throws IOException 当doget的时候出现读写错误，抛出此异常
	 */
	public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
		// Start time for the total-duration debug line at the end of the method.
		long totaltime = System.currentTimeMillis();
		//初始化参数
		FormOutput output = new FormOutput(response.getOutputStream(),request.getSession());
		// Lazy startup: if init did not complete, the first request runs initServlet under this
		// lock, unless Configuration.ISSTARTUP is false, in which case an error page is written
		// and the request ends; a ServletException from initServlet leaves doGet before anything
		// else is written.
		synchronized (initialized) {
			if(!initialized){
				if(!Configuration.ISSTARTUP){
					logger.info(bundle.getString("info.notstart"));
					writeError(output,bundle.getString("info.notstart"));
					output = null;
					return;
				}
				initServlet();
				initialized = Boolean.TRUE;
			}
		}
		response.setContentType("text/html; charset=utf-8");
		response.setHeader("P3P", "CP=CAO PSA OUR");
		String oldEncoding = request.getCharacterEncoding();
		// Parameters are read with ISO-8859-1; the earlier encoding is restored in finally when it
		// was non-empty.
		request.setCharacterEncoding("iso-8859-1");
		FormRequestWrapper requestWrapper = new FormSimpleRequest(request);
		// Sets the context path and creates the per-form session data cache if absent, before that
		// cache is looked up further down.
		formInit(requestWrapper);
		String privilege = Configuration.getInstance().getProperty("privilege", "false");
		String formID = request.getParameter("fid");
		String filter = request.getParameter("filter");
		FormModel model = null;
		DataBind databind = null;
		try {
			// A non-empty licenseExMsg blocks rendering and is shown as the error page instead.
			if(ProtectionManager.licenseExMsg.equals("")){
				if(formID != null && !formID.equals("")) {
					
					model = (FormModel) FormModelPool.getInstance().getObject(formID);
					long time = System.currentTimeMillis();
					// The per-request attributes below are set on the object returned by
					// IOUtil.deepCopy rather than on the one held by FormModelPool.
					model = (FormModel) IOUtil.deepCopy(model);
					model.setAttribute("modeltype","form");
					logger.debug(FormUtil.getMessage("debug.clonetime",new String[]{String.valueOf(System.currentTimeMillis()-time)}));
					// The form posts to the context path plus "/formreceiver", e.g.
					// "/app/formreceiver"; the full request URL with its query string is then kept
					// in the session under a key per form ID.
					model.setAttribute("action",new StringBuffer(request.getContextPath()).append("/formreceiver").toString());
					//put back url to session
					requestWrapper.getSession().setAttribute("form_request_url10001" + formID,
								new StringBuffer(request.getRequestURI()).append("?").append(request.getQueryString()).toString());
					// An optional onload handler named by the model's loadaction attribute is
					// created through AppManager and run with the raw request before workflow
					// state is read.
					Object loadHandler = model.getAttribute("loadaction");
					if(loadHandler != null && !loadHandler.equals("")) {
						FormOnloadHandler handler = (FormOnloadHandler)AppManager.getInstance().create(loadHandler);
						handler.execute(request);
					}
					VariableHandler api = AppManager.getInstance().getVariableAppInstance("com.neusoft.form.engine.appproxy.Workflow");
					api.load(request);
					// A completed workflow forces filter "2", one of the two values
					// processPrivileges accepts when no privilege policy is found.
					boolean readOnly = ((Workflow)api).isCompleted(request);
					if(readOnly){
						filter = "2";
					}
					String userID = request.getParameter("uid");
					String sessionID = request.getSession().getId();
					//check user id
					if(userID!=null && !userID.equals("")) {
						// The user ID is stored in the session under a fixed prefix followed by
						// the session ID.
						request.getSession().setAttribute("form_userid10001@#$%01" + sessionID, userID);
						
						// Privilege processing runs only when the privilege setting is "true", in
						// any letter case.
						if(privilege.equalsIgnoreCase("true")) {
							time = System.currentTimeMillis();
							String prvID = request.getParameter("pv");						
							processPrivileges(model,prvID,formID,userID,filter);
							logger.debug(FormUtil.getMessage("debug.privilegetime",new String[]{String.valueOf(System.currentTimeMillis()-time)}));
						}
						
						// Keyed by "datasetmanager" + session ID + form ID, e.g. session "ABC" and
						// form "f1" give "datasetmanagerABCf1".
						requestWrapper.getSession().setAttribute("datasetmanager" + requestWrapper.getSession().getId() + formID,model.getDataSetManager());

						FormUtil.fetchIndexedValues(model, requestWrapper);
                        FormUtil.fetchData(model, requestWrapper);
						//from form engine to database, or from database to form engine
						time = System.currentTimeMillis();					
						databind = new DataBind(model, requestWrapper,requestWrapper.getParameterMap(),model.getDataSetManager());
						// When the back flag is set, data is bound from the cache; otherwise any
						// existing cache has its files deleted and its pictures reloaded into a
						// per-session temp directory before a fresh query.
						if(request.getSession().getAttribute("form_listener_back10101" + formID) != null) {						
							databind.bindSingleDataFromCache(formID);
						} else {
							FormDataCache cache = (FormDataCache)request.getSession().getAttribute("form_data_cache1001" + formID);
							if(cache != null) {
								cache.deleteDataCachedFiles();
								FormDataUtil.loadPictures(formID, Configuration.getInstance().getProperty(Configuration.WEBROOT, "") + "unieap/pages/form/temp/form_cache/" + request.getSession().getId() + "/");
							}
							databind.query();
						}
						
						
						// List data is queried in both branches, after the single-record binding.
						databind.queryAllList();
						logger.debug(FormUtil.getMessage("debug.databindtime",new String[]{String.valueOf(System.currentTimeMillis()-time)}));
						
						//html print
						time = System.currentTimeMillis();
						output.writeForm(model);
						logger.debug(FormUtil.getMessage("debug.outputtime",new String[]{String.valueOf(System.currentTimeMillis()-time)}));
						
					}else{
						throw new Exception(bundle.getString("error.nouser"));
					}
				}else{
					throw new Exception(bundle.getString("error.noform"));
				}
				
			}else{
				writeError(output,ProtectionManager.licenseExMsg);
				return;
			}
		} catch(Exception ex) {
			// A short HTML paragraph with the message is written and flushed first, then
			// writeError appends the full error page to the same output.
			String msg = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/><p>" + bundle.getString("error.title") + ex.getMessage() + "</p>";
			output.writeString(msg);
			output.flush();
			logger.error(bundle.getString("error.title"), ex);
			logger.error(bundle.getString("error.title"), ex);
			writeError(output,ex.getMessage());
		} catch(Error er) {		
			// Errors are only logged; nothing is written to the response.
			logger.error(bundle.getString("error.title"), er);
		} finally {
			model = null;
			databind = null;		
			// Removing the back flag limits cache binding to the single request that follows it
			// being set.
			request.getSession().removeAttribute("form_listener_back10101" + formID);
			if(oldEncoding!=null && !oldEncoding.equals("")) {
				request.setCharacterEncoding(oldEncoding);
			}
			output = null;			
		}
		logger.debug(FormUtil.getMessage("debug.alltime",new String[]{String.valueOf(System.currentTimeMillis()-totaltime)}));
	}

	/**
	 * dopost方法
	 * @param request 请求对象
	 * @param response 响应对象
	 * @throws ServletException 当dopost出现错误的时候，抛出此异常
	 * @throws IOException 当dopost的时候出现读写错误，抛出此异常
	 */
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
		// POST requests are handled exactly like GET.
		doGet(request, response);
	}
	
	/**
	 * destroy方法
	 * 释放连接池、证书检查、表单模型池和权限池，并停止应用目录扫描
	 */
	public void destroy(){
		// One try covers every release step, so a failure in one skips the ones after it and only
		// prints the stack trace.
		try{
			PoolManager.getInstance().releaseAll();
			if(checklicense!=null){
				checklicense.destroy();
			}
			FormModelPool.getInstance().release();
			PrivilegePool.getInstance().release();
			if(fasl !=null){
				fasl.stop();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 写错误信息到客户端浏览器的方法
	 * @param output FormOutput对象
	 * @param error 传入的错误信息
	 * @throws IOException 当写表单或者错误信息的时候出现读写错误，抛出此异常
	 */
	public void writeError(FormOutput output, String error) throws java.io.IOException {
		// The page shows a heading and a button that toggles the error paragraph: the counter i
		// being even makes it visible and switches the label to the hide text, odd hides it again.
		String msg = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n<script type=\"text/javascript\">\nvar i=0;\nfunction showmessage() {\n"
			+ "if(i%2==0){document.getElementsByName('info')[0].style.visibility='visible';document.getElementsByName('message')[0].value='"
			+ bundle.getString("text.hiddemessage") + "';}"
			+ "else {document.getElementsB" + "yName('info')[0].style.visibility='hidden';"
			+ "document.getElementsByName('message')[0].value='" + bundle.getString("text.viewmessage") + "';"
			+ "}\ti++;}" + "</script></head><body>"
	        + "<h4>" + bundle.getString("text.loaderror") + "</h4>" + "<input type=\"button\" name=\"message\" value=\"" + bundle.getString("text.viewmessage") + "\" onclick=\"showmessage()\""
			+ "style=\"text-decoration:underline;color:blue;cursor:hand;font-size:12px;border:none;background-color: white\">"
			+ "</input>" + "<br>"
			+ "<p id='info' " + "style=\"visibility='hidden';font-size:12px;\">" + error + "</p></body></html>";
		output.writeString(msg);
		output.flush();
	}
	
	/**
	 * Creates the FormDataCache only once per form ID per session; a request without fid skips it.
	 */
	private void formInit(FormRequestWrapper request) {
		String contentPath = request.getHttpRequest().getContextPath();
		Configuration.setProperty(Configuration.CONTEXT_PATH, contentPath);
		String formID = request.getParameter("fid");
		if(formID != null && request.getSession().getAttribute("form_data_cache1001" + formID) == null) {
			FormDataCache dataCache = new FormDataCache(request, formID);
			request.getSession().setAttribute("form_data_cache1001" + formID, dataCache);		
		}
	}
	
	private void processPrivileges(FormModel model,String prvID,String formID,String userID,String filter) throws Exception{
		PrivilegePolicies privileges = null;
		if(prvID != null && !prvID.equals("")) {
			// Policies are keyed by prvID + "@_@" + formID, e.g. pv "p1" and fid "f1" give
			// "p1@_@f1"; a missing policy is allowed only for filter "1" or "2", and an empty pv
			// passes null policies on.
			privileges = (PrivilegePolicies)PrivilegePool.getInstance().getObject(prvID + "@_@" + formID);
			if(privileges == null && !"1".equalsIgnoreCase(filter)  && !"2".equalsIgnoreCase(filter)) {
				throw new Exception(bundle.getString("error.noprivilege"));
			}			
		}		
		FormUtil.processPrivilege(model, privileges, userID, filter);
	}
	
	/**
	 * getRealPath returns null when the application has no filesystem path; that becomes "", and a
	 * separator is appended when missing, so "" gives "/" and "C:\app" gives "C:\app/".
	 */
	private String getPath(){
		String contentPath = getServletContext().getRealPath("/");
		if(contentPath==null){
			contentPath = "";
		}
		if(!contentPath.endsWith("/")&&!contentPath.endsWith("\\")){
			contentPath = contentPath + "/";
		}
		return contentPath;
	}
}
