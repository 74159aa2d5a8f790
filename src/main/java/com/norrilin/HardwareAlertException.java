/*
 * ReaderException subtype for hardware alerts. Its GetMessage joins the description, error code
 * and info into one line.
 */
package com.norrilin;

public class HardwareAlertException extends ReaderException {

	public HardwareAlertException(final ERROR e, final int errcode) {
		super(e, errcode);
	}

	public HardwareAlertException(final ERROR e, final String info) {
		super(e, info);
	}

	@Override
	public String GetMessage() {
		return "Describe:" + errorDescription() + " ErrorCode:" + errorCode() + " Info:" + errorInfo();
	}
}
