/*
 * Runs a three-step authentication exchange with the device over one BtPort: authRequest sends the
 * request and copies back the challenge bytes, authResponse sends the caller's key and reads an
 * ACK or NAK, and authClose sends the close request and then closes the port. The isOpened flag is
 * shared among them. authRequest and authClose open the port on demand, authResponse returns
 * AUTH_NOT_OPENED unless one of them has opened it, and authClose clears it. Each exchange builds
 * one packet with BtProtocol.makeInRequest, writes it, then polls BtProtocol.getOnePacket until a
 * reply with its own function code arrives. getAuthKey stands apart and only passes a buffer
 * through native code.
 */
package com.seltevo.api;

import android.util.Log;

import com.seltevo.api.common.BtConstants;
import com.seltevo.api.common.BtLog;

/**
 * @defgroup auth_mng Auth Management Module
 * @ingroup MODULE
 * Bluetooth Auth APIs to communicate with seltevo seltevo
 * @{
 */
public class BtAuth {
    private static final String TAG = "BtAuth";
    private static final int AUTH_PACKET_LEN = 24;

	private static final int FN_AUTH_REQ = 3000;   
	private static final int FN_AUTH_RES = 3001;  
	private static final int FN_AUTH_CLOSE = 3002;   

	/**
	 * One port per instance; isOpened tracks whether it is open so authRequest and authClose open
	 * it only once.
	 */
	private BtPort mBtPort = new BtPort();
	private boolean isOpened = false;

    public static final int AUTH_SUCCESS = 0;
    public static final int AUTH_NOT_OPENED = -63;
    public static final int AUTH_FAIL = -64;

    private native byte[] encrypt_key(byte[] data, int keysize);
    private native byte[] decrypt_key(byte[] keyFactor, int keysize);
    private native byte[] get_data(byte[] byte_encrypted);
    private native byte[] decrypt_keyEx(byte[] byte_encrypted);

    /**
     * Copies the whole native result into byte_decrypted, so the caller's array must be at least
     * as long as that result or arraycopy throws; the return value is AUTH_SUCCESS whenever no
     * exception occurs.
     */
    public int getAuthKey(byte[] byte_encrypted, byte[] byte_decrypted)
    {
        byte[] outputBuf = decrypt_keyEx(byte_encrypted);
        BtLog.i(TAG, "outputBuf.length : " + outputBuf.length);

        System.arraycopy(outputBuf, 0, byte_decrypted, 0, outputBuf.length);

        return AUTH_SUCCESS;
    }

