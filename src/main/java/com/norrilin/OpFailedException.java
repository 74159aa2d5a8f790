/*
 * ReaderException subtype for failed operations, built from an error plus a code, info text or
 * both. GetMessage formats the description, code and info as one line.
 */
package com.norrilin;

public class OpFailedException extends ReaderException {

	public OpFailedException(final ERROR e, final int errcode, final String info) {
		super(e, errcode, info);
	}

	public OpFailedException(final ERROR e, final String info) {
		super(e, info);
	}

	public OpFailedException(final ERROR e, final int errcode) {
		super(e, errcode);
	}

	@Override
	public String GetMessage() {
		return "Describe:" + errorDescription() + " ErrorCode:" + errorCode() + " Info:" + errorInfo();
	}
}
