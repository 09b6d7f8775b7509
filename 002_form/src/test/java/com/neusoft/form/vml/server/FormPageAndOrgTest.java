/*
 * Exercises the designer's formmanagerlistener commands and the three org providers against a
 * running WebApp. Setup starts the app and a ToolListener HTTP server from two property files,
 * then stores form f1 and picture pic1 through Designer.call so that every test can read them.
 * orgTree sets the formmanagerorg property and reloads the tree, so the provider in force is
 * whichever one the last call chose. Roles and users added to the userService directory stay there
 * for the later tests of the class.
 */
package com.neusoft.form.vml.server;

import static com.neusoft.form.Designer.body;
import static com.neusoft.form.Designer.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.neusoft.form.Designer;
import com.neusoft.form.WebApp;
import com.neusoft.form.manage.org.EAPFormManagerOrg;
import com.neusoft.form.manage.org.ToolListenerFormManagerOrg;
import com.neusoft.form.manage.util.FormConfiguration;
import com.neusoft.unieap.config.OrgnizationConfig;
import com.neusoft.unieap.service.orgnization.service.OrgnizationDirectory;
import com.neusoft.unieap.toollistener.ToolListener;
import com.sun.net.httpserver.HttpServer;

/** 设计器的表单页面、机构树和表单角色（vml.server），以及三种机构提供者。 */
public class FormPageAndOrgTest {

	/**
	 * These bytes are stored at setup and must come back unchanged from both picture URLs.
	 */
	private static final byte[] IMAGE = { 'G', 'I', 'F', 0, -1 };

