/*
 * Declares a figure that holds child figures, which can be added, removed and checked one at a
 * time or in bulk. FormPage implements it, and FormModel.addPage accepts it.
 */
package com.neusoft.form.engine.model;

import java.io.Serializable;
import java.util.Vector;

public interface Graph extends Serializable, Figure {
	public abstract FigureEnumeration figures();

	public abstract int figureCount();

	public abstract boolean includes(Figure figure);

	public abstract Figure add(Figure figure);

	public abstract void addAll(Vector vector);

	public abstract void addAll(FigureEnumeration fe);

	public abstract Figure remove(Figure figure);

	public abstract void removeAll(Vector vector);

	public abstract void removeAll(FigureEnumeration fe);

}
