package com.milerel.kclientlibv50;

/** An int passed by reference. */
public class IntP {
	public int value;

	public IntP(int value) {
		this.value = value;
	}
}
