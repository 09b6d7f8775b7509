/*
 * Saves posted grid XML in two ways: saveData parses it into a Batch and applies it at once
 * through DataBind, while saveDataIntoFile stores a rewritten copy in a cache directory per
 * session and form. persistDataGrids later replays every cached grid file of a form through a
 * DataBind and then deletes the directory. The first two read fid and gridname from the request,
 * and a DataGridHandler named by the grid's datahandler attribute may adjust inserted rows first.
 */
package com.neusoft.form.engine.datagrid;

import com.neusoft.form.appmgr.scanner.FormAppScannerListener;
import com.neusoft.form.engine.FormDataUtil;
import com.neusoft.form.engine.FormRequestWrapper;
import com.neusoft.form.engine.FormSimpleRequest;
import com.neusoft.form.engine.FormUtil;
import com.neusoft.form.engine.databind.DataBind;
import com.neusoft.form.engine.databind.DataSetManager;
import com.neusoft.form.engine.databind.DataSource;
import com.neusoft.form.engine.model.Figure;
import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.engine.persist.Batch;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.FormModelPool;
import com.neusoft.form.rt.api.DataGridHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xmlpull.v1.sax2.Driver;

public class SaveGridData {
	HttpServletRequest request;
	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.neusoft.form.engine.resource.ResourceBundle");
	private static Logger logger = Logger.getLogger("UniEAP_Form");

