/*
 * Holds style entries as Property objects in a table. setValue, getValue and contains lower-case
 * the name, while getStyle, removeStyle and setOut use it exactly as given. Entries added through
 * setValue are stored under lower-case keys, so those three methods match them only when given
 * that lower-case form.
 */
package com.neusoft.form.engine.model;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class StyleInfo implements Serializable, Cloneable {

	private static final long serialVersionUID = 3256719580842833461L;

	private Hashtable styles = new Hashtable();

	public StyleInfo() {
	}

	/**
	 * Copies every key as it is and stores a clone of each Property, reading the table of props
	 * directly.
	 */
	public StyleInfo(StyleInfo props) {
		styles.clear();
		Enumeration keys = props.names();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			styles.put(key, ((Property) props.styles.get(key)).clone());
		}
	}

	public Property getStyle(String name) {
		return (Property) styles.get(name);
	}

	/**
	 * The value is cast to String. A new entry keeps the name's original case inside the Property.
	 */
	public void setValue(String name, Object value) {
		Property prop = (Property) styles.get(name.toLowerCase());
		if (prop == null) {
			prop = new Property(name, (String) value);
			styles.put(name.toLowerCase(), prop);
		} else {
			prop.setValue((String)value);
		}
	}

	public Object getValue(String name) {
		Property prop = (Property) styles.get(name.toLowerCase());
		if (prop != null) {
			return prop.getValue();
		}
		return null;
	}

	public Enumeration names() {
		return styles.keys();
	}

	public int size() {
		return styles.size();
	}

	public boolean contains(String name) {
		return styles.containsKey(name.toLowerCase());
	}

	public Property removeStyle(String name) {
		return (Property) styles.remove(name);
	}

	/**
	 * Does nothing when no entry exists under that exact key.
	 */
	public void setOut(String name, boolean out) {
		Property prop = (Property) styles.get(name);
		if (prop != null) {
			prop.setOut(out);
		}
	}
}
