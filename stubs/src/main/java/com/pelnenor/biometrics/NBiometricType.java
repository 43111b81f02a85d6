/*
 * Stand-in for the biometrics SDK host that loads device plug-ins (its device manager): only what
 * the NDMSeltevo plug-in uses, and the few calls a host makes. Not the real SDK.
 */
package com.pelnenor.biometrics;

public enum NBiometricType {
	FINGER
}
