/*
 * Pairs fixed 264-byte command and response buffers with counts of their valid bytes for one smart
 * card exchange.
 */
package com.seltevo.api.common;

/**
 * Smart Card Apdu Exchanged Datas
 */
public class BtApdu {
	private static final int ICC_APDU_BUFFER_MAX_SIZE = 264;
	public byte[] command = new byte[ICC_APDU_BUFFER_MAX_SIZE];
	public int cmdlength;
	public byte[] response = new byte[ICC_APDU_BUFFER_MAX_SIZE];
	public int reslength;
}
