package com.neusoft.form.engine;

import com.neusoft.form.engine.databind.DataBind;
import com.neusoft.form.engine.datagrid.GridDataParser;
import com.neusoft.form.engine.datagrid.SaveGridData;
import com.neusoft.form.engine.elements.DataGrid;
import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.engine.persist.FormPersitentManager;
import com.neusoft.form.engine.util.AppManager;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.rt.api.FormAfterSubmitHandler;
import com.neusoft.form.rt.api.FormAttachments;
import com.neusoft.form.rt.api.FormOnSubmitHandler;
import com.neusoft.form.rt.api.VariableHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xmlpull.v1.sax2.Driver;

/**
 * <p>
 * Importiert die im .tsd-Format gespeicherten Formulardaten in die
 * Datenbasis.
 * </p>
 */
public class FormDataImport {
	/**
	 * One instance serves one import: the constructor unpacks the archive, and importFormData
	 * clears the model when it ends.
	 */
	private String importFilePath;

	private String sessionId;

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	private String import_filepath = "unieap/pages/form/import";

	private String filename = "temp";

	private FormModel model;

	private Map parameterMap;

	private String tsdFileDirectory;

	private String nfdFileDirectory;

	private FormRequestWrapper requestWrapper;

	private HttpServletRequest request;

	/** Name der Datendatei innerhalb des .tsd-Archivs */
	private String nfdFile = "NeuFormData.nfd";

	/**
	 * Importvorgang initialisieren. Fehler werden weitergeleitet.
	 * 
	 * @param request
	 *            HttpServletRequest-Objekt
	 * @param fileName
	 *            Name der .tsd-Datei
	 * @throws Exception
	 *             wenn die Datei nicht auf .tsd endet oder der Import
	 *             nicht vorbereitet werden kann
	 */
	public FormDataImport(HttpServletRequest request, String fileName) throws Exception {
		// Only the file name suffix is checked, case-sensitively, and before any directory is
		// created.
		if (!fileName.endsWith(".tsd")) {
			throw new Exception("文件类型不正确");
		}
		initRequest(request);

		// Unpacks into a directory per session, so imports of different sessions do not share
		// files; two imports in one session do.
		FormDataUtil.createDirectory(tsdFileDirectory, "");
		FormDataUtil.unzip(fileName, tsdFileDirectory);
		logger.debug("表单文件解压成功");
		init();

	}

	/**
	 * Importvorgang initialisieren. Fehler werden weitergeleitet.
	 * 
	 * @param request
	 *            HttpServletRequest-Objekt
	 * @param in
	 *            Inhalt der .tsd-Datei
	 * @throws Exception
	 *             wenn der Import nicht vorbereitet werden kann
	 */
	public FormDataImport(HttpServletRequest request, InputStream in) throws Exception {
		initRequest(request);
		FormDataUtil.createDirectory(tsdFileDirectory, "");
		FormDataUtil.unzip(in, tsdFileDirectory);
		logger.debug("表单文件解压成功");
		init();
	}

	/**
	 * Request kapseln und die Importverzeichnisse der Session bestimmen.
	 * 
	 * @param request
	 * @throws Exception
	 */
	private void initRequest(HttpServletRequest request) throws Exception {

		// The form engine is initialized on first use once the configuration has started up;
		// otherwise this returns before the request and the directories are set.
		if (!FormListener.initialized) {
			if (!Configuration.ISSTARTUP) {
				logger.info(bundle.getString("info.notstart"));
				return;
			} else {
				FormListener.initServlet();
				FormListener.initialized = Boolean.TRUE;
			}
		}
		this.request = request;
		// Multipart requests need their own wrapper so that parameters are read from the body.
		if (request.getContentType() != null
				&& request.getContentType().startsWith("multipart/form-data")) {
			requestWrapper = new FormMultipleRequest(request, false);
		} else {
			requestWrapper = new FormSimpleRequest(request);
		}
		sessionId = requestWrapper.getSession().getId();
		String filepath = Configuration.getInstance().getProperty(Configuration.WEBROOT, "/");

		// With WEBROOT "/web" and session "A1" this gives "/web/unieap/pages/form/import/A1", and
		// the tsd directory is "/web/unieap/pages/form/import/A1/temp". The default "/" yields a
		// path starting with "//".
		importFilePath = filepath + "/" + import_filepath
				+ "/" + sessionId;
		tsdFileDirectory = importFilePath + "/" + filename;
	}

