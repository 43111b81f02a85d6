/*
 * Host-side helpers for the device on BtPort: byte and hex conversions, a key-code remap, array
 * trimming, and a set of request/reply commands. Each command opens a BtPort, builds a request
 * with BtProtocol.makeInRequest, writes it, then polls BtProtocol.getOnePacket. It decodes each
 * reply's 4-byte little-endian function code to find its own answer. A zero poll result means
 * nothing has arrived yet and costs a 10 ms sleep and one retry. A negative result ends the wait.
 * Each command closes its port after the loop so the shared use count stays balanced.
 */
package com.seltevo.api;

import android.util.Log;

import com.seltevo.api.common.BtConstants;

import java.io.UnsupportedEncodingException;

public class BtUtils {

	static final String TAG = "BtUtils";
	
    	// Bluetooth Functions
    	public static final int FN_SW_VER = 1000;

    	public static final int FN_GET_TIME = 1001;
    	public static final int FN_SET_TIME = 1002;
    	private static final int FN_GET_SERIAL_NO = 1003;

    	private static final int FN_GET_LAST_ERROR = 1007;
    	private static final int FN_CLEAR_GET_LAST_ERROR = 1008;

	/**
	 * Writes three bytes per source byte: two uppercase hex digits and a space. For example, 0x3C
	 * becomes '3', 'C', ' '. Dst needs 3 * cbSrc bytes, no terminator is added, and the return
	 * value is always 0.
	 */
	public static int ConvertHexString(byte Dst[], byte Src[], int cbSrc)
	{
	    int value;
	    byte nibble;
	    int i;
	    int iDstIdx = 0;

	    value = Src[0] >> 4;
	    for( i = 0; i < cbSrc; i++){  
		
        	// Masking to 0..255 keeps a negative byte such as 0xC8 from sign-extending, so it
        	// gives digits C and 8.
        	value = Src[i] & 0xFF;
		
		nibble = (byte) (value >> 4);
		if( nibble > 9)
       		     {
	 		 Dst[iDstIdx++] = (byte)(nibble + 'A' - 10);
		     }
		else
	             {
  			Dst[iDstIdx++] = (byte)(nibble + '0');
		     }

		nibble = (byte) (value % 16);
		if( nibble > 9)
       		     {
	 		 Dst[iDstIdx++] = (byte)(nibble + 'A' - 10);
		     }
		else
	             {
  			Dst[iDstIdx++] = (byte)(nibble + '0');
		     }

		Dst[iDstIdx++]= ' ';
	    }
	    return 0;
	}		


	/**
	 * Low byte first. For example, 1000 (0x3E8) becomes {0xE8, 0x03, 0x00, 0x00}.
	 */
	public static final byte[] intToByteArrayLittleEndian(int value) {
	    return new byte[] {
	            (byte)value,
	            (byte)(value >>> 8),
	            (byte)(value >>> 16),
	            (byte)(value >>> 24)};
	}

	/**
	 * Reads only the first four bytes. Each mask drops the sign extension a negative byte gets
	 * when promoted to int, so {0xE8, 0x03, 0, 0} gives 1000.
	 */
	public static final int byteArrayToIntLittleEndian(byte[] value) {
	    return value[3] << 24 & 0xff000000 | value[2] << 16 & 0x00ff0000 |
		       value[1] << 8 & 0x0000ff00 | value[0] << 0 & 0x000000ff;
	}

	public static byte[] stringToBytes(String s){
		// The returned array is the UTF-8 encoding of s, so non-ASCII characters take more than
		// one byte. The result is null only if UTF-8 is reported as unsupported.
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
		return null;

	}

