/*
 * Walks a Vector of figures from front to back, one element per call. The cursor only moves
 * forward and is never reset, so each enumerator makes one pass.
 */
package com.neusoft.form.engine.util;

import com.neusoft.form.engine.model.Figure;
import com.neusoft.form.engine.model.FigureEnumeration;

import java.util.Vector;

/**
 * 图元枚举器，按顺序枚举Vector中的图元.
 */
public final class FigureEnumerator implements FigureEnumeration {

	private static final long serialVersionUID = 3258417235369652533L;

	private Vector figures;

	private int current = 0;

	/**
	 * 构造方法
	 * @param figures 图元列表
	 */
	public FigureEnumerator(Vector figures) {
		this.figures = figures;
	}

	public boolean hasMoreElements() {
		// Reads the Vector's current size on every call, so figures added after construction are
		// still reached.
		return current < figures.size();
	}

	public Object nextElement() {
		return figures.elementAt(current++);
	}

	/**
	 * 取得下一个图元
	 * @return 图元
	 */
	public Figure nextFigure() {
		return (Figure) nextElement();
	}
}
