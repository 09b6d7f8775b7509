/*
 * Starts the web app with sample data, then checks that classes compiled during the test into
 * WEB-INF/applications are found at run time. It also checks that the rt.api hooks named in a form
 * run where expected. The hooks form is the sample form with a grid data handler and two extra
 * fields added by string replacement. Simple and Grid are those handlers and report back through
 * the static values map, and the deployed Onload class reports through calls.
 */
package com.neusoft.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.neusoft.form.rt.api.DataGridHandler;
import com.neusoft.form.rt.api.FormCommandAPI;
import com.neusoft.form.rt.api.FormParserSimpleAPI;

/**
 * 应用类：只在 WEB-INF/applications 中的类由扫描器的类加载器找到并运行；表单和配置按类名指定的 rt.api 挂接实现
 * （载入处理、S: 变量、LAPI 选项、表格数据处理）各在代码指定之处运行（附件 formattachment 见 WorkflowTest 的导出和导入）。
 * 表单 hooks 是样例表单 sample 加上这些挂接。
 */
public class ApplicationsTest {

	/**
	 * Public and static so the class compiled in deploy can append to it; a Vector because server
	 * request threads write it while the test thread reads it.
	 */
	public static List calls = new Vector();

	/** S:...:name 变量的值。 */
	static Map values = new HashMap();

	public static class Simple implements FormParserSimpleAPI {
		public void init(HttpServletRequest request) {
		}

		public String getAttribute(HttpServletRequest request, String name) {
			// name is the last part of the S: reference, greeting in the hooks form.
			return (String) values.get(name);
		}

		public void setAttribute(HttpServletRequest request, String name, String value) {
			values.put(name, value);
		}
	}

	public static class Grid implements DataGridHandler {
		public void init(HttpServletRequest request) {
		}

		/** 新行的主键由处理类给出。 */
		public void beforeSaving(String[] columns, Map values) {
			// The parameter values shadows the static map, so this writes into the row being
			// saved: ORDER_ID 9 gives ITEM_ID G9.
			values.put("ITEM_ID", "G" + values.get("ORDER_ID"));
		}

