/*
 * Provides helpers for a device link reached through BtPort and BtProtocol: byte and hex
 * conversion, key-code mapping, array trimming, and request/response exchanges for firmware
 * version, clock, paper feed and battery voltage. Each exchange method opens its own BtPort,
 * builds a request with BtProtocol.makeInRequest and writes it. It then polls
 * BtProtocol.getOnePacket until a packet with the matching function code arrives, an error comes
 * back, or 1000 empty polls pass, and finally closes the port. Integers travel as four
 * little-endian bytes, which the two conversion helpers encode and decode.
 */
package com.seltevo.api;

import android.util.Log;
import android.view.KeyEvent;

import java.io.UnsupportedEncodingException;

public class BtUtils {
	final static String TAG = "BtUtils";
	/**
	 * Function codes placed in request packets and compared against the function code decoded from
	 * each reply.
	 */
	public static final int FN_SW_VER           = 1000;          // send by I/P  
	public static final int FN_GET_TIME         = 1001;          // send by I/P
	public static final int FN_SET_TIME         = 1002;          // send by I/P 
	
	/**
	 * Writes each source byte as two uppercase hex digits plus a space, so dst needs at least
	 * 3*len bytes; src {0x3C, 0x05} gives '3','C',' ','0','5',' '. Always returns 0.
	 */
	public static int ConvertHexString(byte[] dst,byte[] src,int len) {	
	    int iData=(int)(src[0]>>4);
	    
	    int index=0;
	    
	    for(int i=0; i<len; i++){
	        // Masking with 0xff turns a negative byte such as (byte)0xF0 into 240, so the shift
	        // yields the high nibble 15 instead of a sign-extended value.
	        iData= (int)(src[i]&0x0ff);
	        byte ch = (byte) (iData >> 4);
	    	int ret = ch;

	        if(ch > 9) dst[index++] = (byte) (ret + 0x41 - 10);    // 0xA--->A
			else dst[index++] = (byte) (ret + 0x30);    // 0x0--->0
				
			ch = (byte) (iData%16);
			ret = ch;

	        if(ch > 9) dst[index++] = (byte) (ret + 0x41 - 10);    // 0xA--->A
			else dst[index++] = (byte) (ret + 0x30);    // 0x0--->0
					
			dst[index++] = 0x20;
		}
	
		return 0;
	}	

