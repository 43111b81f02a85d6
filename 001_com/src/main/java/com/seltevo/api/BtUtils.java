/*
 * Static byte helpers that hex-dump a byte array as text, convert an int to and from four
 * little-endian bytes, encode a string as UTF-8, and return a copy of an array with a run of bytes
 * removed.
 */
package com.seltevo.api;

import java.io.UnsupportedEncodingException;

public class BtUtils
{
	final static String TAG = "BtUtils";

	public final static int FN_SW_VER = 1000;
	public final static int FN_GET_TIME = 1001;
	public final static int FN_SET_TIME = 1002;

	/**
	 * Writes three bytes into dst for each input byte: two uppercase hex digits, then a space. For
	 * example, 0x3F becomes '3','F',' '. dst must hold at least 3*len bytes, and the method always
	 * returns 0.
	 */
	public static int ConvertHexString(byte[] dst, byte[] src, int len) {
		int iData = src[0] >> 4;
		int iDest=0;
		byte ch;
		
		for(int i=0;i<len;i++){
			iData = src[i]&0xff;

			ch = (byte)(iData >> 4);
			
			if(ch>9){
				dst[iDest++] = (byte) (ch+'A'-10);
			}else{
				dst[iDest++] = (byte) (ch+'0');
			}			
			
			ch = (byte)(iData % 16);
			
			if(ch>9){
				dst[iDest++] = (byte) (ch+'A'-10);
			}else{
				dst[iDest++] = (byte) (ch+'0');
			}			

			dst[iDest++] = (byte)(' ');
		}

		return 0;
	}
	
	public static final byte[] intToByteArrayLittleEndian(int value) 
	{ 		
	    return new byte[] { 
			(byte)value, 
	    	(byte)(value >>> 8), 
	    	(byte)(value >>> 16), 
	    	(byte)(value >>> 24)}; 
	}
	
	public static final int byteArrayToIntLittleEndian(byte[] value) {

		// The masks drop the sign extension of each shifted byte, so {0x78,0x56,0x34,0x12} reads
		// back as 0x12345678.
		return value[3] << 24 &0xff000000 | 
				value[2] << 16 & 0x00ff0000 | 
				value[1] << 8 & 0x0000ff00|
				value[0]<<0 &0x000000ff ;
	}
	
	public static byte[] stringToBytes(String s) {
        byte[] ascii = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            ascii[i] = (byte) s.charAt(i);
        }
        
        	try { 
        		return s.getBytes("UTF-8");
        	} catch (UnsupportedEncodingException e) { 
               e.printStackTrace(); 
           }  
        	
		return null;
                    
    }
	
	/**
	 * Removes count bytes starting at index s. With length 10, s=3 and count=2, it copies 0..2 and
	 * 5..9 into a new 8-byte array. s+count must not exceed buf.length.
	 */
	public static byte[] arrayCut(byte[] buf, int s, int count) 
	{
		byte[] newArray=null;

		if ((buf.length+count) > 0) {
			newArray = new byte[buf.length -count];
			if(s==0) {
				System.arraycopy(buf, count, newArray, 0, newArray.length);
			}
			else if(buf.length==s+count) {
				System.arraycopy(buf, 0, newArray, 0, newArray.length);
			}
			else {
				System.arraycopy(buf, 0, newArray, 0, s);
				System.arraycopy(buf, s+count, newArray, s, buf.length-count-s);
			}
		}
		
		return newArray;
	}
	
}
