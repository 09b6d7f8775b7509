/*
 * Servlet that starts the form engine and renders forms as HTML. init resolves the web root and
 * loads connection pools, log4j and form.properties. It copies servlet init parameters into
 * Configuration, runs the license check, starts the application scanner and then calls
 * initServlet, which sets up persistence, the org implementation, attachments, the model pool size
 * and optional preloading. Each GET or POST first makes sure startup has finished. It then copies
 * the pooled FormModel for the fid parameter, applies workflow and privilege rules, binds data
 * from the session cache or the database, and writes the form through FormOutput. State is shared
 * through static fields, Configuration and session attributes keyed by form ID.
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
	 * Set to TRUE only after init, or a later doGet, has run initServlet without error; doGet
	 * checks it on each request so that a failed startup can be retried.
	 */
	public static Boolean initialized = Boolean.FALSE;
	
	private static Logger logger = Logger.getLogger("UniEAP_Form");
	
	/**
	 * Supplies every log message and error text used below, looked up by key.
	 */
	private static java.util.ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");
	
	/**
	 * Interval passed to CheckLicense, in milliseconds: 1000*60*60*12 = 43,200,000, which is 12
	 * hours.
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
	 * Created in init and released in destroy; it stays null if init fails before reaching it.
	 */
	private CheckLicense checklicense;
	
	/**
	 * Scans WEB-INF/applications; it is started in init and stopped in destroy, and destroy skips
	 * it when it is null.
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
			// getPath always ends the root with a separator, so each relative path appended below
			// joins cleanly.
			webroot = getPath();
			PoolManager.getInstance().init(new StringBuffer(webroot).append("WEB-INF/conf/unieap/connection").toString());
			DOMConfigurator.configure(new StringBuffer(webroot).append("WEB-INF/classes/log4j.xml").toString());
			Configuration.load(new StringBuffer(webroot).append("WEB-INF/conf/unieap/form/form.properties").toString());
			Configuration.setProperty(Configuration.WEBROOT, webroot);
			// These init parameters are written into Configuration after the file is loaded;
			// initServlet and doGet read them back from there.
			Configuration.setProperty("privilege", getInitParameter("privilege"));	
			Configuration.setProperty("poolsize", getInitParameter("poolsize"));
			Configuration.setProperty("preload", getInitParameter("preload"));
			  licenseFolder = new StringBuffer(webroot).append("WEB-INF/conf/unieap/license").toString();
			  licenseFileName = "unieap.license";
			  checklicense = new CheckLicense(licenseFolder,licenseFileName, checkTimeInterval,formVersion);
			  // The license is checked once here; the same object is later given to destroy.
			  checklicense.check();
			  String scanDir = new StringBuffer(webroot).append("WEB-INF/applications").toString();
			  fasl = new FormAppScannerListener();
			  fasl.init(scanDir);
			  // initServlet loads log4j and the properties again because doGet can also call it on
			  // its own.
			  initServlet();
			  // Reached only if every step above succeeded; any Exception or Error is just logged,
			  // which leaves initialized FALSE so that doGet retries startup.
			  initialized = Boolean.TRUE;
		}catch (Exception ex) {
			logger.info(bundle.getString("error.calssloaderfail"));
		}catch (Error er) {
			logger.info(bundle.getString("error.calssloaderfail"));
		}
		// Logged whether or not startup succeeded; the value comes from Configuration, not from
		// the static field.
		logger.info(new StringBuffer("Form Webroot:").append(Configuration.getInstance().getProperty(Configuration.WEBROOT, "")).toString());
		logger.info(new StringBuffer("Form Org:").append(Configuration.getInstance().getProperty("formorg", "")).toString());
		
	}
	
	/**
	 * 初始加载表单DTD文件以及配置文件。
	 * @throws ServletException 当表单引擎启动过程中出现错误时，抛出例外。
	 */
	public static void initServlet() throws ServletException {
		// Every Exception or Error below is logged and rethrown as a ServletException, so a caller
		// in doGet sees the startup failure.
		try {
			logger.info(bundle.getString("info.start"));
			DOMConfigurator.configure(new StringBuffer(webroot).append("WEB-INF/classes/log4j.xml").toString());
			Configuration.load(new StringBuffer(webroot).append("WEB-INF/conf/unieap/form/form.properties").toString());
			Configuration.setProperty(Configuration.WEBROOT, webroot);
			
			// Property descriptions for the palette are loaded before persistence is set up.
			PropertyDescription.getInstance().load("/data/palette/form_prop.xml");
			
			String dxpclass = Configuration.getInstance().getProperty("datapersistent", ""); 

			/* load data persist */
			DataAccess dxp = FormPersitentManager.newDataAccess("com.neusoft.form.engine.persist.DefaultDataAccess");
			// The data access is initialized before the form reader is created, and both use the
			// default implementations named here.
			dxp.initialize();
			FormPersitentManager.createFormReader("com.neusoft.form.engine.persist.DefaultFormModelReader");
			
			/* load org */
			dxpclass = Configuration.getInstance().getProperty("formorg", "");
			// formorg is required: a missing or empty value stops startup with error.argisnull.
			if(dxpclass == null || dxpclass.equals("")) {
				throw new Exception(bundle.getString("error.argisnull"));
			}
			Configuration.setProperty("formorg", dxpclass);
			FormOrgManager.newFormOrg(dxpclass);
			
			dxpclass = Configuration.getInstance().getProperty("formattachment", "");
			// Attachments are optional and are set up only when the property is non-empty.
			if(dxpclass != null && !dxpclass.equals("")) {
				Configuration.setProperty("formattachment", dxpclass);
				FormPersitentManager.createFormAttachments(dxpclass);
			}
			
			/* init ResourceCache */
			String poolSize = Configuration.getInstance().getProperty("poolsize", "40");	
			// The default is 40, and a value outside 0..100 also falls back to 40; for example
			// "150" gives 40, and "abc" fails to parse, is logged and keeps 40.
			int size = 40;
			try {
				size = Integer.parseInt(poolSize);
				if(size>100||size<0) {
					size = 40;
				}
			} catch(Exception ex) {
				logger.error(bundle.getString("error.argiswrong"), ex);
			}
			// The pool limit is set before preloading, so preloading can never exceed it.
			FormModelPool.getInstance().setMaxSize(size);
			
			//preload forms
			Object model = null;
			String preload = Configuration.getInstance().getProperty("preload", "false");
			// Preloading runs only when the value is "true", in any letter case.
			if(preload!=null&&preload.equalsIgnoreCase("true")){
				List list = FormPersitentManager.getFormReader("com.neusoft.form.engine.persist.DefaultFormModelReader").getFormIDList();
				String formID = "";
				// Loads at most size forms in list order; with a size of 40 and 100 form IDs, only
				// the first 40 are created and pooled.
				for(int i=0;i<list.size()&&i<size;i++) {					
					formID = (String)list.get(i);
					model = FormModelPool.getInstance().create(formID);
					FormModelPool.getInstance().putObject(formID,model);					
				}
			}
			logger.info(bundle.getString("info.startsuccess"));
		} catch (Exception ex) {
			logger.error(new StringBuffer(bundle.getString("error.startfail")).append(ex.getMessage()).toString(), ex);
			throw new ServletException(new StringBuffer(bundle.getString("error.startfail")).append(ex.getMessage()).toString());
		}catch (Error er) {
			logger.error(new StringBuffer(bundle.getString("error.startfail")).append(er.getMessage()).toString(), er);
			throw new ServletException(new StringBuffer(bundle.getString("error.startfail")).append(er.getMessage()).toString());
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
		// Start time of the whole request, logged at the end as debug.alltime.
		long totaltime = System.currentTimeMillis();
		//初始化参数
		FormOutput output = new FormOutput(response.getOutputStream(),request.getSession());
		// Startup is completed lazily here when init failed; the check and initServlet run inside
		// this block.
		synchronized (initialized) {
			if(!initialized){
				// When Configuration reports that the engine did not start, the client gets an
				// error page and nothing else runs.
				if(!Configuration.ISSTARTUP){
					logger.info(bundle.getString("info.notstart"));
					writeError(output,bundle.getString("info.notstart"));
					output = null;
					return;
				}
				// A failure here leaves doGet as a ServletException, before any response header is
				// set.
				initServlet();
				initialized = Boolean.TRUE;
			}
		}
		response.setContentType("text/html; charset=utf-8");
		response.setHeader("P3P", "CP=CAO PSA OUR");
		String oldEncoding = request.getCharacterEncoding();
		// Request parameters are read as ISO-8859-1; the earlier encoding is restored in finally
		// when it was non-empty.
		request.setCharacterEncoding("iso-8859-1");
		FormRequestWrapper requestWrapper = new FormSimpleRequest(request);
		// formInit records the context path and stores a FormDataCache in the session on the first
		// visit to a form.
		formInit(requestWrapper);
		String privilege = Configuration.getInstance().getProperty("privilege", "false");
		String formID = request.getParameter("fid");
		String filter = request.getParameter("filter");
		FormModel model = null;
		DataBind databind = null;
		try {
			// A non-empty licenseExMsg means the license check failed, and its text becomes the
			// whole response.
			if(ProtectionManager.licenseExMsg.equals("")){
				if(formID != null && !formID.equals("")) {
					
					// Pooled models are shared between requests, so each one is deep-copied before
					// any per-request attribute or privilege change.
					model = (FormModel) FormModelPool.getInstance().getObject(formID);
					long time = System.currentTimeMillis();
					model = (FormModel) IOUtil.deepCopy(model);
					model.setAttribute("modeltype","form");
					logger.debug(FormUtil.getMessage("debug.clonetime",new String[]{new StringBuffer().append(System.currentTimeMillis()-time).toString()}));
					// Form submissions are sent to /formreceiver under the current context path.
					model.setAttribute("action",new StringBuffer(request.getContextPath()).append("/formreceiver").toString());
					//put back url to session
					requestWrapper.getSession().setAttribute(new StringBuffer("form_request_url10001").append(formID).toString(),
								new StringBuffer(request.getRequestURI()).append("?").append(request.getQueryString()).toString());
					// The request URL has just been saved in the session for this form; an
					// optional loadaction names a FormOnloadHandler, which AppManager creates and
					// runs before data binding.
					Object loadHandler = model.getAttribute("loadaction");
					if(loadHandler != null && !loadHandler.equals("")) {
						FormOnloadHandler handler = (FormOnloadHandler)AppManager.getInstance().create(loadHandler);
						handler.execute(request);
					}
					VariableHandler api = AppManager.getInstance().getVariableAppInstance("com.neusoft.form.engine.appproxy.Workflow");
					api.load(request);
					// A completed workflow forces filter "2", which shows the form read-only and
					// also lets processPrivileges go on without a policy.
					boolean readOnly = ((Workflow)api).isCompleted(request);
					if(readOnly){
						filter = "2";
					}
					String userID = request.getParameter("uid");
					String sessionID = request.getSession().getId();
					//check user id
					if(userID!=null && !userID.equals("")) {
						// The user ID is stored under a key that includes the session ID; when uid
						// is missing, the request fails with error.nouser.
						request.getSession().setAttribute(new StringBuffer("form_userid10001@#$%01").append(sessionID).toString(), userID);
						
						// Privileges are applied only when the privilege setting is "true", in any
						// letter case.
						if(privilege.equalsIgnoreCase("true")) {
							time = System.currentTimeMillis();
							String prvID = request.getParameter("pv");						
							processPrivileges(model,prvID,formID,userID,filter);
							logger.debug(FormUtil.getMessage("debug.privilegetime",new String[]{new StringBuffer().append(System.currentTimeMillis()-time).toString()}));
						}
						
						// The data set manager is stored in the session under a key made of the
						// session ID and the form ID.
						requestWrapper.getSession().setAttribute(new StringBuffer("datasetmanager").append(requestWrapper.getSession().getId()).append(formID).toString(),model.getDataSetManager());

						FormUtil.fetchIndexedValues(model, requestWrapper);
                        FormUtil.fetchData(model, requestWrapper);
						//from form engine to database, or from database to form engine
						time = System.currentTimeMillis();					
						databind = new DataBind(model, requestWrapper,requestWrapper.getParameterMap(),model.getDataSetManager());
						// A "back" marker in the session means the data comes from the session
						// cache; finally removes it, so it applies to a single request.
						if(request.getSession().getAttribute(new StringBuffer("form_listener_back10101").append(formID).toString()) != null) {						
							databind.bindSingleDataFromCache(formID);
						} else {
							FormDataCache cache = (FormDataCache)request.getSession().getAttribute(new StringBuffer("form_data_cache1001").append(formID).toString());
							// On a fresh load, cached files from an earlier visit are deleted and
							// pictures are reloaded into this session's temp folder before the
							// database query.
							if(cache != null) {
								cache.deleteDataCachedFiles();
								FormDataUtil.loadPictures(formID, new StringBuffer(Configuration.getInstance().getProperty(Configuration.WEBROOT, "")).append("unieap/pages/form/temp/form_cache/").append(request.getSession().getId()).append("/").toString());
							}
							databind.query();
						}
						
						
						// List data is queried in both branches, after the single record is bound.
						databind.queryAllList();
						logger.debug(FormUtil.getMessage("debug.databindtime",new String[]{new StringBuffer().append(System.currentTimeMillis()-time).toString()}));
						
						//html print
						time = System.currentTimeMillis();
						// The form is written and flushed only after binding has completed.
						output.writeForm(model);
						logger.debug(FormUtil.getMessage("debug.outputtime",new String[]{new StringBuffer().append(System.currentTimeMillis()-time).toString()}));
						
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
			// On failure, a short message is written and flushed, and then the full writeError
			// page follows in the same response.
			String msg = new StringBuffer("<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/><p>").append(bundle.getString("error.title")).append(ex.getMessage()).append("</p>").toString();
			output.writeString(msg);
			output.flush();
			logger.error(bundle.getString("error.title"), ex);
			logger.error(bundle.getString("error.title"), ex);
			writeError(output,ex.getMessage());
		} catch(Error er) {		
			// An Error is only logged, and no error text reaches the client.
			logger.error(bundle.getString("error.title"), er);
		} finally {
			model = null;
			databind = null;		
			// Clears the "back" marker even on failure, so the next load queries the database
			// again.
			request.getSession().removeAttribute(new StringBuffer("form_listener_back10101").append(formID).toString());
			if(oldEncoding!=null && !oldEncoding.equals("")) {
				request.setCharacterEncoding(oldEncoding);
			}
			output = null;			
		}
		logger.debug(FormUtil.getMessage("debug.alltime",new String[]{new StringBuffer().append(System.currentTimeMillis()-totaltime).toString()}));
	}

	/**
	 * dopost方法
	 * @param request 请求对象
	 * @param response 响应对象
	 * @throws ServletException 当dopost出现错误的时候，抛出此异常
	 * @throws IOException 当dopost的时候出现读写错误，抛出此异常
	 */
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
		// A POST is handled exactly like a GET.
		doGet(request, response);
	}
	
	/**
	 * destroy方法
	 * 释放连接池、证书检查、表单模型池和权限池，并停止应用目录扫描
	 */
	public void destroy(){
		// The release steps run in this order; an exception stops the remaining steps and is only
		// printed.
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
		// Builds a page whose error paragraph starts hidden; the button toggles it, and i counts
		// clicks, so an even count shows it and an odd count hides it, with the button label
		// switching to match.
		String msg = new StringBuffer("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n<script type=\"text/javascript\">\nvar i=0;\nfunction showmessage() {\n")
			.append("if(i%2==0){document.getElementsByName('info')[0].style.visibility='visible';document.getElementsByName('message')[0].value='")
			.append(bundle.getString("text.hiddemessage")).append("';}")
			.append("else {document.getElementsB").append("yName('info')[0].style.visibility='hidden';")
			.append("document.getElementsByName('message')[0].value='").append(bundle.getString("text.viewmessage")).append("';")
			.append("}\ti++;}").append("</script></head><body>")
	        .append("<h4>").append(bundle.getString("text.loaderror")).append("</h4>").append("<input type=\"button\" name=\"message\" value=\"").append(bundle.getString("text.viewmessage")).append("\" onclick=\"showmessage()\"")
			.append("style=\"text-decoration:underline;color:blue;cursor:hand;font-size:12px;border:none;background-color: white\">")
			.append("</input>").append("<br>")
			.append("<p id='info' ").append("style=\"visibility='hidden';font-size:12px;\">").append(error).append("</p></body></html>")
			.toString();
		output.writeString(msg);
		output.flush();
	}
	
	/**
	 * Called on each request before the form is loaded; it sets the shared context path each time.
	 */
	private void formInit(FormRequestWrapper request) {
		String contentPath = request.getHttpRequest().getContextPath();
		Configuration.setProperty(Configuration.CONTEXT_PATH, contentPath);
		String formID = request.getParameter("fid");
		// A cache is created only when fid is present and none is stored yet, so later visits in
		// the same session reuse the existing cache.
		if(formID != null && request.getSession().getAttribute(new StringBuffer("form_data_cache1001").append(formID).toString()) == null) {
			FormDataCache dataCache = new FormDataCache(request, formID);
			request.getSession().setAttribute(new StringBuffer("form_data_cache1001").append(formID).toString(), dataCache);		
		}
	}
	
	private void processPrivileges(FormModel model,String prvID,String formID,String userID,String filter) throws Exception{
		PrivilegePolicies privileges = null;
		// Without pv, privileges stays null and is passed on as it is.
		if(prvID != null && !prvID.equals("")) {
			// The pool key is the privilege ID, "@_@" and the form ID; for example pv "p1" with
			// fid "f9" gives "p1@_@f9".
			privileges = (PrivilegePolicies)PrivilegePool.getInstance().getObject(new StringBuffer(prvID).append("@_@").append(formID).toString());
			// When pv is given but no policy is pooled, only filter "1" or "2" lets processing go
			// on with a null policy; any other filter fails with error.noprivilege.
			if(privileges == null && !"1".equalsIgnoreCase(filter)  && !"2".equalsIgnoreCase(filter)) {
				throw new Exception(bundle.getString("error.noprivilege"));
			}			
		}		
		FormUtil.processPrivilege(model, privileges, userID, filter);
	}
	
	private String getPath(){
		String contentPath = getServletContext().getRealPath("/");
		// getRealPath returns null when the context cannot be mapped to a real path; the empty
		// string then becomes "/".
		if(contentPath==null){
			contentPath = "";
		}
		// Adds a separator only when the path ends with neither kind; for example "/opt/app"
		// becomes "/opt/app/", while "C:\app\" stays as it is.
		if(!contentPath.endsWith("/")&&!contentPath.endsWith("\\")){
			contentPath = new StringBuffer(contentPath).append("/").toString();
		}
		return contentPath;
	}
}
