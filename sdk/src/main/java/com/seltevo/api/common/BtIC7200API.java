/*
 * Reports the SDK version as a fixed string through a static getter.
 */
package com.seltevo.api.common;

public class BtIC7200API {
	private static String  apiVersion  = "1.1.0.6";

	public static String getAPIVersion()
	{
		return apiVersion;
	}
}
