/*
 * Collects shared buffer limits, ASCII framing control bytes and keypad key codes as static
 * constants.
 */
package com.seltevo.api.common;

public class BtConstants {
	public static final int RECV_BUFF_MAX = 10240;
	/**
	 * Package-private, unlike the receive limit, so only code in com.seltevo.api.common can read
	 * it.
	 */
	static final int TXMIT_BUFF_MAX = 10240;
	/**
	 * Standard ASCII control character values: shift in, shift out, start and end of text, end of
	 * transmission, acknowledge, negative acknowledge and file separator.
	 */
	public static final byte SI = 0x0F;
	public static final byte SO = 0x0E;
	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;
	public static final byte EOT = 0x04;
	public static final byte ACK = 0x06;
	public static final byte NAK = 0x15;
	public static final byte FS  = 0x1C;

/**
 * Byte-valued function identifiers, kept apart from the int key codes below.
 */
public static final byte FN_KEY_EVENT = 100;
public static final byte FN_KEY_SCAN_EN = 101;

/**
 * Digit keys use their own digit as the code, so the code for key N equals N from 0 to 9.
 */
public static final int BTKEY_N0_CODE = 0;
public static final int BTKEY_N1_CODE = 1;
public static final int BTKEY_N2_CODE = 2;
public static final int BTKEY_N3_CODE = 3;
public static final int BTKEY_N4_CODE = 4;
public static final int BTKEY_N5_CODE = 5;
public static final int BTKEY_N6_CODE = 6;
public static final int BTKEY_N7_CODE = 7;
public static final int BTKEY_N8_CODE = 8;
public static final int BTKEY_N9_CODE = 9;
public static final int BTKEY_STAR_CODE  = 10;
public static final int BTKEY_POUND_CODE  = 11;
public static final int BTKEY_F1_CODE  = 12;
public static final int BTKEY_F2_CODE  = 13;
public static final int BTKEY_F3_CODE  = 14;
public static final int BTKEY_F4_CODE  = 15;
public static final int BTKEY_CLEAR_CODE  = 17;
public static final int BTKEY_CANCEL_CODE  = 18;
public static final int BTKEY_ENTER_CODE  = 19;
public static final int BTKEY_ARROW_UP_CODE  = 22;
/**
 * The two highest byte values flag an error or the absence of a key rather than a real key.
 */
public static final int BTKEY_ERROR_CODE   = 254;
public static final int BTKEY_NOKEY_CODE   = 255;

}
