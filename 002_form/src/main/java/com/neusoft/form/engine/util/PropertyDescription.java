/*
 * Reads an XML description file through an XML-pull SAX driver and turns it into prototype Figure
 * objects, keyed by lowercased type id. It also registers extension points, collects imported
 * script files and stores a page style setting. load must run before types or getTemplete, because
 * both read the parser that load creates. The nested handler keeps open tags on a stack and
 * buffers element text. It builds a Figure when an element starts and fills in its property, style
 * or event values as each property element closes.
 */
package com.neusoft.form.engine.util;

import com.neusoft.form.engine.FormUtil;
import com.neusoft.form.engine.model.ExtendPoint;
import com.neusoft.form.engine.model.Figure;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;

import java.io.CharArrayWriter;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.sax2.Driver;

/**
 * 解析XML属性描述文件
 */
public class PropertyDescription {
	protected static PropertyDescription instance = null;

	protected PropertyParser parser;

	protected String propertyFileName;

	protected String encoding = "utf-8";

	/**
	 * Creates the shared instance on the first call; every later call returns that same object.
	 */
	public static PropertyDescription getInstance() {
		if (instance == null) {
			instance = new PropertyDescription();
		}
		return instance;
	}

	/**
	 * 解析xml属性描述文件
	 */
	public static class PropertyParser extends DefaultHandler {
		/**
		 * Static, so models from every parser and every load go into one table; a later element
		 * with the same id replaces the earlier model.
		 */
		protected static Hashtable elementModels = new Hashtable();

		/**
		 * The figure now being filled; it is null after its construction failed, so
		 * parseEndElement skips property values until the next element starts.
		 */
		protected Figure templete;

		private String propName = "";

		/**
		 * Holds the current property's "out" attribute and defaults to "true"; it decides the flag
		 * passed with propertyInfo values.
		 */
		private String out = "true";

		protected Stack tagStack = new Stack();

		protected CharArrayWriter contents = new CharArrayWriter();

		protected void addModel(String type, Figure model) {
			elementModels.put(type.toLowerCase(), model);
		}

		public void startElement(String namespaceURI, String localName,
				String qName, Attributes attr) throws SAXException {
			// The buffer is cleared at every start tag, so at an end tag it holds only the text
			// read since the most recent opening tag.
			contents.reset();
			tagStack.push(localName);
			parseStartElement(namespaceURI, localName, qName, attr);
		}

		public void endElement(String namespaceURI, String localName,
				String qName) throws SAXException {
			// Runs before the pop so that tagStack still holds the closing element and its
			// ancestors, which the contains checks in parseEndElement rely on.
			parseEndElement(namespaceURI, localName, qName);
			tagStack.pop();
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			contents.write(ch, start, length);
		}

		protected String getTagPath() {
			String path = "";
			for (Enumeration e = tagStack.elements(); e.hasMoreElements();) {
				path += "/" + e.nextElement();
			}
			return path;
		}

