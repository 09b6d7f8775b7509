package com.neusoft.form.engine;

import static org.junit.Assert.assertEquals;

import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.neusoft.form.Designer;
import com.neusoft.form.WebApp;

/** 经 /xmlhttprequest 执行的运行时命令：打印与预览、模型信息、提交状态、收藏夹，以及 servlet 自身的错误。 */
public class RuntimeCommandsTest {

	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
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
		assertEquals(bundle.getString("error.classnotfound").replace("{1}", "com.neusoft.form.engine.NoCommand"), command("NoCommand"));
		assertEquals(bundle.getString("error.classwrong").replace("{1}", "java.lang.String"), WebApp.get("/xmlhttprequest?command=java.lang.String"));
	}

	@Test
	public void favourites() throws Exception {
		// 会话中没有用户：读取无应答内容，保存答 false；没有条目时不查用户，答 true
		String items = "<items><item id=\"fav1\" vcard=\"city\" state=\"2\">Beijing</item></items>";
		assertEquals("", command("persist.LoadFormFavoriteData&vcard=city"));
		assertEquals("false", post("persist.SaveFormFavoriteData", items));
		assertEquals("true", post("persist.SaveFormFavoriteData", "<items/>"));
	}

	@Test
	public void printExists() throws Exception {
		assertEquals(bundle.getString("error.noform"), command("FormExistsCommand"));
		assertEquals("-1", command("FormExistsCommand&fid=p1"));
		byte[] print = "<form><id>p1</id><name>p1</name><page><name>p</name></page></form>".getBytes("UTF-8");
		assertEquals(3, Designer.object(Designer.call("storeformprint", Designer.body(false, print, "p1", "p1", "", "t", "", "")))[0]);
		assertEquals("1", command("FormExistsCommand&fid=p1"));
	}
}
