/*
 * Drives a smart-card slot on a Bluetooth-connected reader by sending one framed request per call
 * and polling for the matching reply. Each operation builds a packet with BtProtocol.makeInRequest
 * and writes it through the shared BtPort. It then loops on BtProtocol.getOnePacket, sleeping
 * between empty reads, until a packet with the matching function code arrives, a retry limit runs
 * out or a read fails; key-event packets seen meanwhile are logged. The card operations return -1
 * unless an earlier open() was acknowledged. btWatingResponse marks a request in flight, so that
 * open, close, check, powerOff and exchangeData wait briefly before sending.
 */
package com.seltevo.api;

import android.util.Log;

import com.seltevo.api.common.BtApdu;
import com.seltevo.api.common.BtAtr;
import com.seltevo.api.common.BtConstants;
import com.seltevo.api.common.BtCountArray;

public class BtSmartCardDevice {
	/**
	 * Single port shared by every request; open() opens it and close() closes it, so all calls run
	 * over this one link.
	 */
	BtPort mBtPort;
	/**
	 * Set only after the reader ACKs FN_ICC_OPEN and cleared at the start of close(); check,
	 * detect, getStatus, powerOn, powerOff and exchangeData return -1 while it is false.
	 */
	private boolean isOpened;
	/**
	 * True from just before a request is written until its reply loop ends; calls that honour it
	 * sleep 1 ms per check, up to 100 checks (1000 in close), and then send anyway.
	 */
	private boolean btWatingResponse;
	final String TAG = "BtSmartCardDevice";
	/**
	 * exchangeData copies exactly 264 bytes from both apdu.command and apdu.response, so those
	 * arrays must be at least that long.
	 */
	static final int ICC_APDU_BUFFER_MAX_SIZE = 264;
	static final int ICC_ATR_BUFFER_MAX_SIZE = 256;
	/**
	 * Byte positions of the APDU header: class, instruction, two parameters and Lc, then command
	 * data from 5; makeSelectFileCommand writes the same layout with literal offsets.
	 */
	static final int OFFSET_CLA = 0;
	static final int OFFSET_INS = 1;
	static final int OFFSET_P1 = 2;
	static final int OFFSET_P2 = 3;
	static final int OFFSET_LC = 4;
	static final int OFFSET_CDATA = 5;	

	/**
	 * Function codes sent in each request and compared with the funcTbl of incoming packets to
	 * pick out the reply to that request.
	 */
	public static final byte FN_ICC_OPEN			= 10;
	public static final byte FN_ICC_CLOSE			= 11;
	public static final byte FN_ICC_CHECK			= 12;
	public static final byte FN_ICC_PWR_ON		= 13;
	public static final byte FN_ICC_PWR_OFF	= 14;
	public static final byte FN_ICC_EXCHANGE_DATA = 15;	
	public static final byte FN_ICC_CANCEL_TRANSFER = 16;		
	public static final byte FN_ICC_GET_STATUS = 17;	
	

	/**
	 * Status values as bit flags: each powered voltage adds a low bit to ICC_STS_POWERED, e.g.
	 * 0x0104 = 0x0100 | 0x0004 for 5V, so masking with ICC_STS_POWERED is non-zero for all three.
	 */
	public static final int ICC_STS_POWERED_5V = 0x0104;
	public static final int ICC_STS_POWERED_3V = 0x0102;
	public static final int ICC_STS_POWERED_1_8V = 0x0101;
	public static final int ICC_STS_POWERED = 0x0100;
	public static final int ICC_STS_INSERTED = 0x0010;
	public static final int ICC_STS_PROTOCOL_T1 = 0x0002;
	public static final int ICC_STS_PROTOCOL_T0 = 0x0001;
	public static final int ICC_STS_NONE = 0x0000;
	public static final int ICC_STS_ERR = -1;	
	
	
	/**
	 * ICC_SUCCESS and ICC_ERR_SUCCESS are both 0; powerOn compares the reader's rValue with
	 * ICC_ERR_SUCCESS.
	 */
	public static final int ICC_SUCCESS				= 0;			
	public static final int ICC_ERR_SUCCESS		= 0;			
	public static final int ICC_ERR_DETECT		= -1;							
	public static final int ICC_ERR_EXCHANGE	= -2;			
	public static final int ICC_ERR_NOT_OPENED = -60;		
	public static final int ICC_ERR_FAIL           = -61;