	/**
	 * BLE Auth Request Feature <BR>
	 * @param buff : challenge word
	 * @return AUTH_SUCCESS when a challenge was received, otherwise the device's return value or AUTH_FAIL
	 */
    public int authRequest(byte[] buff) {
    	// Opens the port lazily, so a session can start here without a separate open call;
    	// authResponse depends on this having happened.
    	if (isOpened == false) {
    		mBtPort.open();
    		isOpened = true;
    	}
        
	    int iTxSize = 0;
	    int retResponse = 0;
	    int count = 0;
	    boolean bRunning = true;
	    byte[] receivedBytes = new byte[4];
	    byte[] funcTbl = new byte[4];
	    byte[] rValue = new byte[4];
	    byte[] SendPacket = new byte[20];
	    byte[] data = new byte[256];
	    int retValue = AUTH_FAIL;
	    int intCount = 0;
	    byte argCount = 0;
	    count = 0;
		// Zero arguments, so the packet carries only the request code; data later serves as the
		// 256-byte receive buffer for the challenge.
		iTxSize = BtProtocol.makeInRequest(FN_AUTH_REQ, argCount, count, data, SendPacket);
		mBtPort.Write(SendPacket, 0, iTxSize);
	    while(bRunning == true) {
			retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true); 
			
			// A return of 0 means no packet yet: each empty poll sleeps 10 ms, and after 100 of
			// them (about one second of sleep) the wait ends with AUTH_FAIL.
			if (retResponse == 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					bRunning = false;
					retValue = AUTH_FAIL;
				}
				intCount++;
				if (intCount == 100) {
					retValue = AUTH_FAIL;
					bRunning = false;
				}
			} else if (retResponse < 0) {
				Log.e("BtAuth","[ERR ] authRequest getOnePacket ret= " + retResponse);
				bRunning = false;
				retValue = AUTH_FAIL;
			} else { 
				// The reply header fields arrive as 4-byte little-endian integers and are decoded
				// before the code is matched.
				int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
				int intReceivedBytes = BtUtils.byteArrayToIntLittleEndian(receivedBytes);
				int intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
				switch (intFuncTbl) {
				case FN_AUTH_REQ:
					// Starts from the device's own result; a reply with zero data bytes returns
					// that value unchanged. With a 16-byte reply, a 16-byte buff gets the bytes
					// and AUTH_SUCCESS, while an 8-byte buff gets AUTH_FAIL and no copy.
					retValue = BtUtils.byteArrayToIntLittleEndian(rValue);		// Success, Fail
					if (intReceivedBytes > data.length || intReceivedBytes > buff.length) {
						retValue = AUTH_FAIL;
					} else if (intReceivedBytes > 0) {
						System.arraycopy(data, 0, buff, 0, intReceivedBytes);
						retValue = AUTH_SUCCESS;
					}
					bRunning = false;
					break;
				    
				// Key events are logged without ending the loop or counting toward the empty-poll
				// limit.
				case BtConstants.FN_KEY_EVENT: // key notification
					Log.i("BtAuth", "key = " + data[0]);
					break;

				default:
					break;
				}
			}
		}
		
		return retValue;
	}

	public int authResponse(byte[] key) {
		// Only answers a challenge on an open port and does not open one itself.
		if (isOpened == false) {
			return AUTH_NOT_OPENED;
		}
		int iTxSize = 0;
		int retResponse = 0;
		int count = 0;
		boolean bRunning = true;
		byte[] receivedBytes = new byte[4];
		byte[] funcTbl = new byte[4];
		byte[] rValue = new byte[4];
		byte[] SendPacket = new byte[512];
		// Sized to the key because the key is copied in as the request payload; the reply is read
		// back into the same buffer.
		byte[] data = new byte[key.length];
		int retValue = AUTH_FAIL;
		int intCount = 0;
		byte argCount = 1;
		count = key.length;
		System.arraycopy(key, 0, data, 0, key.length);

		iTxSize = BtProtocol.makeInRequest(FN_AUTH_RES, argCount, count, data, SendPacket);
		mBtPort.Write(SendPacket, 0, iTxSize);
		while(bRunning == true) {
			retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

			if (retResponse == 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					bRunning = false;
					retValue = AUTH_FAIL;
				}
				intCount++;
				if (intCount == 100) {
					retValue = AUTH_FAIL;
					bRunning = false;
				}
			} else if (retResponse < 0) {
				Log.e("BtAuth","[ERR ] authResponse getOnePacket ret= " + retResponse);
				bRunning = false;
				retValue = AUTH_FAIL;
			} else {
				int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
				int intReceivedBytes = BtUtils.byteArrayToIntLittleEndian(receivedBytes);
				int intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
				switch (intFuncTbl) {
					case FN_AUTH_RES:
						// ACK gives AUTH_SUCCESS; NAK, any other first byte or an empty reply
						// leaves AUTH_FAIL.
						if (intReceivedBytes > 0) {
							if(data[0] == BtConstants.ACK) {
								retValue = AUTH_SUCCESS;
							} else if(data[0] == BtConstants.NAK) {
								retValue = AUTH_FAIL;
							}
						}
						bRunning = false;
						break;

					case BtConstants.FN_KEY_EVENT: // key notification
						Log.i("BtAuth", "key = " + data[0]);
						break;

					default:
						break;
				}
			}
		}

		return retValue;
	}

	public int authClose() {
		if (isOpened == false) {
			mBtPort.open();
			isOpened = true;
		}

		int iTxSize = 0;
		int retResponse = 0;
		int count = 0;
		boolean bRunning = true;
		byte[] receivedBytes = new byte[4];
		byte[] funcTbl = new byte[4];
		byte[] rValue = new byte[4];
		byte[] SendPacket = new byte[20];
		byte[] data = new byte[20];
		int retValue = AUTH_FAIL;
		int intCount = 0;
		byte argCount = 0;
		count = 0;
		iTxSize = BtProtocol.makeInRequest(FN_AUTH_CLOSE, argCount, count, data, SendPacket);
		mBtPort.Write(SendPacket, 0, iTxSize);
		while(bRunning == true) {
			retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

			if (retResponse == 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupted wait returns at once and skips the port close at the end of
					// the method.
					return AUTH_FAIL;
				}
				intCount++;
				if (intCount == 100) {
					retValue = AUTH_FAIL;
					bRunning = false;
				}
			} else if (retResponse < 0) {
				Log.e("BtAuth","[ERR ] authClose() -> getOnePacket ret= " + retResponse);
				bRunning = false;
				retValue = AUTH_FAIL;
			} else {
				int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
				int intReceivedBytes = BtUtils.byteArrayToIntLittleEndian(receivedBytes);
				int intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
				switch (intFuncTbl) {
					case FN_AUTH_CLOSE:
						if (intReceivedBytes > 0) {
							if(data[0] == BtConstants.ACK) {
								retValue = AUTH_SUCCESS;
							} else if(data[0] == BtConstants.NAK) {
								retValue = AUTH_FAIL;
							}
						}
						bRunning = false;
						break;

					case BtConstants.FN_KEY_EVENT: // key notification
						Log.i("BtAuth", "key = " + data[0]);
						break;

					default:
						break;
				}
			}
		}

		// Every path that reaches the end of the loop, whether acknowledged, refused, timed out or
		// in error, closes the port, so the next authRequest reopens it.
		if (isOpened == true) {
			mBtPort.close();
			isOpened = false;
		}
		return retValue;
	}

}
/** @} */
