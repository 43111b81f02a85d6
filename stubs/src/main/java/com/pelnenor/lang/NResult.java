/*
 * Stand-in for the biometrics SDK host that loads device plug-ins (its device manager): only what
 * the NDMSeltevo plug-in uses, and the few calls a host makes. Not the real SDK.
 */
package com.pelnenor.lang;

/** Turns a result code into the error stored with NError. */
public final class NResult {
	private NResult() {
	}

	public static int check(int result) {
		if (result >= 0) {
			return result;
		}
		Throwable error = NError.getLast();
		if (error instanceof RuntimeException) {
			throw (RuntimeException) error;
		}
		throw new RuntimeException(error);
	}
}
