/*
 * Stand-in for the application manager's folder scanner (com.neusoft.unieap.appmgr.scanner),
 * which cannot be had. Watches one folder (the web application's WEB-INF/applications): every
 * *.jar in it is a jar, every sub-folder a class folder (a root of packages). init scans it and
 * then rescans it every SCAN_INTERVAL ms on a daemon timer; when what it holds has changed (an
 * entry added, removed or modified), every listener is told by a ScanEvent. A listener that is
 * added is told at once what the folder holds. When the last listener is removed the scanner
 * stops and can be initialised again.
 */
package com.neusoft.unieap.appmgr.scanner;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Logger;

public class DirectoryScanner {

	/**
	 * 重新扫描的间隔（毫秒）
	 */
	public static final long SCAN_INTERVAL = 5000;

	private static DirectoryScanner instance = new DirectoryScanner();

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	private File dir = null;

	private Timer timer = null;

	private Vector listeners = new Vector();

	/**
	 * 上次扫描的结果：目录内容的URL，及其名称和修改时间
	 */
	private URL[] urls = new URL[0];

	private String snapshot = "";

	public static DirectoryScanner getInstance() {
		return instance;
	}

	public synchronized boolean isInit() {
		return dir != null;
	}

	public synchronized void init(String dir) {
		this.dir = new File(dir);
		scan();
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			public void run() {
				rescan();
			}
		}, SCAN_INTERVAL, SCAN_INTERVAL);
	}

	public synchronized void addListener(IScannerListener l) {
		listeners.add(l);
		l.onChange(new ScanEvent(urls));
	}

	public synchronized void removeListener(IScannerListener l) {
		listeners.remove(l);
		if (listeners.isEmpty() && timer != null) {
			timer.cancel();
			timer = null;
			dir = null;
			urls = new URL[0];
			snapshot = "";
		}
	}

	private synchronized void rescan() {
		if (dir == null || !scan()) {
			return;
		}
		ScanEvent event = new ScanEvent(urls);
		for (int i = 0; i < listeners.size(); i++) {
			try {
				((IScannerListener) listeners.get(i)).onChange(event);
			} catch (RuntimeException e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Reads the folder into urls and snapshot; true when the snapshot differs from the last one.
	 */
	private boolean scan() {
		File[] files = dir.listFiles();
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files);
		Vector found = new Vector();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory() || files[i].getName().toLowerCase().endsWith(".jar")) {
				try {
					found.add(files[i].toURI().toURL());
				} catch (Exception e) {
					logger.error(e);
					continue;
				}
				buf.append(files[i].getName()).append('=').append(lastModified(files[i])).append(';');
			}
		}
		urls = (URL[]) found.toArray(new URL[found.size()]);
		boolean changed = !buf.toString().equals(snapshot);
		snapshot = buf.toString();
		return changed;
	}

	/**
	 * The newest modification time of a file, or of anything inside a folder.
	 */
	private static long lastModified(File file) {
		long time = file.lastModified();
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			time = Math.max(time, lastModified(files[i]));
		}
		return time;
	}
}
