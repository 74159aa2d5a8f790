/*
 * Carries a reader error: its message is always the description of its ERROR kind, and the code
 * and info add detail.
 */
package com.norrilin;

/**
 * Error raised by the reader: its kind, an error code and extra information.
 */
public class ReaderException extends Exception {
	public enum ERROR {
		OPERATION_FAILED("Operation failed"),
		HARDWARE_ALERT("Hardware alert");

		final String description;

		ERROR(String description) {
			this.description = description;
		}
	}

	ERROR error;
	/**
	 * A default stays when a constructor omits that value, so the info-only form reports code 0
	 * and the code-only form reports empty info.
	 */
	int errCode = 0;
	String info = "";

	public ReaderException(final ERROR e, final int errcode) {
		super(e.description);
		this.error = e;
		this.errCode = errcode;
	}

	public ReaderException(final ERROR e, final String info) {
		super(e.description);
		this.error = e;
		this.info = info;
	}

	public ReaderException(final ERROR e, final int errcode, final String info) {
		super(e.description);
		this.error = e;
		this.errCode = errcode;
		this.info = info;
	}

	public String errorDescription() {
		return error.description;
	}

	public int errorCode() {
		return errCode;
	}

	public String errorInfo() {
		return info;
	}

	public String GetMessage() {
		return errorDescription();
	}
}
