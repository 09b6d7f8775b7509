/*
 * Registers this listener with the shared DirectoryScanner. On each update event it builds a
 * URLClassLoader over the event's URLs, with this class's loader as parent. That loader becomes
 * the calling thread's context loader and is kept in a static field that getClassloader returns.
 * stop only has an effect after init has stored the scanner.
 */
package com.neusoft.form.appmgr.scanner;

import com.neusoft.unieap.appmgr.scanner.DirectoryScanner;
import com.neusoft.unieap.appmgr.scanner.IScannerListener;
import com.neusoft.unieap.appmgr.scanner.ScanEvent;

import java.net.URLClassLoader;

import org.apache.log4j.Logger;

public class FormAppScannerListener implements IScannerListener{
	private static ClassLoader classLoader = null;
	private DirectoryScanner ds = null;
	private static Logger logger = Logger.getLogger("UniEAP_Form");

	public void init(String filePath){
		try{
			ds = DirectoryScanner.getInstance();
			// Only the first init call's path configures the shared scanner; later calls just add
			// their listener.
			if(!ds.isInit()){
				ds.init(filePath);
			}
			ds.addListener(this);
		}catch(Exception e) {
			logger.debug(e);
		}catch(Error e){
			logger.debug(e);
		}
	}
	
	public void stop(){
		if (ds != null){
			ds.removeListener(this);
		}
	}
	public void onChange(ScanEvent event){
		if(event.isUpdateEvent()){
			ClassLoader newClassLoader = new URLClassLoader(event.getURL(),getClass().getClassLoader());
			updateClassLoader(newClassLoader);			
		}
	}
	public synchronized void updateClassLoader(ClassLoader classLoader){
		if (classLoader != null){
			Thread.currentThread().setContextClassLoader(classLoader);
			FormAppScannerListener.classLoader = classLoader;
		}
	}

	public static ClassLoader getClassloader(){
		return classLoader;
	}
}