	/**
	 * Table lookup from one key code to another. Unlisted codes return 0, and two inputs can share
	 * an output: both 0x0B and 0x23 give 0x12, and both 0x0A and 0x2A give 0x11.
	 */
	public static int remapBtkey(int BtKey) { 
		switch (BtKey)
		{
		case 0x00: 
			return 0x7;
		case 0x01: 
			return 0x8;
		case 0x02: 
			return 0x9;
		case 0x03: 
			return 0xA;
		case 0x04: 
			return 0xB;
		case 0x05: 
			return 0xC;
		case 0x06: 
			return 0xD;
		case 0x07: 
			return 0xE;
		case 0x08: 
			return 0xF;
		case 0x09: 
			return 0x10;
		case 0x0A: 
			return 0x11;
		case 0x0B: 
			return 0x12;
		case 0x0C: 
			return 0x83;
		case 0x0D: 
			return 0x84;
		case 0x0E: 
			return 0x85;
		case 0x0F: 
			return 0x86;
		case 0x11: 
			return 0x43;
		case 0x12: 
			return 0x04;
		case 0x13: 
			return 0x42;
		case 0x16: 
			return 0x16;
		case 0x23: 
			return 0x12;
		case 0x2A: 
			return 0x11;
		default:
			return 0x00;
		}
	}

	/**
	 * Returns a copy of buf with the length bytes starting at index start removed, so the result is
	 * length bytes shorter.
	 */
	public static byte[] arrayCut(byte[] buf,int start, int length)
	{
		byte[] newArray=null;
		if(buf.length + length <= 0)
			return null;
		newArray = new byte[buf.length - length];	
		// start == 0 drops the first length bytes.
		if(start==0) {
			System.arraycopy(buf, length, newArray, 0, newArray.length);
		} else {
			// When the removed span reaches the end, only the head is kept.
			if(buf.length == start + length) {
				System.arraycopy(buf, 0, newArray, 0, newArray.length);
			}
			else {
				// General case: copy the head [0, start), then the tail from start + length onward.
				// For a 10-byte buf with start = 3 and length = 2, bytes 0..2 and 5..9 are kept, 8
				// bytes in all.
				System.arraycopy(buf, 0, newArray, 0, start);
				System.arraycopy(buf, start+length, newArray, start, buf.length - length - start);
			}
		}
		return  newArray;
	}

	/**
	 * The reply payload is written straight into arrVersion, so the caller reads the version from
	 * that array. The return value stays true unless the wait is interrupted.
	 */
	public static boolean getFWVersion(byte[] arrVersion) {
		BtPort btPort = new BtPort();
		boolean bRet = true;

		int iTxSize=0;
		byte[] SendPacket = new byte[20];
		byte[] data = new byte[20];
		int count=0;
		int ret_response;
		int retryno = 0;
		byte[] receivedBytes = new byte[4];
		byte[] retFuncTbl = new byte[4];
		byte[] retR0	= new byte[4];

		btPort.open();

		iTxSize = 0;
		byte argCout=0;
		count=0;

		iTxSize = BtProtocol.makeInRequest(FN_SW_VER,argCout, count, data, SendPacket);

		btPort.Write(SendPacket, 0, iTxSize);

		while(true) {
			 // R0 and byte count are filled in but not checked here. Only the function code
			 // decides whether this is the reply.
			 ret_response =BtProtocol.getOnePacket(btPort, retFuncTbl, retR0,receivedBytes,arrVersion,true);

		         if(ret_response > 0) {
			    	int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(retFuncTbl);	

				switch(intFuncTbl) {
				case FN_SW_VER:
					 break;
				default :
						if (intFuncTbl ==BtConstants.FN_KEY_EVENT) {
	   						    Log.i(TAG, "key="+arrVersion[0] );
						}
					  // continue skips the sleep and retry counter, so unrelated packets such as
					  // key events (code 100) do not use up retries.
					  continue;
				  }
				  break;
				}			
		 
		         else {
				   if(ret_response <0) {
						Log.e(TAG, "[ERR ] getFWVersion() -> getOnePacket ret= " + ret_response);
						break;
				   }			
			}

	  		 try { 
				Thread.sleep(10); 
			 } 
			 catch (InterruptedException e) { 
				e.printStackTrace();
				btPort.close();
				return false;
			 }
			 retryno++;	
		 	 // 100 empty polls at 10 ms each give up after about one second.
		 	 if(retryno == 100) {
		 	 	break;
		 	 }	
	}
	btPort.close();
	return bRet;
    }

