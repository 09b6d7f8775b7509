/*
 * Checks that starting the app loads the connection pools, the control descriptions and the
 * configuration, and that the licence check refuses the form page. The first test then clears the
 * shared refusal message, so later requests in the same JVM get past the gate. The second test
 * loads a palette in which one entry's class cannot be found.
 */
package com.neusoft.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.PropertyDescription;
import com.neusoft.form.protection.ProtectionManager;
import com.neusoft.unieap.connection.PoolRegistry;

/** 启动：连接池、控件描述和配置已加载，证书检查已运行且拒绝，表单页只显示证书信息。 */
public class StartTest {

	/**
	 * Messages are compared by bundle key.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	@Test
	public void startLoadsConfigurationAndKeepsTheLicenceGate() throws Exception {
		assertNotNull(PoolRegistry.getInstance().getPoolProperties("SYS_FM"));
		assertNotNull(PoolRegistry.getInstance().getPoolProperties("FORMDATA"));
		assertTrue(Collections.list(PropertyDescription.getInstance().types()).contains("text"));
		assertEquals("com.neusoft.form.org.DefaultFormOrg", Configuration.getInstance().getProperty("formorg", ""));

		// Static field set by the licence check; a non-empty value keeps the gate closed.
		String refusal = ProtectionManager.licenseExMsg;
		assertFalse(refusal.equals(""));
		String page = WebApp.get("/formlistener?fid=f1&uid=u1");
		assertTrue(page.contains(refusal));
		// The page holds only the refusal, with no form element.
		assertFalse(page.contains("<form"));

		// 测试从证书检查之后开始：清除拒绝信息，缺少 fid 的请求得到“未指定任何表单”，而不是服务器错误
		ProtectionManager.licenseExMsg = "";
		page = WebApp.get("/formlistener");
		// Once cleared, the request reaches form handling and fails only because no fid is given.
		assertTrue(page.contains(bundle.getString("error.noform")));
	}

	@Test
	public void paletteEntryWithAMissingClassKeepsItsPropertiesToItself() throws Exception {
		// Temporary palette with one entry of a real element class and one with a class that does
		// not exist.
		File palette = File.createTempFile("palette", ".xml");
		palette.deleteOnExit();
		Files.write(palette.toPath(), ("<palette><element id=\"t_good\" class=\"com.neusoft.form.engine.elements.TextField\">"
				+ "<propertyInfo><property name=\"name\"></property></propertyInfo></element>"
				+ "<element id=\"t_missing\" class=\"com.neusoft.form.NoSuchElement\">"
				+ "<propertyInfo><property name=\"extra\">x</property></propertyInfo></element></palette>").getBytes("UTF-8"));
		PropertyDescription.getInstance().load(palette.getAbsolutePath());
		// The missing class's property must not leak into the valid entry's template.
		assertFalse(PropertyDescription.getInstance().getTemplete("t_good").containAttribute("extra"));
	}
}
