/*
 * Shared helpers for the persistence tests. meta starts the pool manager from the connection
 * folder on the test class path and returns the FORM_TEST pool metadata. The other helpers turn
 * strings into streams and turn streams and brief lists into values that assertions can compare.
 */
package com.neusoft.form.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.neusoft.form.pool.JDBCPoolMetaData;
import com.neusoft.unieap.connection.PoolManager;
import com.neusoft.unieap.connection.PoolRegistry;

/**
 * The test repository: an H2 database made by the shipped schema, reached through the pool
 * defined in connection/FORM_TEST.properties.
 */
class TestPool {

	static final String POOL = "FORM_TEST";

	static final Timestamp T1 = Timestamp.valueOf("2007-02-26 20:10:00");

	static final Timestamp T2 = Timestamp.valueOf("2008-03-01 08:00:00");

	static JDBCPoolMetaData meta() throws Exception {
		// Called from every setUp. Turning the resource URI into a File requires the connection
		// folder to be a plain directory, not a jar entry.
		PoolManager.getInstance().init(new File(TestPool.class.getResource("/connection").toURI()).getPath());
		return new JDBCPoolMetaData(PoolRegistry.getInstance().getPoolProperties(POOL));
	}

	static InputStream data(String text) {
		// getBytes uses the platform default charset, the same one text() decodes with, so ASCII
		// test bodies round-trip.
		return new ByteArrayInputStream(text.getBytes());
	}

	static String text(Object data) throws IOException {
		// Stored bodies come back typed as Object. The cast assumes an InputStream, which is read
		// to its end but not closed.
		InputStream in = (InputStream) data;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1; c = in.read()) {
			out.write(c);
		}
		return out.toString();
	}

	static List ids(List briefs) {
		List ids = new ArrayList();
		for (Iterator it = briefs.iterator(); it.hasNext();) {
			ids.add(((FormDefBrief) it.next()).getID());
		}
		return ids;
	}
}