	/**
	 * Returns six ints. They stay zero if no matching reply arrives before the retries run out,
	 * and the result is null if the sleep is interrupted.
	 */
	static public int[] getRealTimeClock() {
	    int iTxSize = 0;
	    byte[] SendPacket = new byte[20];
	    byte[] data = new byte[36];
	    byte[] time_byte  = new byte[4];
	    int[] time  = new int[6];
	    int count = 0;
	    int ret_response=0;
	    int retryno = 0;

	    byte[] receivedBytes = new byte[4];
	    byte[] retFuncTbl =new byte[4];
   	    byte[] retR0 =new byte[4];


	    BtPort btport = new BtPort();
    	    btport.open();

	    iTxSize = 0;
	    byte argCout=0;
	    count=0;

	    iTxSize = BtProtocol.makeInRequest(FN_GET_TIME,argCout, count, data, SendPacket);

	    btport.Write(SendPacket, 0, iTxSize);

	    while (true) {
		ret_response = BtProtocol.getOnePacket(btport, retFuncTbl, retR0,receivedBytes,data,true);
		if( ret_response > 0) {
			int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(retFuncTbl);	

			switch(intFuncTbl) {
			case FN_GET_TIME:
				// fields arrive in reverse order, 4 bytes each
				for(int i = 0; i < time.length ; i++) {
	        		        System.arraycopy(data, i*4, time_byte, 0, 4);
        	        		// The first four data bytes land in time[5] and the last four in
        	        		// time[0].
        	        		time[time.length-1-i] = BtUtils.byteArrayToIntLittleEndian(time_byte);
				}

				// The year arrives as an offset from 1900 and the month counts from 0. A raw month
				// of 0 therefore becomes 1.
				time[0] += 1900;
				time[1] += 1;
				break;

			default:
				if (intFuncTbl == BtConstants.FN_KEY_EVENT) { //key
					Log.i(TAG, "key="+data[0]);
				}
				continue;
			}
			break;
		} 
		else {	
				if( ret_response < 0) {
					Log.e(TAG, "[ERR ] getRealTimeClock() -> getOnePacket ret= " + ret_response);
					break;
				}
		}

		try { 
		 	 Thread.sleep(10); 
		} 
		catch (InterruptedException e) { 
			 e.printStackTrace();
			 btport.close();
			 return null;
		}

	 	retryno++;
		
		if (retryno == 100) 
			break;
		
	     }
	     btport.close();
	     return time;
	
	}

	/**
	 * Sends the six values as one argument of 24 bytes. Returns true only when the reply's first
	 * payload byte is 6.
	 */
	static public boolean setRealTimeClock(int year, int month, int date, int hour, int min, int sec) {
		int iTxSize = 0;
		byte[] SendPacket = new byte[50];
		byte[] data = new byte[24];
		byte[] time_byte  = new byte[4];
		int[] time  = new int[6];
		int count = 0;
		int ret_response=0;
		int retryno = 0;
		boolean bAck = false;

		byte[] receivedBytes = new byte[4];
		byte[] retFuncTbl =new byte[4];
		byte[] retR0 =new byte[4];

		BtPort btport = new BtPort();
		btport.open();

		iTxSize = 0;
		byte argCout=1;
		count=24;

		byte[] bData;

		//Insert year
		bData = BtUtils.intToByteArrayLittleEndian(year);
		System.arraycopy(bData, 0, data, 0, 4);

		//Insert month
		bData = BtUtils.intToByteArrayLittleEndian(month);
		System.arraycopy(bData, 0, data, 4, 4);

		//Insert date
		bData = BtUtils.intToByteArrayLittleEndian(date);
		System.arraycopy(bData, 0, data, 8, 4);

		//Insert hour
		bData = BtUtils.intToByteArrayLittleEndian(hour);
		System.arraycopy(bData, 0, data, 12, 4);

		//Insert min
		bData = BtUtils.intToByteArrayLittleEndian(min);
		System.arraycopy(bData, 0, data, 16, 4);

		//Insert sec
		bData = BtUtils.intToByteArrayLittleEndian(sec);
		System.arraycopy(bData, 0, data, 20, 4);



		iTxSize = BtProtocol.makeInRequest(FN_SET_TIME,argCout, count, data, SendPacket);

		btport.Write(SendPacket, 0, iTxSize);

		while (true) {
			// data is reused as the receive buffer. This is safe only because the request was
			// already built into SendPacket.
			ret_response = BtProtocol.getOnePacket(btport, retFuncTbl, retR0,receivedBytes,data,true);
			if( ret_response > 0) {
				int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(retFuncTbl);	

				switch(intFuncTbl) {
				case FN_SET_TIME:
					if (data[0] == BtConstants.ACK) {
						bAck = true;
					}
					break;

				default:
					if (intFuncTbl == BtConstants.FN_KEY_EVENT) { //key
						Log.i(TAG, "key="+data[0]);
					}
					continue;
				}
				break;
			} 
			else {	
				if( ret_response < 0) {
					Log.e(TAG, "[ERR ] read() -> setRealTimeClock() ret= " + ret_response);
					break;
				}
			}

			try { 
				Thread.sleep(10); 
			} 
			catch (InterruptedException e) { 
				e.printStackTrace();
				btport.close();
				return false;
			}

			retryno++;
			if (retryno == 100) 
				break;
		}
		btport.close();
		return bAck;

	}

