/*
 * Switches the designer's data source provider to DRM and writes two DRM definition files. The
 * metadata listing must show the complete definition with its pool settings and leave out the one
 * without a user. The listed source's tables are then browsed by its id.
 */
package com.neusoft.form;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** 设计器 loaddbmeta 的数据源提供者 DRM：数据源取自 OP_SYS_PATH（WEB-INF/conf/unieap/udolink/）中的 DRM 定义。 */
public class DrmDataSourcesTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		WebApp.provider("DRM");
		File drm = new File(WebApp.root, "WEB-INF/conf/unieap/udolink");
		drm.mkdirs();
		// The URL's INIT clause creates T_DRM on connection, so the table browse finds a table.
		// The empty password= line yields the empty password attribute.
		Files.write(new File(drm, "a.properties").toPath(), ("id=DRMDS\nname=DRM data\nurl=jdbc:h2:./target/data/drm;MODE=Oracle;INIT=CREATE TABLE IF NOT EXISTS T_DRM(ID INT)\n"
				+ "user=sa\npassword=\ndriver=org.h2.Driver\n").getBytes());
		// b.properties has no user entry, which is the case the listing must skip.
		Files.write(new File(drm, "b.properties").toPath(), "id=NOUSER\nname=no user\nurl=jdbc:h2:mem:x\n".getBytes());
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	@Test
	public void designerListsDrmDataSources() throws Exception {
		// The metadata reply is object-stream framed with a status byte in front, hence object and
		// then text.
		String xml = Designer.text(Designer.object(Designer.call("loaddbmeta&requestType=metadata", null)));
		// Besides the file's own entries, the listing adds pool attributes that the properties
		// file does not contain: timeout 60000, idle time 600 and a pool of 1 to 4.
		assertTrue(xml.contains("rbc.connection.provider=\"DRM\" id=\"DRMDS\" name=\"DRM data\" jdbcUrl=\"jdbc:h2:./target/data/drm;MODE=Oracle;INIT=CREATE TABLE IF NOT EXISTS T_DRM(ID INT)\""
				+ " user=\"sa\" driverClass=\"org.h2.Driver\" checkoutTimeout=\"60000\" maxIdleTime=\"600\" minPoolSize=\"1\""
				+ " maxPoolSize=\"4\" password=\"\""));
		// 没有用户名的 DRM 数据源不列出
		assertFalse(xml.contains("NOUSER"));
		// 浏览 DRM 数据源的表
		String tables = Designer.text(Designer.object(Designer.call("loaddbmeta&requestType=tableNames&datasourceID=DRMDS&schema=PUBLIC&type=TABLE", null)));
		// The browse names the DRM source by its id DRMDS and uses schema PUBLIC.
		assertTrue(tables, tables.contains("<table name=\"T_DRM\" cname=\"T_DRM\"/>"));
	}
}
