/*
 * Covers the other managers PersistEntry hands out. These are pictures keyed by picture and form
 * ID, favourites saved per person with a state per entry, and table metadata. It also checks the
 * null or false answers for unknown keys and the FormDBException raised when the pool cannot
 * connect. setUp only fetches the pool metadata, and each test builds the manager it needs from
 * it.
 */
package com.neusoft.form.api;

import static com.neusoft.form.api.TestPool.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import com.neusoft.form.pool.JDBCPoolMetaData;

/**
 * Pictures, favourites, database metadata and the error paths through PersistEntry.
 */
public class PersistEntryTest {

	private JDBCPoolMetaData meta;

	@Before
	public void setUp() throws Exception {
		meta = meta();
	}

	@Test
	public void pictures() throws Exception {
		FormPicturePersistManager manager = PersistEntry.createFormPicturePersistManager(meta);
		// img.1 is stored twice for form.img, so the third call overwrites it: the load sees c.png
		// and three, and the form still has two pictures.
		manager.storePicture(FormPictureFactory.createFormPicture("img.1", "form.img", "gif", "a.gif", data("one")));
		manager.storePicture(FormPictureFactory.createFormPicture("img.2", "form.img", "gif", "b.gif", data("two")));
		manager.storePicture(FormPictureFactory.createFormPicture("img.1", "form.img", "png", "c.png", data("three")));

		FormPicture picture = manager.loadPicture("img.1", "form.img");
		assertEquals("c.png", picture.getFile());
		assertEquals("three", text(picture.getData()));
		assertEquals(2, manager.loadPictureListByFormID("form.img").size());
		// One picture is removed by picture and form ID, then all the rest by form ID alone.
		manager.removePicture("img.2", "form.img");
		assertEquals(1, manager.loadPictureListByFormID("form.img").size());
		manager.removePicturesByFormID("form.img");
		assertTrue(manager.loadPictureListByFormID("form.img").isEmpty());
	}

	@Test
	public void favouritesByState() throws Exception {
		FormFavoriteDataManager manager = PersistEntry.createFormFavoriteDataManager(meta);
		// All three ids share the name n, which is the second key used by getData and deleteData
		// below.
		List ids = Arrays.asList(new String[] { "fav.a", "fav.b", "fav.c" });
		List names = Arrays.asList(new String[] { "n", "n", "n" });
		// The first save uses state 2 for every id, the second uses 1, 1 and 4 with empty items.
		manager.saveData(ids, names, Arrays.asList(new String[] { "i1", "i2", "i3" }), new int[] { 2, 2, 2 }, "person");
		manager.saveData(ids, names, Arrays.asList(new String[] { "", "", "" }), new int[] { 1, 1, 4 }, "person");
		// The third save uses only fav.b, from subList(1, 2), with state 3 and item i2x, while
		// names still has three entries.
		manager.saveData(ids.subList(1, 2), names, Arrays.asList(new String[] { "i2x" }), new int[] { 3 }, "person");

		// The test expects two entries, fav.a and fav.b, so fav.c is no longer listed after its
		// save with state 4.
		List data = manager.getData("person", "n");
		assertEquals(2, data.size());
		for (int i = 0; i < data.size(); i++) {
			FormFavoriteData fav = (FormFavoriteData) data.get(i);
			// fav.a counted up once; fav.b counted up, then replaced (count back to 1)
			assertEquals(fav.getId().equals("fav.a") ? "i1" : "i2x", fav.getItem());
			assertEquals(fav.getId().equals("fav.a") ? 2 : 1, fav.getCount());
			assertEquals("n", fav.getVcard());
		}
		manager.deleteData("person", "n");
		assertTrue(manager.getData("person", "n").isEmpty());
	}

	@Test
	public void databaseMetaData() throws Exception {
		FormDBMetaData manager = PersistEntry.getDBMetaData(meta);
		// Table names come back upper case: F_FORM_PRV is found when only TABLE is asked for as
		// type.
		assertTrue(manager.getAllTableNames(POOL, null, "TABLE").contains("F_FORM_PRV"));
		// The table is looked up by the lower-case name f_form_img yet reports F_FORM_IMG.
		FormDBTable table = manager.getDBTable(POOL, null, "f_form_img", new String[] { "TABLE" });
		assertEquals("F_FORM_IMG", table.getTableName());
		// Columns are found by lower- or upper-case name, and the primary key spans img_id and
		// FRM_ID.
		assertTrue(table.getColumn("img_id").isPrimaryKey());
		assertTrue(table.getColumn("FRM_ID").isPrimaryKey());
		assertFalse(table.getColumn("IMG_DATA").isPrimaryKey());
		// IMG_DATA allows null, which is what pictureWithoutData relies on.
		assertTrue(table.getColumn("IMG_DATA").isNull());
	}

	@Test
	public void unknownIdsGiveNullOrFalse() throws Exception {
		FormPersistManager forms = PersistEntry.createFormPersistManager(meta);
		// Every lookup of an unknown key answers null or false instead of throwing.
		assertNull(forms.loadFormByID("none"));
		assertNull(forms.loadFormBriefByID("none"));
		assertFalse(forms.contains("none"));
		assertNull(forms.getModifiedTime("none"));
		assertNull(forms.loadFormPrintByID("none"));
		assertNull(forms.loadFormTemleteByName("none"));
		assertNull(PersistEntry.createFormPicturePersistManager(meta).loadPicture("none", "none"));
		FormPrivilegePersistManager privileges = PersistEntry.createFormPrivilegePersistManager(meta);
		assertNull(privileges.getPrivilegeByID("none", "none"));
		assertFalse(privileges.contains("none", "none"));
	}

	@Test
	public void poolThatCannotConnectGivesFormDBException() throws Exception {
		Properties props = new Properties();
		props.setProperty("unieap.connection.datasoucename", "BROKEN");
		// The H2 URL has IFEXISTS=TRUE, so H2 will not create the database; with no file at that
		// path the connection fails.
		props.setProperty("rbc.connection.default.driverClass", "org.h2.Driver");
		props.setProperty("rbc.connection.default.jdbcUrl", "jdbc:h2:./target/nodb/none;IFEXISTS=TRUE");
		props.setProperty("rbc.connection.default.checkoutTimeout", "500");
		FormPersistManager manager = PersistEntry.createFormPersistManager(new JDBCPoolMetaData(props));
		try {
			// The first call that needs a connection is expected to raise FormDBException.
			manager.contains("x");
			fail("no FormDBException");
		} catch (FormDBException e) {
		} finally {
			// release runs in finally, so it happens even when fail is reached.
			PersistEntry.release();
		}
	}

	@Test
	public void pictureWithoutData() throws Exception {
		FormPicturePersistManager manager = PersistEntry.createFormPicturePersistManager(meta);
		// A picture can be stored with null data, and the second store still overwrites the file
		// name.
		manager.storePicture(FormPictureFactory.createFormPicture("img.0", "form.none", "gif", "a.gif", null));
		manager.storePicture(FormPictureFactory.createFormPicture("img.0", "form.none", "gif", "b.gif", null));
		FormPicture picture = manager.loadPicture("img.0", "form.none");
		assertEquals("b.gif", picture.getFile());
		assertNull(picture.getData());
	}
}
