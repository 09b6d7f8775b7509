/*
 * Tests the designer's binary command protocol on /formmanagerlistener through the Designer
 * helpers. call sends a formcommand with an optional binary body, and object and text unpack the
 * reply. The asserts fix the reply codes: 3 after a store, 5 after a delete, 4 for a missing item,
 * and {1,1} or {1,0} for exists. setUp starts one server, reads the form model /form/f1.xml once,
 * and appends two data sources to the copied datasources.xml. DESIGN is an H2 file database whose
 * URL creates T_DESIGN on connect; SECRET carries a password that metadata must not reveal.
 */
package com.neusoft.form.manage.server;

import static com.neusoft.form.Designer.body;
import static com.neusoft.form.Designer.call;
import static com.neusoft.form.Designer.object;
import static com.neusoft.form.Designer.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.neusoft.form.Designer;
import com.neusoft.form.WebApp;

/** 表单设计器命令：经 /formmanagerlistener 以设计器的二进制格式存取表单、图片、打印定义、权限、模板和数据库元数据。 */
public class DesignerCommandsTest {

	/**
	 * The one model, reused as the stored content of forms, print definitions and templates.
	 */
	private static byte[] form;

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		form = Designer.readAll(DesignerCommandsTest.class.getResourceAsStream("/form/f1.xml"));
		// datasources.xml 中另加一个连接池目录里没有的数据源，设计器浏览的应是它
		Path ds = WebApp.root.toPath().resolve("WEB-INF/conf/unieap/form/datasources.xml");
		Files.write(ds, new String(Files.readAllBytes(ds), "UTF-8").replace("</datasources>",
				"<MetaData><id>DESIGN</id><name>DESIGN</name><driverClass>org.h2.Driver</driverClass>"
						+ "<jdbcUrl>jdbc:h2:./target/data/design;MODE=Oracle;INIT=CREATE TABLE IF NOT EXISTS T_DESIGN(ID VARCHAR(10) PRIMARY KEY,NAME VARCHAR(20))</jdbcUrl>"
						+ "<user>sa</user><password></password></MetaData>"
						+ "<MetaData><id>SECRET</id><name>SECRET</name><user>app</user><password>s3cret</password></MetaData></datasources>").getBytes("UTF-8"));
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	@Test
	public void forms() throws Exception {
		byte[] reply = call("storeform", body(false, form, "f1", "Order", "d", "tester", "cat", "", "", "1.0"));
		// The raw reply's first byte is 3 for a successful store.
		assertEquals(3, reply[0]);
		// The second byte is 1 while the form exists and 0 after deletion.
		assertArrayEquals(new byte[] { 1, 1 }, object(call("isformexists&formID=f1", null)));
		byte[] loaded = object(call("loadform&formID=f1", null));
		assertEquals(1, loaded[0]);
		// The form comes back byte for byte as UTF-8 text.
		assertEquals(new String(form, "UTF-8"), text(loaded));
		assertTrue(text(object(call("loadformlist", null))).contains("<form><id>f1</id><name>Order</name>"));
		assertTrue(text(object(call("loadformlistbycategory&appname=cat", null))).contains("<id>f1</id>"));
		// An unknown category gives exactly an empty forms list.
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<forms>\n</forms>",
				text(object(call("loadformlistbycategory&appname=other", null))));

