/*
 * Creates data-access objects, form readers and attachment handlers by reflection from a class
 * name. Readers and attachments are cached in one static table keyed by that class name, so the
 * get methods create an object on first request and return the same one afterwards, while
 * newDataAccess builds a new object on each call. Each failure is logged under the error.title
 * message and rethrown.
 */
package com.neusoft.form.engine.persist;

import com.neusoft.form.appmgr.scanner.FormAppScannerListener;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.rt.api.FormAttachments;

import java.util.Hashtable;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class FormPersitentManager {
	/**
	 * Shared by readers and attachments; the get methods cast what they find, so a class name
	 * cached as one kind fails the cast when requested as the other.
	 */
	private static Hashtable objectPool = new Hashtable();

	private static Logger logger = Logger
			.getLogger(FormPersitentManager.class);

	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	public static DataAccess newDataAccess(String implName) throws Exception {

		DataAccess dataAccess = null;
		try {
			// Needs an accessible no-argument constructor, otherwise newInstance throws
			// InstantiationException or IllegalAccessException.
			Class cls = Class.forName(implName);
			dataAccess = (DataAccess) cls.newInstance();
		} catch (ClassNotFoundException e) {
			logger.error(bundle.getString("error.title"), e);
			throw e;
		} catch (InstantiationException e) {
			logger.error(bundle.getString("error.title"), e);
			throw e;
		} catch (IllegalAccessException e) {
			logger.error(bundle.getString("error.title"), e);
			throw e;
		}
		return dataAccess;
	}

	public static FormModelReader createFormReader(String implName)
			throws Exception {
		FormModelReader reader = null;
		try {
			Class cls = Class.forName(implName);
			reader = (FormModelReader) cls.newInstance();
			// The reader is initialized with the data source named by Configuration.FORM_DS,
			// defaulting to SYS_FM, before it is cached, so a reader whose initialize fails is not
			// cached and the next request tries again.
			reader.initialize(Configuration.getInstance().getProperty(
	        		Configuration.FORM_DS,"SYS_FM"));
			objectPool.put(implName, reader);
		} catch (ClassNotFoundException e) {
			logger.error(bundle.getString("error.title"), e);
			throw e;
		} catch (InstantiationException e) {
			logger.error(bundle.getString("error.title"), e);
			throw e;
		} catch (IllegalAccessException e) {
			logger.error(bundle.getString("error.title"), e);
			throw e;
		} catch (Exception e) {
			logger.error(bundle.getString("error.title"), e);
			throw e;
		}
		return reader;
	}

	public static FormModelReader getFormReader(String implName)
			throws Exception {
		Object reader = objectPool.get(implName);
		if (reader == null) {
			reader = createFormReader(implName);
		}
		return (FormModelReader)reader;
	}

	public static FormAttachments createFormAttachments(String implName)
			throws Exception {
		FormAttachments attachments = null;
		try {
			Class cls = null;
			ClassLoader cl=null;
			try{
				// Any Error or Exception from getting the scanner's class loader is logged at
				// debug level, and the class is then loaded with Class.forName instead.
				cl = FormAppScannerListener.getClassloader();
			}catch (Error e) {
				logger.debug(e);
			} catch (Exception e) {
				logger.debug(e);	
			}
			if(cl!=null){
				cls = cl.loadClass(implName);
			}else{
				cls = Class.forName(implName);
			}
			attachments = (FormAttachments) cls.newInstance();
			objectPool.put(implName, attachments);
		} catch (ClassNotFoundException e) {
			logger.error(bundle.getString("error.title"), e);
			throw e;
		} catch (InstantiationException e) {
			logger.error(bundle.getString("error.title"), e);
			throw e;
		} catch (IllegalAccessException e) {
			logger.error(bundle.getString("error.title"), e);
			throw e;
		}
		return attachments;
	}

	public static FormAttachments getFormAttachments(String implName)
			throws Exception {
		// A null or empty class name returns null without touching the cache.
		if (implName==null || implName.equals(""))
			return null;
		Object attachments = objectPool.get(implName);
		if (attachments == null) {
			attachments = createFormAttachments(implName);
		}
		return (FormAttachments) attachments;
	}
}
