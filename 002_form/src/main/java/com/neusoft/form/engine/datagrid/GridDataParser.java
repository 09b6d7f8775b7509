/*
 * Two SAX handlers read the XML a data grid posts: a dataset element holding record elements whose
 * state attribute marks each row, with one child element per column carrying a type attribute and,
 * on key columns, an ov attribute. CreateBatchParser turns changed rows into a Batch.
 * RewriteParser instead writes the document back out to a stream, rebuilding inserted rows after
 * an optional DataGridHandler has seen them. Both keep per-record state in fields shared by
 * startElement, characters and endElement, so each instance serves one parse.
 */
package com.neusoft.form.engine.datagrid;

import com.neusoft.form.appmgr.scanner.FormAppScannerListener;
import com.neusoft.form.engine.FormUtil;
import com.neusoft.form.engine.databind.DataSource;
import com.neusoft.form.engine.model.Figure;
import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.engine.persist.Batch;
import com.neusoft.form.engine.util.ConvertionUtil;
import com.neusoft.form.rt.api.DataGridHandler;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GridDataParser {
	/**
	 * States -1, 1 and 2 become a delete, an update and an insert in the batch; rows in state 0 or
	 * 3 add nothing.
	 */
	static class CreateBatchParser extends DefaultHandler {
		private Map recordMap = new HashMap(); // 存放datagrid上当前行变化后的数据
		private Map keyMap = new HashMap(); // 存放当前行主键的数据
		private int recordState = 0;
		private int type = Types.VARCHAR;
		/**
		 * Reset at each start tag because characters may be called several times for one element.
		 */
		protected CharArrayWriter contents = new CharArrayWriter();
		private Batch batch;

		public CreateBatchParser() {
		}

		public Batch getBatch() {
			return batch;
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			contents.reset();
			if (localName.equalsIgnoreCase("dataset")) {
				String dataSourceID = attributes.getValue("id");
				// getBatch returns null until a dataset element has been seen; its id attribute is
				// handed to the Batch as the data source name.
				batch = new Batch(dataSourceID);
			} else if (localName.equalsIgnoreCase("record")) {
				recordState = Integer.parseInt(attributes.getValue("state"));
				if (recordState != 0
						&& recordState != 3) {
					// New maps for each changed record instead of clearing, so every record handed
					// to the batch keeps its own map objects.
					keyMap = new Hashtable();
					recordMap = new Hashtable();
				}
			} else if (!(recordState == 0 || recordState == 3)) {
				// A column element with two attributes is a key column, and its ov value is stored
				// in keyMap under the column name; with one attribute only the type is read.
				if (attributes.getLength() == 2) {
					keyMap.put(localName, attributes.getValue("ov"));
					type = Integer.parseInt(attributes.getValue("type"));
				} else if (attributes.getLength() == 1) {
					type = Integer.parseInt(attributes.getValue("type"));
				}
			}
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			contents.write(ch, start, length);
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			boolean trim = true;
			if (localName.equalsIgnoreCase("record")) {
				switch (recordState) {
				case -1:
					batch.addDelete(keyMap);
					break;
				case 1:
					batch.addUpdate(recordMap, keyMap);
					break;
				case 2:
					batch.addInsert(recordMap);
				}
			} else if (localName.equals("dataset")) {

			} else if (!(recordState == 0 || recordState == 3)) {
				// Trimmed text is converted by ConvertionUtil using the type read from this
				// column's start tag.
				recordMap.put(localName, ConvertionUtil.toObject(contents
						.toString().trim(), type, trim));
			}
		}
	}

	/**
	 * Records in state 2 are held in recordMap and written in data-source column order when the
	 * record ends. State-3 records keep only their record tags. Records in any other state are
	 * copied element by element, with escaped text.
	 */
	public static class RewriteParser extends DefaultHandler {
		private Map recordMap = new HashMap(); // 存放datagrid上当前行变化后的数据
		/**
		 * Filled from each column's start tag; the data-source columns are looked up here when an
		 * inserted row is rebuilt.
		 */
		private Map typeMap = new HashMap(); // 存放字段类型的数据(columnname:type)

		private List keys = new ArrayList(); // 主键列表
		private int recordState = 0;
		private int type = Types.VARCHAR;
		protected CharArrayWriter contents = new CharArrayWriter();
		private Writer writer;
		private static Logger logger = Logger.getLogger(RewriteParser.class);
		/**
		 * Data-source column names with everything up to the first dot removed, e.g. "T_USER.NAME"
		 * becomes "NAME", so they can be matched against the element names in the posted rows.
		 */
		private String[] columns;
		private DataGridHandler handler;
		private int recordCount = 0;

		public RewriteParser(OutputStream out, String datagridName,
				FormModel model, HttpServletRequest request) {
			try {
				// Every failure below is only logged, so the parser is still constructed even if
				// the columns or handler could not be set up.
				writer = new OutputStreamWriter(out, "utf-8");
				Figure grid = FormUtil.getFigureByName(datagridName, model);
				DataSource ds = model.getDataSetManager().getDataSet(
						(String) grid.getAttribute("datasource"));
				List colNames = ds.getColumnNames();

				columns = new String[colNames.size()];
				colNames.toArray(columns);
				int index = -1;
				for (int i = 0; i < colNames.size(); i++) {
					index = columns[i].indexOf(".");
					if (index != -1)
						columns[i] = columns[i].substring(index + 1);
				}

				Object dataHandler = grid.getAttribute("datahandler");
				// The handler class comes from the form application class loader when one can be
				// obtained, otherwise from Class.forName; it is then instantiated and given the
				// request.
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
					handler = (DataGridHandler) cls.newInstance();
					handler.init(request);
				}
			} catch (UnsupportedEncodingException e) {
				logger.error(e);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				logger.error(e);
			} catch (InstantiationException e) {
				e.printStackTrace();
				logger.error(e);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				logger.error(e);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(e);
			}
		}

		private void write(String text) {
			try {
				writer.write(text);
			} catch (IOException e) {
				logger.error(e);
			}
		}

		private void writeAttributes(Attributes attributes) {
			for (int i = 0; i < attributes.getLength(); i++)
				write(attributes.getLocalName(i) + "=\""
						+ ConvertionUtil.escape(attributes.getValue(i)) + "\" ");
		}

		private void flush() {
			try {
				writer.flush();
			} catch (IOException e) {
				logger.error(e);
			}
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			contents.reset();
			if (localName.equalsIgnoreCase("dataset")) {
				write("<" + localName + " ");
				writeAttributes(attributes);
				write(">\n");
			} else if (localName.equalsIgnoreCase("record")) {
				recordState = Integer.parseInt(attributes.getValue("state"));
				if (recordState != 3) {
					recordMap.clear();
					keys.clear();
					typeMap.clear();
				}
				write("<" + localName + " ");
				writeAttributes(attributes);
				write(">");
			} else if (!(recordState == 3)) {
				// Every column element in a record not in state 3 needs a numeric type attribute.
				type = Integer.parseInt(attributes.getValue("type"));
				typeMap.put(localName, new Integer(type));
				if (attributes.getLength() == 2) {
					keys.add(localName);
				}
				if (recordState != 2) {
					write("<" + localName + " ");
					writeAttributes(attributes);
					write(">");
				}
			}
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			contents.write(ch, start, length);
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			boolean trim = true;
			if (localName.equalsIgnoreCase("record")) {
				switch (recordState) {
				case -1:
					break;
				case 1:
					break;
				case 2: {
					if (handler != null) {
						try {
							// The handler may change recordMap before it is written; a failure
							// there aborts the whole parse as a SAXException.
							handler.beforeSaving(columns, recordMap);
						} catch (Exception e) {
							logger.error(e);
							throw new SAXException(e);
						}
					}
					String value = "";
					// Each column is written with the type from the row's own tags; key columns
					// repeat the current value in an ov attribute.
					for (int i = 0; i < columns.length; i++) {
						int dataType = ((Integer) typeMap.get(columns[i]))
								.intValue();
						value = ConvertionUtil.toString(recordMap.get(columns[i]), dataType);
						if (keys.contains(columns[i])) {
							write("<" + columns[i] + " type=\"" + dataType + "\" " + "ov=\"" + value + "\">");
						} else
							write("<" + columns[i] + " type=\"" + dataType + "\">");
						write(value);
						write("</" + columns[i] + ">");
					}
				}
				}
				write("</record>\n");
				// The counter is reset only once it passes 100, so the 101st record triggers the
				// first flush.
				if (++recordCount > 100) {
					recordCount = 0;
					flush();
				}
			} else if (localName.equals("dataset")) {
				write("\n</dataset>");
				flush();
				if (handler != null)
					handler.release();
			} else if (!(recordState == 3)) {
				// Inserted rows keep converted values for rebuilding; other rows echo the raw
				// text, escaped and untrimmed.
				if (recordState == 2) {
					recordMap.put(localName, ConvertionUtil.toObject(contents
							.toString().trim(), type, trim));
				} else {
					write(ConvertionUtil.escape(contents.toString()));
					write("</" + localName + ">");
				}
			}
		}
	}
}
