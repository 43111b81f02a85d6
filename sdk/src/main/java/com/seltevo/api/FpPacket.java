/*
 * A mutable command record that the caller fills in before SendCommand. The worker writes the
 * result code and any output buffers into this same object and hands it back. Command codes share
 * 165 in the high byte and carry the operation number in the low byte.
 */
package com.seltevo.api;

public class FpPacket {
	/**
	 * 165<<8 is 42240, so this code is 42241 and FP_CMD_SEARCH_ISO_FEATURE is 42260.
	 */
	public final static int FP_CMD_DETECT					=(165<<8)|1;
	public final static int FP_CMD_CAPTURE					=(165<<8)|2;
	public final static int FP_CMD_ENROLL					=(165<<8)|3;
	public final static int FP_CMD_MATCH					=(165<<8)|4;
	public final static int FP_CMD_SEARCH					=(165<<8)|5;
	public final static int FP_CMD_GET_VALID_TEMPLATE_COUNT	=(165<<8)|6;
	public final static int FP_CMD_GET_FEATURE				=(165<<8)|7;
	public final static int FP_CMD_GET_SAVED_FEATURE		=(165<<8)|8;
	public final static int FP_CMD_DELETE_ALL				=(165<<8)|9;
	public final static int FP_CMD_DELETE					=(165<<8)|10;
	public final static int FP_CMD_GET_IMAGE_FEATURE		=(165<<8)|11;
	public final static int FP_CMD_MATCH_FEATURE			=(165<<8)|12;
	public final static int FP_CMD_SEARCH_FEATURE			=(165<<8)|13;
	public final static int FP_CMD_LOAD_TEMPLATE			=(165<<8)|14;
	public final static int FP_CMD_STORE_TEMPLATE			=(165<<8)|15;
	public final static int FP_CMD_GET_ID_LIST			=(165<<8)|16;
	public final static int FP_CMD_GET_ISO_FEATURE			=(165<<8)|17;
	public final static int FP_CMD_GET_ISO_IMAGE_FEATURE	=(165<<8)|18;
	public final static int FP_CMD_MATCH_ISO_FEATURE		=(165<<8)|19;
	public final static int FP_CMD_SEARCH_ISO_FEATURE		=(165<<8)|20;

	/**
	 * Low byte 49, giving 42289. FpDevice treats this code exactly like FP_CMD_CAPTURE.
	 */
	public final static int FP_CONTINUOUS_CAPTURE			=(165<<8)|49;

	public int mCommandCode = 0;	/// command 
	/**
	 * Stays -1 until the worker stores a native return value.
	 */
	public int mResultCode = -1;	/// result
	public short mTimeOut =  0;	/// timeout; 0 selects the default
	/**
	 * -1 until set; FP_CMD_DELETE passes it to the native delete.
	 */
	public short mIndex =  -1;	/// index of template
	public int mScore =  0;
	public int mEnrollCount =  0x00; /// amount of template to store
	public int mValidTemplateCount =  0x00; /// number of valid templates
	public int mNumFeature =  0x00; /// feature number within a template, 1 to 3
	/**
	 * Left null by the caller; FpDevice allocates it for capture.
	 */
	public byte[] mImage = null;
	public byte[] mFeature = null;
	/**
	 * Filled by FP_CMD_LOAD_TEMPLATE as three consecutive 384-byte features.
	 */
	public byte[] mTemplate = null;
	public byte[] mTemplateTable = null;
	public byte[] mIsoFeature = null;
}
