/*
 * Drives the card reader on the device over a BtPort. open sends an open request and keeps the
 * port open only when the device answers ACK. close sends a close request and then closes the
 * port. The four-argument read requests card data and copies up to three tracks into
 * caller-supplied BtMsrData objects. The isOpened flag is shared by open and close, and neither
 * read checks or changes it. Each exchange builds a packet with BtProtocol.makeInRequest, writes
 * it and polls BtProtocol.getOnePacket: 0 means no packet yet, a negative value is an error, and
 * key-event packets are logged while waiting.
 */
package com.seltevo.api;

import android.os.SystemClock;
import android.util.Log;

import com.seltevo.api.common.BtConstants;
import com.seltevo.api.common.BtMsrData;

/********************************************************************************
 *
 * @defgroup msr_mng MSR(Magnetic Stripe Reader) Management Module
 * @ingroup MODULE
 * Bluetooth Conversation APIs to communicate with seltevo seltevo
 * @{
*********************************************************************************/
public class BtMsrDevice {
    /**
     * Shared by open, close and read; read writes to it without checking whether open succeeded.
     */
    BtPort mBtPort = new BtPort();

    private static final String TAG = "MsrDevice";

    public final static byte FN_MSR_OPEN = 0x01;
    public final static byte FN_MSR_CLOSE = 0x02;
    public final static byte FN_MSR_READ = 0x03;


    // Enum : MSCARD_ERR
    public final static int MSCARD_SUCCESS = 0x00;

    public static final int MSCARD_NO_ERR 					= (0);
    public static final int MSCARD_ERR_FAIL					= (-1);
    public static final int MSCARD_ERR_NULL_PTR				= (-2);
    public static final int MSCARD_ERR_INVALID_ARG			= (-3);
    public static final int MSCARD_ERR_NOT_OPENED			= (-4);
    public static final int MSCARD_ERR_NOT_SETUP			= (-5);
    public static final int MSCARD_ERR_NO_DEV				= (-6);
    public static final int MSCARD_ERR_CARD_READ			= (-7);

    private boolean isOpened = false;
    
    private static byte[] m_data;

    /**
     * Matches the 128-byte track slot in the read reply and bounds every track copy.
     */
    private static final int MSR_TRACK_BUF_LEN = 128;

