/*
 * Loads data-source connection settings from an XML file into a table of Properties and answers
 * lookups by lower-cased key. load finds the file and streams it through the xmlpull SAX2 driver
 * into the nested handler, which builds one Properties per MetaData element and stores it under
 * its lower-cased name. The handler and the table belong to the single shared instance, so
 * repeated loads add to the same table, and a later entry with the same name replaces an earlier
 * one. Entries can also be added, replaced or removed directly, keyed by their id property.
 */
package com.neusoft.form.engine.persist;

import com.neusoft.form.engine.FormUtil;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.IOUtil;

import java.io.CharArrayWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.sax2.Driver;

public class DBConnectionsInfo {
	/**
	 * Tracks open element names on a stack and collects text in a buffer; prop is the Properties
	 * object for the MetaData element currently being read.
	 */
	static class DBServerInfoParser extends DefaultHandler {
		private Stack tagStack;

		private CharArrayWriter contents;

		private Properties prop;
		final DBConnectionsInfo owner;
		DBServerInfoParser(DBConnectionsInfo info){
			this.owner=info;
			tagStack = new Stack();
			contents = new CharArrayWriter();
		}

		public void startElement(String namespaceURI, String localName,
				String qName, Attributes attr) throws SAXException {
			// The buffer is reset at each start tag, so at an end tag it holds the text read since
			// the latest start tag, which for a leaf element is its value.
			contents.reset();
			tagStack.push(localName);
			// Matched ignoring case; each MetaData opens a fresh Properties seeded with the
			// provider set to DEFAULT.
			if(localName.equalsIgnoreCase("MetaData")){
				prop = createProperties();
				prop.setProperty(Configuration.PROVIDER, "DEFAULT");
			}

		}

		public void endElement(String namespaceURI, String localName,
				String qName) throws SAXException {
			// After the pop, peek gives the parent of the element just closed; when the root
			// element closes the stack is empty and nothing is stored.
			tagStack.pop();
			if (!tagStack.isEmpty()) {
				// process the properties.
				if("metadata".equalsIgnoreCase((String)tagStack.peek())){					
					// id and name keep their own keys, and any other child, e.g. url, is stored
					// trimmed as rbc.connection.default.url.
					if(localName.equalsIgnoreCase("id") || localName.equalsIgnoreCase("name")){						
						prop.put(localName ,contents.toString().trim());						
					}else{						
						prop.put("rbc.connection.default." + localName,contents.toString().trim());
					}
				}else if(localName.equalsIgnoreCase("metadata")){
					// The closed element is MetaData itself, so the finished set is stored under
					// its lower-cased name; a MetaData without a name child leaves name null and
					// toLowerCase throws NullPointerException.
					String name=(String)prop.get("name");
					owner.dbInfo.put(name.toLowerCase(), prop);
				}
			}

		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			contents.write(ch, start, length);
		}

		/**
		 * Joins the stack from bottom to top, e.g. a stack of root, MetaData, url gives
		 * "/root/MetaData/url".
		 */
		private String getTagPath() {
			String path = "";
			Enumeration tags = tagStack.elements();
			while (tags.hasMoreElements()) {
				path = path + "/" + (String) tags.nextElement();
			}
			return path;
		}
		private  Properties createProperties(){
			return new Properties();
			
		}
	}
	private static DBConnectionsInfo instance=null;
	private DBServerInfoParser parser;
	private Hashtable dbInfo = new Hashtable();
	
	protected DBConnectionsInfo(){
		parser=new DBServerInfoParser(this);
	}
	
	
	/**
	 * Created on first call and reused afterwards, together with its parser and table.
	 */
	public static DBConnectionsInfo getInstance(){
		if(instance==null){
			instance=new DBConnectionsInfo();			
		}
		return instance;
	}
	
	public static final String[] getDBInfoNames() {
		return new String[] { "name", "driver", "url", "connectionTimeout",
				"initialConnections", "maximumSize", "userTimeout",
				"username", "password" };
	}
	
	
	/**
	 * Throws with the error.filenotexist message when IOUtil.findURL returns null. The stream is
	 * closed in finally whether parsing succeeds or fails.
	 */
	public void load(URL  baseURL,String fileName) throws Exception {
		URL file = IOUtil.findURL(baseURL,getClass(),fileName);	
		if(file==null){
			throw new Exception(FormUtil.getMessage("error.filenotexist",new String[]{fileName}));		
		}			
		InputStream in = null;
		try
		{
			in=file.openStream();
			InputSource is=new InputSource(in);
			Driver saxDriver=new Driver();	
			saxDriver.setContentHandler(parser);
			saxDriver.parse(is);
		
		}catch(Exception e){	
			throw e;
		} finally{
			if(in!=null)
				in.close();
		}
		
		
	}
	

	public boolean contains(String id) {		
		return dbInfo.containsKey(id.toLowerCase());
	}

	public Properties getDBConnectionInfo(String id) {		
		return (Properties) dbInfo.get(id.toLowerCase());
	}
	
	

	/**
	 * The id must be present: an unknown id leaves prop null and the call throws
	 * NullPointerException, and the same holds for getUserName and getURL.
	 */
	public String getDriver(String id) {
		Properties prop = (Properties) dbInfo.get(id.toLowerCase());
		return (String) prop.get("rbc.connection.default.driverClass");
	}

	public String getUserName(String id) {
		Properties prop = (Properties) dbInfo.get(id.toLowerCase());
		return (String) prop.get("rbc.connection.default.user");
	}

	public String getURL(String id) {
		Properties prop = (Properties) dbInfo.get(id.toLowerCase());
		return (String) prop.get("rbc.connection.default.jdbcUrl");
	}

	/**
	 * Unlike getDriver, returns null for an unknown id.
	 */
	public String getName(String id) {
		if(!dbInfo.containsKey(id.toLowerCase()))
		  return null;
		Properties prop = (Properties) dbInfo.get(id.toLowerCase());
		return (String) prop.get("name");
	}

	public Enumeration getIDs() {
		return dbInfo.keys();
	}
	
	/**
	 * 添加数据源
	 * @param info 需要添加的数据源信息
	 */
	public void addDBServerInfo(Properties info) {
		// Keyed here by the id property, whereas loaded entries are keyed by name; info without an
		// id throws NullPointerException.
		String id = (String) info.get("id");
		dbInfo.put(id.toLowerCase(), info);
	}
	
	/**
	 * 删除数据源
	 * @param id 需要删除的数据源的ID
	 */
	public void deleteDBServerInfo(String id) {
		dbInfo.remove(id.toLowerCase());
	}
	
	/**
	 * 修改数据源
	 * @param info 修改后的数据源的新信息
	 */
	public void setDBServerInfo(Properties info) {
		// Replaces any entry for that id, or adds one if none exists.
		String id = (String) info.get("id");
		dbInfo.remove(id.toLowerCase());
		dbInfo.put(id.toLowerCase(), info);
	}
	
	/**
	 * 查询数据源的数量
	 * @return 数据源的数量
	 */
	public int size() {
		return dbInfo.size();
	}
	
}
