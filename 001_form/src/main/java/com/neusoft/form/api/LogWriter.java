package com.neusoft.form.api;

import java.io.PrintWriter;
import java.util.Date;

/**
 * log service.
 * 
 */
public class LogWriter {

	/**
	 * Level constants are written into each entry as their number only; no call filters by level.
	 */
	public final static int NONE = 0;

	public final static int ERROR = 1;

	public final static int INFO = 2;

	public final static int DEBUG = 3;

	private PrintWriter pw;

	private String lineSeparator = System.getProperty("line.separator");

	/**
	 * Construct method.
	 * 
	 * @param printWriter
	 *            PrintWriter
	 */
	public LogWriter(PrintWriter printWriter) {
		pw = printWriter;
	}

	/**
	 * get the Writer.
	 * 
	 * @return PrintWriter
	 */
	public PrintWriter getPrintWriter() {
		return pw;
	}

	/**
	 * set Writer.
	 * 
	 * @param printWriter
	 *            PrintWriter
	 */
	public void setPrintWriter(PrintWriter printWriter) {
		pw = printWriter;
	}

	/**
	 * write message in log.
	 * 
	 * @param message
	 *            String
	 * @param severityLevel
	 *            int
	 */
	public void log(String message, int severityLevel) {
		String logString = new Date().toString() + " Level: " + severityLevel
				+ "; Message: " + message;
		// The separator goes before the entry and none after, so consecutive plain entries each
		// start on a new line.
		pw.print(lineSeparator + logString);
		// Flushing after every entry makes it appear in the output at once.
		pw.flush();
	}

	/**
	 * write message in log.
	 * 
	 * @param throwable
	 *            Throwable
	 * @param message
	 *            String
	 * @param severityLevel
	 *            int
	 */
	public void log(Throwable throwable, String message, int severityLevel) {
		String logString = new Date().toString() + " Level: " + severityLevel
				+ "; Message: " + throwable + " " + message;
		// println also adds a trailing separator, so an entry that follows this one is preceded by
		// a blank line.
		pw.println(lineSeparator + logString);
		pw.flush();
	}
}
