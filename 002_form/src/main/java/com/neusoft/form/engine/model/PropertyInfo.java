/*
 * Keeps a table of named Property entries plus an owner class name, keyed by the lower-cased name
 * so every lookup, update and removal ignores case. setValue creates an entry on first use and
 * updates it afterwards. The copy constructor puts each entry through Property.clone, whereas
 * clone shares the same Property objects with the original.
 */
package com.neusoft.form.engine.model;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class PropertyInfo implements Serializable, Cloneable {

	private static final long serialVersionUID = 3256444724377302840L;

	private Hashtable properties = new Hashtable();

	private String implementClass = "";

	public PropertyInfo() {
	}

	/**
	 * Keys in the source table are already lower case, so they are copied as they are, and the
	 * owner is taken over as well.
	 */
	public PropertyInfo(PropertyInfo props) {
		properties.clear();
		Enumeration keys = props.names();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			properties.put(key, props.getProperty(key).clone());
		}
		this.implementClass = props.getOwner();
	}

	public Property getProperty(String name) {
		return (Property) properties.get(name.toLowerCase());
	}

	/**
	 * The value is cast to String, so any other type throws ClassCastException, and a null name
	 * throws NullPointerException from toLowerCase. A new Property keeps the name in its given
	 * case while the table key is lower case.
	 */
	public void setValue(String name, Object value) {
		Property prop = (Property) properties.get(name.toLowerCase());
		if (prop == null) {
			prop = new Property(name, (String) value);
		
			properties.put(name.toLowerCase(), prop);
		} else {
			prop.setValue((String)value);
		}
	}
	/**
	 * Works like the two-argument form, but out is used only when the entry is created; an
	 * existing entry keeps its current out setting.
	 */
	public void setValue(String name, Object value, boolean out) {
		Property prop = (Property) properties.get(name.toLowerCase());
		if (prop == null) {
			prop = new Property(name, (String) value, out);
			properties.put(name.toLowerCase(), prop);
		} else {
			prop.setValue((String)value);
		}
	}

	public void removeProperty(String name) {
		properties.remove(name.toLowerCase());
	}

	/**
	 * Returns null when no entry exists under the lower-cased name.
	 */
	public Object getValue(String name) {
		Property prop = (Property) properties.get(name.toLowerCase());
		if (prop != null) {
			return prop.getValue();
		}
		return null;
	}

	public void setOwner(String implementClass) {
		this.implementClass = implementClass;
	}

	public String getOwner() {
		return this.implementClass;
	}

	public Enumeration names() {
		return properties.keys();
	}

	public int size() {
		return properties.size();
	}
	
	public boolean contains(String name)
	{
	    return properties.containsKey(name.toLowerCase());	    
	}
	
	/**
	 * 复制一个新对象，属性表为浅拷贝
	 */
	public Object clone() {
		PropertyInfo pi = new PropertyInfo();
		pi.properties = (Hashtable)properties.clone();
		pi.implementClass = implementClass;
		return pi;
	}

}
