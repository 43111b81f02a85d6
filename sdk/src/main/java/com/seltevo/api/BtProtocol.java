/*
 * Builds request frames and reads reply packets for the device behind BtPort, with most framing
 * and reading done in native code. The packet readers take the port's file descriptor and return
 * the reply's function code, R0 value, byte count and payload through caller-supplied arrays. The
 * int result is one of the status codes below: negatives are errors, 0 is success and 1 signals
 * another packet.
 */
package com.seltevo.api;

import com.seltevo.api.common.BtConstants;
import com.seltevo.api.common.BtCountArray;

import java.io.FileDescriptor;

public class BtProtocol {

	public static final int BTPROTOCOL_DEFAULT_TIMEOUT =1000;

	public static final int BTPROTOCOL_ERR_READ = -9;
	public static final int BTPROTOCOL_ERR_LRC = -8;
	public static final int BTPROTOCOL_ERR_PACKET = -7;
	public static final int BTPROTOCOL_ERR_PARITY = -6;
	public static final int BTPROTOCOL_ERR_BUF_OVERRUN = -5;
	public static final int BTPROTOCOL_ERR_OVERRUN = -4;
	public static final int BTPROTOCOL_ERR_TIMEOUT = -3;	
	public static final int BTPROTOCOL_INVALID_ARG = -2;
	public static final int BTPROTOCOL_ERR = -1;
	public static final int BTPROTOCOL_SUCEESS = 0;		
	public static final int BTPROTOCOL_GOT_ONEMORE_DATA= 1;

	static final String TAG = "BtProtocol";
	private static final int MAX_Size = 60000;	

    static native int makeInRequest(int func,byte ArgCount, int count, byte[] data, byte[] Dst);
    static native int makeInRequest2(int func,byte ArgCount, BtCountArray[] pCountArray, byte[] Dst);
  
    static native int getOnePacketRaw(FileDescriptor fd, byte[] funcTbl, byte[] R0, byte[] count, byte[] data,
	boolean isblock1);
    static native int getOnePacketRawEx(FileDescriptor fd, byte[] funcTbl, byte[] R0, byte[] count, byte[] data,
	boolean isblock1, int timeout);


    /**
     * Wraps the native reader with the port's descriptor. In BtUtils a positive return means a
     * packet was delivered, 0 means none yet, and a negative value is an error.
     */
    static int getOnePacket(BtPort stPort, byte[] funcTbl, byte[] R0, byte[] count, byte[] data,boolean isblock1){
       return  getOnePacketRaw(stPort.getFileDesriptor(), funcTbl, R0, count, data,isblock1);
    }     
    
    static int getOnePacketEx(BtPort stPort, byte[] funcTbl, byte[] R0, byte[] count, byte[] data,boolean isblock1, int timeout){
       return  getOnePacketRawEx(stPort.getFileDesriptor(), funcTbl, R0, count, data,isblock1, timeout);
    }      

   static int makeInRequest(int func,byte ArgCount, BtCountArray[] btCountArrays, byte[] Dst){
            return makeInRequest2(func, ArgCount,btCountArrays,Dst);
   }
 

 
   /**
    * Frame layout is 0x0F, then the 4-byte little-endian function code, the srcLen bytes of src,
    * 0x0E, and finally the LRC. Dst must hold srcLen + 7 bytes, which is also the returned length.
    */
   static int makeInRequestCont(int func,byte[] src, int srcLen, byte[] Dst){

        int i;
        int iLocalCnt;
        int lrc=0;
 	byte[] bData;

	iLocalCnt=0;	
        Dst[iLocalCnt++] = BtConstants.SI;
        bData = BtUtils.intToByteArrayLittleEndian(func);
        System.arraycopy(bData, 0, Dst, iLocalCnt, 4);
        iLocalCnt +=4;
	
	 System.arraycopy(src, 0, Dst, iLocalCnt, srcLen);
	iLocalCnt +=srcLen;
        Dst[iLocalCnt]=BtConstants.SO;

		
	// The LRC is the XOR of every byte after the leading 0x0F up to and including 0x0E. With
	// srcLen 0 that covers indices 1 through 5, and the LRC goes at index 6.
	for(i=0; i<iLocalCnt; i++) {
		lrc ^= Dst[i+1];
	}

	iLocalCnt++;
	Dst[iLocalCnt] = (byte)lrc;

	return iLocalCnt+1;
  }


    /**
     * Recomputes the LRC of a packet of len bytes, skipping the leading byte and the trailing LRC
     * byte. The result can be compared with packet[len-1] as written by makeInRequestCont.
     */
    public static byte checkLRC(byte[] packet, int len){
         int i, lrc = 0;

	for(i=0; i<len-2; i++) {
		lrc ^= packet[i+1];	
	}

	return (byte)lrc;

    }
    /**
     * Same XOR as above, for a packet that starts at offset within a larger buffer.
     */
    public static byte checkLRC(byte[] packet, int offset, int len){
         int i, lrc = 0;

	for(i=0; i<len-2; i++) {
		lrc ^= packet[offset + i + 1];	
	}

	return (byte)lrc;

    }

 
}