	// int değerini Little Endian formatında byte array e çevir
	public final static byte[] intToByteArrayLittleEndian(int value) {
	    // For example, 513 (0x201) becomes {0x01, 0x02, 0x00, 0x00}, the layout
	    // byteArrayToIntLittleEndian reads back.
	    return new byte[] {(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };                                                                                                                                                                                              
	}
	
	public final static int byteArrayToIntLittleEndian(byte[] value) {
	    // Each byte is masked after shifting because a byte like (byte)0xFF widens to all ones as
	    // an int; {0x01, 0x02, 0x00, 0x00} yields 513. Only the first four elements are read.
	    return value[3] << 24 & 0xff000000 | value[2] << 16 & 0x00ff0000 | value[1] << 8 & 0x0000ff00 | value[0] << 0 & 0x000000ff;
	}
	
	public static byte[] stringToBytes(String s)
	{
		byte[] ascii = new byte[s.length()];
		for( int i = 0; i < s.length(); i++ )
		{
			ascii[i] = (byte)s.charAt( i );
		}
		
		// The result is the UTF-8 encoding of s; it stays null only if UTF-8 is reported
		// unsupported, so callers can receive null.
		byte[] result = null;
		try {
			result = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Maps a device key number to an Android KeyEvent code; 10 and 42 both give STAR, 11 and 35
	 * both give POUND, and unlisted numbers such as 16 or 20 give 0.
	 */
	public static int remapBtkey(int BtKey)
	{
		int remapBtKey = 0;
		
		switch( BtKey )
		{
		case 0:		remapBtKey = KeyEvent.KEYCODE_0;				break;
		case 1:		remapBtKey = KeyEvent.KEYCODE_1;				break;
		case 2:		remapBtKey = KeyEvent.KEYCODE_2;				break;
		case 3:		remapBtKey = KeyEvent.KEYCODE_3;				break;
		case 4:		remapBtKey = KeyEvent.KEYCODE_4;				break;
		case 5:		remapBtKey = KeyEvent.KEYCODE_5;				break;
		case 6:		remapBtKey = KeyEvent.KEYCODE_6;				break;
		case 7:		remapBtKey = KeyEvent.KEYCODE_7;				break;
		case 8:		remapBtKey = KeyEvent.KEYCODE_8;				break;
		case 9:		remapBtKey = KeyEvent.KEYCODE_9;				break;
		case 10:	remapBtKey = KeyEvent.KEYCODE_STAR;				break;
		case 11:	remapBtKey = KeyEvent.KEYCODE_POUND;			break;
		case 12:	remapBtKey = KeyEvent.KEYCODE_F1;				break;
		case 13:	remapBtKey = KeyEvent.KEYCODE_F2;				break;
		case 14:	remapBtKey = KeyEvent.KEYCODE_F3;				break;
		case 15:	remapBtKey = KeyEvent.KEYCODE_F4;				break;
		case 17:	remapBtKey = KeyEvent.KEYCODE_DEL;				break;
		case 18: 	remapBtKey = KeyEvent.KEYCODE_BACK;				break;
		case 19: 	remapBtKey = KeyEvent.KEYCODE_ENTER;			break;
		case 22: 	remapBtKey = KeyEvent.KEYCODE_DPAD_RIGHT;		break;
		case 35:	remapBtKey = KeyEvent.KEYCODE_POUND;			break;
		case 42: 	remapBtKey = KeyEvent.KEYCODE_STAR;				break;
		default:	remapBtKey = 0;									break;
		}
		
		return	remapBtKey;
	}
	
	/**
	 * Returns a copy of buf with count bytes removed starting at index s; for a 5-byte buf, s=1
	 * and count=2 keep buf[0], buf[3] and buf[4]. If count exceeds buf.length or s+count runs past
	 * the end, the allocation or a copy throws.
	 */
	public static byte[] arrayCut(byte buf[], int s, int count){

		if(buf.length+count>0)
		{
			final byte[] newArray = new byte[buf.length-count];
		    // s : 0 
		    if(s == 0)
		    	System.arraycopy(buf, count, newArray, 0, newArray.length);
		    // s : 0이 아닐때 
		    else{
				// 마지막 원소를 삭제할 때 
		    	if(buf.length == s+count){
					// Here s equals buf.length-count, so copying the first newArray.length bytes
					// keeps exactly the part before s.
					System.arraycopy(buf, 0, newArray, 0, newArray.length);
		    	} 
		    	else{
		    		System.arraycopy(buf, 0, newArray, 0, s);
		    		// Bytes after the removed run shift left by count to close the gap.
		    		System.arraycopy(buf, s+count,newArray,s,buf.length-count-s);
		    	}
		    }
		    return newArray;
		}
		else
			return null;
	}
	
	/**
	 * Sends FN_SW_VER and lets getOnePacket write the reply payload into arrVersion. Returns false
	 * only when the polling sleep is interrupted; both a timeout and a read error end with true.
	 */
	public static boolean getFWVersion(
			byte[]	arrVersion	
		) 
	{
		BtPort btPort	= new BtPort();

		int iTxSize 	= 0;
		byte[] SendPacket 		= new byte[20];
		byte[] data 					= new byte[20];
		int count 					= 0;
		int retResponse 			= 0;
		int retryCount				= 0;
		
		byte[]	receivedBytes = new byte[4];
		byte[]	funcTbl = new byte[4];
		byte[]	rValue = new byte[4];

		btPort.open();
			
		iTxSize			= 0;
		byte argCount	= 0;
		count			= 0;

		// With argCount and count at 0 the request carries no payload; the returned size is used
		// as the number of bytes to write.
		iTxSize = BtProtocol.makeInRequest(FN_SW_VER, argCount, count, data, SendPacket);

		btPort.Write(SendPacket,0,iTxSize);
	
		while(true) {
			// A return of 0 means no packet yet and triggers a short sleep. A positive value means
			// a packet was parsed into funcTbl, rValue and the payload buffer. A negative value
			// ends the wait.
			retResponse = BtProtocol.getOnePacket(btPort, funcTbl, rValue, receivedBytes, arrVersion, true);
			if (retResponse == 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return false;
				}
				// 1000 empty polls with 10 ms sleeps give up after roughly ten seconds plus read
				// time.
				if(++retryCount == 1000) {
					break;
				}
			} else if (retResponse > 0) {
				int intFuncTbl	= BtUtils.byteArrayToIntLittleEndian(funcTbl);
				if (intFuncTbl == FN_SW_VER) {
					break;
				}
				else if(intFuncTbl == 100) {
					Log.i(TAG, "key=" + data[0]);
				}
			} else {
				Log.e(TAG, "[ERR ] getFWVersion() -> getOnePacket ret= " + retResponse);
				break;
			} // if (retResponse == 0)
		} // end of while
		
		btPort.close();
		return true;
	}

	/**
	 * Returns six ints in the order year, month, day, hour, minute, second. On timeout or a read
	 * error the array stays all zero, and on an interrupted sleep it returns null.
	 */
	public static int[] getRealTimeClock() 
	{
		int iTxSize 	= 0;
		byte[] SendPacket 		= new byte[20];
		byte[] data 					= new byte[36];
		byte[] time_byte			= new byte[4];
		int[] time					= new int[6];
		int count 					= 0;
		int retResponse 			= 0;
		int retryCount				= 0;
		
		byte[]	receivedBytes = new byte[4];
		byte[]	funcTbl = new byte[4];
		byte[]	rValue = new byte[4];

		BtPort btPort	= new BtPort();
		btPort.open();
		
		iTxSize			= 0;
		byte argCount	= 0;
		count			= 0;

		iTxSize = BtProtocol.makeInRequest(FN_GET_TIME, argCount, count, data, SendPacket);

		btPort.Write(SendPacket,0,iTxSize);
	
		while(true) {
			retResponse = BtProtocol.getOnePacket(btPort, funcTbl, rValue, receivedBytes, data, true);
			if (retResponse == 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
				if(++retryCount == 1000) {
					break;
				}
			} else if (retResponse > 0) {
				int intFuncTbl	= BtUtils.byteArrayToIntLittleEndian(funcTbl);
				if (intFuncTbl == FN_GET_TIME) {
					// The reply holds six little-endian ints; the i-th 4-byte group lands in
					// time[5-i], so bytes 0..3 become time[5] and bytes 20..23 become time[0].
					for(int i = 0; i<6; i++)
					{
						System.arraycopy(data, i*4, time_byte, 0, 4);
						
						time[5-i] = BtUtils.byteArrayToIntLittleEndian(time_byte);					
					}
					
					// The year field is stored relative to 1900 and the month is zero-based, so a
					// raw month 0 becomes 1.
					time[0] += 1900;
					time[1] += 1;
					break;
				}
				else if(intFuncTbl == 100) {
					Log.i(TAG, "key=" + data[0]);
				}
			} else {
				Log.e(TAG, "[ERR ] getRealTimeClock() -> getOnePacket ret= " + retResponse);
				break;
			} // if (retResponse == 0)
		} // end of while
		
		btPort.close();
		
		return time;
	}

	/**
	 * Packs the six arguments as little-endian ints at offsets 0, 4, 8, 12, 16 and 20 of the
	 * 24-byte payload. Returns true only when an FN_SET_TIME reply arrives whose first payload
	 * byte is 6.
	 */
	public static boolean setRealTimeClock(	
			int year,
			int month,
			int day,
			int hour,
			int min, 
			int sec
		) 
	{
		int iTxSize 	= 0;
		byte[] SendPacket 		= new byte[50];
		byte[] data 					= new byte[24];
		byte[] time_byte			= new byte[4];
		int[] time					= new int[6];
		int count 					= 0;
		int retResponse 			= 0;
		int retryCount				= 0;
		boolean bAck 				= false;
		
		byte[]	receivedBytes = new byte[4];
		byte[]	funcTbl = new byte[4];
		byte[]	rValue = new byte[4];

		BtPort btPort	= new BtPort();

		btPort.open();
			
		iTxSize			= 0;
		byte argCount	= 1;
		count			= 24;

		byte[]	intByteValue = intToByteArrayLittleEndian(year);
		System.arraycopy(intByteValue, 0, data, 0, 4);
		intByteValue = intToByteArrayLittleEndian(month);
		System.arraycopy(intByteValue, 0, data, 4, 4);
		intByteValue = intToByteArrayLittleEndian(day);
		System.arraycopy(intByteValue, 0, data, 8, 4);
		intByteValue = intToByteArrayLittleEndian(hour);
		System.arraycopy(intByteValue, 0, data, 12, 4);
		intByteValue = intToByteArrayLittleEndian(min);
		System.arraycopy(intByteValue, 0, data, 16, 4);
		intByteValue = intToByteArrayLittleEndian(sec);
		System.arraycopy(intByteValue, 0, data, 20, 4);

		iTxSize = BtProtocol.makeInRequest(FN_SET_TIME, argCount, count, data, SendPacket);
		btPort.Write(SendPacket,0,iTxSize);

		while(true) {
			// The reply is read into the same data buffer that held the request payload, so
			// data[0] below is the first reply byte.
			retResponse = BtProtocol.getOnePacket(btPort, funcTbl, rValue, receivedBytes, data, true);
			if (retResponse == 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return false;
				}
				if(++retryCount == 1000) {
					break;
				}
			} else if (retResponse > 0) {
				int intFuncTbl	= BtUtils.byteArrayToIntLittleEndian(funcTbl);
				if (intFuncTbl == FN_SET_TIME) {
					if(data[0] == 6) 
						bAck = true;
					break;
				}
				else if(intFuncTbl == 100) {
					Log.i(TAG, "key=" + data[0]);
				}
			} else {
				Log.e(TAG, "[ERR ] read() -> setRealTimeClock() ret= " + retResponse);
				break;
			} // if (retResponse == 0)
		}
		
		btPort.close();

		return bAck;
	}

	/**
	 * Requests a paper feed with function code 0x28. Returns the reply's rValue when data[0] is 6,
	 * -1 when it is 21, and PRT_ERR_FAIL (1) on timeout, read error or any other first byte.
	 */
	public static int paperFeed() 
	{
		final byte FN_PRN_PAPER_FEED	= 0x28;
		final int PRT_ERR_FAIL 			= 1;

		int iTxSize 	= 0;
		byte[] SendPacket 		= new byte[20];
		byte[] data 					= new byte[100];
		int count 					= 0;
		int retResponse 			= 0;
		int iPrnStatus					= PRT_ERR_FAIL;
		int retryCount				= 0;
		BtPort btPort	= new BtPort();
		
		byte[]	receivedBytes = new byte[4];
		byte[]	funcTbl = new byte[4];
		byte[]	rValue = new byte[4];

		data[0]		= 0;
			
		byte argCount	= 0;
		count			= 0;
		retryCount		= 0;
		
		btPort.open();

		iTxSize = BtProtocol.makeInRequest(FN_PRN_PAPER_FEED, argCount, count, data, SendPacket);
		
		btPort.Write(SendPacket,0,iTxSize);

		while(true) {
			retResponse = BtProtocol.getOnePacket(btPort, funcTbl, rValue, receivedBytes, data, true);
			if (retResponse == 0) {
				// Unlike the version and clock methods, an interrupted sleep is only printed and
				// polling goes on.
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(++retryCount == 1000) {
					break;
				}
			} else if (retResponse > 0) {
				int intFuncTbl	= BtUtils.byteArrayToIntLittleEndian(funcTbl);
				// Packets with any other function code, including 100, are skipped without
				// logging.
				if (intFuncTbl == FN_PRN_PAPER_FEED) {
					if(data[0] == 6) 
						iPrnStatus = BtUtils.byteArrayToIntLittleEndian(rValue); 
					else if(data[0] == 21) 
						iPrnStatus = (-1) * PRT_ERR_FAIL;  
					break;
				}
			} else {
				Log.e("PRN", "[ERR ] printStatus() -> getOnePacket ret= " + retResponse);
				break;
			} // if (retResponse == 0)
		}

		btPort.close();

		return iPrnStatus;
	}

	/**
	 * Follows the paperFeed pattern with function code 1005. Returns rValue when data[0] is 6, -1
	 * when it is 21, and 0 when no matching reply arrives.
	 */
	public static int getLHBatteryVoltage() 
	{
		final int FN_GET_BATT_VOLTAGE	= 1005;
		final int PRT_ERR_FAIL 			= 1;

		int iTxSize 	= 0;
		byte[] SendPacket 		= new byte[20];
		byte[] data 					= new byte[100];
		int count 					= 0;
		int retResponse 			= 0;
		int iBattLevel					= 0;
		int retryCount				= 0;
		BtPort btPort	= new BtPort();
		
		byte[]	receivedBytes = new byte[4];
		byte[]	funcTbl = new byte[4];
		byte[]	rValue = new byte[4];

		data[0]		= 0;
			
		byte argCount	= 0;
		count			= 0;
		retryCount		= 0;
		
		btPort.open();

		iTxSize = BtProtocol.makeInRequest(FN_GET_BATT_VOLTAGE, argCount, count, data, SendPacket);
		
		btPort.Write(SendPacket,0,iTxSize);

		while(true) {
			retResponse = BtProtocol.getOnePacket(btPort, funcTbl, rValue, receivedBytes, data, true);
			if (retResponse == 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(++retryCount == 1000) {
					break;
				}
			} else if (retResponse > 0) {
				int intFuncTbl	= BtUtils.byteArrayToIntLittleEndian(funcTbl);
				if (intFuncTbl == FN_GET_BATT_VOLTAGE) {
					if(data[0] == 6) 
						iBattLevel = BtUtils.byteArrayToIntLittleEndian(rValue); 
					else if(data[0] == 21) 
						iBattLevel = (-1) * PRT_ERR_FAIL;  
					break;
				}
			} else {
				Log.e("PRN", "[ERR ] printStatus() -> getOnePacket ret= " + retResponse);
				break;
			} // if (retResponse == 0)
		}

		btPort.close();

		return iBattLevel;
	}
}
