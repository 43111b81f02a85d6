/*
 * Stand-in for the biometrics SDK host that loads device plug-ins (its device manager): only what
 * the NDMSeltevo plug-in uses, and the few calls a host makes. Not the real SDK.
 */
package com.pelnenor.lang;

import android.content.Context;

/** Holds the Android context that plug-ins need. */
public final class NCore {
	private static Context context;

	private NCore() {
	}

	public static void setContext(Context value) {
		context = value;
	}

	public static Context getContext() {
		return context;
	}
}
