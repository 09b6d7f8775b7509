/*
 * Creates implementation objects from class names by reflection. newDataAccess returns a fresh
 * DataAccess on every call. Form readers and attachment handlers are cached in one static pool
 * keyed by class name, so getFormReader and getFormAttachments create each only on first request
 * and then return that instance. Reflection failures are logged under the error.title message and
 * rethrown.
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
	 * Shared by readers and attachments; one class name maps to a single cached object, whichever
	 * getter created it.
	 */
	private static Hashtable objectPool = new Hashtable();

	private static Logger logger = Logger
			.getLogger(FormPersitentManager.class);

	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	public static DataAccess newDataAccess(String implName) throws Exception {

		DataAccess dxp = null;
		try {
			Class cls = Class.forName(implName);
			dxp = (DataAccess) cls.newInstance();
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
		return dxp;
	}

	public static FormModelReader createFormReader(String implName)
			throws Exception {
		FormModelReader dxp = null;
		try {
			Class cls = Class.forName(implName);
			dxp = (FormModelReader) cls.newInstance();
			// The reader is initialized with the data source named by Configuration.FORM_DS,
			// defaulting to SYS_FM, and pooled only after that succeeds, so a failed initialize
			// caches nothing and the next request tries again.
			dxp.initialize(Configuration.getInstance().getProperty(
	        		Configuration.FORM_DS,"SYS_FM"));
			objectPool.put(implName, dxp);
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
		return dxp;
	}

	public static FormModelReader getFormReader(String implName)
			throws Exception {
		Object obj = objectPool.get(implName);
		if (obj == null) {
			obj = createFormReader(implName);
		}
		return (FormModelReader)obj;
	}

	public static FormAttachments createFormAttachments(String implName)
			throws Exception {
		FormAttachments app = null;
		try {
			Class cls = null;
			ClassLoader cl=null;
			// Prefers the class loader from FormAppScannerListener; if that call fails or gives
			// null, Class.forName is used, and the failure is only logged at debug level.
			try{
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
			app = (FormAttachments) cls.newInstance();
			objectPool.put(implName, app);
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
		return app;
	}

	public static FormAttachments getFormAttachments(String implName)
			throws Exception {
		// A null or empty class name means no attachment handler and returns null without touching
		// the pool.
		if (implName==null || implName.equals(""))
			return null;
		Object obj = objectPool.get(implName);
		if (obj == null) {
			obj = createFormAttachments(implName);
		}
		return (FormAttachments) obj;
	}
}
