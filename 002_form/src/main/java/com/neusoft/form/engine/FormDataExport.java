/*
 * Exports one form, filled from the current request and its bound data sets, as a single .tsd zip
 * archive under a per-session folder of the web root. The constructor wraps the request, reads the
 * fid parameter and loads the form model from the pool. exportFormData then copies request values
 * into the model and runs the data-set queries. It writes an nfd folder with field values and one
 * XML file per data grid, and a tsd folder with the form model, images, list and tree options and
 * attachments. The nfd folder is zipped into the tsd folder, that folder is zipped into the final
 * archive, and both temporary folders are deleted.
 */
package com.neusoft.form.engine;

import com.neusoft.form.engine.databind.DataBind;
import com.neusoft.form.engine.datagrid.BindedColumn;
import com.neusoft.form.engine.elements.Button;
import com.neusoft.form.engine.elements.CheckBox;
import com.neusoft.form.engine.elements.DataGrid;
import com.neusoft.form.engine.elements.DataTree;
import com.neusoft.form.engine.elements.Label;
import com.neusoft.form.engine.elements.Paragraph;
import com.neusoft.form.engine.elements.RadioGroup;
import com.neusoft.form.engine.elements.Select;
import com.neusoft.form.engine.model.Figure;
import com.neusoft.form.engine.model.FigureContainer;
import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.engine.model.FormPage;
import com.neusoft.form.engine.persist.FormPersitentManager;
import com.neusoft.form.engine.tree.TreeConstruction;
import com.neusoft.form.engine.tree.TreeModel;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.ConvertionUtil;
import com.neusoft.form.engine.util.FormModelPool;
import com.neusoft.form.engine.util.IOUtil;
import com.neusoft.form.rt.api.FormAttachments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 导出表单数据
 *
 */
public class FormDataExport {

	/**
	 * 导出表单文件地址
	 */
	private String exportFilePath;

	/**
	 * sessionId
	 */
	private String sessionId;

	/**
	 * Relative to the web root; init appends it and the session id, so with web root "/app"
	 * exports go to "/app/unieap/pages/form/export/<sessionId>".
	 */
	private String export_filepath = "unieap/pages/form/export";

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	private static ResourceBundle bundle =
		ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	private String formID;

	private FormModel model;

	/**
	 * Taken from the raw servlet request rather than the wrapper, and passed to DataBind.
	 */
	private Map parameterMap;

	private FormRequestWrapper requestWrapper;

	private String formModelFile = "formmodel.psf";

	private String nfdataFile = "NFData.xml";

	private String neuFormData = "NeuFormData.nfd";

	/**
	 * Staging folder for the archive contents; set by exportFormData and read by exportListData
	 * and exportDataTree, so those two only work after it is set.
	 */
	private String tsdTemp;
	
	private String nfdTemp;