    /**
     * Guards each track copy: the size must lie in 0..128 and fit the caller's array. A size of
     * 200, or 100 with an 80-byte track_data, is rejected before arraycopy could throw.
     */
    private static boolean isTrackSizeValid(BtMsrData track) {
        return track.track_size >= 0
                && track.track_size <= MSR_TRACK_BUF_LEN
                && track.track_size <= track.track_data.length;
    }
    
    
    /**
    * open to communicate with seltevo
    * @return true if success. 
    */
	public boolean open() {
		// Marks the device opened before the open request is answered; a refused or timed-out
		// open closes the port again and clears isOpened, so a later open sends again.
		if (isOpened == false) {
			int iTxSize = 0;
			boolean bAck = false;
			byte[] SendPacket = new byte[20];
			byte[] ReData = new byte[100];
			byte[] data = new byte[100];
			int count = 0;
			int retResponse = 0;
			int intCount = 0;
			boolean bRunning = true;
			byte[] receivedBytes = new byte[4];
			byte[] funcTbl = new byte[4];
			byte[] rValue = new byte[4];
			
			isOpened = true;
			mBtPort.open();

			iTxSize = 0;
			data[0] = 2;
			byte argCount = 1;
			count = 1;
			// One argument of one byte, taken from data[0].
			iTxSize = BtProtocol.makeInRequest(FN_MSR_OPEN, argCount, count, data, SendPacket);
			mBtPort.Write(SendPacket, 0, iTxSize);
			while(bRunning == true) {
				retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true); 
				
				// Each empty poll sleeps 100 ms; after 10 of them (about one second) the open
				// counts as unanswered.
				if (retResponse == 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return false;
					}
					intCount++;
					if (intCount == 10) {
						bAck = false;
						bRunning = false;
					}
				} else if (retResponse < 0) {
					Log.e(TAG,"[ERR ] open() -> getOnePacket ret= " + retResponse);
					bRunning = false;
				} else { 
					int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
					
					switch (intFuncTbl) {
						case FN_MSR_OPEN:
							// bAck starts false, so only an explicit ACK keeps the port open; NAK,
							// another byte, an error or a timeout all reach the close below.
							if (data[0] == BtConstants.ACK) {
								bAck = true;
							} else if (data[0] == BtConstants.NAK) {
								bAck = false;
							}
							bRunning = false;
							break;
						case BtConstants.FN_KEY_EVENT:
							Log.i(TAG, "key="+data[0]);
							break;
						default:
							break;
					}
				}
			}
			if (!bAck) {
				mBtPort.close();
				isOpened = false;
			}
			return bAck;
		} else {
			Log.i(TAG, "MsrDevice is already opened");
		}

	    // A second open while already open sends nothing and reports success.
	    return true;
	}
    
    /**
     * Sends the close request only if open, then closes the port and clears isOpened whatever the
     * device answers; calling it when not open returns true without sending.
     */
    public boolean close() {
		if (isOpened == true) {
			int iTxSize = 0;
			boolean bAck = false;
			byte[] SendPacket = new byte[20];
			byte[] ReData = new byte[100];
			byte[] data = new byte[100];
			int count = 0;
			int retResponse = 0;
			int intCount = 0;
			boolean bRunning = true;
			byte[] receivedBytes = new byte[4];
			byte[] funcTbl = new byte[4];
			byte[] rValue = new byte[4];

			iTxSize = 0;
			data[0] = 2;
			byte argCount = 1;
			count = 1;
			iTxSize = BtProtocol.makeInRequest(FN_MSR_CLOSE, argCount, count, data, SendPacket);
			mBtPort.Write(SendPacket, 0, iTxSize);
			while(bRunning == true) {
				retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

				if (retResponse == 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return false;
					}
					intCount++;
					if (intCount == 10) {
						bAck = false;
						bRunning = false;
					}
				} else if (retResponse < 0) {
					Log.e(TAG,"[ERR ] close() -> getOnePacket ret= " + retResponse);
					bRunning = false;
				} else {
					Log.i(TAG, "retResponse : " + retResponse + ",    retryCount : " + intCount);
					int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);

					switch (intFuncTbl) {
						case FN_MSR_CLOSE:
							if (data[0] == BtConstants.ACK) {
								bAck = true;
							} else if (data[0] == BtConstants.NAK) {
								bAck = false;
							}
							bRunning = false;
							break;
						case BtConstants.FN_KEY_EVENT:
							Log.i(TAG, "key="+data[0]);
							break;
						default:
							break;
					}
				}
			}

			mBtPort.close();
			isOpened = false;
			return bAck;
		} else {
			Log.i(TAG, "MsrDevice is not opened");
		}

	    return true;
	}
    

    /**
     * Sends nothing; it waits one second and reports MSCARD_ERR_CARD_READ, or MSCARD_ERR_FAIL if the
     * wait is interrupted.
     */
    public int read(BtMsrData track1, BtMsrData track2, BtMsrData track3) {
	    byte[] data = new byte[1000];
	    
        data[0] = (byte)0xAA;
    	data[1] = data[0];

    	try {
			Thread.sleep(1000);
			return MSCARD_ERR_CARD_READ;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return MSCARD_ERR_FAIL;
		}
	}
    
    /**
    * Credit card read feature 
    * @param track1 receives track 1 data
    * @param track2 receives track 2 data
    * @param track3 receives track 3 data
    * @param msTimeout read timeout in milliseconds
    * @return MSCARD_SUCCESS if successful.
    */
	public int read(BtMsrData track1, BtMsrData track2, BtMsrData track3, int msTimeout) {
	    int iTxSize = 0;
	    int retResponse = 0;
	    int count = 0;
	    boolean bRunning = true;
	    byte[] receivedBytes = new byte[4];
	    byte[] funcTbl = new byte[4];
	    byte[] rValue = new byte[4];
	    byte[] SendPacket = new byte[20];
	    byte[] data = new byte[1000];
	    int retValue = MSCARD_ERR_FAIL;
		long curTick, oldTick;

		byte argCount = 1;
		count = 1;
		data[0] = 2;
		// Built once, so the same request can be resent unchanged when the device reports a
		// card-read error.
		iTxSize = BtProtocol.makeInRequest(FN_MSR_READ, argCount, count, data, SendPacket);

		// oldTick is fixed before the first write and never moved, so resends do not extend the
		// deadline: with msTimeout 5000, polling stops 5000 ms after the first request however
		// many resends occurred.
		curTick = SystemClock.elapsedRealtime();
		oldTick = curTick;

		mBtPort.Write(SendPacket, 0, iTxSize);
	    while(bRunning == true) {
			retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true); 
			
			if (retResponse == 0) {
				// On timeout the last retValue is returned: MSCARD_ERR_FAIL if nothing usable
				// arrived, or MSCARD_ERR_CARD_READ if the final reply was a card-read error.
				if(retValue != MSCARD_SUCCESS) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return MSCARD_ERR_FAIL;
					}

					curTick = SystemClock.elapsedRealtime();
					if((curTick - oldTick) < msTimeout) {
						/* try, again */
					} else {
						Log.e(TAG,"Read.msTimeout : " + msTimeout);
						bRunning = false;
					}
				} else {
					bRunning = false;
				}
			} else if (retResponse < 0) {
				Log.e(TAG,"[ERR ] read() -> getOnePacket ret= " + retResponse);
				bRunning = false;
			} else { 
				int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
				int intReceivedBytes = BtUtils.byteArrayToIntLittleEndian(receivedBytes);
				int intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
				switch (intFuncTbl) {
					case FN_MSR_READ:
						byte[] byteTrackSize = new byte[4];
						// three tracks, each a presence flag, a 4-byte size and a 128-byte buffer
						if(intReceivedBytes == 399)
						{
							boolean tracksValid = true;
							// Track 1 occupies offsets 0..132, track 2 offsets 133..265 and track
							// 3 offsets 266..398. A zero flag leaves that track's track_size and
							// data exactly as the caller passed them.
							if(data[0] != 0) {
								System.arraycopy(data, 1, byteTrackSize, 0, 4);
								track1.track_size = BtUtils.byteArrayToIntLittleEndian(byteTrackSize);
								if (isTrackSizeValid(track1)) {
									System.arraycopy(data, 5, track1.track_data, 0, track1.track_size);
								} else {
									tracksValid = false;
								}
							}

							if(data[133] != 0) {
								System.arraycopy(data, 134, byteTrackSize, 0, 4);
								track2.track_size = BtUtils.byteArrayToIntLittleEndian(byteTrackSize);
								if (isTrackSizeValid(track2)) {
									System.arraycopy(data, 138,track2.track_data, 0, track2.track_size);
								} else {
									tracksValid = false;
								}
							}

							if(data[266] != 0) {
								System.arraycopy(data, 267,byteTrackSize, 0, 4);
								track3.track_size = BtUtils.byteArrayToIntLittleEndian(byteTrackSize);
								if (isTrackSizeValid(track3)) {
									System.arraycopy(data,271,track3.track_data, 0, track3.track_size);
								} else {
									tracksValid = false;
								}
							}
							// One bad size fails the whole read, but tracks with valid sizes have
							// already been copied into their BtMsrData.
							retValue = tracksValid ? MSCARD_SUCCESS : MSCARD_ERR_FAIL;
						}
						else if(intRValue == MSCARD_ERR_CARD_READ)
						{
							// A card-read error while time remains resends the request, and
							// continue skips the loop exit below. Once the deadline passes,
							// MSCARD_ERR_CARD_READ is returned.
							retValue = MSCARD_ERR_CARD_READ;

							curTick = SystemClock.elapsedRealtime();
							if((curTick - oldTick) < msTimeout) {
								/* try, again */
								mBtPort.Write(SendPacket, 0, iTxSize);
								continue;
							} else {
								Log.e(TAG,"Read.msTimeout : " + msTimeout);
							}
						}
						else
						{
							// Any other reply length with another result value ends the read as a
							// failure.
							retValue = MSCARD_ERR_FAIL;
						}

						bRunning = false;
				        
						break;
					    
					case BtConstants.FN_KEY_EVENT: // key notification
						Log.i(TAG, "key = " + data[0]);
						// The cancel key ends the read at once with the value below, which is none
						// of the MSCARD_ constants; other keys are only logged.
						if (data[0] == BtConstants.BTKEY_CANCEL_CODE) {
							retValue = 0x00640012;
							bRunning = false;
						}
						break;

					default:
						break;
				}
			}
		}
		
		return retValue;
	}
}
/** @} */
