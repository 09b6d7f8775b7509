/*
 * Stand-in for the application manager's scanner listener (com.neusoft.unieap.appmgr.scanner),
 * which cannot be had. Told by DirectoryScanner what the watched folder holds.
 */
package com.neusoft.unieap.appmgr.scanner;

public interface IScannerListener {

	public void onChange(ScanEvent event);
}
