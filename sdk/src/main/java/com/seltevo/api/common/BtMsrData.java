/*
 * Holds one magnetic stripe track in a 128-byte buffer with its used size.
 */
package com.seltevo.api.common;

public class BtMsrData {
	public static final int MSCARD_DATA_MAX_SIZE = 128;
	public int track_size;
	public byte[] track_data = new byte[MSCARD_DATA_MAX_SIZE];

}
