/*
 * Stand-in for the application manager's scan event (com.neusoft.unieap.appmgr.scanner), which
 * cannot be had. What the watched folder holds after a change: the URLs of its jars and class
 * folders. It is an update event while the folder holds any; when all are gone it is not.
 */
package com.neusoft.unieap.appmgr.scanner;

import java.net.URL;

public class ScanEvent {

	private URL[] urls;

	ScanEvent(URL[] urls) {
		this.urls = urls;
	}

	public boolean isUpdateEvent() {
		return urls.length > 0;
	}

	public URL[] getURL() {
		return urls;
	}
}
