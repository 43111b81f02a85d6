/*
 * Java front end to the fingerprint native library. Open() opens the device once, sharing one
 * static descriptor across instances, then reads the firmware version into a one-byte buffer.
 * verify consults that version before it calls into native code. Close() releases the device and
 * clears the descriptor, so the next Open() opens it again. The other operations are native calls
 * that return int status codes.
 */
package com.seltevo.api;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.security.InvalidParameterException;

public class Fingerprint {
	private static final String TAG = "AratekSpiPort";

	/**
	 * Static, so every instance shares one open descriptor. While it is non-null, further opens
	 * only send an ioctl.
	 */
	private static FileDescriptor mFd;
	
	private byte[] version = new byte[1];
	
	static {
		try {
			System.loadLibrary("fingerprint-lib");
			Log.d(TAG, "libfingerprint-lib.so was loaded");
		} catch (SecurityException e) {
			e.printStackTrace();
			Log.e(TAG, "fingerprint_api not be loaded");
		}		
	}
	
	/**
	 * Opens the device only while mFd is null. If the node is not readable and writable, it pipes
	 * "chmod 666 <path>" into su's stdin and then rechecks the exit code and the permissions. Any
	 * failure in that step is rethrown as SecurityException. A null native descriptor becomes
	 * IOException.
	 */
	private Fingerprint Open(File device, int flags)
			throws SecurityException, IOException {
		String devicePath;

		if(mFd==null) {
			devicePath = device.getAbsolutePath();
			
			if(device.canRead() && device.canWrite()) {
			}
			else {
				Process su = null;
				try {
					su = Runtime.getRuntime().exec("/system/bin/su");
					Log.e(TAG, "root su");
					
					String cmd = "chmod 666 " + devicePath + "\n" + "exit\n";
					
					su.getOutputStream().write(cmd.getBytes());
					su.getOutputStream().close(); // sends the command and ends su's input
					if ((su.waitFor() != 0) || !device.canRead()
							|| !device.canWrite()) {
						throw new SecurityException();
					}
				} catch (Exception e) {
					Log.e(TAG, "root su error!!!");
					e.printStackTrace();

					throw new SecurityException();
				} finally {
					if (su != null) su.destroy(); // releases the child's streams
				}
			}
			mFd = open(device.getAbsolutePath(), flags);
			if (mFd == null) {
				Log.e(TAG, "native open()  returns null");
				throw new IOException();
			}
			
			Log.i(TAG, "mFd is opened. ");
		}
		else {
			byte[] arg=new byte[1];
			arg[0]=0x00;
			// With the device already open, it sends ioctl command 1 with a single zero byte
			// instead of reopening.
			ioctl(1, arg);

			Log.i(TAG, "mFd is already opened. ");
		}
	
		return this;
	}
	
	/**
	 * Uses /dev/fgprt with flags 0 and waits 100 ms after opening. It swallows
	 * InvalidParameterException, but SecurityException and IOException propagate, so getVersion
	 * runs only on an opened device.
	 */
	public Fingerprint Open() 
			throws SecurityException, IOException {
		try {
			Open(new File("/dev/fgprt"), 0);
		
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} catch (SecurityException e) {
			e.printStackTrace();
			throw e;
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}
		
		getVersion(version);
		
		return this;
	}

	public void Close() {
		close();
		// Clearing the static descriptor makes the next Open() run the full open path rather than
		// the ioctl branch.
		mFd = null;
	}

	private static native FileDescriptor open(String path, int flags);
	public native void close();
	
	public native int getImage(byte timeout);
	public native int uploadImage(byte[] image);
	public native int getFeature(byte[] feature);
	public native int enroll(byte enrollCount, byte newTemplate);
	public native int nativeVerify(byte validTemplate, short score[]);
	public native int identify(short validTemplate[], short score[]);
	public native int getNumTemplate(short[] validTemplate);
	public native int uploadTemplateSpecifiedFeature(byte[] target, short id, byte count);
	public native int empty();
	public native int delete(short id);
	public native int getImageFeature(byte image[], byte[] feature);
	public native int downFeatureMatch(byte[] backFeature, short score[]);
	public native int downFeatureSearch(byte[] backFeature, short validTemplate[], short score[]);
	public native int downTemplateStore(byte[] template, short id);
	public native int getVersion(byte[] version);
	public native int getUserIdTableEx(byte[] bitUserIdMap, short[] targetID);
	
	public native int getISOFeature(byte feature[], long size[]);
	public native int getImageISOFeature(byte image[], byte[] feature, byte[] isoFeature);
	public native int downISOFeatureMatch(byte feature[], int size, short score[]);
	public native int downISOFeatureSearch(byte feature[], int size, short validTemplate[], short score[]);

	// Firmware version 12 does not support verify.
	public int verify(byte validTemplate, short score[]) {
		// When the cached version byte is 12, the method returns 240 without calling the native
		// code.
		if(version[0]!=12) return nativeVerify(validTemplate, score);
		else return 240;
	}
	
	public native int detectFinger();
	public native int ioctl(int cmd, byte arg[]);
	
}
