/*
 * Handles a grid save request: SaveGridData rewrites the posted XML into a per-session cache file,
 * and that file is then streamed back as the text/xml response. Any failure is logged and returned
 * to the client as a datagrid_error element holding the exception message, and the three streams
 * are closed in every case.
 */
package com.neusoft.form.engine.datagrid;

import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.FormModelPool;
import com.neusoft.form.rt.api.FormCommandAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SaveDataGridCommand implements FormCommandAPI {
	private static Logger logger = Logger.getLogger("UniEAP_Form");
	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET requests are handled exactly like POST.
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		OutputStream out = response.getOutputStream();
		response.setContentType("text/xml");
		String formID = request.getParameter("fid");
		SaveGridData saving = new SaveGridData(request);
		InputStream input = request.getInputStream();
		FileInputStream in = null;
		try {
			if (formID != null && !formID.equals("")) {
				// Writes the file that is read back below; it also throws when the form is missing
				// or the grid name is rejected.
				saving.saveDataIntoFile(input);

				FormModel model = (FormModel) FormModelPool.getInstance()
						.getObject(formID);
				if (model == null) {
					throw new Exception(bundle
							.getString("error.formmodelnotexist"));
				}

				String path = Configuration.getInstance().getProperty(
						Configuration.WEBROOT, "");
				String datagridName = request.getParameter("gridname");
				File file = new File(path
						+ "unieap/pages/form/temp/form_cache/"
						+ request.getSession().getId() + "/"
						+ formID.replaceAll(":", "_") + "/"
						+ datagridName + ".xml");
				// The file's canonical path must lie inside this session's directory, so a
				// gridname that climbs out with ".." is rejected before opening; the separator is
				// appended so that a sibling directory sharing the prefix does not pass.
				File sessionDir = new File(path
						+ "unieap/pages/form/temp/form_cache/"
						+ request.getSession().getId());
				String basePath = sessionDir.getCanonicalPath();
				if (!basePath.endsWith(File.separator)) {
					basePath = basePath + File.separator;
				}
				if (!file.getCanonicalPath().startsWith(basePath)) {
					throw new Exception("invalid datagrid name");
				}
				in = new FileInputStream(file);
				byte buffer[] = new byte[1024];
				int count = in.read(buffer);
				// Copies in 1 KB chunks until read returns -1 at end of file.
				while (count > 0) {
					out.write(buffer, 0, count);
					count = in.read(buffer);
				}
				out.flush();
			} else {
				throw new Exception(bundle.getString("error.noform"));
			}
		} catch (Exception e) {
			logger.error(bundle.getString("error.title"), e);
			out.write("<datagrid_error>".getBytes());
			// String.valueOf writes the text "null" when the exception has no message.
			out.write(String.valueOf(e.getMessage()).getBytes());
			out.write("</datagrid_error>".getBytes());
			out.flush();
		} catch (Error e) {
			logger.error(bundle.getString("error.title"), e);
			out.write("<datagrid_error>".getBytes());
			out.write(String.valueOf(e.getMessage()).getBytes());
			out.write("</datagrid_error>".getBytes());
			out.flush();
		} finally {
			if (input != null)
				input.close();
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}
}
