/*
 * Shares one open of /dev/ttyHSL1 at 460800 baud among all BtPort instances through a static use
 * count. Only the first open actually opens the device and stores its instance; each later open
 * only joins that stored instance. A failed open stores and counts nothing, and its close does
 * nothing.
 */
package com.seltevo.api;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public class BtPort extends SerialPort {
      	private static final String TAG = "BtPort";
        private static int mUseCount = 0;
        private static BtPort mBtPort = null;

	public synchronized void open() {
		if(mBtPort == null) {
			try {
				File device = new File("/dev/ttyHSL1");
				int baudrate = 460800;
				int flags = 0;				
				super.open(device, baudrate, flags);
			} catch (SecurityException e) {
	        		e.printStackTrace();
	    		} catch (IOException e) {
	        		e.printStackTrace();
	    		} catch (InvalidParameterException e) {
	        		e.printStackTrace();
	    		}  			
			if (getFileDesriptor() == null) return; // the open failed
			mBtPort = this;
                        mUseCount++;
                        return;
        	}

                mUseCount++;
		// Copy the stored instance's streams and descriptor so this instance's Write and
		// getFileDesriptor act on the already open device.
		super.setFileInputStream(mBtPort.getInputStream());
		super.setFileOutputStream(mBtPort.getOutputStream());
		super.setFileDescriptor(mBtPort.getFileDesriptor()); 			
               	Log.d(TAG, "Device is already opened (" + mUseCount + ")");

	}

	/**
	 * Earlier closes only log the remaining count; the device closes when the count drops to zero.
	 */
	public int close() {
		if (getFileDesriptor() == null) return 0; // not open
		mUseCount--;

		if(mUseCount == 0) {
			super.close();
			mBtPort = null;
		}
		else
			Log.d(TAG, "close (mUseCount=(" + mUseCount + ")");

		return 0;
	}
}