		assertArrayEquals(new byte[] { 5 }, object(call("deleteform&formID=f1", null)));
		assertArrayEquals(new byte[] { 1, 0 }, object(call("isformexists&formID=f1", null)));
		// After deletion, both loading and deleting again answer 4.
		assertEquals(4, object(call("loadform&formID=f1", null))[0]);
		assertEquals(4, object(call("deleteform&formID=f1", null))[0]);
	}

	@Test
	public void pictures() throws Exception {
		// Includes 0 and -1 bytes to show binary data passes unchanged.
		byte[] image = { 'G', 'I', 'F', 0, -1 };
		assertEquals(3, call("storepicture", body(false, image, "pic1", "f2", "gif", "photo.gif"))[0]);
		// Reply layout: status byte 1, then type and name each as an int length plus UTF-16 chars,
		// then the raw image bytes to the end.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(object(call("loadformpicture&imageID=pic1&formID=f2", null))));
		assertEquals(1, in.readByte());
		assertEquals("gif", chars(in));
		assertEquals("photo.gif", chars(in));
		assertArrayEquals(image, Designer.readAll(in));
		assertTrue(text(object(call("loadpicturelist&formID=f2", null))).contains("<picture><id>pic1</id><type>gif</type><name>photo.gif</name></picture>"));
		// An unknown image id answers 4.
		assertEquals(4, object(call("loadformpicture&imageID=nopic&formID=f2", null))[0]);
	}

	@Test
	public void printDefinitions() throws Exception {
		byte[] reply = object(call("storeformprint", body(false, form, "f3", "Order print", "d", "tester", "2024-01-02 03:04:05", "")));
		assertEquals(3, reply[0]);
		assertArrayEquals(new byte[] { 1, 1 }, object(call("isformprintexist&formID=f3", null)));
		assertEquals(new String(form, "UTF-8"), text(object(call("loadformprint&formID=f3", null))));
		assertArrayEquals(new byte[] { 5 }, object(call("deleteformprint&formID=f3", null)));
		assertArrayEquals(new byte[] { 1, 0 }, object(call("isformprintexist&formID=f3", null)));
		assertEquals(4, object(call("loadformprint&formID=f3", null))[0]);
	}

	@Test
	public void privileges() throws Exception {
		byte[] policy = "<privilege>\n<collection>r1</collection>\n</privilege>".getBytes("UTF-8");
		byte[] reply = object(call("storeformprivilege", body(true, policy, "prv1", "f4", "Read", "tester", "2024-01-02 03:04:05", "")));
		assertEquals(3, reply[0]);
		// Over a plain GET the policy comes back as text, not an object stream, without the stored
		// newlines.
		assertEquals("<privilege><collection>r1</collection></privilege>", WebApp.get("/formmanagerlistener?formcommand=loadformprivilege&prvID=prv1&formID=f4"));
		String list = text(object(call("loadprivilegelist", body(true, null, "f4"))));
		assertTrue(list, list.contains("<privilege><id>prv1</id><description>Read</description><author>tester</author><creationTime>2024-01-02 03:04:05"));
		assertArrayEquals(new byte[] { 5 }, object(call("deleteprivilege&prvID=prv1&formID=f4", null)));
		// After deletion the same GET answers an empty body.
		assertEquals("", WebApp.get("/formmanagerlistener?formcommand=loadformprivilege&prvID=prv1&formID=f4"));
		assertEquals(4, object(call("deleteprivilege&prvID=prv1&formID=f4", null))[0]);
	}

	@Test
	public void templates() throws Exception {
		assertEquals(3, call("storeformtemplate", body(false, form, "tpl1", "d", "tester", "cat", "", "", "1.0"))[0]);
		// Templates are named in the binary body rather than in the query string.
		assertArrayEquals(new byte[] { 1, 1 }, object(call("isformtemplateexists", body(false, null, "tpl1"))));
		assertEquals(new String(form, "UTF-8"), text(object(call("loadformtemplate", body(false, null, "tpl1")))));
		assertTrue(text(object(call("loadformtemplatelist", null))).contains("<name>tpl1</name>"));
		assertArrayEquals(new byte[] { 5 }, object(call("deleteformtemplate", body(false, null, "tpl1"))));
		assertArrayEquals(new byte[] { 1, 0 }, object(call("isformtemplateexists", body(false, null, "tpl1"))));
		assertEquals(4, object(call("loadformtemplate", body(false, null, "tpl1")))[0]);
	}

	@Test
	public void databaseMetadata() throws Exception {
		String meta = text(object(call("loaddbmeta&requestType=metadata", null)));
		// Lists both the pool data source SYS_FM and DESIGN with its jdbcUrl.
		assertTrue(meta, meta.contains(" id=\"SYS_FM\" ") && meta.contains(" id=\"DESIGN\" name=\"DESIGN\" jdbcUrl=\"jdbc:h2:./target/data/design;"));
		String tables = text(object(call("loaddbmeta&requestType=tableNames&datasourceID=DESIGN&schema=public&type=TABLE", null)));
		assertTrue(tables, tables.contains("<tables>\n<table name=\"T_DESIGN\" cname=\"T_DESIGN\"/>\n\n</tables>"));
		// Asked for lower-case t_design, it still finds the table. datatype 12 is
		// java.sql.Types.VARCHAR.
		String table = text(object(call("loaddbmeta&requestType=table&datasourceID=DESIGN&schema=public&type=TABLE&tableName=t_design", null)));
		assertTrue(table, table.contains("<table name=\"t_design\" cname=\"t_design\">\n<column name=\"ID\" cname=\"ID\" datatype=\"12\" typename=\"CHARACTER VARYING\" size=\"10\" iskey=\"true\" isnull=\"false\""));
		assertTrue(table, table.contains("<column name=\"NAME\" "));
	}

	@Test
	public void orgDelegateUrl() throws Exception {
		assertEquals("\1http://127.0.0.1:8765/eapdomain/toollistener", new String(call("getorgdelegateurl", null), "ISO-8859-1"));
	}

	@Test
	public void errorReplies() throws Exception {
		// 缺少参数：命令抛出异常，客户端只收到对象流的流头；未知命令：没有应答内容
		assertEquals(0, object(call("loadform", null)).length);
		assertEquals(0, object(call("loadformpicture&imageID=pic1", null)).length);
		assertEquals(0, call("nosuchcommand", null).length);
		// A request with no formcommand at all also answers nothing.
		assertEquals(0, WebApp.request("/formmanagerlistener", null, null).length);
	}

	@Test
	public void metadataLeavesOutPasswords() throws Exception {
		String meta = text(object(call("loaddbmeta&requestType=metadata", null)));
		// SECRET is listed with an empty password attribute, and its real password appears
		// nowhere.
		assertTrue(meta, meta.contains(" id=\"SECRET\" name=\"SECRET\" ") && meta.contains(" password=\"\""));
		assertFalse(meta, meta.contains("s3cret"));
	}

	@Test
	public void metadataKeepsColumnComments() throws Exception {
		// Uses the same URL, INIT clause included, so T_DESIGN exists even if this test runs
		// first. The comment contains < and " to check escaping.
		Connection con = DriverManager.getConnection("jdbc:h2:./target/data/design;MODE=Oracle;INIT=CREATE TABLE IF NOT EXISTS T_DESIGN(ID VARCHAR(10) PRIMARY KEY,NAME VARCHAR(20))", "sa", "");
		con.createStatement().execute("COMMENT ON COLUMN T_DESIGN.NAME IS 'name <\"full\">'");
		con.close();
		Document table = parse(text(object(call("loaddbmeta&requestType=table&datasourceID=DESIGN&schema=public&type=TABLE&tableName=t_design", null))));
		// item(1) is NAME; ID is the first column.
		assertEquals("name <\"full\">", ((Element) table.getElementsByTagName("column").item(1)).getAttribute("comments"));
	}

	@Test
	public void listsKeepNamesAndDescriptions() throws Exception {
		// Names and descriptions with & and < must survive; parse fails on badly escaped XML, so
		// parsing checks the escaping too.
		assertEquals(3, call("storeform", body(false, form, "f5", "R&D <1>", "a & b", "tester", "cat5", "", "", "1.0"))[0]);
		assertTrue(parse(text(object(call("loadformlist", null)))).getDocumentElement().getTextContent().contains("R&D <1>"));
		assertEquals("a & b", parse(text(object(call("loadformlistbycategory&appname=cat5", null)))).getElementsByTagName("description").item(0).getTextContent());
		assertEquals(3, call("storeformtemplate", body(false, form, "tpl5", "x < y", "tester", "cat", "", "", "1.0"))[0]);
		// The template list is checked as raw text to see the &lt; escape itself.
		assertTrue(text(object(call("loadformtemplatelist", null))).contains("<description>x &lt; y</description>"));
		byte[] policy = "<privilege/>".getBytes("UTF-8");
		assertEquals(3, object(call("storeformprivilege", body(true, policy, "prv5", "f5", "Read & write", "tester", "2024-01-02 03:04:05", "")))[0]);
		assertEquals("Read & write", parse(text(object(call("loadprivilegelist", body(true, null, "f5"))))).getElementsByTagName("description").item(0).getTextContent());
	}

	private static String chars(DataInputStream in) throws Exception {
		// Reads an int length, then that many 2-byte chars; "gif" is 3 followed by 6 bytes.
		char[] chars = new char[in.readInt()];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = in.readChar();
		}
		return new String(chars);
	}

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
