/*
 * Parses a multipart request once, in the constructor, into a table from parameter name to a
 * Vector of values. The parameter methods then answer from that table instead of the wrapped
 * request. Body fields come first, in arrival order, then query-string values are appended under
 * the same names, so getParameter returns the body value when both exist. A file field's value is
 * the client file name, and with saveFiles non-empty uploads are written into the session's cache
 * folder, named after the field.
 */
package com.neusoft.form.engine;

import com.neusoft.form.engine.util.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 * 文件上传(multipart/form-data)请求的包裹类.
 * 请求体中的表单域作为参数，参数值为Vector；地址栏中的参数一并加入.
 * 上传文件的参数值为客户端的文件名，需要保存时文件存为表单缓存目录下以域名命名的文件：
 * WEBROOT/unieap/pages/form/temp/form_cache/[sessionId]/[域名]，数据绑定从这里读取.
 */
public class FormMultipleRequest extends HttpServletRequestWrapper implements FormRequestWrapper {

	/**
	 * 参数表，key : 参数名  value : 参数值的Vector
	 */
	private Hashtable parameters = new Hashtable();

	/**
	 * 构造方法，解析请求体
	 * @param request http请求对象
	 * @param saveFiles 是否把上传文件存入表单缓存目录
	 * @throws Exception 解析或保存出错
	 */
	public FormMultipleRequest(HttpServletRequest request, boolean saveFiles) throws Exception {
		super(request);
		// 表单域按请求的编码解码，未指定编码时按servlet缺省的iso-8859-1
		String encoding = request.getCharacterEncoding();
		if (encoding == null) {
			encoding = "iso-8859-1";
		}
		// getSession() creates a session when there is none, so the cache folder always has a
		// session ID to use.
		File cacheDir = new File(Configuration.getInstance().getProperty(Configuration.WEBROOT, "")
				+ "unieap/pages/form/temp/form_cache/" + request.getSession().getId());
		ServletFileUpload upload = new ServletFileUpload();
		upload.setHeaderEncoding(encoding);
		// The streaming iterator reads the body in order, so each item's stream must be used
		// before moving on.
		FileItemIterator items = upload.getItemIterator(request);
		FileItemStream item = null;
		InputStream in = null;
		while (items.hasNext()) {
			item = items.next();
			in = item.openStream();
			if (item.isFormField()) {
				// The field value is read and decoded with the request encoding.
				addParameter(item.getFieldName(), Streams.asString(in, encoding));
				continue;
			}
			// The file name is recorded even when nothing is saved, so an empty file field still
			// appears, with an empty value.
			addParameter(item.getFieldName(), item.getName());
			// 没有选择文件时不保存
			if (saveFiles && item.getName() != null && !item.getName().equals("")) {
				// The folder is only created once there is a file to write.
				cacheDir.mkdirs();
				// The true flag makes Streams.copy close the file output stream; a second file
				// field with the same name overwrites the same file.
				Streams.copy(in, new FileOutputStream(new File(cacheDir, item.getFieldName())), true);
			}
		}
		// 地址栏中的参数
		Map queryParameters = request.getParameterMap();
		Iterator names = queryParameters.keySet().iterator();
		String name = null;
		String[] values = null;
		while (names.hasNext()) {
			name = (String) names.next();
			values = (String[]) queryParameters.get(name);
			for (int i = 0; i < values.length; i++) {
				addParameter(name, values[i]);
			}
		}
	}

	private void addParameter(String name, String value) {
		// Creates the Vector on first use of a name; later values are appended, keeping
		// duplicates.
		Vector values = (Vector) parameters.get(name);
		if (values == null) {
			values = new Vector();
			parameters.put(name, values);
		}
		values.add(value);
	}

	public String getParameter(String name) {
		Vector values = (Vector) parameters.get(name);
		if (values == null) {
			return null;
		}
		// Only the first value is returned, which is the body value when the name occurs in both
		// body and query string.
		return (String) values.firstElement();
	}

	public Enumeration getParameterNames() {
		return parameters.keys();
	}

	public String[] getParameterValues(String name) {
		Vector values = (Vector) parameters.get(name);
		if (values == null) {
			return null;
		}
		String[] result = new String[values.size()];
		values.toArray(result);
		return result;
	}

	/**
	 * 取得全部参数.
	 * @return 参数表，参数值为Vector
	 */
	public Map getParameterMap() {
		// Values here are Vectors, not the String arrays of the servlet contract, so callers must
		// cast to Vector.
		return parameters;
	}

	/**
	 * 取得http请求对象.
	 * @return 被包裹的http请求对象
	 */
	public HttpServletRequest getHttpRequest() {
		return (HttpServletRequest) getRequest();
	}
}
