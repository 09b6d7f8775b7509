/*
 * Figure that holds children in a Vector, whose index is the layer, plus an index of the children
 * by name, and so the inherited write methods reach every child through figures(). add gives each
 * new child the next z-order value, and removeAll resets the counters so numbering starts again
 * from 1. figures() iterates over a clone, so the children can be changed during iteration without
 * disturbing it. includes searches the whole subtree.
 */
package com.neusoft.form.engine.model;

import com.neusoft.form.engine.util.FigureEnumerator;

import java.util.Hashtable;
import java.util.Vector;

public abstract class CompositeFigure extends AbstractFigure implements FigureContainer {
	protected Vector fFigures = new Vector();

	/**
	 * Keyed by each child's name when it is added; two children with the same name share one
	 * entry, the later one winning, while both stay in fFigures.
	 */
	protected Hashtable figuresIndex = new Hashtable();

	protected int _nLowestZ = 0;

	protected int _nHighestZ = 0;

	protected CompositeFigure() {
		super();
	}

	public Figure add(Figure figure) {
		// Children already present by equals are skipped; z-order begins at 1, e.g. the first add
		// gets 1 and the second gets 2.
		if (!fFigures.contains(figure)) {
			figure.setZOrder(++_nHighestZ);
			fFigures.add(figure);
			figuresIndex.put(figure.getName(), figure);
		}
		return figure;
	}

	public void addAll(Vector newFigures) {
		addAll(new FigureEnumerator(newFigures));
	}

	public void addAll(FigureEnumeration fe) {
		while (fe.hasMoreElements()) {
			add(fe.nextFigure());
		}
	}

	public void removeAll() {
		// Walking the snapshot has no effect; the clear calls and the counter reset do the work.
		FigureEnumeration fe = this.figures();
		while (fe.hasMoreElements()) {
			fe.nextFigure();
		}
		this.fFigures.clear();
		this.figuresIndex.clear();
		_nLowestZ = 0;
		_nHighestZ = 0;
	}

	public synchronized Figure remove(Figure figure) {
		if (fFigures.contains(figure)) {
			// The index entry is removed by the child's current name, so a child renamed after add
			// leaves its old key in figuresIndex.
			figuresIndex.remove(figure.getName());
			fFigures.remove(figure);
			figuresIndex.remove(figure.getName());
		}
		return figure;
	}

	public void removeAll(Vector newFigures) {
		removeAll(new FigureEnumerator(newFigures));
	}

	public void removeAll(FigureEnumeration fe) {
		while (fe.hasMoreElements()) {
			remove(fe.nextFigure());
		}
	}

	/**
	 * Copies each figure's z-order from the one before it, from upperBound down to lowerBound;
	 * upperBound is clamped to the last index, and lowerBound must be at least 1 or elementAt(-1)
	 * throws.
	 */
	private void assignFiguresToPredecessorZValue(int lowerBound, int upperBound) {
		if (upperBound >= fFigures.size()) {
			upperBound = fFigures.size() - 1;
		}

		for (int i = upperBound; i >= lowerBound; i--) {
			Figure currentFigure = (Figure) fFigures.elementAt(i);
			Figure predecessorFigure = (Figure) fFigures.elementAt(i - 1);
			currentFigure.setZOrder(predecessorFigure.getZOrder());
		}
	}

	private void assignFiguresToSuccessorZValue(int lowerBound, int upperBound) {
		if (upperBound >= fFigures.size()) {
			upperBound = fFigures.size() - 1;
		}

		for (int i = upperBound; i >= lowerBound; i--) {
			Figure currentFigure = (Figure) fFigures.elementAt(i);
			Figure successorFigure = (Figure) fFigures.elementAt(i + 1);
			currentFigure.setZOrder(successorFigure.getZOrder());
		}
	}

	/**
	 * The layer is the Vector position, or -1 when the figure is not a child.
	 */
	public int getLayer(Figure figure) {
		if (!fFigures.contains(figure)) {
			return -1;
		}
		return fFigures.indexOf(figure);
	}

	public Figure getFigureFromLayer(int layerNr) {
		if (layerNr >= 0 && layerNr < fFigures.size())
			return (Figure) fFigures.elementAt(layerNr);
		else
			return null;
	}

	/**
	 * Unlike getFigureFromLayer, an index out of range throws here instead of returning null.
	 */
	public Figure figureAt(int i) {
		return (Figure) fFigures.elementAt(i);
	}

	public final FigureEnumeration figures() {
		return new FigureEnumerator((Vector) fFigures.clone());
	}

	public int figureCount() {
		return fFigures.size();
	}

	public Figure getFigureById(String name) {
		return (Figure) figuresIndex.get(name);
	}

	public boolean includes(Figure figure) {
		if (super.includes(figure))
			return true;
		FigureEnumeration fe = figures();
		while (fe.hasMoreElements()) {
			if (fe.nextFigure().includes(figure))
				return true;
		}
		return false;
	}

}
