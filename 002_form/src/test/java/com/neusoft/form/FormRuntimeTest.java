/*
 * Drives the sample form end to end through a running web app: display at /formlistener, submit to
 * /formreceiver, grid saves over the XML HTTP command, and pictures. Each test that alters the
 * form definition stores its own copy under a new form id and uses its own order ids, so all tests
 * share one server and one sample database without touching each other's rows. Each submit test
 * first shows the form for the same fid and oid; the duplicate-submit check shows that a second
 * submit without a new display writes nothing. The handler classes Before and After report into
 * the shared calls list.
 */
package com.neusoft.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import com.neusoft.form.date.ChineseDateUtil;
import com.neusoft.form.rt.api.FormAfterSubmitHandler;
import com.neusoft.form.rt.api.FormOnSubmitHandler;

/** 表单运行时：显示、提交、表格、提交失败后返回、图片（样例表单 sample，见 SampleData）。 */
public class FormRuntimeTest {

	/**
	 * Messages are matched by bundle key rather than literal text.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	/**
	 * Grid save command; callers append the form id and post a dataset XML body, which is held for
	 * the next submit of that form.
	 */
	private static final String GRID = "/xmlhttprequest?command=com.neusoft.form.engine.datagrid.SaveDataGridCommand&gridname=items&fid=";

	/**
	 * Static so handler instances the engine builds from class names can reach it; a Vector
	 * because server threads add to it. Only the redirect test reads it and expects exactly the
	 * two entries from its own submit.
	 */
	static List calls = new Vector();

	/**
	 * Named in presubmitaction; records the orderNo the request carries, which shows it sees the
	 * submitted values.
	 */
	public static class Before implements FormOnSubmitHandler {
		public void execute(ServletRequest request) {
			calls.add("pre " + request.getParameter("orderNo"));
		}
	}

