/*
 * Serializable enumeration over figures that adds a nextFigure accessor typed as Figure.
 */
package com.neusoft.form.engine.model;

import java.io.Serializable;
import java.util.Enumeration;

public interface FigureEnumeration extends Enumeration, Serializable {
	public Figure nextFigure();
}