		public void release() {
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// The server starts before the sample data is loaded, and hooks is stored last because it
		// is built from the sample form text.
		WebApp.start();
		SampleData.load();
		// The first replace adds Grid as data handler of ds_items. The second puts the greeting
		// field and the kind combobox, whose options come from FormParserIndexedAPITest, before
		// the submit element.
		SampleData.storeForm("hooks", SampleData.form("hooks")
				.replace("<datasource>ds_items</datasource>", "<datasource>ds_items</datasource><datahandler>" + Grid.class.getName() + "</datahandler>")
				.replace("<submit>", "<text><name>greeting</name><data>S:" + Simple.class.getName() + ":greeting</data><dataoption>0</dataoption></text>"
						+ "<combobox><name>kind</name><option>LAPI:com.neusoft.form.rt.api.imp.FormParserIndexedAPITest:,name</option></combobox><submit>"));
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	/** 编译 source（公共类 simpleName）为 WEB-INF/applications 下的一个新类目录，该类不在测试类路径上。 */
	static void deploy(String simpleName, String source) throws Exception {
		// A fresh temporary folder under target holds the source and the compiled class.
		File out = Files.createTempDirectory(new File("target").toPath(), "app").toFile();
		File src = new File(out, simpleName + ".java");
		Files.write(src.toPath(), source.getBytes("UTF-8"));
		// The classpath is the API classes, the servlet API and the test classes, the last so the
		// source can reach ApplicationsTest.calls.
		String cp = location(FormCommandAPI.class) + File.pathSeparator + location(HttpServletRequest.class)
				+ File.pathSeparator + location(ApplicationsTest.class);
		// The compiler returns 0 on success; --release 8 builds the class for Java 8.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-nowarn", "--release", "8", "-cp", cp, "-d", out.getPath(), src.getPath()));
		File apps = new File(WebApp.root, "WEB-INF/applications");
		apps.mkdirs();
		// The folder is moved in only once compiled, so it appears in WEB-INF/applications with
		// the class already inside.
		Files.move(out.toPath(), new File(apps, out.getName()).toPath());
	}

	private static String location(Class cls) throws Exception {
		// The file path of the jar or folder the class was loaded from.
		return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/** GET path 直到应答含 expected（扫描器每 5 秒重扫一次），返回最后的应答。 */
	static String await(String path, String expected) throws Exception {
		String reply = WebApp.get(path);
		// Polls every 500 ms for up to 20000 ms, then returns the last reply even without the
		// expected text, so the caller's assertion shows it.
		for (long end = System.currentTimeMillis() + 20000; !reply.contains(expected) && System.currentTimeMillis() < end;) {
			Thread.sleep(500);
			reply = WebApp.get(path);
		}
		return reply;
	}

	@Test
	public void classesFromApplicationsFolder() throws Exception {
		String path = "/xmlhttprequest?command=app.Hello&who=w";
		String reply = WebApp.get(path);
		// Before deployment the reply names the missing command class and holds no greeting.
		assertTrue(reply.contains("app.Hello"));
		assertFalse(reply.contains("hello"));

		deploy("Hello", "package app;\n"
				+ "import javax.servlet.*;\n"
				+ "import javax.servlet.http.*;\n"
				+ "public class Hello implements com.neusoft.form.rt.api.FormCommandAPI {\n"
				+ "public void doGet(HttpServletRequest q, HttpServletResponse r) throws java.io.IOException { doPost(q, r); }\n"
				+ "public void doPost(HttpServletRequest q, HttpServletResponse r) throws java.io.IOException {\n"
				+ "r.getOutputStream().print(\"hello \" + q.getParameter(\"who\")); }\n"
				+ "public static class Onload implements com.neusoft.form.rt.api.FormOnloadHandler {\n"
				+ "public void execute(ServletRequest q) { com.neusoft.form.ApplicationsTest.calls.add(\"onload \" + q.getParameter(\"uid\")); } } }\n");
		assertEquals("hello w", await(path, "hello"));

		// 表单的载入处理（loadaction）也从应用目录取得
		SampleData.storeForm("onload", SampleData.form("onload").replace("<datasets>", "<loadaction>app.Hello$Onload</loadaction><datasets>"));
		calls.clear();
		// The form is shown for user u1, and the loadaction must run exactly once with that uid.
		assertTrue(WebApp.tag(WebApp.get("/formlistener?fid=onload&uid=u1&oid=1"), "orderNo").contains("value=\"A-001\""));
		assertEquals("[onload u1]", calls.toString());
	}

	@Test
	public void simpleVariableAndIndexedOptions() throws Exception {
		values.put("greeting", "Hello");
		String page = WebApp.get("/formlistener?fid=hooks&uid=u1&oid=1");
		// The greeting field is filled from values through Simple.getAttribute.
		assertTrue(WebApp.tag(page, "greeting").contains("value=\"Hello\""));
		// The option list must hold the two entries supplied through the LAPI reference.
		assertTrue(page.contains("<option value=\"111\" >aaa</option><option value=\"222\" >bbb</option></select>"));

		// Submitting greeting Bye must reach Simple.setAttribute and replace the value in the map.
		WebApp.submit("/formreceiver", "fid", "hooks", "orderId", "8", "orderNo", "H-008", "status", "N", "greeting", "Bye");
		assertEquals("Bye", values.get("greeting"));
	}

	@Test
	public void gridHandlerBeforeSaving() throws Exception {
		WebApp.get("/formlistener?fid=hooks&uid=u1&oid=9");
		// A new record (state 2) with an empty ITEM_ID, so the key must come from
		// Grid.beforeSaving.
		String grid = "<dataset id=\"ds_items\"><record num=\"1\" state=\"2\"><ITEM_ID type=\"12\" ov=\"\"></ITEM_ID>"
				+ "<ORDER_ID type=\"12\">9</ORDER_ID><PRODUCT type=\"12\">Pad</PRODUCT><QTY type=\"2\">1</QTY></record></dataset>";
		String kept = new String(WebApp.post("/xmlhttprequest?command=com.neusoft.form.engine.datagrid.SaveDataGridCommand&gridname=items&fid=hooks",
				"text/xml", grid.getBytes("UTF-8")), "UTF-8");
		// The reply carries the key filled in by the handler, both as text and as the ov
		// attribute.
		assertTrue(kept, kept.contains("<ITEM_ID type=\"12\" ov=\"G9\">G9</ITEM_ID>"));
		WebApp.submit("/formreceiver", "fid", "hooks", "orderId", "9", "orderNo", "H-009", "status", "N");
		// After the form is submitted, the row is read back from T_ITEM with its generated key and
		// product.
		assertEquals("G9:Pad", SampleData.value("select ITEM_ID||':'||PRODUCT from T_ITEM where ORDER_ID=?", "9"));
	}
}