	/**
	 * Named in aftersubmitaction; the expected list order shows it runs after Before.
	 */
	public static class After implements FormAfterSubmitHandler {
		public void execute(ServletRequest request) {
			calls.add("after");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Default start, privilege off, so a form opens with just fid, uid and oid.
		WebApp.start();
		SampleData.load();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	@Test
	public void showFillsFieldsOptionsGridAndPictures() throws Exception {
		// Sample order 1 has orderNo A-001, status N and remark "first".
		String page = WebApp.get("/formlistener?fid=sample&uid=u1&oid=1");
		assertTrue(WebApp.tag(page, "orderNo").contains("value=\"A-001\""));
		// The combobox lists every status with N selected; the tree XML checked next holds the
		// same options.
		assertTrue(page.contains("<option value=\"N\" selected=\"selected\">New</option><option value=\"D\" >Done</option></select>"));
		assertTrue(page.contains(">first</textarea>"));
		assertTrue(page.contains("<node value=\"root\" text=\"Status\"><elements count=\"2\"><node value=\"N\" text=\"New\"></node>"));
		// Grid rows are embedded as dataset XML; ov carries the key as loaded, alongside the
		// current value.
		assertTrue(page.contains("<ITEM_ID type=\"12\" ov=\"11\">11</ITEM_ID><ORDER_ID type=\"12\">1</ORDER_ID><PRODUCT type=\"12\">Pen</PRODUCT>"));
		// 普通表格列按表格的字体显示
		assertTrue(page.contains("colname=\"note\" editable=\"true\" style=\"border-color:black; font-family:Arial;"));
		// The picture is written under the web root; the captured group is the path below /form,
		// and the file's bytes must equal SampleData.LOGO.
		Matcher img = Pattern.compile("<img src=\"/form/([^\"]+/logo.gif)\"").matcher(page);
		assertTrue(img.find());
		assertArrayEquals(SampleData.LOGO, Files.readAllBytes(new File(WebApp.root, img.group(1)).toPath()));

		// Without uid the page shows the no-user error instead of the form.
		assertTrue(WebApp.get("/formlistener?fid=sample&oid=1").contains(bundle.getString("error.nouser")));
	}

	@Test
	public void markupCharactersAreEscapedOnceAndSubmittedUnchanged() throws Exception {
		// Ampersands, quotes and angle brackets go into a status, an order and an item, so the
		// input value, textarea, option and grid XML paths each get one.
		SampleData.update("insert into T_STATUS values (?,?,?)", "L&C", "esc", "Lead & Co");
		SampleData.update("insert into T_ORDER(ORDER_ID,ORDER_NO,STATUS,REMARK) values(?,?,?,?)", "8", "Dee \"Q\" & <x>", "L&C", "likes <tea> & hiking");
		SampleData.update("insert into T_ITEM values (?,?,?,?)", "81", "8", "Knots & ropes", 1);
		// 选项取 kind 为 esc 的状态；另加表单定义中的字面选项列表与多行文本的默认文本
		SampleData.storeForm("sample_esc", SampleData.form("sample_esc").replace("@$order", "@$esc").replace("<submit>",
				"<textarea><name>memo</name><value>a &amp; b &lt;c&gt;</value></textarea>"
				+ "<combobox><name>kind</name><option>#!x&amp;y,!X &amp; Y</option></combobox><submit>"));
		// sample_esc takes its options from kind esc, and adds a textarea default and a literal
		// option list that are already escaped in the definition.
		String page = WebApp.get("/formlistener?fid=sample_esc&uid=u1&oid=8");
		// Each character is escaped once: & becomes &amp;, never &amp;amp;.
		assertTrue(WebApp.tag(page, "orderNo").contains("value=\"Dee &quot;Q&quot; &amp; &lt;x&gt;\""));
		assertTrue(page.contains(">likes &lt;tea&gt; &amp; hiking</textarea>"));
		assertTrue(page.contains("<option value=\"L&amp;C\" selected=\"selected\">Lead &amp; Co</option></select>"));
		assertTrue(page.contains("<ITEM_ID type=\"12\" ov=\"81\">81</ITEM_ID><ORDER_ID type=\"12\">8</ORDER_ID><PRODUCT type=\"12\">Knots &amp; ropes</PRODUCT>"));
		// Text already escaped in the definition is shown as stored, not escaped again.
		assertTrue(page.contains(">a &amp; b &lt;c&gt;</textarea>"));
		// The literal option yields the value x&amp;y and the label X &amp; Y, each escaped once.
		assertTrue(page.contains("<option value=\"x&amp;y\" >X &amp; Y</option></select>"));

		// 浏览器提交显示的文本：库中的行不变
		String reply = WebApp.submit("/formreceiver", "fid", "sample_esc", "orderId", "8", "orderNo", "Dee \"Q\" & <x>", "status", "L&C",
				"remark", "likes <tea> & hiking");
		// The row holds exactly the raw characters sent, so the input path unescapes nothing and
		// escapes nothing.
		assertTrue(reply.contains(bundle.getString("text.success")));
		assertEquals("Dee \"Q\" & <x>|L&C|likes <tea> & hiking", SampleData.value("select ORDER_NO||'|'||STATUS||'|'||REMARK from T_ORDER where ORDER_ID=?", "8"));
	}

	@Test
	public void chineseRequestVariableSelectsTheRow() throws Exception {
		// The order key is Chinese text; the request URL-encodes it as UTF-8, and the row is still
		// found, so the parameter is decoded as UTF-8.
		SampleData.update("insert into T_ORDER(ORDER_ID,ORDER_NO,STATUS) values(?,?,?)", "张三", "Z-001", "N");
		String page = WebApp.get("/formlistener?fid=sample&uid=u1&oid=" + URLEncoder.encode("张三", "UTF-8"));
		assertTrue(WebApp.tag(page, "orderNo").contains("value=\"Z-001\""));
	}

	@Test
	public void pictureIsServed() throws Exception {
		// Without formId the servlet answers with an empty body rather than an error page.
		assertArrayEquals(SampleData.LOGO, WebApp.request("/getformpicture?imageId=logo.gif&formId=sample", null, null));
		assertEquals(0, WebApp.request("/getformpicture?imageId=logo.gif", null, null).length);
	}

	@Test
	public void submitUpdatesAnExistingRowAndInsertsANewOne() throws Exception {
		// Order 4 belongs only to this test; the display request for the same fid and oid comes
		// before the submit.
		SampleData.update("insert into T_ORDER(ORDER_ID,ORDER_NO,STATUS,REMARK) values(?,?,?,?)", "4", "D-004", "N", "old");
		WebApp.get("/formlistener?fid=sample&uid=u1&oid=4");
		String reply = WebApp.submit("/formreceiver", "fid", "sample", "orderId", "4", "orderNo", "D-009", "status", "D", "remark", "changed");
		assertTrue(reply.contains(bundle.getString("text.success")));
		assertEquals("D-009 D changed", SampleData.value("select ORDER_NO||' '||STATUS||' '||REMARK from T_ORDER where ORDER_ID=?", "4"));
		// 重复提交只得到成功页面
		reply = WebApp.submit("/formreceiver", "fid", "sample", "orderId", "4", "orderNo", "D-010", "status", "D", "remark", "again");
		assertTrue(reply.contains(bundle.getString("text.success")));
		// The second submit still reports success, but the row keeps D-009, so nothing is written
		// without a new display.
		assertEquals("D-009", SampleData.value("select ORDER_NO from T_ORDER where ORDER_ID=?", "4"));

		// 上传文件（multipart）：fid 放在地址中，FormReceiver 从原始请求读它
		WebApp.get("/formlistener?fid=sample&uid=u1&oid=2");
		// In multipart mode fid goes in the query string; the byte field attach ends up in the
		// ATTACH column.
		reply = WebApp.submit("/formreceiver?fid=sample", "orderId", "2", "orderNo", "B-002", "status", "N", "attach", new byte[] { 1, 2, 3 });
		assertTrue(reply.contains(bundle.getString("text.success")));
		assertEquals("B-002 N", SampleData.value("select ORDER_NO||' '||STATUS from T_ORDER where ORDER_ID=?", "2"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) SampleData.value("select ATTACH from T_ORDER where ORDER_ID=?", "2"));
	}

	@Test
	public void submitRunsHandlersAndRedirects() throws Exception {
		// Inserts before <datasets> a forward target, the parameters to append to it, and both
		// handler classes.
		SampleData.storeForm("sample_fw", SampleData.form("sample_fw").replace("<datasets>", "<forward>/form/done</forward>"
				+ "<parameters>orderNo;status</parameters><presubmitaction>com.neusoft.form.FormRuntimeTest$Before</presubmitaction>"
				+ "<aftersubmitaction>com.neusoft.form.FormRuntimeTest$After</aftersubmitaction><datasets>"));
		WebApp.get("/formlistener?fid=sample_fw&uid=u1&oid=5");
		String reply = WebApp.submit("/formreceiver", "fid", "sample_fw", "orderId", "5", "orderNo", "B-005", "status", "N");
		// A 302 to the forward path with the listed parameters, in list order, taken from the
		// submitted values.
		assertTrue(reply.startsWith("HTTP 302 ") && reply.contains("/form/done?orderNo=B-005&status=N\n"));
		assertEquals("[pre B-005, after]", calls.toString());
		// The row is still written when forwarding.
		assertEquals("B-005", SampleData.value("select ORDER_NO from T_ORDER where ORDER_ID=?", "5"));

		// returnback makes the receiver redirect to the same display with its fid, uid and oid,
		// plus a cache-clearing parameter whose value is not checked.
		SampleData.storeForm("sample_rb", SampleData.form("sample_rb").replace("<datasets>", "<returnback>true</returnback><datasets>"));
		WebApp.get("/formlistener?fid=sample_rb&uid=u1&oid=6");
		reply = WebApp.submit("/formreceiver", "fid", "sample_rb", "orderId", "6", "orderNo", "B-006", "status", "N");
		assertTrue(reply.startsWith("HTTP 302 ") && reply.contains("/form/formlistener?fid=sample_rb&uid=u1&oid=6&formrandomtocleariecache0110="));
	}

	@Test
	public void gridRowsAreInsertedUpdatedAndDeletedOnSubmit() throws Exception {
		// Items 71 and "7&1" exist for order 7 before the grid is posted.
		SampleData.update("insert into T_ITEM values (?,?,?,?), (?,?,?,?)", "71", "7", "Pen", 2, "7&1", "7", "Ink", 5);
		SampleData.storeForm("sample_grid", SampleData.form("sample_grid"));
		WebApp.get("/formlistener?fid=sample_grid&uid=u1&oid=7");
		// state -1 deletes row 71, state 1 changes 7&1 to quantity 7, and state 2 inserts 73; the
		// final check shows exactly this outcome.
		String grid = "<dataset id=\"ds_items\">"
				+ "<record num=\"1\" state=\"-1\"><ITEM_ID type=\"12\" ov=\"71\">71</ITEM_ID><ORDER_ID type=\"12\">7</ORDER_ID><PRODUCT type=\"12\">Pen</PRODUCT><QTY type=\"2\">2</QTY></record>"
				+ "<record num=\"2\" state=\"1\"><ITEM_ID type=\"12\" ov=\"7&amp;1\">7&amp;1</ITEM_ID><ORDER_ID type=\"12\">7</ORDER_ID><PRODUCT type=\"12\">Ink</PRODUCT><QTY type=\"2\">7</QTY></record>"
				+ "<record num=\"3\" state=\"2\"><ITEM_ID type=\"12\" ov=\"\">73</ITEM_ID><ORDER_ID type=\"12\">7</ORDER_ID><PRODUCT type=\"12\">Pad</PRODUCT><QTY type=\"2\">1</QTY></record></dataset>";
		// The reply echoes the posted rows, and row 73 is not yet in the table, so the grid save
		// only holds the changes.
		String kept = new String(WebApp.post(GRID + "sample_grid", "text/xml", grid.getBytes("UTF-8")), "UTF-8");
		assertTrue(kept.contains("<ITEM_ID type=\"12\" ov=\"7&amp;1\" >7&amp;1</ITEM_ID>"));
		assertEquals(0L, SampleData.value("select count(*) from T_ITEM where ITEM_ID=?", "73"));

		// The held grid changes are written by the same submit as the order.
		WebApp.submit("/formreceiver", "fid", "sample_grid", "orderId", "7", "orderNo", "G-007", "status", "N");
		assertEquals("7&1:7,73:1", SampleData.value("select group_concat(ITEM_ID||':'||QTY order by ITEM_ID) from T_ITEM where ORDER_ID=?", "7"));
	}

	@Test
	public void failedSubmitRollsBackAndGoesBackToTheTypedValues() throws Exception {
		SampleData.storeForm("sample_back", SampleData.form("sample_back"));
		WebApp.get("/formlistener?fid=sample_back&uid=u1&oid=3");
		// 新订单 3 插入后，表格插入的行与已有的行主键重复而失败：整个提交回滚
		String grid = "<dataset id=\"ds_items\"><record num=\"1\" state=\"2\"><ITEM_ID type=\"12\" ov=\"\">R&amp;D</ITEM_ID>"
				+ "<ORDER_ID type=\"12\">3</ORDER_ID><PRODUCT type=\"12\">Ink</PRODUCT><QTY type=\"2\">1</QTY></record></dataset>";
		// The grid insert is held until the submit below, where it fails.
		WebApp.post(GRID + "sample_back", "text/xml", grid.getBytes("UTF-8"));
		// The typed values contain escapable characters, so the page reached by going back must
		// show them escaped once.
		String reply = WebApp.submit("/formreceiver", "fid", "sample_back", "orderId", "3", "orderNo", "C \"3\" & <x>", "status", "D", "remark", "typed & \"kept\"");
		assertTrue(reply.contains(bundle.getString("text.submiterror")));
		// Order 3 is missing afterwards, so the order insert that ran before the failing item
		// insert was rolled back.
		assertEquals(null, SampleData.value("select ORDER_NO from T_ORDER where ORDER_ID=?", "3"));

		// The error page sends the browser back through a script location; its &amp; must become &
		// again before the URL is requested.
		Matcher back = Pattern.compile("document.location='/form(/formlistener[^']+)'").matcher(reply);
		assertTrue(back.find());
		String page = WebApp.get(back.group(1).replace("&amp;", "&"));
		assertTrue(WebApp.tag(page, "orderNo").contains("value=\"C &quot;3&quot; &amp; &lt;x&gt;\""));
		assertTrue(page.contains("<option value=\"D\" selected=\"selected\">Done</option>"));
		assertTrue(page.contains(">typed &amp; &quot;kept&quot;</textarea>"));
		// The back page is filled from the typed values, not from the missing row, and shows no
		// load error.
		assertFalse(page.contains(bundle.getString("text.loaderror")));
	}

	@Test
	public void calendarDefaultsAreEscapedOnceOrFormatted() throws Exception {
		// 文字默认值转义一次；日期默认值（不补零、带秒）按格式显示
		SampleData.storeForm("sample_cal", SampleData.form("sample_cal").replace("<submit>",
				"<calendar><name>due</name><value>soon &amp; \"later\"</value></calendar>"
						+ "<calendar><name>sent</name><value>2020/1/5 9:05:07</value></calendar><submit>"));
		// due is text and is escaped once; sent is parsed and printed zero-padded with seconds.
		String page = WebApp.get("/formlistener?fid=sample_cal&uid=u1&oid=1");
		assertTrue(WebApp.tag(page, "due").contains("value=\"soon &amp; &quot;later&quot;\""));
		assertTrue(WebApp.tag(page, "sent").contains("value=\"2020-01-05 09:05:07\""));
	}

	@Test
	public void gridColumnFormatsADateWithoutTime() throws Exception {
		// Order 91 gets one item whose PRODUCT holds date text without a time.
		SampleData.update("insert into T_ORDER(ORDER_ID,ORDER_NO,STATUS) values(?,?,?)", "91", "F-091", "N");
		SampleData.update("insert into T_ITEM values (?,?,?,?)", "911", "91", "2020-01-05", 1);
		SampleData.storeForm("sample_fmt", SampleData.form("sample_fmt").replace("<text><name>g_product</name></text>",
				"<calendar><name>g_product</name><format>yyyyMMddHH</format></calendar>"));
		// With g_product as a calendar in format yyyyMMddHH, the grid shows the text in that
		// format, with hour 00 because the stored text has no time.
		String page = WebApp.get("/formlistener?fid=sample_fmt&uid=u1&oid=91");
		assertTrue(page.contains("<PRODUCT type=\"12\">2020010500</PRODUCT><QTY type=\"2\">1</QTY>"));
	}

	@Test
	public void chineseDateOfUnpaddedDigits() {
		// Unpadded month, day and hour are parsed, and the padded minute is read as a number, so
		// only "five" is written for it.
		assertEquals("二零零七年二月六日 八时五分", ChineseDateUtil.changeData("2007-2-6 8:05", false));
	}

	@Test
	public void longTextIsWrittenAsTyped() throws Exception {
		// 备注按长文本绑定：LONGVARCHAR（-1）与 CLOB（2005）
		String[] types = { "-1", "2005" };
		// Each pass uses form id sample_long0 or sample_long1 and order id "10" or "11", so the
		// passes don't collide.
		for (int i = 0; i < types.length; i++) {
			String fid = "sample_long" + i, oid = "1" + i;
			// Only the bind type of REMARK changes; -1 and 2005 are the java.sql.Types codes for
			// LONGVARCHAR and CLOB.
			SampleData.storeForm(fid, SampleData.form(fid).replace("column=\"T_ORDER.REMARK\" type=\"12\"", "column=\"T_ORDER.REMARK\" type=\"" + types[i] + "\""));
			SampleData.update("insert into T_ORDER(ORDER_ID,ORDER_NO,STATUS,REMARK) values(?,?,?,?)", oid, "L-" + oid, "N", "short");
			WebApp.get("/formlistener?fid=" + fid + "&uid=u1&oid=" + oid);
			String reply = WebApp.submit("/formreceiver", "fid", fid, "orderId", oid, "orderNo", "L-" + oid, "status", "N", "remark", "长文本 long text");
			// The reply is the assertion message, so a failing pass shows the server's page.
			assertTrue(reply, reply.contains(bundle.getString("text.success")));
			assertEquals("长文本 long text", SampleData.value("select REMARK from T_ORDER where ORDER_ID=?", oid));
		}
	}

	@Test
	public void failedUpdateShowsTheDatabaseError() throws Exception {
		// The update statement now names a column that does not exist, so the write fails in the
		// database.
		SampleData.storeForm("sample_bad", SampleData.form("sample_bad").replace("set T_ORDER.REMARK=?", "set T_ORDER.NO_SUCH=?"));
		WebApp.get("/formlistener?fid=sample_bad&uid=u1&oid=13");
		String reply = WebApp.submit("/formreceiver", "fid", "sample_bad", "orderId", "13", "orderNo", "E-013", "status", "N", "remark", "x");
		assertTrue(reply.contains(bundle.getString("text.submiterror")));
		// The error page carries the database message, which names the bad column.
		assertTrue(reply, reply.contains("NO_SUCH"));
	}

	@Test
	public void failedQueryReturnsItsConnection() throws Exception {
		// The load query now names a missing column, so showing the form fails after a connection
		// has been taken.
		SampleData.storeForm("sample_badq", SampleData.form("sample_badq").replace("T_ORDER.REMARK from T_ORDER", "T_ORDER.NO_SUCH from T_ORDER"));
		// Busy count before the request; after the failed load it must return to this value.
		int busy = busyConnections();
		WebApp.get("/formlistener?fid=sample_badq&uid=u1&oid=1");
		// 连接池异步收回连接
		for (int i = 0; i < 100 && busyConnections() != busy; i++) {
			Thread.sleep(50);
		}
		assertEquals(busy, busyConnections());
	}

	/** FORMDATA 连接池借出未还的连接数。 */
	private static int busyConnections() throws Exception {
		// Scans every c3p0 pool in the JVM and returns the first whose JDBC URL contains
		// "formdata".
		for (Iterator it = C3P0Registry.getPooledDataSources().iterator(); it.hasNext();) {
			ComboPooledDataSource ds = (ComboPooledDataSource) it.next();
			if (ds.getJdbcUrl().contains("formdata")) {
				return ds.getNumBusyConnectionsAllUsers();
			}
		}
		// Reached only when no pool matches.
		throw new IllegalStateException("no FORMDATA pool");
	}
}
