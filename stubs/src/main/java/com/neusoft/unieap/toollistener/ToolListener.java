/*
 * Stand-in for the platform's toollistener, which cannot be had: the remote organisation service
 * that ToolListenerFormManagerOrg calls over HTTP. A small HTTP server on this machine, listening
 * at http://host:port/path of a toollistener.properties. A request is a POST to ?type=org whose
 * body is an object stream holding one byte[]: the request XML <org><data type= operation=
 * method=/>...</org> as a String, serialised and GZIP-compressed. The reply is an object stream
 * holding the String return code "0", then a byte[]: the answer XML, compressed the same way,
 * with one <data> element per role (queryAllRoles) and per person (queryAllPsns) of its own
 * in-memory directory. The directory is read from a properties file (UTF-8):
 * role.<id>=<name>, person.<id>=<full name>, person.<id>.roles=<role id>,<role id>.
 * Start: java -cp stubs/target/classes com.neusoft.unieap.toollistener.ToolListener
 * <toollistener.properties> <directory.properties>
 */
package com.neusoft.unieap.toollistener;

import com.neusoft.unieap.service.org.communication.xml.XMLOperation;
import com.neusoft.unieap.service.org.communication.xml.XMLOrgData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ToolListener implements HttpHandler {

	/** 角色ID -> 角色名 */
	private TreeMap roles = new TreeMap();

	/** 人员ID -> {全名, 所属角色ID列表} */
	private TreeMap persons = new TreeMap();

	public static void main(String[] args) throws Exception {
		HttpServer server = start(args[0], args[1]);
		System.out.println("toollistener listening at " + server.getAddress());
	}

	/**
	 * Starts the server at the host, port and path of the toollistener properties file, answering
	 * from the directory file.
	 */
	public static HttpServer start(String propertiesFile, String directoryFile) throws IOException {
		Properties config = load(propertiesFile);
		ToolListener listener = new ToolListener();
		Properties directory = load(directoryFile);
		for (Iterator it = directory.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (key.startsWith("role.")) {
				listener.roles.put(key.substring(5), directory.getProperty(key));
			} else if (key.startsWith("person.") && !key.endsWith(".roles")) {
				String roleIDs = directory.getProperty(key + ".roles", "");
				listener.persons.put(key.substring(7), new String[] { directory.getProperty(key), roleIDs });
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(config.getProperty("host"),
				Integer.parseInt(config.getProperty("port"))), 0);
		server.createContext(config.getProperty("path"), listener);
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String query = exchange.getRequestURI().getQuery();
			if (query == null || !query.startsWith("type=org")) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			byte[] request = (byte[]) new ObjectInputStream(exchange.getRequestBody()).readObject();
			String xml = (String) new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(request))).readObject();
			Vector data = new XMLOperation(xml).getXmlOrg().getData();
			StringBuffer answer = new StringBuffer("<?xml version=\"1.0\" encoding=\"GBK\"?><org>");
			for (int i = 0; i < data.size(); i++) {
				XMLOrgData item = (XMLOrgData) data.get(i);
				if (item.getType().equalsIgnoreCase("role") && item.getMethod().equalsIgnoreCase("queryAllRoles")) {
					for (Iterator it = roles.keySet().iterator(); it.hasNext();) {
						String id = (String) it.next();
						answer.append("<data type=\"role\" operation=\"query\" method=\"queryAllRoles\">");
						property(answer, "id", id);
						property(answer, "members", members(id));
						property(answer, "name", (String) roles.get(id));
						answer.append("</data>");
					}
				} else if (item.getType().equalsIgnoreCase("person") && item.getMethod().equalsIgnoreCase("queryAllPsns")) {
					for (Iterator it = persons.keySet().iterator(); it.hasNext();) {
						String id = (String) it.next();
						String[] person = (String[]) persons.get(id);
						answer.append("<data type=\"person\" operation=\"query\" method=\"queryAllPsns\">");
						property(answer, "id", id);
						property(answer, "account", id);
						property(answer, "fullname", person[0]);
						property(answer, "ownerroles", person[1]);
						answer.append("</data>");
					}
				}
			}
			answer.append("</org>");

			ByteArrayOutputStream compressed = new ByteArrayOutputStream();
			ObjectOutputStream zip = new ObjectOutputStream(new GZIPOutputStream(compressed));
			zip.writeObject(answer.toString());
			zip.close();
			exchange.sendResponseHeaders(200, 0);
			ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody());
			out.writeObject("0");
			out.writeObject(compressed.toByteArray());
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/**
	 * The persons holding the role, as "u1,u2".
	 */
	private String members(String roleID) {
		StringBuffer buf = new StringBuffer();
		for (Iterator it = persons.keySet().iterator(); it.hasNext();) {
			String id = (String) it.next();
			if (("," + ((String[]) persons.get(id))[1] + ",").indexOf("," + roleID + ",") >= 0) {
				buf.append(buf.length() > 0 ? "," : "").append(id);
			}
		}
		return buf.toString();
	}

	private static void property(StringBuffer buf, String name, String value) {
		buf.append("<property name=\"").append(name).append("\" value=\"");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			buf.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '"' ? "&quot;" : String.valueOf(c));
		}
		buf.append("\"/>");
	}

	private static Properties load(String file) throws IOException {
		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			props.load(new InputStreamReader(in, "UTF-8"));
		} finally {
			in.close();
		}
		return props;
	}
}
