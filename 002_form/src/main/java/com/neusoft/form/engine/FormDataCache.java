/*
 * Saves a submitted form's request parameters to an XML file under the web root, one directory per
 * session, and deletes that directory when the object is unbound from its session. The constructor
 * works out the file path and creates the directories, unless the session already holds the
 * attribute named "form_listener_back10101" plus the form ID. In that case the path stays null,
 * and the store and delete methods return without doing anything. storeDataToCacheFile rewrites
 * the file on each submit, and valueUnbound and deleteDataCachedFiles find the directory from the
 * same path field.
 */
package com.neusoft.form.engine;

import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.ConvertionUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.log4j.Logger;

/**
 * <pre>
 * 表单数据缓存 作为session绑定对象
 * </pre>
 */
public class FormDataCache implements HttpSessionBindingListener{

	/**
	 * 文件存储路径
	 */
	private String catchFilePath;

	/**
	 * 存储Session的ID
	 */
	private String sessionId;

	/**
	 * 记录日志信息
	 */
	private static Logger logger = Logger.getLogger("UniEAP_Form");
	
	private static ResourceBundle bundle=ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");
	
	/**
	 * 缓存路径
	 */
	private static final String cache_filepath="unieap/pages/form/temp/form_cache";	
	
	/**
	 * 表单ID
	 */
	private String formID;

	/**
	 * 构造方法 初始化数据缓存
	 * 
	 * @param request
	 *        FormRequestWrapper
	 * @param formID
	 *        表单ID
	 */
	public FormDataCache(FormRequestWrapper request,String formID) {
		this.formID=formID;
		init(request);
	}

	/**
	 * 初始化对象，获取存储文件路径和Session的ID
	 * 
	 * @param request
	 *        FormRequestWrapper
	 */
	private void init(FormRequestWrapper request) {
		if(request.getSession().getAttribute("form_listener_back10101"+formID)!=null){
			return;//缓存已存在，直接返回
		}
		// The web root defaults to "/" when the property is absent. For example, root "/srv/app/",
		// session "ABC" and form "a:b" give
		// "/srv/app/unieap/pages/form/temp/form_cache/ABC/a_b.xml", because colons become
		// underscores.
		String filepath = Configuration.getInstance().getProperty(
				Configuration.WEBROOT, "/");
		sessionId = request.getSession().getId();
		catchFilePath = filepath + cache_filepath + "/" + sessionId + "/" + formID.replaceAll(":", "_")
				+ ".xml";
		File cachDir = new File(filepath + cache_filepath + "/");
		if (!cachDir.exists()) {
			cachDir.mkdirs();
		}
		File filedir = new File(filepath + cache_filepath + "/" + sessionId
				+ "/");
		if (!filedir.exists()) {
			filedir.mkdirs();
		}
		// Busy-waits for at most about 1000 ms until the session directory exists after mkdirs.
		long time = System.currentTimeMillis();
		while (!filedir.exists() && System.currentTimeMillis() - time <= 1000)
			;
	}

	/**
	 * 获取文件存储地址
	 * 
	 * @return 文件存储地址
	 */
	public String getCachePath() {
		return catchFilePath;
	}

	/**
	 * valueBound方法，为实现HttpSessionBindingListener接口业务类的方法
	 * 
	 * @see javax.servlet.http.HttpSessionBindingListener#valueBound(javax.servlet.http.HttpSessionBindingEvent)
	 */
	public void valueBound(HttpSessionBindingEvent event) {
	}