  /**
   * The result stays PRT_ERR_FAIL (1) unless the feed reply arrives. A first payload byte of 6
   * returns the reply's R0 value, and 21 returns -1.
   */
  public static int paperFeed(){
	final byte FN_PRN_PAPER_FEED = 0x28;
	int PRT_ERR_FAIL = 0x1;
	int iTxSize = 0;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[100];
        int count = 0;
        int ret_response=0;
	int iPrnStatus;
        int retryno = 0;

        BtPort btport = new BtPort();
        byte[] receivedBytes = new byte[4];
        byte[] retFuncTbl =new byte[4];
        byte[] retR0 =new byte[4];

        data[0]=(byte) 0;

	iPrnStatus = PRT_ERR_FAIL;
        byte argCout=0;
        count=0;
        retryno = 0;


        btport.open();
        iTxSize = BtProtocol.makeInRequest(FN_PRN_PAPER_FEED,argCout,count,data, SendPacket);

        btport.Write(SendPacket, 0, iTxSize);

        while (true) {

         // Unlike the clock commands, key packets are not logged here. Any non-matching packet is
         // skipped without counting a retry.
         ret_response = BtProtocol.getOnePacket(btport,retFuncTbl, retR0,receivedBytes,data,true);

		 if( ret_response > 0) {
			int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(retFuncTbl);
	
			switch (intFuncTbl) {
				case FN_PRN_PAPER_FEED:

					if(data[0] == BtConstants.ACK) {							
							iPrnStatus = BtUtils.byteArrayToIntLittleEndian(retR0);
					}
					else if(data[0] == BtConstants.NAK) {							
							iPrnStatus = -1;
					}
					break;

				default:
					continue;
					}
			break;
				}
				else if (ret_response < 0) {
				Log.e("PRN", "[ERR ] printStatus() -> getOnePacket ret= " + ret_response);
				break;
			}

			try { 
				Thread.sleep(10); 
			 } 
			catch (InterruptedException e) { 
				// An interrupted sleep is printed and polling goes on. It does not abort the
				// command.
				e.printStackTrace();
			 }

			 			retryno++;	 
			 // This command waits longer: 200 retries, about two seconds.
			 if (retryno == 200) break;

		 }
       		 btport.close();
		return iPrnStatus;
	}

