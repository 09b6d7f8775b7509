/*
 * Exercises the form persistence manager from PersistEntry on the TestPool database. It covers
 * storing one ID twice, listing by category, deletes that also remove pictures and privileges,
 * print definitions, and templates keyed by name. setUp builds a fresh manager for each test. The
 * form helper fixes description, author, creation time T1 and version 1.5, so a test varies only
 * ID, name, category, modify time and content.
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

	private JDBCPoolMetaData meta;

	private FormPersistManager manager;

	@Before
	public void setUp() throws Exception {
		// The same pool metadata is used again in deleteTakesPicturesAndPrivilegesAlong to build
		// the picture and privilege managers.
		meta = meta();
		manager = PersistEntry.createFormPersistManager(meta);
	}

	/**
	 * Every form made here carries T1 as creation time, whatever modifyTime is given.
	 */
	private static FormDef form(String id, String name, String category, Timestamp modifyTime, String data) {
		return FormDefFactory.createFormDef(id, name, "desc", "author", category, T1, modifyTime, "1.5", data(data));
	}

	@Test
	public void storeInsertsThenUpdatesTheSameId() throws Exception {
		// The first store of an ID inserts, and a null modify time is passed on purpose.
		manager.storeForm(form("form.store", "first", "cat", null, "<form/>"));
		assertEquals("first", manager.loadFormBriefByID("form.store").getName());
		// the insert takes the creation time for a missing modify time
		assertEquals(T1, manager.getModifiedTime("form.store"));

		// The same ID is stored again, so this is an update: name, content and modify time change
		// while the version stays 1.5.
		manager.storeForm(form("form.store", "second", "cat", T2, "<form2/>"));
		FormDef def = manager.loadFormByID("form.store");
		assertEquals("second", def.getName());
		assertEquals("1.5", def.getVersion());
		assertEquals(T1, def.getCreationTime());
		assertEquals("<form2/>", text(def.getData()));
		assertEquals(T2, manager.getModifiedTime("form.store"));
	}

	@Test
	public void listsAllByCategoryAndIds() throws Exception {
		// The three forms differ only in category: a named one, null and the empty string.
		manager.storeForm(form("form.cat", "a", "cat.list", null, "x"));
		manager.storeForm(form("form.nocat", "b", null, null, "x"));
		manager.storeForm(form("form.emptycat", "c", "", null, "x"));

		assertEquals(Arrays.asList(new String[] { "form.cat" }), ids(manager.loadFormDefBriefByCategory("cat.list")));
		// Both the null and the empty category are expected back for an empty-string query, so the
		// two count as uncategorised.
		List uncategorised = ids(manager.loadFormDefBriefByCategory(""));
		assertTrue(uncategorised.containsAll(Arrays.asList(new String[] { "form.nocat", "form.emptycat" })));
		assertFalse(uncategorised.contains("form.cat"));
		// containsAll rather than equals, so the check holds whatever other forms the pool already
		// holds.
		assertTrue(ids(manager.loadFormBriefList()).containsAll(Arrays.asList(new String[] { "form.cat", "form.nocat" })));
		assertTrue(manager.getFormDefIDList().contains("form.cat"));
		assertTrue(manager.contains("form.cat"));
	}

	@Test
	public void deleteTakesPicturesAndPrivilegesAlong() throws Exception {
		FormPicturePersistManager pictures = PersistEntry.createFormPicturePersistManager(meta);
		FormPrivilegePersistManager privileges = PersistEntry.createFormPrivilegePersistManager(meta);
		// The picture and privilege are attached to form.del through their own managers on the
		// same pool.
		manager.storeForm(form("form.del", "d", null, null, "x"));
		pictures.storePicture(FormPictureFactory.createFormPicture("img", "form.del", "gif", "a.gif", data("gif")));
		privileges.storePrivilegePolicies(FormPrivilegeFactory.createFormPrivilege("prv", "form.del", "d", "a", T1, T1, data("p")));

		// Only the form is deleted here; the checks below expect the picture and the privilege to
		// be gone as well.
		manager.deleteForm("form.del");
		assertFalse(manager.contains("form.del"));
		assertNull(pictures.loadPicture("img", "form.del"));
		assertFalse(privileges.contains("prv", "form.del"));
	}

	@Test
	public void printDefinitions() throws Exception {
		// Print definitions use their own ID and their own containPrint and getPrintModifiedTime
		// methods, apart from forms.
		manager.storeFormPrint(FormDefFactory.createFormPrintDef("print.1", "p", "d", "a", T1, T2, data("<print/>")));
		assertTrue(manager.containPrint("print.1"));
		// the insert writes no modify time
		assertNull(manager.getPrintModifiedTime("print.1"));

		// Storing print.1 again is an update, and only after it does getPrintModifiedTime return
		// T2.
		manager.storeFormPrint(FormDefFactory.createFormPrintDef("print.1", "p2", "d", "a", T1, T2, data("<print2/>")));
		FormPrintDef print = manager.loadFormPrintByID("print.1");
		assertEquals("p2", print.getName());
		assertEquals("<print2/>", text(print.getData()));
		assertEquals(T2, manager.getPrintModifiedTime("print.1"));

		manager.deleteFormPrint("print.1");
		assertFalse(manager.containPrint("print.1"));
	}

	@Test
	public void templatesByName() throws Exception {
		// Both stores pass an empty ID and the same name, so templates are matched by name: the
		// second store replaces the category and content of the first.
		manager.storeFormTemplete(form("", "tpl.1", "cat", null, "<tpl/>"));
		manager.storeFormTemplete(form("", "tpl.1", "cat2", T2, "<tpl2/>"));
		FormDef template = manager.loadFormTemleteByName("tpl.1");
		assertEquals("cat2", template.getCategory());
		assertEquals("<tpl2/>", text(template.getData()));
		assertTrue(manager.containFormTemplate("tpl.1"));
		boolean listed = false;
		// The list holds FormDefBrief entries, and the loop only checks that one of them has the
		// name.
		for (Iterator it = manager.getFormTemleteList().iterator(); it.hasNext();) {
			listed |= "tpl.1".equals(((FormDefBrief) it.next()).getName());
		}
		assertTrue(listed);

		manager.deleteFormTempleteByName("tpl.1");
		assertFalse(manager.containFormTemplate("tpl.1"));
	}
}
