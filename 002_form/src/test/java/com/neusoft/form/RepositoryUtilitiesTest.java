/*
 * Exercises the shared helpers that copy and delete form privileges and list stored forms, with
 * all data written through the persistence API on the SYS_FM pool. copyAndDeletePrivileges builds
 * privilege P1 over forms F1 and F2 with three form roles, plus favourites for u1 and u2, then
 * runs copy and delete steps in sequence; each check depends on the steps before it. The last test
 * shows that FormPrivilegeManager.getInstance recovers after an initialisation that failed because
 * of a wrong web root.
 */
package com.neusoft.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Scanner;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.neusoft.form.api.FormDefBrief;
import com.neusoft.form.api.FormDefFactory;
import com.neusoft.form.api.FormFavoriteDataManager;
import com.neusoft.form.api.FormPersistManager;
import com.neusoft.form.api.FormPrivilegeFactory;
import com.neusoft.form.api.FormPrivilegePersistManager;
import com.neusoft.form.api.FormRole;
import com.neusoft.form.api.PersistEntry;
import com.neusoft.form.autocopy.FormPrivilegeManager;
import com.neusoft.form.engine.persist.DBConnectionsInfo;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.pool.JDBCPoolMetaData;
import com.neusoft.form.util.FormServerUtil;
import com.neusoft.unieap.connection.PoolRegistry;

/** 公共工具：FormPrivilegeManager 复制、删除表单权限；FormServerUtil 列出表单库中的表单。数据经持久化 API 存入。 */
public class RepositoryUtilitiesTest {

	/**
	 * Fixed creation and update time; no test checks it.
	 */
	private static final Timestamp T = Timestamp.valueOf("2008-03-01 08:00:00");

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	/**
	 * Builds the repository pool metadata for SYS_FM from the pool registry on each call.
	 */
	private static JDBCPoolMetaData meta() {
		return new JDBCPoolMetaData(PoolRegistry.getInstance().getPoolProperties("SYS_FM"));
	}

	/**
	 * Uses the platform default charset; every text passed here is ASCII.
	 */
	private static InputStream data(String text) {
		return new ByteArrayInputStream(text.getBytes());
	}

	/** 权限 prvID 的表单角色行 “表单/角色/表单角色ID”，排序。 */
	private static String roles(FormPrivilegePersistManager m, String prvID) throws Exception {
		// The TreeSet sorts and drops duplicates, so the result is stable whatever order the
		// manager returns.
		TreeSet rows = new TreeSet();
		for (Iterator it = m.getFormRolesByPrvID(prvID).iterator(); it.hasNext();) {
			FormRole r = (FormRole) it.next();
			rows.add(r.getFormId() + "/" + r.getRoleId() + "/" + r.getId());
		}
		return rows.toString();
	}

	@Test
	public void copyAndDeletePrivileges() throws Exception {
		FormPrivilegePersistManager m = PersistEntry.createFormPrivilegePersistManager(meta());
		FormFavoriteDataManager fav = PersistEntry.createFormFavoriteDataManager(meta());
		m.storePrivilegePolicies(FormPrivilegeFactory.createFormPrivilege("P1", "F1", "d", "a", T, T, data("<p1/>")));
		m.storePrivilegePolicies(FormPrivilegeFactory.createFormPrivilege("P1", "F2", "d", "a", T, T, data("<p2/>")));
		m.storeFormRoles(Arrays.asList(new FormRole[] {
				FormPrivilegeFactory.createFormRole("F1", "P1", "roleA", "fr1", "reader"),
				FormPrivilegeFactory.createFormRole("F1", "P1", "u1", "fr2", "editor"),
				FormPrivilegeFactory.createFormRole("F2", "P1", "roleB", "fr3", "writer") }));
		for (int i = 1; i <= 2; i++) {
			fav.saveData(Arrays.asList(new String[] { "h" + i }), Arrays.asList(new String[] { "card" }),
					Arrays.asList(new String[] { "item" }), new int[] { 2 }, "u" + i);
		}
		FormPrivilegeManager pm = FormPrivilegeManager.getInstance();

		pm.copyFormPrivilege("P1", "P2");
		// The whole copy keeps each form role id and each form's data, so F2's data is still
		// <p2/>.
		assertEquals("[F1/roleA/fr1, F1/u1/fr2, F2/roleB/fr3]", roles(m, "P2"));
		assertEquals("<p2/>", new Scanner((InputStream) m.getPrivilegeByID("P2", "F2").getData()).next());

		// 复制匹配（不分大小写）的表单角色到各目标角色
		pm.copyFormPrivilege("P1", "ROLEA", "ORG", "P3", new String[] { "u2", "roleD" }, null);
		// Only form roles whose role matches ROLEA ignoring case are copied, once per target role
		// and with the same form role id fr1.
		assertEquals("[F1/roleD/fr1, F1/u2/fr1]", roles(m, "P3"));
		assertTrue(m.contains("P3", "F1"));
		// F2 has no matching role, so P3 gets no privilege row for it.
		assertFalse(m.contains("P3", "F2"));

		pm.delFormPrvByPrvID("P2");
		// Deleting by privilege id removes both the form roles and the privilege rows.
		assertEquals("[]", roles(m, "P2"));
		assertEquals(0, m.getPrivilegesByPrivilegeID("P2").size());

		pm.delFormPrvByFormID("F2");
		// Deleting by form removes F2 from P1, and P1 keeps its F1 roles.
		assertEquals("[F1/roleA/fr1, F1/u1/fr2]", roles(m, "P1"));
		assertFalse(m.contains("P1", "F2"));

		pm.delFormRoleByID("u2");
		// Deleting by role id removes u2's form role in every privilege, and u2's favourites too,
		// while u1's stay.
		assertEquals("[F1/roleD/fr1]", roles(m, "P3"));
		assertEquals(0, fav.getData("u2", "card").size());
		assertEquals(1, fav.getData("u1", "card").size());

		// 组织 XML 中删除的角色和人员；其他操作不动
		pm.delFormRoles("<org><data type=\"role\" operation=\"delete\"><property name=\"id\" value=\"roleD\"/></data>"
				+ "<data type=\"person\" operation=\"delete\"><property name=\"id\" value=\"u1\"/></data>"
				+ "<data type=\"role\" operation=\"update\"><property name=\"id\" value=\"roleA\"/></data></org>");
		// roleD and person u1 are deleted; the update entry for roleA is skipped, so fr1 stays in
		// P1.
		assertEquals("[]", roles(m, "P3"));
		assertEquals("[F1/roleA/fr1]", roles(m, "P1"));
		assertEquals(0, fav.getData("u1", "card").size());
	}

