/*
 * Border styles for a control; CKControl starts with NONE.
 */
package com.milerel.kclientlibv50;

public enum BorderType {
	NONE,
	STANDARD
}
