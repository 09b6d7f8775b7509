/*
 * Runs the form page and the receiver with privilege enforcement on, and checks that a stored
 * privilege decides who may open the form and which fields are editable. Class setup changes the
 * deployment parameter and starts the app, loads the sample data, then stores privilege P1. Both
 * tests use this shared state and sample order 1. The second test shows that the read-only filter
 * renders fields read-only and that a later submit leaves row 1 unchanged.
 */
package com.neusoft.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** 按权限显示表单（privilege=true）：权限 P1 只许用户 u1 修改 orderNo；只读模式 filter=1。 */
public class FormPrivilegeTest {

	/**
	 * Messages are compared by bundle key, so the assertions hold whatever text the bundle
	 * carries.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	@BeforeClass
	public static void start() throws Exception {
		// 部署时 web.xml 中 FormListener 的 init-param privilege=true
		WebApp.start("<param-name>privilege</param-name>\n\t\t\t<param-value>false", "<param-name>privilege</param-name>\n\t\t\t<param-value>true");
		SampleData.load();
		// P1 lets u1 open and submit the form, and makes orderNo editable only for u1; the
		// datasets element names the five datasets the form uses.
		SampleData.storePrivilege("sample", "P1", "<privilege><privilegeID>P1</privilegeID><formID>sample</formID>"
				+ "<creationTime>2026-01-01 00:00:00</creationTime><collection>u1</collection><submitable>u1</submitable>"
				+ "<element name=\"orderNo\"><editable>u1</editable></element>"
				+ "<datasets>ds_order;ds_status;ds_items;ds_order_upd;ds_order_ist</datasets></privilege>");
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	@Test
	public void privilegeDecidesWhatIsEditable() throws Exception {
		// u1 with pv=P1 sees orderNo filled and editable, while remark and status, which P1 gives
		// no editor, come out read-only and disabled.
		String page = WebApp.get("/formlistener?fid=sample&uid=u1&oid=1&pv=P1");
		assertTrue(WebApp.tag(page, "orderNo").contains("value=\"A-001\""));
		assertFalse(WebApp.tag(page, "orderNo").contains("readonly"));
		assertTrue(WebApp.tag(page, "remark").contains("readonly=\"readonly\""));
		assertTrue(WebApp.tag(page, "status").contains("disabled=\"disabled\""));
		// u2 既不在权限 P1 的用户中，也没有其中的角色
		assertTrue(WebApp.get("/formlistener?fid=sample&uid=u2&oid=1&pv=P1").contains(bundle.getString("error.noprivilege")));

		// An unknown privilege id (P2) gives notprivilege; a missing pv gives noprivilege, the
		// same key as a user outside P1.
		assertTrue(WebApp.get("/formlistener?fid=sample&uid=u1&oid=1&pv=P2").contains(bundle.getString("error.notprivilege")));
		assertTrue(WebApp.get("/formlistener?fid=sample&uid=u1&oid=1").contains(bundle.getString("error.noprivilege")));
	}

	@Test
	public void readOnlyFilterShowsTheFormAndWritesNothing() throws Exception {
		// filter=1 needs no pv, and orderNo is read-only even though P1 would make it editable for
		// u1.
		String page = WebApp.get("/formlistener?fid=sample&uid=u1&oid=1&filter=1");
		assertTrue(WebApp.tag(page, "orderNo").contains("readonly=\"readonly\""));
		assertTrue(WebApp.tag(page, "orderNo").contains("value=\"A-001\""));
		// The receiver still reports success, but the next check finds row 1 keeps its loaded
		// values "A-001 N first", so read-only mode writes nothing.
		String reply = WebApp.submit("/formreceiver", "fid", "sample", "orderId", "1", "orderNo", "A-002", "status", "D", "remark", "x");
		assertTrue(reply.contains(bundle.getString("text.success")));
		assertEquals("A-001 N first", SampleData.value("select ORDER_NO||' '||STATUS||' '||REMARK from T_ORDER where ORDER_ID=?", "1"));
	}
}