	/**
	 * Vorbereitung des Datenimports: entpackt die .nfd-Datendatei, liest
	 * Formularmodell und Formulardaten ein, ergänzt sie um die
	 * Request-Parameter und schreibt die Tabellendaten um.
	 * 
	 * @throws Exception
	 */
	private void init() throws Exception {

		// lastIndexOf(".") is 11 for "NeuFormData.nfd", so substring(0, 10) gives "NeuFormDat" as
		// the directory name.
		String prefix = nfdFile.substring(0, nfdFile.lastIndexOf(".") - 1);
		nfdFileDirectory = new StringBuffer(tsdFileDirectory).append("/").append(prefix).toString();

		FormDataUtil.createDirectory(nfdFileDirectory, "");
		// The .nfd file inside the .tsd archive is itself an archive and is unpacked into its own
		// directory.
		FormDataUtil.unzip(tsdFileDirectory + "/" + nfdFile,
				nfdFileDirectory);
		logger.debug("表单数据解压成功");

		// Formularmodell aus der Datei lesen
		InputStream in = new FileInputStream(tsdFileDirectory + "/"
				+ "formmodel.psf");
		FormParser parser = new FormParser(in);
		model = parser.readForm();
		in.close();
		logger.debug("解析表单模板成功");

		// Formulardaten aus der Datei lesen

		InputStream data_in = new FileInputStream(nfdFileDirectory + "/"
				+ "NFData.xml");
		FormDataParser data_parser = new FormDataParser();
		data_parser.parse(data_in);

		data_in.close();
		logger.debug("解析表单数据成功");

		// This is the parser's own map, so request parameters are added to it and replace file
		// values that have the same key.
		parameterMap = data_parser.getParameterMap();

		Map parameters = requestWrapper.getParameterMap();
		Set keys = parameters.keySet();
		Iterator iterator = keys.iterator();
		String[] parms = null;
		Object value = null;
		Object name = null;
		while (iterator.hasNext()) {
			name = iterator.next();
			value = parameters.get(name);
			// Multipart parameters arrive as a Vector, plain ones as String[]; only the first
			// value of each is kept.
			if (value instanceof Vector) {
				parameterMap.put(name, ((Vector) value).firstElement());
			} else {
				parms = (String[]) value;
				if (parms != null) {
					parameterMap.put(name, parms[0]);
				}
			}
		}
		// Tabellendaten in das temp-Verzeichnis umschreiben
		rewriteGridData(model);
	}

	/**
	 * Importiert die Formulardaten in einer Transaktion, speichert die
	 * Anhänge und führt die konfigurierten Handler vor und nach dem Absenden
	 * aus.
	 * 
	 * @return Namen der importierten Anhangdateien
	 * @throws RuntimeException
	 * @throws Throwable
	 */