	@Test
	public void formListFromRepository() throws Exception {
		FormPersistManager fm = PersistEntry.createFormPersistManager(meta());
		fm.storeForm(FormDefFactory.createFormDef("L1", "one", "d", "a", "c", T, T, "1.0", data("<form/>")));
		fm.storeForm(FormDefFactory.createFormDef("L2", "two", "d", "a", "c", T, T, "1.0", data("<form/>")));
		// FormServerUtil 在未设定数据源类型时读 datasources.xml
		WebApp.provider("");
		TreeSet ids = new TreeSet();
		// The set must hold exactly L1 and L2, so the listing finds both forms stored above and
		// nothing else.
		for (Iterator it = FormServerUtil.getInstance().getFormList().iterator(); it.hasNext();) {
			ids.add(((FormDefBrief) it.next()).getID());
		}
		assertEquals("[L1, L2]", ids.toString());
		// 数据源取自 datasources.xml
		assertEquals("FORMDATA", DBConnectionsInfo.getInstance().getName("FORMDATA"));
		assertEquals("org.h2.Driver", DBConnectionsInfo.getInstance().getDriver("FORMDATA"));
	}

	@Test
	public void copyRoleOnSeveralForms() throws Exception {
		FormPrivilegePersistManager m = PersistEntry.createFormPrivilegePersistManager(meta());
		m.storePrivilegePolicies(FormPrivilegeFactory.createFormPrivilege("P5", "F5", "d", "a", T, T, data("<p5/>")));
		m.storePrivilegePolicies(FormPrivilegeFactory.createFormPrivilege("P5", "F6", "d", "a", T, T, data("<p6/>")));
		m.storeFormRoles(Arrays.asList(new FormRole[] {
				FormPrivilegeFactory.createFormRole("F5", "P5", "roleE", "fr5", "reader"),
				FormPrivilegeFactory.createFormRole("F6", "P5", "roleE", "fr6", "reader") }));
		FormPrivilegeManager.getInstance().copyFormPrivilege("P5", "roleE", "ORG", "P6", new String[] { "u5" }, null);
		// One target role with both forms matched gives one row per form, and each row keeps its
		// own form role id.
		assertEquals("[F5/u5/fr5, F6/u5/fr6]", roles(m, "P6"));
		assertTrue(m.contains("P6", "F6"));
	}

	@Test
	public void getInstanceAgainAfterFailedInit() throws Exception {
		// Saves the real web root so it can be restored after getInstance is made to fail on a
		// missing directory.
		String webroot = Configuration.getInstance().getProperty("webroot", "");
		Configuration.setProperty("webroot", webroot + "missing/");
		try {
			FormPrivilegeManager.getInstance();
			fail();
		} catch (IOException expected) {
		}
		Configuration.setProperty("webroot", webroot);
		// After the root is restored, a new getInstance call succeeds, so the failed
		// initialisation leaves no broken instance behind.
		FormPrivilegeManager.getInstance().delFormPrvByFormID("F9");
	}
}
