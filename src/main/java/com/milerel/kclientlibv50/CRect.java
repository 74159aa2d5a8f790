/*
 * Holds a rectangle as four edges, with width and height derived from them, so setWidth and
 * setHeight move only the right or bottom edge.
 */
package com.milerel.kclientlibv50;

/** A rectangle by its edges; moving it keeps its size. */
public class CRect {
	int left, top, right, bottom;

	public CRect() {
	}

	public CRect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getRight() {
		return right;
	}

	public int getBottom() {
		return bottom;
	}

	public int getX() {
		return left;
	}

	public int getY() {
		return top;
	}

	public int getWidth() {
		return right - left;
	}

	public int getHeight() {
		return bottom - top;
	}

	public void setX(int x) {
		// The right edge shifts by the same amount before left changes, e.g. left 10, right 310
		// and setX(0) give right 300.
		right += x - left;
		left = x;
	}

	public void setY(int y) {
		bottom += y - top;
		top = y;
	}

	public void setWidth(int width) {
		right = left + width;
	}

	public void setHeight(int height) {
		bottom = top + height;
	}
}
