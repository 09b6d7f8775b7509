/*
 * Figure that owns children and can add or remove them, find one by id, count them and get one by
 * position.
 */
package com.neusoft.form.engine.model;

public interface FigureContainer extends Figure {
	public Figure add(Figure figure);

	public void addAll(FigureEnumeration fe);

	public Figure remove(Figure figure);

	public void removeAll(FigureEnumeration fe);

	public void removeAll();

	public Figure getFigureById(String id);

	public int figureCount();

	public Figure figureAt(int i);

}
