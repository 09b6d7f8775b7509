/*
 * Checks privilege policies, keyed by privilege ID plus form ID, and the form roles attached to a
 * form and privilege pair. The privilege helper passes the same time as both creation and modify
 * time.
 */
package com.neusoft.form.api;

import static com.neusoft.form.api.TestPool.*;
import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.neusoft.form.pool.JDBCPoolMetaData;

/**
 * Privileges and form roles through PersistEntry.createFormPrivilegePersistManager.
 */
public class PrivilegePersistManagerTest {

	private JDBCPoolMetaData meta;

	private FormPrivilegePersistManager manager;

	@Before
	public void setUp() throws Exception {
		meta = meta();
		manager = PersistEntry.createFormPrivilegePersistManager(meta);
	}

	private static FormPrivilege privilege(String id, String formID, String desc, Timestamp time, String data) {
		return FormPrivilegeFactory.createFormPrivilege(id, formID, desc, "author", time, time, data(data));
	}

	@Test
	public void privileges() throws Exception {
		// prv.1 is stored twice for form.p, the second overwriting the first, and once for form.q,
		// giving one row per form and two per privilege ID.
		manager.storePrivilegePolicies(privilege("prv.1", "form.p", "first", T1, "<p1/>"));
		manager.storePrivilegePolicies(privilege("prv.1", "form.p", "second", T2, "<p2/>"));
		manager.storePrivilegePolicies(privilege("prv.1", "form.q", "other", T1, "<q/>"));

		FormPrivilege loaded = manager.getPrivilegeByID("prv.1", "form.p");
		assertEquals("second", loaded.getDescription());
		// The second store passed T2 as creation time, yet T1 is expected, so an update keeps the
		// original creation time.
		assertEquals(T1, loaded.getCreationTime());
		assertEquals("<p2/>", text(loaded.getData()));
		assertEquals(1, manager.getPrivilegesByFormID("form.p").size());
		assertEquals(2, manager.getPrivilegesByPrivilegeID("prv.1").size());
		assertTrue(manager.contains("prv.1", "form.q"));
		// The modify time does follow the update, giving T2.
		assertEquals(T2, manager.getModifiedTime("prv.1", "form.p"));

		// Deleting by privilege ID alone is expected to remove its rows for every form.
		manager.deletePrivilegePolicies("prv.1");
		assertFalse(manager.contains("prv.1", "form.p"));
		assertFalse(manager.contains("prv.1", "form.q"));
	}

	@Test
	public void formRoles() throws Exception {
		// The form row is stored first, then a privilege for it, and only then are roles attached.
		PersistEntry.createFormPersistManager(meta).storeForm(
				FormDefFactory.createFormDef("form.r", "r", "d", "a", null, T1, T1, "1.0", data("x")));
		manager.storePrivilegePolicies(privilege("prv.r", "form.r", "d", T1, "x"));
		manager.storeFormRoles("form.r", "prv.r", Arrays.asList(new FormRole[] {
				FormPrivilegeFactory.createFormRole("form.r", "prv.r", "role.old", "fr0", "Old") }));
		// a second store replaces the roles of the form and privilege
		manager.storeFormRoles("form.r", "prv.r", Arrays.asList(new FormRole[] {
				FormPrivilegeFactory.createFormRole("form.r", "prv.r", "role.a", "fr1", "Clerk"),
				FormPrivilegeFactory.createFormRole("form.r", "prv.r", "role.b", "fr1", "Clerk") }));

		List roles = manager.getFormRoles("form.r", "prv.r");
		assertEquals(2, roles.size());
		assertEquals("Clerk", ((FormRole) roles.get(0)).getName());
		// The order of the org role IDs is not fixed by this test, so both sides are compared as
		// sets; fr1 is the form role both share.
		assertEquals(new HashSet(Arrays.asList(new String[] { "role.a", "role.b" })),
				new HashSet(manager.getOrgRolesByFormRole("form.r", "prv.r", "fr1")));
		assertEquals(Arrays.asList(new String[] { "form.r" }), ids(manager.getFormListByRoleId("role.a")));
		assertEquals("prv.r", ((FormPrivilege) manager.getPrvByFormIDandRoleId("form.r", "role.b").get(0)).getID());
		// role.old came only from the replaced store, so no form is listed for it any more.
		assertTrue(manager.getFormListByRoleId("role.old").isEmpty());

		// Deleting by form ID removes that form's role links for every privilege.
		manager.deletePrvRoleByFormID("form.r");
		assertTrue(manager.getFormRoles("form.r", "prv.r").isEmpty());
	}
}
