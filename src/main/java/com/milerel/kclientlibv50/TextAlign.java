/*
 * Top or bottom, each left, centre or right; tests store the ordinal.
 */
package com.milerel.kclientlibv50;

public enum TextAlign {
	TOP_LEFT,
	TOP_CENTER,
	TOP_RIGHT,
	BOTTOM_LEFT,
	BOTTOM_CENTER,
	BOTTOM_RIGHT
}
