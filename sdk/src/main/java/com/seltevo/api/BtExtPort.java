/*
 * Reference-counts one shared open of /dev/ttyHSL0. The first open goes through SerialPort and
 * stores this instance in a static slot. Later opens only raise the static count and return the
 * stored instance. Only the close that brings the count to zero closes the device. A failed open
 * stores and counts nothing, and its close does nothing.
 */
package com.seltevo.api;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public class BtExtPort extends SerialPort {
      private static final String TAG = "BtExtPort";
        private static int mUseCount = 0;	
	private static BtExtPort mBtExtPort = null;

	/**
	 * Opens at 115200 baud with no flags. SecurityException, IOException and
	 * InvalidParameterException from SerialPort.open are printed, not thrown to the caller.
	 */
	public BtExtPort open(){
		if(mBtExtPort == null) {
			try {
				File device = new File("/dev/ttyHSL0");
				int baudrate = 115200;
				int flags = 0;				
				super.open(device, baudrate, flags);
			} catch (SecurityException e) {
	        		e.printStackTrace();
	    		} catch (IOException e) {
	        		e.printStackTrace();
	    		} catch (InvalidParameterException e) {
	        		e.printStackTrace();
	    		}  			
			if (getFileDesriptor() == null) return this; // the open failed
			mBtExtPort = this;
			mUseCount++;
			return this;
		}
		mUseCount++;
		Log.d(TAG, "Device is already opened (" + mUseCount + ")");
		return mBtExtPort;
	}
	/**
	 * Same as open(), except the caller chooses the baud rate.
	 */
	public BtExtPort open(int baudrate){
		if(mBtExtPort == null) {
			try {
				int flags = 0;				
				File device = new File("/dev/ttyHSL0");
				super.open(device, baudrate, flags);
			} catch (SecurityException e) {
	        		e.printStackTrace();
	    		} catch (IOException e) {
	        		e.printStackTrace();
	    		} catch (InvalidParameterException e) {
	        		e.printStackTrace();
	    		}  			
			if (getFileDesriptor() == null) return this; // the open failed
			mBtExtPort = this;
                        mUseCount++;
			return this;
		}
		mUseCount++;
                Log.d(TAG, "Device is already opened ");
		return mBtExtPort;
	}	

	/**
	 * Always returns 0. Callers need one close per open call, or the count never reaches zero and
	 * the device stays open.
	 */
	public int close() {
		if (getFileDesriptor() == null) return 0; // not open
		mUseCount--;
		if(mUseCount == 0) {
			super.close();
			mBtExtPort = null;
		}
		else
			Log.d(TAG, "close (mUseCount=(" + mUseCount + ")");


		return 0;
	}
}
