/*
 * Exercises the runtime commands that /xmlhttprequest loads by class name. start() loads the
 * sample data, then stores a print definition for sample through the designer's storeformprint:
 * the label "Order No." becomes "Printed" and the submit element is removed, so print output can
 * be told apart from the form. command and post prefix the engine package, and the rest of the
 * query string carries the command's parameters.
 */
package com.neusoft.form.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.neusoft.form.Designer;
import com.neusoft.form.SampleData;
import com.neusoft.form.WebApp;

/**
 * 经 /xmlhttprequest 执行的运行时命令：打印与预览、模型信息、提交状态、收藏夹，以及 servlet 自身的错误。
 * 样例表单 sample 的打印定义（去掉提交按钮、改了标签）经设计器的 storeformprint 存入。
 */
public class RuntimeCommandsTest {

	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		SampleData.load();
		String xml = SampleData.form("sample").replace("Order No.", "Printed");
		// Cuts from the first <submit> through the end of </submit>; 9 is the length of
		// "</submit>", so both tags must be present.
		xml = xml.substring(0, xml.indexOf("<submit>")) + xml.substring(xml.indexOf("</submit>") + 9);
		byte[] reply = Designer.object(Designer.call("storeformprint", Designer.body(false, xml.getBytes("UTF-8"), "sample", "p", "", "t", "", "")));
		// The first reply byte is 3, the same value DesignerCommandsTest expects after every
		// successful store.
		assertEquals(3, reply[0]);
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	private static String command(String query) throws Exception {
		return WebApp.get("/xmlhttprequest?command=com.neusoft.form.engine." + query);
	}

	private static String post(String query, String xml) throws Exception {
		return new String(WebApp.post("/xmlhttprequest?command=com.neusoft.form.engine." + query, "text/xml", xml.getBytes("UTF-8")), "UTF-8");
	}

	@Test
	public void servletErrors() throws Exception {
		assertEquals(bundle.getString("error.argmiss"), WebApp.get("/xmlhttprequest"));
		// The {1} placeholder in the bundle text is filled with the class name the servlet failed
		// to load.
		assertEquals(bundle.getString("error.classnotfound").replace("{1}", "com.neusoft.form.engine.NoCommand"), command("NoCommand"));
		// A class that exists but is not a command gives the classwrong message instead.
		assertEquals(bundle.getString("error.classwrong").replace("{1}", "java.lang.String"), WebApp.get("/xmlhttprequest?command=java.lang.String"));
	}

	@Test
	public void printExists() throws Exception {
		assertEquals("1", command("FormExistsCommand&fid=sample"));
		assertEquals("-1", command("FormExistsCommand&fid=other"));
		assertEquals(bundle.getString("error.noform"), command("FormExistsCommand"));
	}

	@Test
	public void printAndPreview() throws Exception {
		String page = command("FormPrintListener&fid=sample&oid=1");
		// Each check depends on the stored print definition and the seeded order 1: the changed
		// label, the order number, the selected status option, an item row, and no submit button.
		assertTrue(page.contains(">Printed</label>"));
		assertTrue(WebApp.tag(page, "orderNo").contains("value=\"A-001\""));
		assertTrue(page.contains("<option value=\"N\" selected=\"selected\">New</option>"));
		assertTrue(page.contains("<PRODUCT type=\"12\">Pen</PRODUCT>"));
		assertFalse(page.contains("btnSave"));
		assertEquals("<error-message>" + bundle.getString("error.title") + bundle.getString("error.formprintnotexist") + "</error-message>",
				command("FormPrintListener&fid=other"));
	}

	@Test
	public void pageSizes() throws Exception {
		assertEquals("1", command("GetModelInfo&fid=sample&modelof=form&subcmd=getpagecount"));
		assertEquals("0,0,513,402", command("GetModelInfo&fid=sample&modelof=form&subcmd=getpagesize&pageIndex=0"));
		// modelof=print reads the stored print definition, whose page height differs from the
		// form's.
		assertEquals("0,0,513,360", command("GetModelInfo&fid=sample&modelof=print&subcmd=getpagesize&pageIndex=0"));
		assertEquals("0,0,513,402", command("GetPageContentSize&fid=sample&pageIndex=0"));
	}

	@Test
	public void submitState() throws Exception {
		WebApp.get("/formlistener?fid=sample&uid=u1&oid=9");
		WebApp.submit("/formreceiver", "fid", "sample", "orderId", "9", "orderNo", "Z-009", "status", "N");
		// After a successful submit in this session, the state command answers true.
		assertEquals("true", command("util.FormSubmitStateCmd&fid=sample"));
		// 插入的新订单缺少 ORDER_NO，提交失败：状态为 false，命令不写内容
		WebApp.get("/formlistener?fid=sample&uid=u1&oid=8");
		WebApp.submit("/formreceiver", "fid", "sample", "orderId", "8", "status", "N");
		assertEquals("", command("util.FormSubmitStateCmd&fid=sample"));
	}

	@Test
	public void favourites() throws Exception {
		// 新会话中还没有用户：读取无应答内容，保存答 false；没有条目时不查用户，答 true
		((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		String items = "<items><item id=\"fav1\" vcard=\"city\" state=\"2\">Beijing</item><item id=\"fav2\" vcard=\"city\" state=\"2\">Shanghai</item>"
				+ "<item id=\"fav3\" vcard=\"city\" state=\"2\">Wuhan</item></items>";
		assertEquals("", command("persist.LoadFormFavoriteData&vcard=city"));
		assertEquals("false", post("persist.SaveFormFavoriteData", items));
		assertEquals("true", post("persist.SaveFormFavoriteData", "<items/>"));

		// Displaying a form with uid=u1 gives this new session a user, after which saving
		// succeeds.
		WebApp.get("/formlistener?fid=sample&uid=u1&oid=1");
		assertEquals("true", post("persist.SaveFormFavoriteData", items));
		// The second save changes the stored items. The load that follows shows fav1 with count 2
		// because it was saved twice, fav2 with the new text and count 1, and no fav3.
		assertEquals("true", post("persist.SaveFormFavoriteData", "<items><item id=\"fav1\" vcard=\"city\" state=\"1\">Beijing</item>"
				+ "<item id=\"fav2\" vcard=\"city\" state=\"3\">Tianjin &amp; Co</item><item id=\"fav3\" vcard=\"city\" state=\"4\"/></items>"));
		String xml = command("persist.LoadFormFavoriteData&vcard=city");
		// Time attributes vary from run to run, so they are stripped first, and the {2}
		// alternation accepts the two items in either order.
		assertTrue(xml, xml.replaceAll(" time=\"\\d+\"", "").matches("<items name=\"city\" vcard=\"city\">\n(<item id=\"fav1\" count=\"2\" state=\"0\">Beijing</item>\n"
				+ "|<item id=\"fav2\" count=\"1\" state=\"0\">Tianjin &amp; Co</item>\n){2}</items>"));
	}
}