	public String[] importFormData() throws RuntimeException, Throwable {

		String dir = nfdFileDirectory + "/";
		String[] attachments = null;
		try {
			// Handler vor dem Absenden ausführen
			Object submitHandler = model.getAttribute("presubmitaction");
			// An empty attribute value counts as no handler. This handler runs before the
			// transaction starts, so its work is not rolled back.
			if (submitHandler != null && !submitHandler.equals("")) {
				FormOnSubmitHandler handler = (FormOnSubmitHandler) AppManager.getInstance().create(submitHandler);

				handler.execute(requestWrapper);
			}
			DataBind dataBind = new DataBind(model, requestWrapper, parameterMap, model.getDataSetManager());
			// Update runs before insert, and the grid rows are saved through the same DataBind, so
			// all of them commit or roll back together.
			try {
				// Datenbank-Transaktion beginnen
				dataBind.beginTrans();
				// Datensätze aktualisieren
				dataBind.update();
				// Datensätze einfügen
				dataBind.insert();
				// Datensätze der Datentabellen speichern
				SaveGridData.persistDataGrids(request, dir + "temp/", 
						model, dataBind);
				logger.debug("数据表格导入成功");

				// Transaktion festschreiben
				dataBind.commit();
				FormUtil.setVeriableValues(model, requestWrapper, parameterMap);
				logger.debug("表单数据导入成功");
				// Attachments are stored after the commit, so a failure here does not undo the
				// imported data.
				attachments = storeAttachment();

				// 回收导入的临时目录
				FormDataUtil.removeDir(new File(importFilePath));
			} catch (Exception e) {
				// Any failure rolls back here; release() runs in every case.
				dataBind.rollback();
				throw e;
			} finally {
				// 垃圾回收dataBind
				dataBind.release();
				dataBind = null;
			}

			// Sets the variables again after the DataBind is released and before the workflow
			// submit.
			FormUtil.setVeriableValues(model, requestWrapper, parameterMap);
			VariableHandler api = AppManager.getInstance().getVariableAppInstance("com.neusoft.form.engine.appproxy.Workflow");
			api.submit(request);

			Object afterSubmitHandler = model.getAttribute("aftersubmitaction");
			if (afterSubmitHandler != null && !afterSubmitHandler.equals("")) {
				FormAfterSubmitHandler handler = (FormAfterSubmitHandler) AppManager.getInstance().create(
						afterSubmitHandler);
				handler.execute(requestWrapper);
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			throw e;
		} finally {
			// Freigabe Speicher
			model = null;
			Runtime runtime = Runtime.getRuntime();
			// Percentage of free heap: 64 MB free of 256 MB total logs 25.0. It is logged before
			// and after requesting garbage collection.
			logger.debug(bundle.getString("info.freememory") + (
					((float) runtime.freeMemory()) / runtime.totalMemory() * 100) + "%");
			Runtime.getRuntime().gc();
			logger.debug(bundle.getString("info.freememory") + (
					((float) runtime.freeMemory()) / runtime.totalMemory() * 100) + "%");
		}

		return attachments;
	}

	/**
	 * Schreibt die XML-Daten jeder Datentabelle des Modells in das
	 * temp-Verzeichnis um.
	 * 
	 * @throws Exception
	 */
	private void rewriteGridData(FormModel model) throws Exception {

		String dir = nfdFileDirectory + "/";
		String datagridName = "";

		FileOutputStream out = null;
		InputSource is = null;
		InputStream in = null;
		List datagrids = FormUtil.getFigureByType(model, "datagrid");
		// A null list means the model has no data grids, and nothing is rewritten.
		if (datagrids == null) {
			// Keine Datentabellen vorhanden
			return;
		}
		File file, outputFile;
		DataGrid grid;
		for (int j = 0; j < datagrids.size(); j++) {
			grid = (DataGrid) datagrids.get(j);
			datagridName = grid.getName();
			// Each grid's data file <dir><name>.xml is rewritten to <dir>temp/<name>.xml.
			file = new File(dir + datagridName + ".xml");

			// XML-Datei speichern
			FormDataUtil.createDirectory(dir + "temp/",
					"");
			outputFile = new File(dir + "temp/"
					+ datagridName + ".xml");
			// Grid names come from the imported model. A name such as "../x" that resolves outside
			// either directory aborts the import, and the check runs before any output file is
			// created.
			if (!isInside(new File(dir), file)
					|| !isInside(new File(dir + "temp/"), outputFile)) {
				throw new Exception("Invalid datagrid name: " + datagridName);
			}
			if (!outputFile.exists()) {
				outputFile.createNewFile();
			}
			try {
				out = new FileOutputStream(outputFile);
				in = new FileInputStream(file);
				is = new InputSource(new InputStreamReader(in, "utf-8"));

				Driver saxDriver = new Driver();
				GridDataParser.RewriteParser parser = new GridDataParser.RewriteParser(out, datagridName, model,
						request);
				saxDriver.setContentHandler(parser);
				saxDriver.parse(is);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(e);
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}
		}
	}

	/**
	 * Prüft, ob die Datei innerhalb des Basisverzeichnisses liegt.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links before the comparison.
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator keeps "/a/temp2/x" from counting as inside "/a/temp". The base
		// directory itself is not inside.
		return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * Store Attachment file
	 * 
	 * @return Namen der gespeicherten Anhangdateien
	 * @throws Exception
	 */
	private String[] storeAttachment() throws Exception {
		// Verzeichnis der Anhänge bestimmen
		String attachDirectory = tsdFileDirectory + "/"
				+ "attachment" + "/";
		FormDataUtil.createDirectory(attachDirectory, "");
		String formAttachments = Configuration.getInstance().getProperty("formattachment",
				"");
		// Without a configured attachment store nothing is stored, and null is returned.
		FormAttachments api = FormPersitentManager.getFormAttachments(formAttachments);
		if (api != null) {
			File file = new File(attachDirectory);
			// listFiles returns null when the path is not a directory; that case is handled below.
			File[] fileList = file.listFiles();

			api.storeAttachment(parameterMap, fileList);

			String[] files = null;
			// Returns only the file names, and null when there are no attachments.
			if (fileList != null && fileList.length > 0) {
				files = new String[fileList.length];
				for (int i = 0; i < fileList.length; i++) {
					files[i] = fileList[i].getName();
				}
			}

			logger.debug("数据附件导入成功");
			return files;
		}
		return null;
	}
}
