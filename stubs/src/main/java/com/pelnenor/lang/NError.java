/*
 * Stand-in for the biometrics SDK host that loads device plug-ins (its device manager): only what
 * the NDMSeltevo plug-in uses, and the few calls a host makes. Not the real SDK.
 */
package com.pelnenor.lang;

/** The last error a plug-in reported. */
public final class NError {
	/** The failing code that setLast gives back. */
	public static final int FAILED = -1;

	private static volatile Throwable last;

	private NError() {
	}

	/** Stores the error and returns the failing code that NResult.check turns into it. */
	public static int setLast(Throwable error) {
		last = error;
		return FAILED;
	}

	public static Throwable getLast() {
		return last;
	}
}