  /**
   * Same reply handling as paperFeed, but the default is 0. A first payload byte of 6 returns R0
   * as the level, and 21 returns -1.
   */
  public static int getLHBatteryVoltage(){
	final int FN_GET_BATT_VOLTAGE = 0x3ED;
	int PRT_ERR_FAIL = 0x1;
	int iTxSize = 0;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[100];
        int count = 0;
        int ret_response=0;
	int iBattLevel;
        int retryno = 0;

        BtPort btport = new BtPort();
        byte[] receivedBytes = new byte[4];
        byte[] retFuncTbl =new byte[4];
        byte[] retR0 =new byte[4];

        data[0]=(byte) 0;

	iBattLevel = 0;
        byte argCout=0;
        count=0;
        retryno = 0;


        btport.open();
        iTxSize = BtProtocol.makeInRequest(FN_GET_BATT_VOLTAGE,argCout,count,data, SendPacket);

        btport.Write(SendPacket, 0, iTxSize);


        while (true) {

         ret_response = BtProtocol.getOnePacket(btport, retFuncTbl, retR0,receivedBytes,data,true);


		 if( ret_response > 0) {

			int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(retFuncTbl);

			switch (intFuncTbl) {
				case FN_GET_BATT_VOLTAGE:

					if(data[0] == BtConstants.ACK) {							
							iBattLevel = BtUtils.byteArrayToIntLittleEndian(retR0);
					}
					else if(data[0] == BtConstants.NAK) {							
							iBattLevel = -1;
					}
					break;

				default:
					continue;
					}
			break;
				}
				else if (ret_response < 0) {
				Log.e("PRN", "[ERR ] printStatus() -> getOnePacket ret= " + ret_response);
				break;
			}

			try { 
				Thread.sleep(10); 
			 } 
			catch (InterruptedException e) { 
				e.printStackTrace();
			 }

			 			retryno++;	 
			 // Gives up after 100 empty polls, about one second.
			 if (retryno == 100) break;

		 }
       		 btport.close();
		return iBattLevel;
	}

    /**
     * Returns the serial number's length in bytes. It returns -1 if serialNo is shorter than 16,
     * -2 on a read error, and 0 if no reply arrives.
     */
    public static int getSerialNo(byte[] serialNo){
	    BtPort btPort = new BtPort();
	    byte[] SendPacket = new byte[20];
	    byte[] data = new byte[20];
	    int count=0;
	    int ret_response;
	    int retryno = 0;
	    byte[] receivedBytes = new byte[4];
	    byte[] retFuncTbl = new byte[4];
	    byte[] retR0 = new byte[4];
	    int serialNoLen = 0;
   	    int iTxSize;

       if(serialNo.length < 16){
		 return -1;
       }

	
	    btPort.open();

	    iTxSize = 0;
	    byte argCout=0;

	    iTxSize = BtProtocol.makeInRequest(FN_GET_SERIAL_NO,argCout, count, data, SendPacket);
	    btPort.Write(SendPacket, 0, iTxSize);

        while (true) {

        	// The payload is read directly into the caller's serialNo array.
        	ret_response = BtProtocol.getOnePacket(btPort, retFuncTbl, retR0,receivedBytes,serialNo,true);

		 if( ret_response > 0) {
			int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(retFuncTbl);	
			switch(intFuncTbl) {
				case FN_GET_SERIAL_NO:
				   	// Counts bytes up to the first zero or the end of the array. For example, a
				   	// 12-character serial followed by a 0 gives 12.
				   	for(int iLoop=0;iLoop<serialNo.length;iLoop++)	{
					  if (serialNo[iLoop] == 0)
						  break;
					   	serialNoLen++;
				   	}	
			 	 break;

				default :			
				 	continue;
  			}			
			break;
		}
		else {	
			if( ret_response <0) {
				Log.e(TAG, "[ERR ] getFWVersion() -> getOnePacket ret= " + ret_response);
				serialNoLen = -2;
				break;
		   	}			
		} 		 

		  try { 
			Thread.sleep(10); 
		  } catch (InterruptedException e) { 
			 e.printStackTrace();
		  }

	 	  retryno++;	
		  if(retryno == 100) 
			 break;	 
		}
		btPort.close();
		return serialNoLen;
    }

