/*
 * Singleton that loads classes by name and keeps one initialized instance per class name in the
 * shared apps table. Each of the three typed getters looks in that table first. On a miss it loads
 * the class through the scanner's class loader when one is available, or through Class.forName
 * otherwise. It then creates the instance with the no-argument constructor, calls init, and caches
 * the result. create loads a class the same way but skips init and the cache, and validate accepts
 * every object. A missing class, a failed instantiation or an access error each becomes an
 * Exception with a localized message naming the class.
 */
package com.neusoft.form.engine.util;

import com.neusoft.form.appmgr.scanner.FormAppScannerListener;
import com.neusoft.form.engine.FormUtil;
import com.neusoft.form.rt.api.FormParserIndexedAPI;
import com.neusoft.form.rt.api.FormParserSimpleAPI;
import com.neusoft.form.rt.api.VariableHandler;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * app管理器。负责创建并缓存SimpleAPI、IndexedAPI和VariableHandler类的实例
 */
public class AppManager extends SimpleObjectPool {
	/**
	 * One table serves all three getters, so a key cached by one getter is returned, cast, by the
	 * others.
	 */
	private Hashtable apps = new Hashtable();
	private static Logger logger = Logger.getLogger("UniEAP_Form");
    
	private static AppManager instance = null;
	private AppManager(){
		super();
	}
	
	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static AppManager getInstance(){
		if (instance == null)
			instance = new AppManager();
		return instance;
	}
	
	public FormParserSimpleAPI getSimpleAppInstance(String key,HttpServletRequest request) throws Exception {
		// The request is used only for init when the instance is first built; later calls return
		// the cached object whatever request they pass.
		Object app = apps.get(key);
		if (app == null)
		    try {
		    	Class implementClass = null;
		    	ClassLoader classloader = null;
		    	// Any Error or Exception raised while getting the scanner's loader is logged at
		    	// debug level and ignored, and the code falls back to Class.forName.
		    	try {
		    		classloader = FormAppScannerListener.getClassloader();
		    	}catch(Error ne){
			    	logger.debug(ne);
			    }catch(Exception e){
			    	logger.debug(e);
			    }
		    	
		    	if(classloader != null)
		    		implementClass = classloader.loadClass(key);
		    	else
		    		implementClass = Class.forName(key);
		    	// If the constructor or init throws, nothing is stored, so the next call tries
		    	// again.
		    	app = implementClass.newInstance();
				((FormParserSimpleAPI)app).init(request);
				apps.put(key,app);
			}catch(ClassNotFoundException e){
				// The original exception is not chained; only the message key and the class name
				// are kept.
				throw new Exception(FormUtil.getMessage("error.appnotexist",new String[]{key}));
			}catch(InstantiationException e){
				throw new Exception(FormUtil.getMessage("error.appwrong",new String[]{key}));
			}catch(IllegalAccessException e){
				throw new Exception(FormUtil.getMessage("error.appillegal",new String[]{key}));
			}
		return (FormParserSimpleAPI)app;
	}
	
	public FormParserIndexedAPI getIndexedAppInstance(String key,HttpServletRequest request) throws Exception {
        Object app = apps.get(key);
	    if (app == null)
			try {
				Class implementClass = null;
				ClassLoader classloader = null;
				try {
		    		classloader = FormAppScannerListener.getClassloader();
		    	}catch(Error ne){
			    	logger.debug(ne);
			    }catch(Exception e){
			    	logger.debug(e);
			    }
			    
				if(classloader != null)
		    		implementClass = classloader.loadClass(key);
		    	else
		    		implementClass = Class.forName(key);
		    	app = implementClass.newInstance();
				((FormParserIndexedAPI)app).init(request);
				apps.put(key,app);
			}catch(ClassNotFoundException e){
				throw new Exception(FormUtil.getMessage("error.appnotexist",new String[]{key}));
			}catch(InstantiationException e){
				throw new Exception(FormUtil.getMessage("error.appwrong",new String[]{key}));
			}catch(IllegalAccessException e){
				throw new Exception(FormUtil.getMessage("error.appillegal",new String[]{key}));
			}
		return (FormParserIndexedAPI)app;
	}

	public VariableHandler getVariableAppInstance(String key) throws Exception {
		Object app = apps.get(key);
	    if (app == null)
			try {
				Class implementClass = null;
				ClassLoader classloader = null;
				try {
		    		classloader = FormAppScannerListener.getClassloader();
		    	}catch(Error ne){
			    	logger.debug(ne);
			    }catch(Exception e){
			    	logger.debug(e);
			    }
			    
				if(classloader != null)
		    		implementClass = classloader.loadClass(key);
		    	else
		    		implementClass = Class.forName(key);
				app = implementClass.newInstance();
				((VariableHandler)app).init();
				apps.put(key,app);
			}catch(ClassNotFoundException e){
				throw new Exception(FormUtil.getMessage("error.appnotexist",new String[]{key}));
			}catch(InstantiationException e){
				throw new Exception(FormUtil.getMessage("error.appwrong",new String[]{key}));
			}catch(IllegalAccessException e){
				throw new Exception(FormUtil.getMessage("error.appillegal",new String[]{key}));
			}
		return (VariableHandler)app;
	}
	
    /**
     * Returns a new, uninitialized instance on every call and never stores it in apps. The key
     * must be a String class name.
     */
    public Object create(Object key) throws Exception{
        try {
        	Class implementClass = null;
			ClassLoader classloader = null;
			try {
	    		classloader = FormAppScannerListener.getClassloader();
	    	}catch(Error ne){
		    	logger.debug(ne);
		    }catch(Exception e){
		    	logger.debug(e);
		    }
		    
			if(classloader != null)
	    		implementClass = classloader.loadClass((String)key);
	    	else
	    		implementClass = Class.forName((String)key);
        	return implementClass.newInstance();
		}catch(ClassNotFoundException e){
			throw new Exception(FormUtil.getMessage("error.appnotexist",new String[]{(String)key}));
		}catch(InstantiationException e){
			throw new Exception(FormUtil.getMessage("error.appwrong",new String[]{(String)key}));
		}catch(IllegalAccessException e){
			throw new Exception(FormUtil.getMessage("error.appillegal",new String[]{(String)key}));
		}
    }
    
	/**
	 * Accepts every object without checking it.
	 */
	public boolean validate(Object source) {
		return true;
	}
}