	/**
	 * Errors are printed, not rethrown, so a failed setup leaves model null and the later
	 * exportFormData call fails with error.formmodelnotexist.
	 */
	public FormDataExport(HttpServletRequest request) {
		try {
			// Multipart uploads need FormMultipleRequest to expose their fields as parameters; a
			// null content type falls to the simple wrapper.
			if ((request.getContentType() != null) && request.getContentType().startsWith("multipart/form-data")) {
				this.requestWrapper = new FormMultipleRequest(request, true);
			} else {
				this.requestWrapper = new FormSimpleRequest(request);
			}
			this.sessionId = requestWrapper.getSession().getId();
			this.formID = requestWrapper.getParameter("fid");
			this.parameterMap = request.getParameterMap();
			init(requestWrapper);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns before loading the model when the form engine has not started, which also leaves
	 * model null.
	 */
	private void init(FormRequestWrapper request) throws Exception {
		if (!FormListener.initialized) {
			//为防止设计文件未启动时的情况
			if (!Configuration.ISSTARTUP) {
				logger.info(bundle.getString("info.notstart"));
				return;
			} else {
				FormListener.initServlet();
				FormListener.initialized = Boolean.TRUE;
			}
		}
		String filepath =
			Configuration.getInstance().getProperty(Configuration.WEBROOT, "/");
		exportFilePath = filepath + "/" + export_filepath + "/"
			+ sessionId;
		model = (FormModel) FormModelPool.getInstance().getObject(formID);
		// The pooled model is passed through IOUtil.deepCopy before modeltype is set and request
		// data is fetched into it.
		model = (FormModel) IOUtil.deepCopy(model);
		model.setAttribute("modeltype", "form");
	}

	/**
	 * Returns the absolute path of the written .tsd file. Steps run in a fixed order: values are
	 * fetched and queried before any file is written, and the nfd zip must exist before the tsd
	 * folder is zipped so it ends up inside the archive.
	 */
	public String exportFormData() throws Exception {
		if (model == null)
			throw new Exception(bundle.getString("error.formmodelnotexist"));
		tsdTemp = exportFilePath + "/tsdTemp/";//tsd文件夹
		nfdTemp = exportFilePath + "/nfdTemp/";//nfd文件夹
		FormDataUtil.createDirectory(tsdTemp, "");
		FormDataUtil.createDirectory(nfdTemp, "");
		// Loads request values into the model's figures; fetchValues and the grid export read them
		// back later.
		FormUtil.fetchIndexedValues(model, this.requestWrapper);
		FormUtil.fetchData(model, requestWrapper);
		DataBind dataBind =
			new DataBind(model, requestWrapper, parameterMap, model.getDataSetManager());
		try {
			logger.debug("执行查询......");
			dataBind.query();
			dataBind.queryAllList();
			logger.debug("查询成功");
			logger.debug("开始创建数据文件......");
			// Takes the name up to one character before the dot, so "NeuFormData.nfd" yields
			// "NeuFormDat" as the folder name.
			String prefix = neuFormData.substring(0, neuFormData.lastIndexOf(".") - 1);
			String nfdFileDirectory = nfdTemp + prefix;
			FormDataUtil.createDirectory(nfdFileDirectory, "");
			exportFormData(requestWrapper, model,
				nfdFileDirectory + "/" + nfdataFile);
			logger.debug("数据文件创建成功");
			logger.debug("开始创建数据表格文件......");
			exportDataGrid(nfdFileDirectory);
			logger.debug("创建数据表格文件成功");
			logger.debug("开始导出表单模板......");
			String formReader =
				Configuration.getInstance().getProperty("formreader",
					"com.neusoft.form.engine.persist.DefaultFormModelReader");
			FormPersitentManager.getFormReader(formReader).exportFormModel(
				formID,
				tsdTemp + formModelFile);
			logger.debug("表单模板导出成功");
			logger.debug("开始导出表单图片资源......");
			String imageDirectory = tsdTemp + "resource/images/";
			FormDataUtil.createDirectory(imageDirectory, "");
			FormDataUtil.loadPictures(formID, imageDirectory);
			logger.debug("表单图片资源导出成功");
			logger.debug("开始导出列表数据......");
			String listDirectory =
				tsdTemp + "resource/options/";
			FormDataUtil.createDirectory(listDirectory, "");
			exportListData(listDirectory);
			logger.debug("导出列表数据成功");
			logger.debug("开始导出数据树数据......");
			String treeDirectory =
				tsdTemp + "resource/treeoptions/";
			FormDataUtil.createDirectory(treeDirectory, "");
			exportDataTree(treeDirectory);
			logger.debug("导出数据树数据成功");
			logger.debug("开始导出表单附件......");
			// Same folder as tsdTemp + "attachment/", built from exportFilePath directly.
			String attachDirectory =
				exportFilePath + "/tsdTemp/attachment/";
			FormDataUtil.createDirectory(attachDirectory, "");
			String formAttachments =
				Configuration.getInstance().getProperty("formattachment", "");
			FormAttachments api = FormPersitentManager.getFormAttachments(formAttachments);
			// No attachment reader configured means no attachments are exported; a null file array
			// is treated the same way.
			if (api != null) {
				File[] attachmentList = api.readAttachments(this.requestWrapper.getParameterMap());
				if (attachmentList != null) {
					for (int i = 0; i < attachmentList.length; i++)
						FormDataUtil.copyFile(attachmentList[i], new File(
							attachDirectory + attachmentList[i].getName()));
				}
			}
			logger.debug("表单附件导出成功");
			FormDataUtil.zip(nfdFileDirectory, tsdTemp + neuFormData);
			logger.debug("表单数据压缩成功");
			FormDataUtil.zip(tsdTemp, exportFilePath + "/" + model.getName()
					+ ".tsd");
			logger.debug("表单文件压缩成功");
			// Temporary folders are removed only on success; on failure they stay on disk.
			FormDataUtil.removeDir(new File(tsdTemp));
			FormDataUtil.removeDir(new File(nfdTemp));
			logger.debug("表单文件导出成功");
			return exportFilePath + "/" + model.getName() + ".tsd";
		} catch (Exception e) {
			// Any failure rolls back the data binding and is rethrown; release runs in every case.
			dataBind.rollback();
			throw e;
		} finally {
			dataBind.release();
			dataBind = null;
		}
	}

	/**
	 * Writes an XML document rooted at formdata with the model id. Request parameters come first
	 * and then every page's field values, so a name present in both appears twice. An empty or
	 * null path writes nothing.
	 */
	private void exportFormData(FormRequestWrapper request, FormModel model, String path)
			throws Exception {
		if (path == null || path.equals(""))
			return;
		File file = new File(path);
		if (!file.exists())
			file.createNewFile();
		FileOutputStream outputStream = null;
		OutputStreamWriter out = null;
		try {
			outputStream = new FileOutputStream(file);
			out = new OutputStreamWriter(outputStream, "utf-8");
			out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			out.write("<formdata id=\"" + model.getAttribute("id")
				+ "\">\n");
			Enumeration paramNames = request.getParameterNames();
			String name = "";
			String value = "";
			while (paramNames.hasMoreElements()) {
				name = (String) paramNames.nextElement();
				// fid and uid identify the form and are skipped, as are names that cannot be XML
				// element names, since they would make the document malformed.
				if (name.equalsIgnoreCase("fid") || name.equalsIgnoreCase("uid") || !isXmlName(name))
					continue;
				value = request.getParameter(name);
				out.write("    " + "<" + name + ">"
					+ ConvertionUtil.escape(value) + "</" + name + ">\n");
			}
			int pageCount = model.getPageCount();
			FormPage page;
			for (int i = 0; i < pageCount; i++) {
				page = model.getPage(i);
				fetchValues(page, out);
			}
			out.write("</formdata>");
			out.flush();
		} catch (Exception e) {
			logger.error(e);
			throw e;
		} finally {
			if (out != null) {
				// Closing the writer also closes the underlying FileOutputStream.
				out.close();
			}
		}
	}

	/**
	 * Checks a parameter name against a subset of XML name rules: the first character must be a
	 * letter, '_' or ':', and later ones may also be digits, '-' or '.'. For example "user.name"
	 * passes, while "2nd" and "a b" fail.
	 */
	private static boolean isXmlName(String name) {
		if (name == null || name.length() == 0)
			return false;
		char c = name.charAt(0);
		if (!Character.isLetter(c) && c != '_' && c != ':')
			return false;
		for (int i = 1; i < name.length(); i++) {
			c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != ':' && c != '-' && c != '.')
				return false;
		}
		return true;
	}

	/**
	 * Walks a container's figures depth first and writes one element per value-bearing figure.
	 */
	private void fetchValues(FigureContainer container, OutputStreamWriter out) throws Exception {
		int figureCount = container.figureCount();
		Figure f = null;
		String name = "";
		String value = "";
		for (int j = 0; j < figureCount; j++) {
			f = container.figureAt(j);
			if (f instanceof FigureContainer) {
				// A radio group is written as one element with its selected value instead of
				// descending into its buttons.
				if (f instanceof RadioGroup) {
					name = f.getName();
					value = (String) f.getAttribute("value");
					out.write("    " + "<" + name + ">"
						+ ConvertionUtil.escape(value) + "</" + name + ">\n");
				} else if (f instanceof DataGrid) {
					// 数据表格单独导出
				} else {
					fetchValues((FigureContainer) f, out);
				}
			} else {
				fetchValue(f, out);
			}
		}
	}

	/**
	 * Labels, buttons and paragraphs hold no input and write nothing. Other figures are written
	 * only if they declare a value property.
	 */
	private void fetchValue(Figure f, OutputStreamWriter out) throws Exception {
		String name = "";
		String value = "";
		if (f instanceof Label) {
		} else if (f instanceof Button) {
		} else if (f instanceof CheckBox) {
			// Unchecked boxes are omitted entirely, so two checked boxes with the same name give
			// two elements.
			if (!((CheckBox) f).checked())
				return;
			name = f.getName();
			value = (String) f.getAttribute("value");
			out.write("    " + "<" + name + ">"
				+ ConvertionUtil.escape(value) + "</" + name + ">\n");
		} else if (f instanceof Paragraph) {
		} else {
			name = f.getName();
			if (f.getPropertyInfo().contains("value")) {
				value = (String) f.getAttribute("value");
				out.write("    " + "<" + name + ">"
					+ ConvertionUtil.escape(value) + "</" + name + ">\n");
			}
		}
	}

	/**
	 * Writes one options file per data source for list and combobox figures. Options starting with
	 * "@" are data-source bound, and only those are exported. A data source already written by an
	 * earlier select is skipped.
	 */
	private void exportListData(String filePath) throws Exception {
		List selects = new ArrayList();
		List lists = FormUtil.getFigureByType(model, "list");
		List comboxs = FormUtil.getFigureByType(model, "combobox");
		if (lists != null) {
			selects.addAll(lists);
		}
		if (comboxs != null) {
			selects.addAll(comboxs);
		}
		if (selects.size() == 0) {
			return;
		}
		FileOutputStream outputStream = null;
		OutputStreamWriter out = null;
		Select select;
		for (int i = 0; i < selects.size(); i++) {
			select = (Select) selects.get(i);
			String option = (String) select.getAttribute("option");
			if (option.startsWith("@")) {
				File file =
					new File(tsdTemp + "/resource/options/"
						+ select.getDataSourceName() + ".xml");
				if (!file.exists()) {
					file.createNewFile();
				} else {
					continue;
				}
				try {
					outputStream = new FileOutputStream(file);
					out = new OutputStreamWriter(outputStream, "utf-8");
					out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
					out.write("<dataset>\n");
					List dataList = select.getDataList();
					List columns = select.getDataColumns();
					int columnCount = columns.size();
					String id = "";
					String text = "";
					int index = 0;
					if (columnCount == 2) {
						// Column names may carry a prefix before the first dot; "T.ID" becomes
						// "ID", and a name without a dot is kept whole because indexOf returns -1.
						index = ((String) columns.get(0)).indexOf('.');
						id = StringUtils.substring((String) columns.get(0), index + 1);
						index = ((String) columns.get(1)).indexOf('.');
						text = StringUtils.substring((String) columns.get(1), index + 1);
					} else if (columnCount == 1) {
						index = ((String) columns.get(0)).indexOf('.');
						id =
							StringUtils.substring((String) columns.get(0), index + 1);
						// With a single column the same field supplies both id and text.
						text = id;
					}
					if (dataList != null && dataList.size() > 0) {
						Map id_text;
						for (int j = 0; j < dataList.size(); j++) {
							id_text = (Map) dataList.get(j);
							out.write("    <record>");
							out.write("<" + id + ">"
								+ id_text.get(id) + "</" + id + ">");
							out.write("<" + text + ">"
								+ id_text.get(text) + "</" + text + ">");
							out.write("</record>\n");
						}
					}
					out.write("</dataset>");
					out.flush();
				} catch (Exception e) {
					logger.error(e);
					throw e;
				} finally {
					if (outputStream != null) {
						outputStream.close();
					}
					if (out != null) {
						out.close();
					}
				}
			}
		}
	}

	/**
	 * Writes one XML file per tree data source. Tree data is built from the loaded data list with
	 * the tree's structure, or taken from the tree's own model when no list was loaded.
	 */
	private void exportDataTree(String filePath) throws Exception {
		List datatrees = FormUtil.getFigureByType(model, "datatree");
		if (datatrees == null) {
			return;
		}
		FileOutputStream outputStream = null;
		FormOutput out = null;
		TreeModel treeModel = null;
		List treeList = null;
		DataTree tree;
		for (int i = 0; i < datatrees.size(); i++) {
			tree = (DataTree) datatrees.get(i);
			File treeFile =
				new File(tsdTemp + "/resource/treeoptions/"
					+ tree.getDataSourceName() + ".xml");
			// A data source shared by several trees is written once; later trees reuse that file.
			if (!treeFile.exists()) {
				treeFile.createNewFile();
			} else {
				continue;
			}
			try {
				outputStream = new FileOutputStream(treeFile);
				out = new FormOutput(outputStream, this.requestWrapper.getSession());
				out.writeString("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
				// The root element id is the datasource attribute with "_xml" appended, e.g.
				// "depts" gives "depts_xml".
				out.writeString("<xml id=\""
					+ tree.getAttribute("datasource")
					+ "_xml\">\n");
				treeList = tree.getDataList();
				if (treeList != null) {
					treeModel = new TreeConstruction(treeList, tree.structure).getModel();
				} else {
					treeModel = tree.getModel();
				}
				if (treeModel != null)
					treeModel.write(out);
				out.writeString("</xml>\n");
				out.flush();
			} catch (Exception e) {
				logger.error(e);
				throw e;
			} finally {
				if (outputStream != null) {
					outputStream.close();
				}
				// Clears the tree's model after writing, whether or not writing succeeded.
				tree.setModel(null);
				treeModel = null;
			}
		}
	}

	/**
	 * Writes each data grid's rows to "<gridName>.xml" in the nfd folder, replacing any existing
	 * file.
	 */
	private void exportDataGrid(String filePath) throws Exception {
		List datagrids = FormUtil.getFigureByType(model, "datagrid");
		if (datagrids == null) {
			return;
		}
		String datagridName = "";
		FileOutputStream outputStream = null;
		OutputStreamWriter out = null;
		DataGrid grid;
		for (int j = 0; j < datagrids.size(); j++) {
			grid = (DataGrid) datagrids.get(j);
			datagridName = grid.getName();
			File gridFile =
				new File(filePath + "/" + datagridName + ".xml");
			if (!gridFile.exists()) {
				gridFile.createNewFile();
			}
			try {
				outputStream = new FileOutputStream(gridFile);
				out = new OutputStreamWriter(outputStream, "utf-8");
				// The file is already opened and truncated here, so a grid without columns leaves
				// an empty file after the finally block closes it.
				if (grid.getColumnCount() == 0) {
					continue;
				}
				Object prop = grid.getAttribute("datasource");
				List dataCollection = grid.getDataList();
				out.write("<dataset id=\"" + prop + "\" name=\""
					+ datagridName + "\">\n");
				Map oneRow = null;
				if ((dataCollection != null) && (dataCollection.size() > 0)) {
					for (int i = 0; i < dataCollection.size(); i++) {
						oneRow = (Map) dataCollection.get(i);
						// Record numbers are 1-based and every record is written with state "0".
						out.write("    " + "<record" + " num=\""
							+ (i + 1) + "\" state=\"0\">\n");
						writeDataGridRecord(oneRow, out, grid);
						out.write("    " + "</record>\n");
					}
				}
				out.write("</dataset>");
				out.flush();
			} catch (Exception e) {
				logger.error(e);
				throw e;
			} finally {
				if (outputStream != null) {
					outputStream.close();
				}
				if (out != null) {
					out.close();
				}
			}
		}
	}

	/**
	 * Writes one element per bound column, starting from column index 1, so the figure at index 0
	 * is never written.
	 */
	private void writeDataGridRecord(Map record, OutputStreamWriter out, DataGrid grid)
			throws IOException {
		Figure f;
		Object isKey = "";
		Object value;
		for (int i = 1; i < grid.getColumnCount(); i++) {
			f = grid.figureAt(i);
			if (f instanceof BindedColumn) {
				isKey = f.getAttribute("isKey");
				// A missing isKey attribute counts as not a key, and a missing cell value is
				// written as an empty string.
				if (isKey == null)
					isKey = "";
				value = record.get(f.getName());
				if (value == null)
					value = "";
				// Key columns also carry the value in an ov attribute; with fieldType "string" and
				// value 5 this gives <ID type="string" ov="5">5</ID>.
				if (isKey.equals("true")) {
					out.write("        <" + f.getName() + " type=\""
						+ f.getAttribute("fieldType") + "\" ov=\""
						+ value + "\">");
				} else {
					out.write("        <" + f.getName() + " type=\""
						+ f.getAttribute("fieldType") + "\">");
				}
				out.write(String.valueOf(value) + "</" + f.getName() + ">\n");
			}
		}
	}
}