	/**
	 * Kept so that stop can shut the server down.
	 */
	private static HttpServer toolListener;

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		// The ToolListener server must be up before the ToolListener provider is asked for org
		// data.
		toolListener = ToolListener.start("src/main/resources/toollistener.properties", "../stubs/toollistener-org.properties");
		byte[] form = Designer.readAll(FormPageAndOrgTest.class.getResourceAsStream("/form/f1.xml"));
		// The first element of each reply must be 3; a failure here fails every test of the class.
		assertEquals(3, call("storeform", body(false, form, "f1", "f1", "", "", "", "", "", ""))[0]);
		assertEquals(3, call("storepicture", body(false, IMAGE, "pic1", "f1", "gif", "photo.gif"))[0]);
	}

	@AfterClass
	public static void stop() throws Exception {
		// stop(0) shuts the server down without waiting for exchanges to finish.
		toolListener.stop(0);
		WebApp.stop();
	}

	@Test
	public void formPageShowsPagesElementsAndPictures() throws Exception {
		String page = WebApp.get("/formmanagerlistener?command=loadformpage&formID=f1");
		// The page text is the assertion message, so a failure shows the whole page.
		assertTrue(page, page.contains("<div id=\"p1\" class=\"page\" style=\"position:relative;width:800px;height:600px\">\n"
				+ "<div style=\"position:absolute;left:20px;top:30px;width:80px;height:20px\" id=\"lblTitle\" class=\"label\">订单</div>"));
		// Inside the HTML attribute the & between the query parameters is written as &amp;.
		assertTrue(page.contains("height:90px\" src=\"/form/getformpicture?formId=f1&amp;imageId=pic1\""));
		// The direct picture URL and the listener's getformpicture command both return the stored
		// bytes.
		assertArrayEquals(IMAGE, WebApp.request("/getformpicture?formId=f1&imageId=pic1", null, null));
		assertArrayEquals(IMAGE, WebApp.request("/formmanagerlistener?command=getformpicture&src=pic1&formID=f1", null, null));
	}

	@Test
	public void defaultProviderOrgTreeInPages() throws Exception {
		String persons = "<persons><span roles=\"\" account=\"admin\" id=\"admin\">admin</span></persons>";
		// The reply joins five parts with ||: roles, persons, two numbers and persons again; the
		// default provider yields one role and the single person admin.
		assertEquals("<roles><span members=\"\" id=\"1c1f5b2:fe70ebea19:-7c81\">OA办公</span></roles>||" + persons + "||1||1||" + persons,
				orgTree("com.neusoft.form.manage.org.DefaultFormManagerOrg", ""));
		// Without reload=1 and with index=1 both persons parts come back empty and the first
		// number is 0.
		assertTrue(WebApp.get("/formmanagerlistener?command=loadorgtree&index=1").endsWith("||<persons></persons>||0||1||<persons></persons>"));
	}

	@Test
	public void eapProvider() throws Exception {
		Properties request = new Properties();
		request.setProperty("param", "<org><data type=\"role\" operation=\"query\" method=\"queryAllRoles\"/></org>");
		// Before any role has been added, the EAP provider answers with the empty-role message.
		assertTrue(((String) new EAPFormManagerOrg().requestOrg(request)).contains("<property name=\"message\" value=\"角色信息为空\"/>"));
		OrgnizationDirectory directory = (OrgnizationDirectory) OrgnizationConfig.ctx.getBean("userService");
		directory.addRole("r1", "办公室", "");
		directory.addUser("u1", "zs", "张三", "");
		// Linking u1 to r1 is why the tree shows members="u1" on r1 and roles="r1" on u1.
		directory.addBusinessOperator("u1", "r1");
		assertTrue(((String) new EAPFormManagerOrg().requestOrg(request)).contains("<property name=\"name\" value=\"办公室\"/><property name=\"description\""));

		assertTrue(orgTree("com.neusoft.form.manage.org.EAPFormManagerOrg", "").startsWith(
				"<roles><span members=\"u1\" id=\"r1\">办公室</span></roles>||<persons><span roles=\"r1\" account=\"zs\" id=\"u1\">张三</span></persons>||1||1||"));
		// The name with &, < and > checks that the tree escapes role names as XML text.
		directory.addRole("r2", "R&D <1>", "");
		assertTrue(orgTree("com.neusoft.form.manage.org.EAPFormManagerOrg", "").startsWith(
				"<roles><span members=\"u1\" id=\"r1\">办公室</span><span members=\"\" id=\"r2\">R&amp;D &lt;1&gt;</span></roles>"));
	}

	@Test
	public void toolListenerProvider() throws Exception {
		// These roles and persons come from the ToolListener server's property file: u2 is in both
		// roles, and the two numbers are 2 and 2.
		assertTrue(orgTree("com.neusoft.form.manage.org.ToolListenerFormManagerOrg", "").startsWith(
				"<roles><span members=\"u1,u2\" id=\"r1\">办公室</span><span members=\"u2\" id=\"r2\">财务</span></roles>||"
						+ "<persons><span roles=\"r1\" account=\"u1\" id=\"u1\">张三</span><span roles=\"r1,r2\" account=\"u2\" id=\"u2\">李四</span></persons>||2||2||"));
	}

	@Test
	public void formRolesAndPrivilege() throws Exception {
		String privilege = "<privilege><privilegeID>prv1</privilegeID><formID>f1</formID><description>Edit</description><author>tester</author>"
				+ "<creationTime></creationTime><modifyTime></modifyTime><collection>fr1</collection></privilege>";
		// creationTime and modifyTime are sent empty, and the regex checks that the stored
		// privilege comes back with timestamps in both.
		assertEquals("OK", new String(WebApp.post("/formmanagerlistener?command=saveformprivilege", "text/xml", privilege.getBytes("UTF-8")), "UTF-8"));
		String stored = WebApp.get("/formmanagerlistener?command=loadformprivilege&prvID=prv1&formID=f1");
		assertTrue(stored, stored.matches("<privilege><privilegeID>prv1</privilegeID>.*<creationTime>\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d</creationTime><modifyTime>\\d{4}.*"));

		String roles = "<root><formid>f1</formid><privilegeid>prv1</privilegeid><roles frm_rolename=\"Editors\" frm_roleid=\"fr1\">admin;u9</roles></root>";
		assertEquals("OK", new String(WebApp.post("/formmanagerlistener?command=saveformroles", "text/xml", roles.getBytes("UTF-8")), "UTF-8"));
		// The expected reply is the posted XML after an XML declaration, with a collection of
		// fr1;fr1 added before </root>; for prv6, which has no saved privilege, the collection
		// holds fr6 only once.
		assertEquals("<?xml version=\"1.0\"?>" + roles.replace("</root>", "<collection>fr1;fr1</collection></root>"),
				WebApp.get("/formmanagerlistener?command=loadorgactors&formID=f1&prvID=prv1"));

		// Switches back to the default provider; of the posted members admin;u9, only admin comes
		// back as a person.
		orgTree("com.neusoft.form.manage.org.DefaultFormManagerOrg", "");
		assertEquals("<persons><span roles=\"\" account=\"admin\" id=\"admin\">admin</span></persons>",
				WebApp.get("/formmanagerlistener?command=loadformactors&formID=f1&prvID=prv1"));
	}

	@Test
	public void orgTreeWithIndexNotANumber() throws Exception {
		// A non-numeric index comes back as an error-message element holding the number-parsing
		// message, with its quotes escaped as &quot;.
		assertEquals("<error-message>For input string: &quot;x&quot;</error-message>", WebApp.get("/formmanagerlistener?command=loadorgtree&index=x"));
	}

	/**
	 * The test passes on any exception thrown by requestOrg.
	 */
	@Test(expected = Exception.class)
	public void toolListenerProviderFailsWhenUnreachable() throws Exception {
		Properties request = new Properties();
		request.setProperty("type", "org");
		request.setProperty("param", "<org/>");
		// Port 1 on the loopback address is given as the URL, and the request to it must fail.
		request.setProperty("url", "http://127.0.0.1:1/eapdomain/toollistener");
		new ToolListenerFormManagerOrg().requestOrg(request);
	}

	@Test
	public void formRoleNamesInActors() throws Exception {
		// The role name is posted already escaped and must be returned escaped the same way.
		String roles = "<root><formid>f1</formid><privilegeid>prv6</privilegeid><roles frm_rolename=\"R&amp;D &lt;1&gt;\" frm_roleid=\"fr6\">u1</roles></root>";
		assertEquals("OK", new String(WebApp.post("/formmanagerlistener?command=saveformroles", "text/xml", roles.getBytes("UTF-8")), "UTF-8"));
		assertEquals("<?xml version=\"1.0\"?>" + roles.replace("</root>", "<collection>fr6</collection></root>"),
				WebApp.get("/formmanagerlistener?command=loadorgactors&formID=f1&prvID=prv6"));
	}

	/** 以指定的机构提供者重新加载机构树。 */
	private static String orgTree(String provider, String index) throws Exception {
		// The property is global, so it also sets the provider for every later request from any
		// test.
		FormConfiguration.setProperty("formmanagerorg", provider);
		// reload=1 makes the listener rebuild the tree with the provider just set; index is
		// appended as given, and every call here passes an empty one.
		return WebApp.get("/formmanagerlistener?command=loadorgtree&reload=1&index=" + index);
	}
}