  //[PROTOCOL] : what last responred function and return value status  check
   public static int getLhLastError() {
       	    // Returns the device's last error code. It returns -1 when the reply does not match,
       	    // and 0 when nothing arrives in time.
       	    BtPort btPort = new BtPort();
        	int iRealCount;
	        int iRet = 0;
      		int iTxSize=0;
	        byte[] SendPacket = new byte[20];
	        byte[] data = new byte[4];
	        int count=0;
	        int ret_response;
	        int retryno = 0;
	        byte[] receivedBytes = new byte[4];
	        byte[] retFuncTbl = new byte[4];
	        byte[] retR0 =new byte[4];

	    	// Bluetooth Connect		
	        btPort.open();

	 	iTxSize=0;
		byte argCout=0;
		count=0;

	    	iTxSize = BtProtocol.makeInRequest(FN_GET_LAST_ERROR,argCout, count, data, SendPacket);
	     	btPort.Write(SendPacket, 0, iTxSize);
	 	while(true) {
			ret_response = BtProtocol.getOnePacket(btPort, retFuncTbl, retR0,receivedBytes,data,true);
		        // Unlike the other commands, the first packet of any function ends the wait. A
		        // packet for another function therefore counts as a failed reply.
		        if(ret_response > 0) {
		              	int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(retFuncTbl);		
				iRealCount = BtUtils.byteArrayToIntLittleEndian(receivedBytes);		
				int intRetValue = BtUtils.byteArrayToIntLittleEndian(retR0);
		      	        // The value is trusted only when the function code matches, exactly 4
		      	        // payload bytes came back and R0 is 0.
		      	        if( (intFuncTbl == FN_GET_LAST_ERROR) && (iRealCount == 4) && (intRetValue == 0)) {
		      		      iRet = BtUtils.byteArrayToIntLittleEndian(data);
		      	          }
			          else {
		      			Log.e(TAG, "[ERR ] func(" + intFuncTbl + "),count(" + iRealCount + "), iRet(" + iRet + ")");
					iRet = -1;		
				  }
				break;
			}
	        	else {	
				if( ret_response <0) {
					Log.e(TAG, "[ERR ] getLastError() -> getOnePacket ret= " + ret_response);
					break;
			   	}			
	   		}
	
			try { 
		   		 Thread.sleep(10); 
			} 
			catch (InterruptedException e) { 
		   		 e.printStackTrace();
				 // Marks the result as failed but keeps polling. A later valid reply can overwrite
				 // it.
				 iRet = -1;		
			}
	 		retryno++;	
			if(retryno == 100) { 
				Log.e(TAG, "getLastError()--> No response");
				break;	
		    	}
		}
		btPort.close();
       		return iRet;	
	}

	//[PROTOCOL] : last error status Clear
	public static boolean clearLhLastError() {
		BtPort btPort = new BtPort();
		boolean bRet = false;

		int iTxSize=0;
		byte[] SendPacket = new byte[20];
		byte[] data = new byte[4];
		int count=0;
		int ret_response;
		int retryno = 0;

		byte[] receivedBytes = new byte[4];
		byte[] retFuncTbl = new byte[4];
		byte[] retR0 =new byte[4];

		//Bluetooth port match & connect
		btPort.open();


		iTxSize=0;
		byte argCout=0;
		count=0;

		iTxSize = BtProtocol.makeInRequest(FN_CLEAR_GET_LAST_ERROR,argCout, count, data, SendPacket);
		btPort.Write(SendPacket, 0, iTxSize);

		while(true) {
			ret_response = BtProtocol.getOnePacket(btPort, retFuncTbl, retR0,receivedBytes,data,true);
			if(ret_response > 0) {

				int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(retFuncTbl);	
				int iRet = BtUtils.byteArrayToIntLittleEndian(retR0);


				// Success needs both the matching function code and an R0 of 0. Any other first
				// packet ends the wait with false.
				if( (intFuncTbl == FN_CLEAR_GET_LAST_ERROR) && (iRet == 0)) {
					bRet = true;
				}
				else {
					Log.e(TAG, "[ERR ] func(" + intFuncTbl + "), iRet(" + iRet + ")");
					bRet = false;
				}
				break;
			}
			else {	
				if( ret_response <0) {
					bRet = false;
					Log.e(TAG, "[ERR ] getLastError() -> getOnePacket ret= " + ret_response);
					break;
				}			
			}

			try { 
				Thread.sleep(10); 
			} 
			catch (InterruptedException e) { 
				bRet = false;
				e.printStackTrace();
				btPort.close();
				return false;
			}
			retryno++;	
			// After about one second without a packet, false is returned.
			if(retryno == 100) { 
				Log.e(TAG, "getLastError()--> No response");
				break;	
			}
		}
		btPort.close();
		return bRet;	
	}

	}