	public BtSmartCardDevice(){
		mBtPort = new BtPort();
		isOpened=false;
		btWatingResponse=false;
	}

	/**
	 * Opens the port and asks the reader to open the slot; returns true on ACK or if already open,
	 * false on NAK, timeout, read error or interrupt.
	 */
	public boolean open(int slot){	
		boolean bAck = false;
		byte[] SendPacket = new byte[20];
		byte[] ReData =  new byte[100];
		byte[] data =  new byte[100];
		int iTxSize=0;
		int count=0;
		int retResponse=0;
		int retryCount=0;		
		byte[] receivedBytes = new byte[4];
		byte[] funcTbl=new byte[4];
		byte[] rValue=new byte[4];
		
		// Repeat calls after a successful open return true without touching the port.
		if (isOpened == false)
		{
			mBtPort.open();
			iTxSize=0;
			data[0] = (byte)slot;
			byte argCount = 1;
			count = 1;
			
			// Waits about 100 ms at most for another request to finish; the loop then exits
			// whether or not the flag cleared.
			while(btWatingResponse)
			{	                
				try {
	    				Thread.sleep(1);
	    			} catch (InterruptedException e) {
	    				e.printStackTrace();
	    			}
				retryCount++;
				if(retryCount==100)
					break;          
	    		}
			
			// The single argument is count bytes long and holds only the slot number; the returned
			// size is how many bytes of SendPacket to write.
			iTxSize = BtProtocol.makeInRequest(FN_ICC_OPEN, argCount,
				 count, data,  SendPacket);

			btWatingResponse=true;
			
			mBtPort.Write(SendPacket, 0, iTxSize);
				
			// getOnePacket returns 0 when no packet is ready, a positive value once funcTbl,
			// rValue, receivedBytes and data hold a packet, and a negative value on error, which
			// ends the loop.
			while(true)
			{
				retResponse = BtProtocol.getOnePacket(mBtPort,funcTbl, rValue, receivedBytes, data,true);				
				if(retResponse==0)
				{
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return false;
					}
					// retryCount keeps its value from the wait loop, so this 300-sleep limit
					// covers both waits together.
					retryCount++;
					if(retryCount==300)
						break;					
				}
				else if(retResponse>0)
				{
					int intFuncTbl=BtUtils.byteArrayToIntLittleEndian(funcTbl);
					if(intFuncTbl==FN_ICC_OPEN){
						// The reply's first data byte carries ACK or NAK; any other byte leaves
						// bAck false but still ends the loop.
						if(data[0]==BtConstants.ACK)
						{
							bAck = true;
						}else if(data[0]==BtConstants.NAK)
						{
							bAck = false;
						}
						break;
					}
					else if( intFuncTbl==BtConstants.FN_KEY_EVENT)
					{
						Log.i(TAG, "key="+data[0]);
					}					
				}
				else{
					Log.e( TAG ,"[ERR ] open() -> getOnePacket ret= " + retResponse);
					break;
				}

			}

		}
		else
		{
			Log.i( TAG ,"IccDevice is already opened");
			return true;
		}
		
		// isOpened becomes true only on ACK; NAK, timeout and read errors all leave it false.
		if (bAck == true)
		{
			isOpened = true;
		}
		
		btWatingResponse=false;
		