		protected void parseStartElement(String namespaceURI, String localName,
				String qName, Attributes attr) {
			if (localName.equalsIgnoreCase("element")) {
				String id = attr.getValue("id");
				String cls = attr.getValue("class");
				PropertyInfo propertyInfo = new PropertyInfo();
				// The new PropertyInfo stores the element id under "type" and the class name as
				// its owner before the figure is built around it.
				propertyInfo.setValue("type", id);
				propertyInfo.setOwner(cls);

				StyleInfo styleInfo = new StyleInfo();
				styleInfo.setValue("position", "absolute");

				Class propertyInfoType = null;
				try {
					propertyInfoType = Class
							.forName("com.neusoft.form.engine.model.PropertyInfo");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}

				Class styleInfoType = null;
				try {
					styleInfoType = Class
							.forName("com.neusoft.form.engine.model.StyleInfo");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}

				try {
					// The class named in "class" needs a public constructor taking (PropertyInfo,
					// StyleInfo). If creating it fails, the trace is printed and the entry's
					// properties are skipped.
					Constructor constructor = Class.forName(cls).getConstructor(
							new Class[] { propertyInfoType, styleInfoType });
					templete = (Figure) constructor.newInstance(new Object[] {
							propertyInfo, styleInfo });
					addModel(id.toLowerCase(), templete);
				} catch (Exception e) {
					templete = null;
					e.printStackTrace();
				}
			} else if (localName.equalsIgnoreCase("property")) {
				propName = attr.getValue("name");

				// 属性是否显示在面板上
				out = attr.getValue("out");
				if (out == null)
					out = "true";
			} else if (localName.equalsIgnoreCase("extendedpoint")
					|| qName.equalsIgnoreCase("extendedpoint")) {				
				String className = attr.getValue("class");
				try {
					// The extension point class needs a public no-argument constructor; on any
					// failure the trace is printed and the entry is not registered.
					ExtendPoint ep = (ExtendPoint) Class.forName(className).newInstance();
					ep.setAttribute("id", attr.getValue("id"));
					ep.setAttribute("name", attr.getValue("name"));
					ep.setAttribute("icon", attr.getValue("icon"));
					ep.setAttribute("av_icon", attr.getValue("icon"));
					ep.setAttribute("nav_icon",attr
							.getValue("nav_icon"));
					ep.setAttribute("width",attr
							.getValue("width"));
					ep.setAttribute("height",attr
							.getValue("height"));
					ExtendedPointManager.getInstance().addExtendPoint(ep);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (localName.equalsIgnoreCase("scripts")) {
				// Each scripts start clears the shared import list, so the last scripts block read
				// decides the list; each closing script element then appends its trimmed text.
				ScriptManager.importScriptFiles.clear();
			}
		}

		protected void parseEndElement(String namespaceURI, String localName,
				String qName) {
			// Matches "property" case-sensitively; the first matching ancestor in the order
			// propertyInfo, styleInfo, events decides where the trimmed text goes.
			if (localName.equals("property") && templete != null) {
				if (tagStack.contains("propertyInfo")) {
					templete
							.getPropertyInfo()
							.setValue(propName, contents.toString().trim(),
									out.equalsIgnoreCase("true"));
				} else if (tagStack.contains("styleInfo")) {
					templete.getStyleInfo().setValue(propName,
							contents.toString().trim());
				} else if (tagStack.contains("events")) {
					templete.setEventSource(propName, contents.toString()
							.trim());
				}
			} else if (localName.equalsIgnoreCase("script")) {
				ScriptManager.importScriptFiles
						.add(contents.toString().trim());
			} else if (localName.equalsIgnoreCase("pagestyle")) {
				Configuration.setProperty("pagestyle", contents.toString()
						.trim());
			}
		}

		public Figure getTemplete(String typeName) {
			// Lowercasing makes lookups case-insensitive, e.g. "TextBox" finds the model stored
			// under "textbox"; the stored prototype itself is returned.
			return (Figure) elementModels.get(typeName.toLowerCase());
		}

		public Enumeration types() {
			return elementModels.keys();
		}
	}

	protected PropertyParser createParser() {
		return new PropertyParser();
	}

	public void load(String fileName) throws Exception {
		InputStream in = null;
		try {
			this.propertyFileName = fileName;
			// A fresh handler is made for each load, but the static model table keeps types from
			// earlier loads.
			parser = createParser();
			Driver saxDriver = new Driver();
			saxDriver.setContentHandler(parser);
			URL url = IOUtil.findURL(null, this.getClass(), fileName);
			if (url == null)
				throw new Exception(FormUtil.getMessage("error.filenotexist",
						new String[] { fileName }));
			in = url.openStream();
			saxDriver.parse(new InputSource(in));
		} catch (Exception ex) {
			throw ex;
		} finally {
			// The stream is closed whether parsing succeeded or threw.
			if (in != null)
				in.close();
		}
	}

	public Enumeration types() {
		return parser.types();
	}

	public Figure getTemplete(String typeName) {
		// A null or empty name returns null before the parser is touched.
		if (typeName == null || typeName.equals("")) {
			return null;
		}
		Figure templete = parser.getTemplete(typeName);
		if (templete == null) {
			return null;
		}
		return templete;
	}
}
