/*
 * Holds a card's reset answer in a 256-byte buffer with its valid length.
 */
package com.seltevo.api.common;

/**
 * Smart Card Reset Answer
 */
public class  BtAtr {
	public final int ICC_ATR_BUFFER_MAX_SIZE = 256;
	public byte [] response = new byte[ICC_ATR_BUFFER_MAX_SIZE];
	public int reslength;
}
