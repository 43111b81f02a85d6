/*
 * Stand-in for the biometrics SDK host that loads device plug-ins (its device manager): only what
 * the NDMSeltevo plug-in uses, and the few calls a host makes. Not the real SDK.
 */
package com.pelnenor.biometrics;

/** Status of a biometric operation. */
public enum NBiometricStatus {
	NONE,
	OK,
	CANCELED,
	TIMEOUT,
	OBJECT_NOT_FOUND;

	/** False only while nothing is decided yet. */
	public boolean isFinal() {
		return this != NONE && this != OBJECT_NOT_FOUND;
	}
}
