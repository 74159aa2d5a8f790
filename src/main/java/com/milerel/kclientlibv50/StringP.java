package com.milerel.kclientlibv50;

/** A String passed by reference. */
public class StringP {
	public String m_str;

	public StringP(String str) {
		m_str = str;
	}
}
