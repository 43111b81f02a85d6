/*
 * Pairs a byte array with a separate int count; the array starts null and must be assigned before
 * use.
 */
package com.seltevo.api.common;

public class BtCountArray {
	public int mCount;
	public byte[] mData;
}
