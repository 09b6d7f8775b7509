package com.neusoft.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** 设计器 loaddbmeta 的数据源提供者 DRM：数据源取自 OP_SYS_PATH（WEB-INF/conf/unieap/udolink/）中的 DRM 定义。 */
public class DrmDataSourcesTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		File conf = new File(WebApp.root, "WEB-INF/conf/unieap/form/form.properties");
		Files.write(conf.toPath(), new String(Files.readAllBytes(conf.toPath()), "ISO-8859-1")
				.replace("rbc.connection.provider=JDBC", "rbc.connection.provider=DRM").getBytes("ISO-8859-1"));
		File drm = new File(WebApp.root, "WEB-INF/conf/unieap/udolink");
		drm.mkdirs();
		Files.write(new File(drm, "a.properties").toPath(), ("id=DRMDS\nname=DRM data\nurl=jdbc:h2:./target/data/formdata\n"
				+ "user=sa\npassword=pw\ndriver=org.h2.Driver\n").getBytes());
		Files.write(new File(drm, "b.properties").toPath(), "id=NOUSER\nname=no user\nurl=jdbc:h2:mem:x\n".getBytes());
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	/** 设计器命令的应答：状态字节和其后的文本。 */
	static String designer(String path) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(WebApp.request(path, null, null)));
		assertEquals(1, in.readByte());
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			text.write(b);
		}
		return text.toString("UTF-8");
	}

	@Test
	public void designerListsDrmDataSources() throws Exception {
		String xml = designer("/formmanagerlistener?formcommand=loaddbmeta&requestType=metadata");
		assertTrue(xml.contains("rbc.connection.provider=\"DRM\" id=\"DRMDS\" name=\"DRM data\" jdbcUrl=\"jdbc:h2:./target/data/formdata\""
				+ " user=\"sa\" driverClass=\"org.h2.Driver\" checkoutTimeout=\"60000\" maxIdleTime=\"600\" minPoolSize=\"1\""
				+ " maxPoolSize=\"4\" password=\"pw\""));
		// 没有用户名的 DRM 数据源不列出
		assertFalse(xml.contains("NOUSER"));
	}
}