	public SaveGridData(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * The whole body is parsed before the form id is even checked.
	 */
	public void saveData(InputStream in) throws Exception {
		InputSource is = new InputSource(new InputStreamReader(in, "utf-8"));
		Driver saxDriver = new Driver();
		GridDataParser.CreateBatchParser parser = new GridDataParser.CreateBatchParser();
		saxDriver.setContentHandler(parser);
		saxDriver.parse(is);

		String formID = request.getParameter("fid");
		if (formID != null && !formID.equals("")) {
			FormModel model = (FormModel) FormModelPool.getInstance()
					.getObject(formID);
			if (model == null) {
				throw new Exception(bundle.getString("error.formmodelnotexist"));
			}
			FormRequestWrapper requestWrapper = new FormSimpleRequest(request);
			// A dataset manager stored in the session under a key built from the session id and
			// model id takes precedence over the model's own.
			DataSetManager manager = (DataSetManager) requestWrapper
					.getSession().getAttribute(
							"datasetmanager"
									+ requestWrapper.getSession().getId()
									+ model.getAttribute("id"));
			if (manager == null) {
				manager = model.getDataSetManager();
			}
			DataBind databind = new DataBind(model, requestWrapper,
					requestWrapper.getParameterMap(), manager);
			Batch batch = parser.getBatch();
			String datagridName = request.getParameter("gridname");
			Figure grid = FormUtil.getFigureByName(datagridName, model);
			Object dataHandler = grid.getAttribute("datahandler");

			if (dataHandler != null && !dataHandler.equals("")) {
				Class cls = null;
				ClassLoader cl = null;
				try {
					cl = FormAppScannerListener.getClassloader();
				} catch (Error e) {
					logger.debug(e);
				} catch (Exception e) {
					logger.debug(e);
				}

				if (cl != null) {
					cls = cl.loadClass((String) dataHandler);
				} else {
					cls = Class.forName((String) dataHandler);
				}

				DataGridHandler handler = (DataGridHandler) cls.newInstance();
				handler.init(request);

				// Only inserted rows reach beforeSaving, and column names are passed as the data
				// source lists them, without the prefix stripping RewriteParser applies.
				List list = batch.getInsertBatch();
				DataSource ds = model.getDataSetManager().getDataSet(
						batch.getDataSourceName());
				List colNames = ds.getColumnNames();

				String[] columns = new String[colNames.size()];
				colNames.toArray(columns);

				for (int i = 0; i < list.size(); i++) {
					Map map = (Map) list.get(i);
					handler.beforeSaving(columns, map);
				}
				handler.release();
			}
			// Runs after the handler, so its changes to inserted rows are applied.
			databind.doBatch(batch);
		} else {
			throw new Exception(bundle.getString("error.noform"));
		}
	}

	public void saveDataIntoFile(InputStream in) throws Exception {
		String formID = request.getParameter("fid");
		if (formID != null && !formID.equals("")) {
			FormModel model = (FormModel) FormModelPool.getInstance()
					.getObject(formID);
			if (model == null) {
				throw new Exception(bundle.getString("error.formmodelnotexist"));
			}

			String path = Configuration.getInstance().getProperty(
					Configuration.WEBROOT, "");
			String datagridName = request.getParameter("gridname");
			// Colons in the form id become underscores in the directory name.
			String formid = formID.replaceAll(":", "_");
			File sessionDir = new File(path
					+ "unieap/pages/form/temp/form_cache/"
					+ request.getSession().getId());
			File filedir = new File(path
					+ "unieap/pages/form/temp/form_cache/"
					+ request.getSession().getId() + "/" + formid);
			File target = new File(path
					+ "unieap/pages/form/temp/form_cache/"
					+ request.getSession().getId() + "/" + formid
					+ "/" + datagridName + ".xml");
			// Rejects a gridname or form id that would put the file outside the session or form
			// directory, such as one containing "../".
			if (!isInside(sessionDir, filedir) || !isInside(filedir, target)) {
				throw new Exception("invalid datagrid name");
			}
			if (!filedir.exists()) {
				filedir.mkdirs();
			}
			File file = new File(path
					+ "unieap/pages/form/temp/form_cache/"
					+ request.getSession().getId() + "/" + formid
					+ "/" + datagridName + ".xml");
			if (!file.exists()) {
				file.createNewFile();
			}
			// Replaces any earlier content of this grid's file.
			FileOutputStream out = new FileOutputStream(file);
			InputSource is = new InputSource(new InputStreamReader(in, "utf-8"));
			try {
				Driver saxDriver = new Driver();
				GridDataParser.RewriteParser parser = new GridDataParser.RewriteParser(
						out, datagridName, model, request);
				saxDriver.setContentHandler(parser);
				saxDriver.parse(is);
			} catch (Exception e) {
				// Parse errors are rethrown wrapped, and the file is closed either way.
				throw new Exception(e);
			} finally {
				if (out != null)
					out.close();
			}
		} else {
			throw new Exception(bundle.getString("error.noform"));
		}
	}

	/**
	 * Canonical paths resolve "." and ".." first; the appended separator stops "/cache/ab" from
	 * counting as inside "/cache/a".
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * dir is joined to file names by plain concatenation, so it must end with a separator. Grids
	 * without a cached file are skipped, and any failure throws before the directory is removed,
	 * leaving the files in place.
	 */
	public static void persistDataGrids(HttpServletRequest request,
			String dir, FormModel model, DataBind databind) throws Throwable {
		List datagrids = model.getFiguresByType("datagrid");
		if (datagrids == null) {
			return;
		}

		for (int j = 0; j < datagrids.size(); j++) {
			Figure grid = (Figure) datagrids.get(j);
			File gridFile = new File(dir + grid.getName() + ".xml");

			if (gridFile.exists()) {
				FileInputStream fin = null;
				InputStreamReader in = null;
				try {
					fin = new FileInputStream(gridFile);
					in = new InputStreamReader(fin, "utf-8");

					GridDataParser.CreateBatchParser parser = new GridDataParser.CreateBatchParser();

					InputSource is = new InputSource(in);
					Driver saxDriver = new Driver();
					saxDriver.setContentHandler(parser);
					saxDriver.parse(is);
					Batch batch = parser.getBatch();
					databind.doBatch(batch);
				} catch (Exception e) {
					throw new Exception(e);
				} finally {
					if (fin != null)
						fin.close();
					if (in != null)
						in.close();
				}

			}
		}
		// Reached only after every grid's batch has been applied.
		FormDataUtil.removeDir(new File(dir));
	}
}
