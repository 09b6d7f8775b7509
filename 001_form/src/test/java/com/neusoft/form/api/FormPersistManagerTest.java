/*
 * Exercises the form store reached through PersistEntry.createFormPersistManager against the
 * shared test database from TestPool, covering forms, print definitions and templates. setUp
 * builds a fresh manager before each test. Each test stores a record and then stores it again
 * under the same key, so the reads afterwards check both the insert path and the update path.
 * setUp clears nothing, so each test works on its own ids and checks lists with contains rather
 * than equality.
 */
package com.neusoft.form.api;

import static com.neusoft.form.api.TestPool.*;
import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.neusoft.form.pool.JDBCPoolMetaData;

/**
 * Forms, print definitions and templates through PersistEntry.createFormPersistManager.
 */
public class FormPersistManagerTest {

	/**
	 * Kept as a field so deleteTakesPicturesAndPrivilegesAlong can build the picture and privilege
	 * managers on the same database as the form manager.
	 */
	private JDBCPoolMetaData meta;

	private FormPersistManager m;

	@Before
	public void setUp() throws Exception {
		meta = meta();
		m = PersistEntry.createFormPersistManager(meta);
	}

	/**
	 * Description, author, version "1.5" and creation time T1 are fixed; only id, name, category,
	 * modify time and body vary. A null modifyTime exercises the insert's fallback to the creation
	 * time.
	 */
	private static FormDef form(String id, String name, String category, Timestamp modifyTime, String data) {
		return FormDefFactory.createFormDef(id, name, "desc", "author", category, T1, modifyTime, "1.5", data(data));
	}

	@Test
	public void storeInsertsThenUpdatesTheSameId() throws Exception {
		m.storeForm(form("form.store", "first", "cat", null, "<form/>"));
		assertEquals("first", m.loadFormBriefByID("form.store").getName());
		// the insert takes the creation time for a missing modify time
		assertEquals(T1, m.getModifiedTime("form.store"));

		// Same id again, so this takes the update path. Name, body and modify time must change,
		// while the creation time T1 from the first store must survive.
		m.storeForm(form("form.store", "second", "cat", T2, "<form2/>"));
		FormDef def = m.loadFormByID("form.store");
		assertEquals("second", def.getName());
		assertEquals("1.5", def.getVersion());
		assertEquals(T1, def.getCreationTime());
		assertEquals("<form2/>", text(def.getData()));
		assertEquals(T2, m.getModifiedTime("form.store"));
	}

	@Test
	public void listsAllByCategoryAndIds() throws Exception {
		m.storeForm(form("form.cat", "a", "cat.list", null, "x"));
		// A null category here and an empty one on the next line must both come back from the
		// empty-category query below.
		m.storeForm(form("form.nocat", "b", null, null, "x"));
		m.storeForm(form("form.emptycat", "c", "", null, "x"));

		assertEquals(Arrays.asList(new String[] { "form.cat" }), ids(m.loadFormDefBriefByCategory("cat.list")));
		// Other tests may leave uncategorised forms in the shared database, hence containsAll
		// rather than an equality check.
		List uncategorised = ids(m.loadFormDefBriefByCategory(""));
		assertTrue(uncategorised.containsAll(Arrays.asList(new String[] { "form.nocat", "form.emptycat" })));
		assertFalse(uncategorised.contains("form.cat"));
		assertTrue(ids(m.loadFormBriefList()).containsAll(Arrays.asList(new String[] { "form.cat", "form.nocat" })));
		assertTrue(m.getFormDefIDList().contains("form.cat"));
		assertTrue(m.contains("form.cat"));
	}

	@Test
	public void deleteTakesPicturesAndPrivilegesAlong() throws Exception {
		FormPicturePersistManager pictures = PersistEntry.createFormPicturePersistManager(meta);
		FormPrivilegePersistManager privileges = PersistEntry.createFormPrivilegePersistManager(meta);
		// The picture and the privilege are tied to form.del only by form id. deleteForm must
		// remove them as well, which the null picture and the false contains below check.
		m.storeForm(form("form.del", "d", null, null, "x"));
		pictures.storePicture(FormPictureFactory.createFormPicture("img", "form.del", "gif", "a.gif", data("gif")));
		privileges.storePrivilegePolicies(FormPrivilegeFactory.createFormPrivilege("prv", "form.del", "d", "a", T1, T1, data("p")));

		m.deleteForm("form.del");
		assertFalse(m.contains("form.del"));
		assertNull(pictures.loadPicture("img", "form.del"));
		assertFalse(privileges.contains("prv", "form.del"));
	}

	@Test
	public void printDefinitions() throws Exception {
		// Created at T1 with modify time T2, but the assertion below expects the insert to leave
		// the modify time empty.
		m.storeFormPrint(FormDefFactory.createFormPrintDef("print.1", "p", "d", "a", T1, T2, data("<print/>")));
		assertTrue(m.containPrint("print.1"));
		// the insert writes no modify time
		assertNull(m.getPrintModifiedTime("print.1"));

		// Storing the same id again updates the row, and this time T2 from the definition is
		// written as the modify time.
		m.storeFormPrint(FormDefFactory.createFormPrintDef("print.1", "p2", "d", "a", T1, T2, data("<print2/>")));
		FormPrintDef print = m.loadFormPrintByID("print.1");
		assertEquals("p2", print.getName());
		assertEquals("<print2/>", text(print.getData()));
		assertEquals(T2, m.getPrintModifiedTime("print.1"));

		m.deleteFormPrint("print.1");
		assertFalse(m.containPrint("print.1"));
	}

	@Test
	public void templatesByName() throws Exception {
		// Templates are keyed by name, not id: both stores pass an empty id, and the second
		// replaces the category and body of the first.
		m.storeFormTemplete(form("", "tpl.1", "cat", null, "<tpl/>"));
		m.storeFormTemplete(form("", "tpl.1", "cat2", T2, "<tpl2/>"));
		FormDef template = m.loadFormTemleteByName("tpl.1");
		assertEquals("cat2", template.getCategory());
		assertEquals("<tpl2/>", text(template.getData()));
		assertTrue(m.containFormTemplate("tpl.1"));
		boolean listed = false;
		// The list may hold templates left by other runs, so the loop only looks for this name.
		for (Iterator it = m.getFormTemleteList().iterator(); it.hasNext();) {
			listed |= "tpl.1".equals(((FormDefBrief) it.next()).getName());
		}
		assertTrue(listed);

		m.deleteFormTempleteByName("tpl.1");
		assertFalse(m.containFormTemplate("tpl.1"));
	}
}
