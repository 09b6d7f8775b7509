/*
 * Checks the designer's database metadata listing with the JNDI data source provider: a DataSource
 * bound at the JNDI root is reported with its connection details, and its tables can be browsed.
 * Setup starts the app, selects the provider and binds a Bound under FormJndi, and both tests call
 * the designer over HTTP. Bound records every connection it hands out, so the second test can
 * check that the listing closes them all.
 */
package com.neusoft.form;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** 设计器 loaddbmeta 的 JNDI 数据源提供者 WEBLOGIC：列出容器在 JNDI 根上绑定的数据源，并浏览其表。 */
public class JndiDataSourcesTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		WebApp.provider("WEBLOGIC");
		// The bound name is the id and name the listing must report.
		new InitialContext().bind("FormJndi", new Bound());
	}

	/** 容器绑定的数据源。不是 Referenceable：Jetty 按原对象绑定，列出时给出它的类名（含 DataSource）。 */
	public static class Bound implements DataSource {
		/** 交出的连接 */
		static List given = new Vector();
		/**
		 * Each call opens a new connection to one named in-memory H2 database in Oracle mode,
		 * creating T_JNDI on connect, and records it in given.
		 */
		public Connection getConnection() throws SQLException {
			Connection con = DriverManager.getConnection("jdbc:h2:mem:jndi;MODE=Oracle;INIT=CREATE TABLE IF NOT EXISTS T_JNDI(ID INT)", "sa", "");
			given.add(con);
			return con;
		}
		public Connection getConnection(String user, String password) throws SQLException {
			return getConnection();
		}
		public PrintWriter getLogWriter() {
			return null;
		}
		public void setLogWriter(PrintWriter out) {
		}
		public void setLoginTimeout(int seconds) {
		}
		public int getLoginTimeout() {
			return 0;
		}
		public Logger getParentLogger() {
			return null;
		}
		public Object unwrap(Class iface) {
			return null;
		}
		public boolean isWrapperFor(Class iface) {
			return false;
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	@Test
	public void designerListsBoundDataSources() throws Exception {
		// The listing reports the URL without its options, along with the user name and driver
		// name that H2 gives.
		String xml = Designer.text(Designer.object(Designer.call("loaddbmeta&requestType=metadata", null)));
		assertTrue(xml, xml.contains("rbc.connection.provider=\"DATASOURCE\" id=\"FormJndi\" name=\"FormJndi\""
				+ " jdbcUrl=\"jdbc:h2:mem:jndi\" user=\"SA\" driverClass=\"H2 JDBC Driver\""));
		// The table listing uses the bound name as datasourceID and the PUBLIC schema.
		String tables = Designer.text(Designer.object(Designer.call("loaddbmeta&requestType=tableNames&datasourceID=FormJndi&schema=PUBLIC&type=TABLE", null)));
		assertTrue(tables, tables.contains("<table name=\"T_JNDI\" cname=\"T_JNDI\"/>"));
	}

	@Test
	public void listingClosesTheConnectionsItTakes() throws Exception {
		Designer.call("loaddbmeta&requestType=metadata", null);
		// The listing must really take a connection, or the closed check below would test nothing.
		assertFalse(Bound.given.isEmpty());
		for (int i = 0; i < Bound.given.size(); i++) {
			assertTrue(((Connection) Bound.given.get(i)).isClosed());
		}
	}
}
