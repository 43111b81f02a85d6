/*
 * Stand-in for the biometrics SDK host that loads device plug-ins (its device manager): only what
 * the NDMSeltevo plug-in uses, and the few calls a host makes. Not the real SDK.
 */
package com.pelnenor.lang;

/** An error that a device reported, with its code. */
public class ExternalException extends RuntimeException {
	private final int errorCode;

	public ExternalException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