	/**
	 * valueUnbound方法，为实现HttpSessionBindingListener接口业务类的方法。
	 * <p>
	 * 若无法获取Session，或Session的ID与本对象存储的ID相同，则删除数据缓存目录。否则，获取Session的
	 * 创建时间，如果抛出异常，说明session已经失效，删除数据缓存目录。
	 * 
	 * @param event
	 *        HttpSessionBindingEvent
	 * 
	 * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(javax.servlet.http.HttpSessionBindingEvent)
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		// A failure to get the session is logged, and the method then goes on as if there were no
		// session, so the directory is deleted.
		HttpSession session = null;
		try {
			session = event.getSession();
		} catch (Exception e) {
			logger.error(bundle.getString("error.title"), e);
		}
		if (session == null) {
			deleteDataCacheDir();
			return;
		}
		if (sessionId.equals(session.getId())) {
			deleteDataCacheDir();
		} else {
			// The value of getCreationTime is not used; the call only checks whether the session
			// is still valid, and a valid session keeps its directory.
			try {
				long time = session.getCreationTime();
			} catch (IllegalStateException ise) { // session已失效时getCreationTime抛出异常
				deleteDataCacheDir();
			}
		}
	}

	/**
	 * 删除filedDir所在目录下所有文件，然后删除该目录
	 */
	private void deleteDataCacheDir() {
		String path = getCachePath();
		if (path == null || path.equals("")) {
			return;
		}
		// Cuts off the file name to get the session directory, e.g. ".../form_cache/ABC/a_b.xml"
		// becomes ".../form_cache/ABC/". The path always contains "/" because init builds it with
		// slashes.
		String filedDir = path.substring(0, path.lastIndexOf("/"));
		if (!filedDir.endsWith("/") && !filedDir.endsWith("\\")) {
			filedDir = filedDir + "/";
		}
		File fileDir = new File(filedDir);
		if (fileDir.exists()) {
			// Only the directory's direct entries are removed before the directory itself, and the
			// results of delete are not checked.
			File files[] = fileDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
			fileDir.delete();
		}
	}

	/**
	 * 删除filedDir所在目录下所有文件
	 */
	public void deleteDataCachedFiles() {
		// Empties the whole session directory but keeps it, so cache files of other forms in the
		// same session are removed too.
		String path = getCachePath();
		if (path == null || path.equals("")) {
			return;
		}
		String filedDir = path.substring(0, path.lastIndexOf("/"));
		if (!filedDir.endsWith("/") && !filedDir.endsWith("\\")) {
			filedDir = filedDir + "/";
		}
		File fileDir = new File(filedDir);
		if (fileDir.exists()) {
			File files[] = fileDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	/**
	 * 存储表单数据，在表单提交时调用
	 * 
	 * @param request
	 *        FormRequestWrapper
	 * @param model
	 *        FormModel
	 * @exception Exception
	 */
	public void storeDataToCacheFile(FormRequestWrapper request, FormModel model)
			throws Exception {

		FileOutputStream out_file=null;
		OutputStreamWriter out=null;
		try {
			String fileName = getCachePath();
			if (fileName == null || fileName.equals("")) {
				return;
			}
			logger.info(bundle.getString("info.filestorestart"));
			long time = System.currentTimeMillis();
			// FileOutputStream truncates an existing file, so each store replaces the previous
			// content.
			File file = new File(catchFilePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			out_file = new FileOutputStream(file);
			out=new OutputStreamWriter(out_file,"utf-8");
			out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			out.write("<formdata fid=\"" + model.getAttribute("id") + "\">\n");
			Enumeration names = request.getParameterNames();
			String paramName = "";
			String value = "";
			while (names.hasMoreElements()) {
				paramName = (String) names.nextElement();
				// The fid and uid parameters are skipped whatever their case, and names that fail
				// isXmlName are dropped so every written tag stays well formed.
				if (paramName.equalsIgnoreCase("fid")) {
					continue;
				}
				if (paramName.equalsIgnoreCase("uid")) {
					continue;
				}
				if (!isXmlName(paramName)) {
					continue;
				}
				// getParameter gives only the first value of a parameter with several values, and
				// the value is escaped before it is written.
				value = request.getParameter(paramName);
				out.write("    <" + paramName 
						  + ">" + ConvertionUtil.escape(value) + "</" + paramName + ">\n");
			}
			out.write("</formdata>");
			out.flush();
			logger.debug(FormUtil.getMessage("debug.storetime",
						new String[] { (System.currentTimeMillis() - time) + "" }));
		} catch (FileNotFoundException e) {
			logger.error(e);
			return;
		}catch(UnsupportedEncodingException e){
			logger.error(e);
		}finally{
			if(out_file!=null){
				out_file.close();
			}
			if(out!=null){
				out.close();
			}
		}
	}

	/**
	 * 判断字符串是否可作为XML元素名
	 */
	private static boolean isXmlName(String name) {
		// Accepts a letter, '_' or ':' first, then letters, digits, '_', ':', '-' or '.'; for
		// example "user.name" passes while "1name" and "a b" fail. Character.isLetter also accepts
		// non-ASCII letters.
		if (name == null || name.length() == 0) {
			return false;
		}
		char first = name.charAt(0);
		if (!Character.isLetter(first) && first != '_' && first != ':') {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != ':'
					&& c != '-' && c != '.') {
				return false;
			}
		}
		return true;
	}
}