		return bAck;
	}


	/**
	 * Asks the reader to close the slot and then closes the port; returns true on ACK or if not
	 * opened.
	 */
	public boolean close(int slot) {

		boolean bAck = false;
		byte[] SendPacket = new byte[20];
		byte[] ReData =  new byte[100];
		byte[] data =  new byte[100];
		int iTxSize=0;
		int count=0;
		int retResponse=0;
		int retryCount=0;		
		byte[] receivedBytes = new byte[4];
		byte[] funcTbl=new byte[4];
		byte[] rValue=new byte[4];

		if (isOpened == false)
		{
			Log.i( TAG ,"IccDevice is not opened");
			return true;
		}
		// Cleared before sending, so the object counts as closed even if the reader never answers.
		isOpened = false;    	
		iTxSize=0;
		data[0] = (byte)slot;
		byte argCount = 1;
    	count = 1;
    	
    	// Waits up to 1000 sleeps here, then resets retryCount so the reply loop gets its own 300.
    	while(btWatingResponse)
		{	                
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			retryCount++;
			if(retryCount==1000)
				break;          
    	}
    	retryCount=0;
    	
    	iTxSize = BtProtocol.makeInRequest(FN_ICC_CLOSE, argCount, count,
				data, SendPacket);  
    	btWatingResponse=true;
	
    	
    	mBtPort.Write(SendPacket, 0, iTxSize);
		
    	while(true)
		{
			retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);
			if (retResponse == 0)
			{
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return false;
				}
				retryCount++;
				if(retryCount==300)
					break;					
			}
			else if (retResponse > 0)
			{
				int intFuncTbl=BtUtils.byteArrayToIntLittleEndian(funcTbl);
				if(intFuncTbl==FN_ICC_CLOSE){
					if(data[0]==BtConstants.ACK) 
					{
						bAck = true;
					}
					else if(data[0]==BtConstants.NAK)
					{
						bAck = false;    				
					}
					break;
				}
				else if(intFuncTbl==BtConstants.FN_KEY_EVENT)
				{
					Log.i(TAG, "key="+data[0]);
				}					
			}
			else
			{
				Log.e( TAG ,"[ERR ] close() -> getOnePacket ret= " + retResponse);
				break;
			}
		}
		// The port is closed after the reply loop whatever the reply was.
		mBtPort.close();
		btWatingResponse=false;
		return bAck;
	}


	/**
	 * Sends FN_ICC_CHECK and returns the last 4-byte status the reader reported, -1 if not opened
	 * or no valid status arrived, or 0x640012 on the cancel key.
	 */
	public int check(int slot){
		int bAck = -1;
		int retryCount=0;
		int retResponse=0;
		int iTxSize=0;
		int intReceivedBytes=0;
		byte argCount = 1;
	    int count = 1;
		byte[] data = new byte[100];    
		byte[] SendPacket = new byte[20];
		byte[] receivedBytes = new byte[4];
		byte[] funcTbl=new byte[4];
		byte[] rValue=new byte[4];



		if(isOpened==false){
			return -1;
		}
		data[0] = (byte)slot;	

		while(btWatingResponse)
		{	                
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			retryCount++;
			if(retryCount==100)
				break;        
		}
		
		iTxSize = BtProtocol.makeInRequest(FN_ICC_CHECK, argCount,
								count, data, SendPacket);
			
				
		
    	btWatingResponse=true;
	
		mBtPort.Write(SendPacket, 0, iTxSize);
			
		while(true)
		{
			retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);
			if(retResponse == 0)
			{
				// An empty read ends the wait only once bAck is ICC_STS_INSERTED or ICC_STS_NONE;
				// any other status, e.g. 0x0104, keeps polling so a later packet can replace it,
				// until retryCount (carried over from the wait loop) reaches 3000.
				if (bAck == ICC_STS_INSERTED || bAck == ICC_STS_NONE)
					break;
				

				try 
				{
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return -1;
				}
				if(++retryCount==3000)
				{
					Log.e( TAG ,"Check.retryCount : " + retryCount);

					break;
				}
			}
			else if (retResponse > 0)
			{
				int intFuncTbl=BtUtils.byteArrayToIntLittleEndian(funcTbl);
				if(intFuncTbl==FN_ICC_CHECK){
					intReceivedBytes = BtUtils.byteArrayToIntLittleEndian(receivedBytes);
					// Only a 4-byte payload is read as a little-endian status; other sizes leave
					// bAck unchanged.
					if(intReceivedBytes==4)
					{
						bAck = BtUtils.byteArrayToIntLittleEndian(data);
					}
				}
				else if(intFuncTbl==BtConstants.FN_KEY_EVENT)
				{
					Log.i( TAG ,"IccCheck key="+data[0]);
					if(data[0] == BtConstants.BTKEY_CANCEL_CODE)
					{
						// key event code packed as (100 << 16) | 0x12
						bAck = 0x640012;
						break;
					}
				}
				
			}
			else{
				Log.e( TAG ,"[ERR ] check() -> getOnePacket ret= " + retResponse);
				break;
			}
		}		
		btWatingResponse=false;

		
    	return bAck;
	}

	/**
	 * Sends nothing: reads packets already queued on the port and reports FN_ICC_CHECK statuses
	 * the same way check() does, so it picks up status packets the reader sends on its own.
	 */
	public int detect() {

		int bAck = -1;
		byte[] data = new byte[100];
		int retResponse=0;
		int retryCount=0;
		int icc_status = ICC_STS_NONE;
		int intReceivedBytes=0;
		byte[] receivedBytes = new byte[4];
		byte[] funcTbl=new byte[4];
		byte[] rValue=new byte[4];
		
		

		if(isOpened==false){
			return -1;
		}
		while(true)
		{
			retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);
			if(retResponse == 0)
			{
				// Returns on the first empty read after an inserted or empty status; otherwise it
				// keeps polling for up to 3000 empty reads and then returns the last value,
				// initially -1.
				if (bAck == ICC_STS_INSERTED || bAck == ICC_STS_NONE)
					return bAck;
			
				try 
				{
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return -1;
				}
				if(++retryCount==3000){
					return bAck;
				}
			}
			else if (retResponse > 0)
			{
				int intFuncTbl=BtUtils.byteArrayToIntLittleEndian(funcTbl);
				if(intFuncTbl==FN_ICC_CHECK){
					intReceivedBytes = BtUtils.byteArrayToIntLittleEndian(receivedBytes);
					if(intReceivedBytes==4)
					{
						icc_status = BtUtils.byteArrayToIntLittleEndian(data);
						bAck=icc_status;
					}							
				}
				else if( intFuncTbl==BtConstants.FN_KEY_EVENT)
				{
					Log.i( TAG ,"IccCheck key="+data[0]);
					if(data[0] == BtConstants.BTKEY_CANCEL_CODE)
					{
						// key event code packed as (100 << 16) | 0x12
						bAck = 0x640012;
						return bAck;
					}
				}
				
			}
			else{
				Log.e( TAG ,"[ERR ] detect() -> getOnePacket ret= " + retResponse);
				return bAck;
			}
		}		
        

		
	}
	
	/**
	 * Sends FN_ICC_GET_STATUS without waiting on btWatingResponse; returns the status from rValue
	 * on ACK, 21 on any other reply byte, -1 if not opened, or 0 when no answer came.
	 */
	public int getStatus(int slot){

		int bAck = 0;
		byte[] SendPacket = new byte[20];
		byte[] ReData =  new byte[100];
		byte[] data =  new byte[100];
		int iTxSize=0;
		int count=0;
		int retResponse=0;
		int retryCount=0;
		int icc_status = ICC_STS_NONE;
		int intReceivedBytes=0;
		byte[] receivedBytes = new byte[4];
		byte[] funcTbl=new byte[4];
		byte[] rValue=new byte[4];

		if (isOpened == false)
		{
			return -1;
		}

		iTxSize=0;
		byte argCount = 1;
    	count = 1;
		data[0]=(byte)slot;
    	
		iTxSize = BtProtocol.makeInRequest(FN_ICC_GET_STATUS, argCount,
				count, data, SendPacket);	

		mBtPort.Write(SendPacket, 0, iTxSize);
		
		while(true)
		{
			retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

			if (retResponse == 0)
			{
				// bAck starts at ICC_STS_NONE (0), so an empty read ends the loop only after a
				// non-zero status; a reported status of 0 keeps it polling until 3000 sleeps.
				if (bAck != ICC_STS_NONE)
					break;

				try 
				{
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return -1;
				}
				if(++retryCount==3000)
				{          
					break;
				}
			}
			else if (retResponse > 0)
			{
				int intFuncTbl=BtUtils.byteArrayToIntLittleEndian(funcTbl);
				if(intFuncTbl==FN_ICC_GET_STATUS){
					intReceivedBytes = BtUtils.byteArrayToIntLittleEndian(receivedBytes);
					// The reply carries a 1-byte ACK or NAK in data and the status itself in
					// rValue; payloads of other sizes are ignored.
					if(intReceivedBytes==1)
					{
						if(data[0]==BtConstants.ACK)
						{
							icc_status = BtUtils.byteArrayToIntLittleEndian(rValue);
							bAck=icc_status;
						}else
						{
							icc_status = 21;
							bAck=icc_status;				
						}                					                				
					}					
				}		
				else if(intFuncTbl==BtConstants.FN_KEY_EVENT)
				{
					Log.i( TAG ,"IccCheck key="+data[0]);
				} 				

			}
			else
			{
				Log.e( TAG ,"[ERR ] getStatus() -> getOnePacket ret= " + retResponse);
				break;
			}
		}		
		return bAck;
	}

	/**
	 * Powers the card and copies its ATR into atr; returns the reader's rValue (0 on success),
	 * ICC_ERR_FAIL on timeout, read error or oversize ATR, or -1 if not opened.
	 */
	public int powerOn(int slot, BtAtr atr)
	{
		int bAck = ICC_ERR_FAIL;      

		byte[] SendPacket = new byte[20];
		byte[] ReData =  new byte[100];
		byte[] data =  new byte[1000];
		int iTxSize=0;
		int count=0;
		int retResponse=0;
		int retryCount=0;
		int intReceivedBytes=0;

		if (isOpened == false)
		{
			return -1;
		}

		byte[] receivedBytes = new byte[4];
		byte[] funcTbl=new byte[4];
		byte[] rValue=new byte[4];

		iTxSize=0;
		byte argCount = 1;
    	count = 1;
		data[0]=(byte)slot;		

		iTxSize = BtProtocol.makeInRequest(FN_ICC_PWR_ON, argCount, count, data, SendPacket);  
		mBtPort.Write(SendPacket, 0, iTxSize);
		
		while(true)
		{
			retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);
			if(retResponse == 0){
				if (bAck != ICC_ERR_FAIL)
					break;

				try 
				{
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return -1;
				}
				if(++retryCount==3000)
				{
					break;
				}
			}
			else if (retResponse > 0)
			{
				int intFuncTbl=BtUtils.byteArrayToIntLittleEndian(funcTbl);
				if(intFuncTbl==FN_ICC_PWR_ON)
				{
					int intRValue = 0;
					
					intRValue=BtUtils.byteArrayToIntLittleEndian(rValue);
						
					intReceivedBytes = BtUtils.byteArrayToIntLittleEndian(receivedBytes);
					if(ICC_ERR_SUCCESS == intRValue)
					{
						// The ATR length must fit both the 1000-byte receive buffer and
						// atr.response; e.g. 300 bytes against a 256-byte atr.response gives
						// ICC_ERR_FAIL and nothing is copied.
						if(intReceivedBytes > data.length || intReceivedBytes > atr.response.length)
						{
							Log.e( TAG ,"[ERR ] powerOn() -> invalid ATR length " + intReceivedBytes);
							intRValue = ICC_ERR_FAIL;
						}
						else if(intReceivedBytes>0)
						{
							atr.reslength = intReceivedBytes;
							System.arraycopy(data, 0, atr.response, 0, atr.reslength);
						}
					}
					else
					{
						Log.i( TAG ,"power on failed " + intRValue);
					}		
					
					bAck =intRValue ;	
					break;
				}
				else if(intFuncTbl==BtConstants.FN_KEY_EVENT)
				{
					Log.i(TAG, "key="+data[0]);
				}
				
				
			}
			else{
				Log.e( TAG ,"[ERR ] powerOn() -> getOnePacket ret= " + retResponse);
				break;
			}
		}		

		return bAck;
	}

	/**
	 * Powers the card off; returns the reader's rValue when the reply has no payload, ICC_ERR_FAIL
	 * when it has one or no reply arrives, or -1 if not opened.
	 */
	public int powerOff(int slot){
		
		int retResponse=0;
		int bAck = ICC_ERR_FAIL;
		byte[] SendPacket = new byte[20];
		byte[] ReData =  new byte[100];
		byte[] data =  new byte[1000];
		int iTxSize=0;
		int count=0;
		int retryCount=0;
		int icc_status = ICC_ERR_FAIL;
		int intReceivedBytes=0;	    
		byte[] receivedBytes = new byte[4];
		byte[] funcTbl=new byte[4];
		byte[] rValue=new byte[4];
		
		if (isOpened == false)
		{
			return -1;
		}

		iTxSize=0;
		byte argCount = 1;
    	count = 1;
		data[0]=(byte)slot;		
		
		while(btWatingResponse)
		{	                
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			retryCount++;
			if(retryCount==100)
				break;        
		}
		
		iTxSize = BtProtocol.makeInRequest(FN_ICC_PWR_OFF, argCount, count, data, SendPacket);
			
    	btWatingResponse=true;
	
		mBtPort.Write(SendPacket, 0, iTxSize);
		
		while(true)
		{
			retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);
			if(retResponse == 0)
			{
	             try 
				{
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return -1;
				}
	             if(++retryCount==3000)
				{
					break;
				}
	         }
	         else if (retResponse > 0)
	         {
				int intFuncTbl=BtUtils.byteArrayToIntLittleEndian(funcTbl);
				if(intFuncTbl==FN_ICC_PWR_OFF)
				{
					int intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
					intReceivedBytes = BtUtils.byteArrayToIntLittleEndian(receivedBytes);
					// A reply with a payload counts as failure, so bAck stays ICC_ERR_FAIL.
					if(0 == intReceivedBytes)
					{
						icc_status = intRValue;
						bAck = intRValue;
					}
					else
					{
						Log.i(TAG, "power off failed");
					}
					break;
				}
				else if(intFuncTbl==BtConstants.FN_KEY_EVENT)
				{
					Log.i(TAG, "key="+data[0]);
				}
	         }
	         else
	         {
	        	 Log.e( TAG ,"[ERR ] powerOff() -> getOnePacket ret= " + retResponse);
	        	 break;
	         }
		}	
		btWatingResponse=false;
		return bAck;	
	}

	/**
	 * Fills apdu with a SELECT-by-name command: header 00 A4 04 00, Lc set to the name's byte
	 * length, the name bytes and a trailing Le. For an n-byte name, Le sits at index 5 + n and
	 * cmdlength is 6 + n; reslength is set to the full 264-byte buffer.
	 */
	public void makeSelectFileCommand(BtApdu apdu)
	{
		byte[] select_file_cmd_header = {(byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x00};
		byte[] select_file_aid = BtUtils.stringToBytes("1PAY.SYS.DDF01");

		System.arraycopy(select_file_cmd_header, 0, apdu.command, 0, 4);
		apdu.command[4] = (byte) select_file_aid.length;
		System.arraycopy(select_file_aid, 0, apdu.command, 5, select_file_aid.length);

		apdu.command[5 + select_file_aid.length] = (byte)0x00;	// Le: 00 means 256
		apdu.cmdlength = 5 + 1 + select_file_aid.length;
		apdu.reslength = ICC_APDU_BUFFER_MAX_SIZE;
	}

	/**
	 * Sends one APDU to the card and copies the reply into apdu; returns the reader's rValue (0 on
	 * success), ICC_ERR_EXCHANGE on an oversize reply, or -1 if not opened, interrupted or
	 * unanswered.
	 */
	public int exchangeData(int slot, BtApdu apdu)
	{
		int bAck =-1;
		if(isOpened==false){
			return -1;
		}
		int iTxSize=0;
		int count=0;
		int retResponse=0;
		int retryCount=0;
		byte[] SendPacket = new byte[1000];
		byte[] data =  new byte[1000];


		int intReceivedBytes=0;


		BtCountArray[] btArray=new BtCountArray[2];
		byte[] receivedBytes = new byte[4];
		byte[] funcTbl=new byte[4];
		byte[] rValue=new byte[4];
		byte[] intValue=new byte[4];
	    
		iTxSize=0;		
		byte argCount = 2;
		btArray[0] = new BtCountArray();
		btArray[0].mCount=1;
		btArray[0].mData=new byte[btArray[0].mCount];
    	btArray[0].mData[0] = (byte)slot;

		// command buffer, command length, response buffer, response length
		btArray[1] = new BtCountArray();
		// Layout: command at 0 (264 bytes), cmdlength at 264 (4 bytes LE), response at 268 (264
		// bytes), reslength at 532 (4 bytes LE), giving count = 536, which exactly fills 264*2+8.
		btArray[1].mData=new byte[ICC_APDU_BUFFER_MAX_SIZE*2+8];
		System.arraycopy(apdu.command, 0, btArray[1].mData, count, ICC_APDU_BUFFER_MAX_SIZE);
		count+=ICC_APDU_BUFFER_MAX_SIZE;
		
		intValue=BtUtils.intToByteArrayLittleEndian(apdu.cmdlength);
		System.arraycopy(intValue, 0, btArray[1].mData, count, 4);
		count+=4;
		
		System.arraycopy(apdu.response, 0, btArray[1].mData, count, ICC_APDU_BUFFER_MAX_SIZE);
		count+=ICC_APDU_BUFFER_MAX_SIZE;
		
		intValue=BtUtils.intToByteArrayLittleEndian(apdu.reslength);
		System.arraycopy(intValue, 0, btArray[1].mData, count, 4);
		count+=4;
		
		btArray[1].mCount=count;


		while(btWatingResponse)
		{	                
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			retryCount++;
			if(retryCount==100)
				break;        
		}
		// Reset so the reply loop gets its full 10 tries after the wait.
		retryCount=0;
		
		iTxSize = BtProtocol.makeInRequest(FN_ICC_EXCHANGE_DATA, argCount,// function code;
				btArray,  SendPacket);
    	btWatingResponse=true;	
    	
		mBtPort.Write(SendPacket, 0, iTxSize);
		
		
		while(true)
		{
			retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);
			if(retResponse == 0)
			{
				// A reply that set bAck is followed by one more read; the next empty read ends the
				// loop. Otherwise each empty read sleeps 100 ms, about one second over 10 tries.
				if (bAck != -1)
				{
					break;
				}

	              try {
	                  Thread.sleep(100);
	              } catch (InterruptedException e) {
	                  e.printStackTrace();
					return -1;
	              }
	              if(++retryCount==10)
					break;
	          }
	          else if (retResponse > 0)
	          {
	             int intFuncTbl=BtUtils.byteArrayToIntLittleEndian(funcTbl);
	             intReceivedBytes = BtUtils.byteArrayToIntLittleEndian(receivedBytes);	
				if(intFuncTbl==BtSmartCardDevice.FN_ICC_EXCHANGE_DATA)
				{
					// rValue is the exchange result; only 0 copies the card's response, bounded by
					// the 1000-byte buffer and apdu.response, with reslength set to the received
					// size.
					bAck = BtUtils.byteArrayToIntLittleEndian(rValue);

					if(0 == bAck) 
					{
						if(intReceivedBytes > data.length || intReceivedBytes > apdu.response.length)
						{
							Log.e( TAG ,"[ERR ] exchangeData() -> invalid response length " + intReceivedBytes);
							bAck = ICC_ERR_EXCHANGE;
						}
						else if(intReceivedBytes > 0)
						{  									
							apdu.reslength = intReceivedBytes;						

							System.arraycopy(data, 0, apdu.response, 0, apdu.reslength );
						}
					}
				}	
				else if( intFuncTbl==BtConstants.FN_KEY_EVENT)
				{
					Log.i(TAG, "key="+data[0]);
					// Key events do not count as a reply, so polling continues for the exchange
					// answer.
					continue;
				}

	          }
	          else{
	        	  Log.e( TAG ,"[ERR ] exchangeData() -> getOnePacket ret= " + retResponse);
		 	 	break;
			 }
		}	
		// Cleared on every exit except an interrupt, which returns -1 directly.
		btWatingResponse=false;
		
		return bAck;
	}
    
}
