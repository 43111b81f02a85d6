/*
 * Forwards an info-level message with its tag to Android's Log.
 */
package com.seltevo.api.common;

import android.util.Log;

public class BtLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
