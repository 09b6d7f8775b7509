/*
 * Stand-in for the data resource manager's data source operator (com.neusoft.drm.buildtime),
 * which cannot be had. Reads the data sources from the folder named by the system property
 * OP_SYS_PATH: one file *.properties a data source, with the keys id, name, url, user, password
 * and driver, e.g.
 *   id=formds
 *   name=Form data
 *   url=jdbc:h2:./target/form
 *   user=sa
 *   password=
 *   driver=org.h2.Driver
 * The files are read in the order of their names; other files are passed over.
 */
package com.neusoft.drm.buildtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class DataSourceOperator {

	public List readAllDataSources() throws Exception {
		String path = System.getProperty("OP_SYS_PATH");
		if (path == null) {
			throw new Exception("OP_SYS_PATH is not set");
		}
		File[] files = new File(path).listFiles();
		if (files == null) {
			throw new Exception("not a folder: " + path);
		}
		Arrays.sort(files);
		List list = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			if (!files[i].isFile() || !files[i].getName().endsWith(".properties")) {
				continue;
			}
			Properties props = new Properties();
			InputStream in = new FileInputStream(files[i]);
			try {
				props.load(in);
			} finally {
				in.close();
			}
			list.add(new DataSourceInfo(props.getProperty("id"), props.getProperty("name"),
					props.getProperty("url"), props.getProperty("user"),
					props.getProperty("password"), props.getProperty("driver")));
		}
		return list;
	}
}
