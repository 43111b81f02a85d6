/*
 * Carries one NFC APDU exchange: 1024-byte command and response buffers, with both lengths
 * starting at zero.
 */
package com.seltevo.api.common;

/**
 * NFC_Apdu - Nfc Apdu
 */
public class BtNfcApdu {
	private static final int NFC_APDU_BUFFER_MAX_SIZE = 1024;
	public byte[] command = new byte[NFC_APDU_BUFFER_MAX_SIZE];
	public int cmdLength = 0;
	public byte[] response = new byte[NFC_APDU_BUFFER_MAX_SIZE];
	public int resLength = 0;
}
