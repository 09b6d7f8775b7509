package com.neusoft.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.neusoft.form.rt.api.FormCommandAPI;

/** 应用目录：只在 WEB-INF/applications 中的类，由扫描器的类加载器找到并作为 XMLHttpRequest 命令运行。 */
public class ApplicationsFolderTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	/** 编译 source（公共类 simpleName）为 WEB-INF/applications 下的一个新类目录，该类不在测试类路径上。 */
	static void deploy(String simpleName, String source) throws Exception {
		File out = Files.createTempDirectory(new File("target").toPath(), "app").toFile();
		File src = new File(out, simpleName + ".java");
		Files.write(src.toPath(), source.getBytes("UTF-8"));
		String cp = location(FormCommandAPI.class) + File.pathSeparator + location(HttpServletRequest.class);
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-nowarn", "--release", "8", "-cp", cp, "-d", out.getPath(), src.getPath()));
		File apps = new File(WebApp.root, "WEB-INF/applications");
		apps.mkdirs();
		Files.move(out.toPath(), new File(apps, out.getName()).toPath());
	}

	private static String location(Class cls) throws Exception {
		return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/** GET path 直到应答含 expected（扫描器每 5 秒重扫一次），返回最后的应答。 */
	static String await(String path, String expected) throws Exception {
		String reply = WebApp.get(path);
		for (long end = System.currentTimeMillis() + 20000; !reply.contains(expected) && System.currentTimeMillis() < end;) {
			Thread.sleep(500);
			reply = WebApp.get(path);
		}
		return reply;
	}

	@Test
	public void commandFoundInApplicationsFolder() throws Exception {
		String path = "/xmlhttprequest?command=app.HelloCommand&who=w";
		String reply = WebApp.get(path);
		assertTrue(reply.contains("app.HelloCommand"));
		assertFalse(reply.contains("hello"));

		deploy("HelloCommand", "package app;\n"
				+ "import javax.servlet.http.*;\n"
				+ "public class HelloCommand implements com.neusoft.form.rt.api.FormCommandAPI {\n"
				+ "public void doGet(HttpServletRequest q, HttpServletResponse r) throws java.io.IOException { doPost(q, r); }\n"
				+ "public void doPost(HttpServletRequest q, HttpServletResponse r) throws java.io.IOException {\n"
				+ "r.getOutputStream().print(\"hello \" + q.getParameter(\"who\")); } }\n");
		assertEquals("hello w", await(path, "hello"));
	}
}
