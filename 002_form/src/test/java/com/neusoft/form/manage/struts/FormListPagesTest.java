/*
 * Tests the Struts list pages of the form manager against rows inserted straight into the SYS_FM
 * tables. Thirteen forms split as 10 and 3 across two pages, so a page holds ten forms. Sort
 * column, sort order and current page live in the HTTP session, so later calls depend on earlier
 * ones in the same cookie session. One test swaps cookie managers to act as two users.
 */
package com.neusoft.form.manage.struts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.neusoft.form.WebApp;
import com.neusoft.unieap.connection.PoolManager;

/** 管理页面：表单列表（分页、排序、查询）、表单角色的表单、表单的权限列表。 */
public class FormListPagesTest {

	/**
	 * The expected no-privilege text comes from the application's resources.
	 */
	static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.resource.ApplicationResources");

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		// 表单 f01..f13：作者单数 ann、双数 bob，创建于 2024-01-01..13，f13 另有分类；f12 授予角色 r2，其余授予 r1
		for (int i = 1; i <= 13; i++) {
			// Two-digit numbers make ids, names and dates sort as text: f01..f13, 2024-01-05.
			String n = (i < 10 ? "0" : "") + i;
			sql("insert into F_FORM_LIB (FRM_ID,FRM_NAME,FRM_AUTHOR,FRM_CATEGORY,FRM_CREATIONTIME) values (?,?,?,?,?)", "id" + n, "f" + n,
					i % 2 == 1 ? "ann" : "bob", i == 13 ? "other" : "", Timestamp.valueOf("2024-01-" + n + " 10:00:00"));
			sql("insert into F_PRVROLE (FRM_ID,PRV_ID,PRV_ROLE) values (?,?,?)", "id" + n, "p1", i == 12 ? "r2" : "r1");
		}
		// The single privilege p1 is defined only for id01.
		sql("insert into F_FORM_PRV (PRV_ID,FRM_ID,PRV_DESC,PRV_AUTHOR) values (?,?,?,?)", "p1", "id01", "read", "ann");
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	/** 在表单库 SYS_FM 上执行一条 SQL；查询时返回第一行第一列。 */
	static String sql(String sql, Object... params) throws Exception {
		// Taken from the running application's pool, which is in the same JVM, and closed in
		// finally even if the statement fails.
		Connection con = PoolManager.getInstance().getConnection("SYS_FM");
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			// execute returns false for updates, which give null.
			if (!ps.execute()) {
				return null;
			}
			ResultSet rs = ps.getResultSet();
			// An empty result also gives null.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			con.close();
		}
	}

	@Test
	public void listPagesSortsAndFilters() throws Exception {
		String page = WebApp.get("/loadFormList.do?sortColumnName=name&isNowSession=1");
		// Ascending by name: page 1 holds f01..f10 and page 2 holds f11..f13.
		assertTrue(page.contains("第 1 / 2 页，共 13 个表单"));
		assertTrue(page.contains(">f01<") && page.contains(">f10<") && !page.contains(">f11<"));
		page = WebApp.get("/turnPage.do?page=2&isNowSession=1");
		assertTrue(page.contains(">f11<") && page.contains(">f13<") && !page.contains(">f10<"));
		// 再点同一列：倒序，仍在第 2 页
		page = WebApp.get("/loadFormList.do?sortColumnName=name&isNowSession=1");
		assertTrue(page.indexOf(">f03<") >= 0 && page.indexOf(">f03<") < page.indexOf(">f01<") && !page.contains(">f04<"));
		// 查询：名称、作者带 5 个填充字符，创建时间区间
		page = new String(WebApp.post("/loadFormList.do", "application/x-www-form-urlencoded",
				"formName=f1%40end%40&author=bob%40end%40&createTime=2024-1-11~2024-1-13".getBytes("UTF-8")), "UTF-8");
		assertTrue(page.contains(">f12<") && page.contains("共 1 个表单"));
		// 中文的名称、作者（表单体不指明编码）：找到 11 个表单，下一页的链接带着查询条件
		for (int i = 1; i <= 11; i++) {
			// Eleven forms with Chinese names and one shared author make two pages.
			sql("insert into F_FORM_LIB (FRM_ID,FRM_NAME,FRM_AUTHOR,FRM_CATEGORY,FRM_CREATIONTIME) values (?,?,?,?,?)", "c" + i, "请假单" + i, "王芳", "",
					Timestamp.valueOf("2024-02-01 10:00:00"));
		}
		page = new String(WebApp.post("/loadFormList.do", "application/x-www-form-urlencoded", ("formName=" + URLEncoder.encode("请假@end@", "UTF-8")
				+ "&author=" + URLEncoder.encode("王芳@end@", "UTF-8")).getBytes("UTF-8")), "UTF-8");
		assertTrue(page.contains(">请假单1<") && page.contains("第 1 / 2 页，共 11 个表单"));
		// The next-page link is taken from the page itself; following it reaches page 2 of the
		// filtered result, so the filter travels in the link.
		Matcher next = Pattern.compile("<a href=\"(turnPage.do[^\"]+)\">下一页").matcher(page);
		assertTrue(next.find());
		assertTrue(WebApp.get("/" + next.group(1)).contains("第 2 / 2 页，共 11 个表单"));
	}

	@Test
	public void formsOfARolePageThroughTurnPage1() throws Exception {
		// r1 的表单中 f13 的分类与会话的 appname（无）不符
		String page = WebApp.get("/loadFormListByFormRole.do?form_prv_role_id=r1&sortColumnName=name&isNowSession=1");
		assertTrue(page.contains("共 11 个表单") && page.contains(">f10<") && !page.contains(">f11<"));
		page = WebApp.get("/turnPage1.do?page=2&isNowSession=1&form_prv_role_id=r1");
		// Page 2 of r1's list holds only f11.
		assertTrue(page.contains(">f11<") && !page.contains(">f12<") && !page.contains(">f13<"));
	}

	@Test
	public void privilegesOfAFormAndOfAFormAndRole() throws Exception {
		String xml = WebApp.get("/loadPrivilegeList.do?formID=id01");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		assertEquals("p1", doc.getElementsByTagName("id").item(0).getTextContent());
		assertEquals("read", doc.getElementsByTagName("description").item(0).getTextContent());
		String none = bundle.getString("form.error.noprivilege");
		// id02 has a role row but no F_FORM_PRV row, so the page shows the no-privilege text.
		assertTrue(WebApp.get("/loadPrivilegeList.do?formID=id02").contains(none));
		assertTrue(WebApp.get("/loadPrvListByformIdandroleId.do?formID=id01&form_prv_role_id=r1").contains("<id>p1</id>"));
		// Role r2 is not granted p1 on id01.
		assertTrue(WebApp.get("/loadPrvListByformIdandroleId.do?formID=id01&form_prv_role_id=r2").contains(none));
	}

	@Test
	public void eachUserKeepsItsOwnPageAndSortOrder() throws Exception {
		// The original manager is restored in finally, so later tests keep the first session.
		CookieHandler first = CookieHandler.getDefault();
		String[] lists = {"/loadFormList.do?", "/turnPage.do?page=2&", "/loadFormListByFormRole.do?form_prv_role_id=r1&",
				"/turnPage1.do?page=2&form_prv_role_id=r1&"};
		try {
			// Steps by 2 over pairs of a list page and its page-turning action.
			for (int i = 0; i < lists.length; i += 2) {
				// 甲按名称排序并翻到第 2 页，乙（另一会话）再按名称排序：乙看到升序的第 1 页
				CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
				WebApp.get(lists[i] + "sortColumnName=name&isNowSession=1");
				assertTrue(WebApp.get(lists[i + 1] + "isNowSession=1").contains("第 2 / "));
				CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
				String page = WebApp.get(lists[i] + "sortColumnName=name&isNowSession=1");
				// The second user sees ascending page 1, unaffected by the first user's page 2.
				assertTrue(page.contains("第 1 / ") && page.contains(">f01<"));
			}
		} finally {
			CookieHandler.setDefault(first);
		}
	}

	@Test
	public void modifyTimeFilterSkipsFormsWithoutOne() throws Exception {
		// Only id01 and id13 get a modify time; the others keep none and fall outside the filter.
		sql("update F_FORM_LIB set FRM_MODIFYTIME=? where FRM_ID in ('id01','id13')", Timestamp.valueOf("2024-03-05 10:00:00"));
		String page = WebApp.get("/loadFormList.do?modifyfTime=2024-3-1~2024-3-31");
		assertTrue(page.contains(">f01<") && page.contains(">f13<") && page.contains("共 2 个表单"));
	}
}
