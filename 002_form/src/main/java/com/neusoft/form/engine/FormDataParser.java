package com.neusoft.form.engine;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.sax2.Driver;

/**
 * <p>
 * Parser für die XML-Datei mit den Formulardaten.
 * </p>
 * 
 */
public class FormDataParser {
	/**
	 * Set only by parse, so getParameterMap must be called after parse.
	 */
	private Parser parser;

	/**
	 * XML 解析得到的参数.
	 */
	public Map getParameterMap() {
		return parser.getParameterMap();
	}

	/**
	 * Parsen XML 文件.
	 * 
	 * @param in
	 */
	public void parse(InputStream in) {
		// Parse errors are printed, not thrown; the map then holds what was read up to the error.
		try {
			parser = new Parser(this);
			Driver saxDriver = new Driver();
			saxDriver.setContentHandler(parser);
			saxDriver.parse(new InputSource(new InputStreamReader(in, "utf-8")));
			in.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static class Parser extends DefaultHandler {
		/** Parameter Map. */
		private Map parameterMap;

		protected Stack tagStack;

		protected CharArrayWriter contents;

		final FormDataParser owner;

		public Parser(FormDataParser parser) {
			owner = parser;
			tagStack = new Stack();
			contents = new CharArrayWriter();
			parameterMap = new HashMap();
		}

		private Map getParameterMap() {
			return parameterMap;
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes attr)
				throws SAXException {
			// The text buffer restarts at every start tag, so only a leaf element's text is
			// complete at its end tag.
			contents.reset();
			tagStack.push(localName);
			parseStartElement(namespaceURI, localName, qName, attr);
		}

		/**
		 * Ende eines Elements: verarbeitet den im Element gesammelten Text.
		 * 
		 * @param namespaceURI
		 * @param localName
		 * @param qName
		 * @see org.xml.sax.ContentHandler#endElement(java.lang.String,
		 *      java.lang.String, java.lang.String)
		 */
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			parseEndElement(namespaceURI, localName, qName);
			tagStack.pop();
		}

		/**
		 * Sammelt den Text eines Elements; kann für ein Element mehrmals
		 * aufgerufen werden.
		 * 
		 * @param ch
		 * @param start
		 * @param length
		 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
			contents.write(ch, start, length);
		}

		/**
		 * Beginn eines Elements: übernimmt die id des formdata-Elements.
		 * 
		 * @param namespaceURI
		 * @param localName
		 * @param qName
		 * @param attr
		 * @throws SAXException
		 */
		protected void parseStartElement(String namespaceURI, String localName, String qName, Attributes attr)
				throws SAXException {

			// Pops and pushes back to read the parent below the current tag; the stack is
			// unchanged afterwards.
			Object top = tagStack.pop();
			String parent = "";
			if (!tagStack.isEmpty()) {
				parent = (String) tagStack.peek();
			}
			parent = parent.toLowerCase();
			tagStack.push(top);
			// The formdata id is stored under "id"; a child element named id would overwrite it at
			// its end tag.
			if (localName.equals("formdata")) {
				String formID = attr.getValue("id");
				parameterMap.put("id", formID);
			}

		}

		protected void parseEndElement(String namespaceURI, String localName, String qName) {

			// dataset elements never become parameters. Each direct child of formdata becomes one
			// entry with its text trimmed, and a repeated name keeps the last value.
			if (!localName.equals("dataset")) {
				Object top = tagStack.pop();
				String parent = "";
				if (!tagStack.isEmpty()) {
					parent = (String) tagStack.peek();
				}
				parent = parent.toLowerCase();
				tagStack.push(top);
				// The parent name is compared in lower case, so FormData also matches here, while
				// the start-tag check above is case-sensitive.
				if (parent.equals("formdata")) {
					parameterMap.put(localName, contents.toString().trim());
				}
			}
		}
	}
}
