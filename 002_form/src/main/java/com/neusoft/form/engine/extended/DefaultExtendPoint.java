/*
 * Base for extension points, keeping attributes in a PropertyInfo that subclasses read when
 * writing their scripts.
 */
package com.neusoft.form.engine.extended;

import com.neusoft.form.engine.model.ExtendPoint;
import com.neusoft.form.engine.model.PropertyInfo;

public abstract class DefaultExtendPoint implements ExtendPoint {
	
	/**
	 * Each instance gets its own store, so attributes are never shared.
	 */
	protected PropertyInfo propertyInfo = new PropertyInfo();
	
	public Object getAttribute(String name) {
		return propertyInfo.getValue(name);
	}
	public void setAttribute(String name, Object value) {
		propertyInfo.setValue(name, value);
	}
}
