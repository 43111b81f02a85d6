/*
 * Opens a serial device file through a native library and exposes it as Java streams, with one
 * file descriptor per instance, which BtPort hands on to its later instances. open performs the
 * native open only while no descriptor is held, wraps the descriptor in fresh streams and counts
 * the caller. close decrements
 * that count and closes natively only when it reaches zero, so every open must be matched by one
 * close. Write and Read report failure through return codes instead of exceptions.
 */
package com.seltevo.api;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort 
{  
	/**
	 * This instance's device (BtPort and BtExtPort open different ones); null means not open.
	 */
	private FileDescriptor mFd = null;
    /**
     * Number of open calls not yet matched by close; native_close runs when it drops to zero.
     */
    private static int mUseCount = 0;  
    private static final String TAG = "SerialPort";  
    
    private FileInputStream  mFileInputStream;  
    private FileOutputStream mFileOutputStream;  
   
    static int mHead = 0;
    static int mTail = 0;

    static {  
        try {  
        	System.loadLibrary("native-lib");
            Log.e(TAG, "libserial_port was loaded");  
        } catch (SecurityException e) { 
        	e.printStackTrace();
            Log.e(TAG, "libserial_port not be loaded"); 
        }  
    }  
  
    private static native FileDescriptor native_open(
    		String path, 
    		int baudrate, 
    		int flags);  
  
    public native void native_close();
    
    public SerialPort open(
    		File device, 
    		int baudrate, 
    		int flags) throws SecurityException, IOException   
    {  
        // check access permission
    	// A descriptor that another instance sharing it has closed (native_close marks it
    	// invalid) is opened anew.
    	if(mFd == null || !mFd.valid())
    	{
    		// If the device file lacks read or write access, runs su to chmod it to 666 and checks
    		// again; any failure there surfaces as SecurityException.
    		if (!device.canRead() || !device.canWrite()) {  
				try {  
					/* missing read/write permission, trying to chmod the file */
					Process su;  
					su = Runtime.getRuntime().exec("/system/bin/su");
					Log.e(TAG, "root su");  
					String cmd = "chmod 666 " + device.getAbsolutePath() + "\n"  
							+ "exit\n";  
					su.getOutputStream().write(cmd.getBytes());  
					su.getOutputStream().close(); // sends the command and ends su's input
					
					if ((su.waitFor() != 0) || !device.canRead() || !device.canWrite()) {
						throw new SecurityException();  
					} 
				} catch (Exception e) {  
					Log.e(TAG, "root su error!!!");  
					e.printStackTrace();  
					throw new SecurityException();  
				}
			} 

    		// open port
        	mFd = native_open(device.getAbsolutePath(), baudrate, flags);
        	
        	// A null descriptor is reported as IOException and leaves mFd null, so a later open
        	// tries again.
        	if(mFd == null)
        	{
        		Log.e(TAG, "native open returns null");  
        		throw new IOException();
        	}
        	else
        	{
        		Log.i(TAG, "mFd is opened. ");
        	}
    	}
    	else
    	{
    		Log.i(TAG, "mFd is already opened. ");
    	}
    	
        // create input and output streams
        mFileInputStream = new FileInputStream(mFd);  
        mFileOutputStream = new FileOutputStream(mFd);  

        //count the instance of serial class and return
        mUseCount++;

        return this;  		
    }  
  
    // when finish the serial object, count-- and check
    public int close() 
    {  
    	mUseCount--;
    	
    	if(mUseCount == 0)
    	{
    		native_close();
    		
    		mFd = null;
    		Log.i(TAG, "serial close()");
    	}
    	else
    	{
    		Log.i(TAG, "mUseCount=" + mUseCount);
    	}
        
        return 0;
    }

    /**
     * Returns 1 after writing length bytes from offset, and -1 when no stream exists or the write
     * throws.
     */
    public int Write(byte[] buffer, int offset, int length)
    {  
        if(mFileOutputStream != null)
        {
	        try {
				mFileOutputStream.write(buffer, offset, length);
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}  
	        return 1;
        }
        else
        	return -1;
    } 
    
    /**
     * Never blocks: returns 0 when no bytes are available, the stream is missing, or an
     * IOException occurs; otherwise returns the count read into buffer.
     */
    public int Read(byte[] buffer)
    {  
    	int len = 0;
    	
        if(mFileInputStream != null)
        {
	        try {
	        	if(mFileInputStream.available() > 0)
	        		len = mFileInputStream.read(buffer);
	        	else
	        		return 0;
	        	
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}
        }
        
		return len ;
    }
    
    public InputStream getInputStream() {  
        return mFileInputStream;  
    }  
  
    public OutputStream getOutputStream() {  
        return mFileOutputStream;  
    }  

    public FileDescriptor getFileDesriptor() {
        return mFd;
    }

    public void setFileDescriptor(FileDescriptor fd) {
        mFd = fd;
    }

    public void setFileInputStream(InputStream in) {
        mFileInputStream = (FileInputStream) in;
    }

    public void setFileOutputStream(OutputStream out) {
        mFileOutputStream = (FileOutputStream) out;
    }

}
