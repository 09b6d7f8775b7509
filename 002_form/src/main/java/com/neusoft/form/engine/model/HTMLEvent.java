/*
 * Named script event handlers: callers list, read, set and remove the source attached to each
 * event name.
 */
package com.neusoft.form.engine.model;

import java.util.Enumeration;

public abstract interface HTMLEvent {
	
	public abstract Enumeration getEventEntries();

	public abstract String getEventSource(String eventName);

	public abstract void setEventSource(String eventName, String source);

	public abstract void removeEventSource(String eventName);

}
