package com.milerel.kclientlibv50;

/** A byte array passed by reference. */
public class ByteAP {
	public byte[] value;

	public ByteAP(byte[] value) {
		this.value = value;
	}
}
