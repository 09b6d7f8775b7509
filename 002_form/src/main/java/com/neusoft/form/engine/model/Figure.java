/*
 * Model contract for a form figure: attribute and style maps, z-order, visibility and editability
 * flags, bounds, default value and type, and child enumeration, combined with the GlyphContent and
 * HTMLEvent contracts.
 */
package com.neusoft.form.engine.model;

import java.awt.Rectangle;
import java.io.Serializable;

public interface Figure extends GlyphContent, HTMLEvent, Serializable, Cloneable {

	/**
	 * May return null for a figure without children, as AbstractFigure does.
	 */
	FigureEnumeration figures();

	Object getAttribute(String name);

	public void setAttribute(String name, Object value);

	public Object getStyle(String name);

	public void setStyle(String name, Object value);

	public int getZOrder();

	public void setZOrder(int z);

	public boolean isVisible();

	public void setVisible(boolean visible);

	public boolean isEnabled();

	public void setEnabled(boolean enable);

	public boolean includes(Figure figure);
	
	public String getName();
	public void setName(String name);

	public PropertyInfo getPropertyInfo();

	public StyleInfo getStyleInfo();

	public boolean containAttribute(String name);

	public boolean containStyle(String name);
	
	public Rectangle getBounds();
	
	public String getDefaultValue();
	
	public void setDefaultValue(String value);
	
	public void setValue(String value);
	
	public String getType();
	
	public boolean isPinterValue();
}
