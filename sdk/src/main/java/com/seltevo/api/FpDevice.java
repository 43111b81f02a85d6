/*
 * Runs fingerprint operations from the native library on a background HandlerThread. Open() opens
 * the device, starts that thread and caches the firmware version byte. SendCommand posts an
 * FpPacket to the thread, where the handler selects a native call by mCommandCode and passes it
 * the packet. The return value goes into mResultCode, and the same packet is posted to the Handler
 * given to setHandler. setHandler and Open must both precede SendCommand, and Close stops the
 * thread before it closes the device.
 */
package com.seltevo.api;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

public class FpDevice {

	private static final String TAG = "FpDevice";

	/**
	 * Raw version byte read once in Open(); GetVersion formats it.
	 */
	private byte fp_version;

	private ProcessThread mProcessThread = null;
	native public int open();
	native public void close();

	native public int detect();
	native public byte get_version();

	native public int capture(Object obj);
	native public int enroll(Object obj);
	native public int match(Object obj);
	native public int search(Object obj);
	native public int number_of_template(Object obj);
	native public int get_feature(Object obj);
	native public int get_saved_feature(Object obj);
	native public int delete_all();
	native public int delete(short index);
	native public int get_image_feature(Object obj);
	native public int match_feature(Object obj);
	native public int search_feature(Object obj);
	native public int store_template(Object obj);
	native public int get_id_list(Object obj);
	native public int get_iso_feature(Object obj);
	native public int get_iso_image_feature(Object obj);
	native public int match_iso_feature(Object obj);
	native public int search_iso_feature(Object obj);
	
	static {
		System.loadLibrary("fingerprint-lib");
	}
	/**
	 * Background-priority looper thread. All native calls made through SendCommand run here one at
	 * a time, in the order the packets were posted.
	 */
	private class ProcessThread extends HandlerThread {
		public volatile Handler processHandler;

		public ProcessThread() {
			super("ProcessThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		}
		
		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			
			// Created in onLooperPrepared, because the looper exists only once the thread is
			// running.
			processHandler = new Handler(getLooper()) {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					int rv;
					
					// msg.obj must be an FpPacket; SendCommand is the only sender shown.
					FpPacket fpPacket = (FpPacket)msg.obj;
					
					switch(fpPacket.mCommandCode){
						case FpPacket.FP_CMD_ENROLL:
							rv = enroll(fpPacket);
							fpPacket.mResultCode = rv;
							
							// The incoming message belongs to the looper, which recycles it after
							// handleMessage returns. Each reply therefore obtains a fresh Message
							// carrying the same packet.
							msg = Message.obtain();
							msg.obj = fpPacket;
							
							// Goes to the Handler from setHandler, so replies run on that
							// handler's thread, not on this one.
							handler.sendMessage(msg);
						break;
						case FpPacket.FP_CMD_MATCH:
  							rv = match(fpPacket);
							fpPacket.mResultCode = rv;
							
							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
						break;
						case FpPacket.FP_CMD_SEARCH:
  							rv = search(fpPacket);
							fpPacket.mResultCode = rv;
							
							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
						break;
						case FpPacket.FP_CMD_GET_IMAGE_FEATURE:
  							rv = get_image_feature(fpPacket);
							fpPacket.mResultCode = rv;
							
							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
						break;
						case FpPacket.FP_CMD_MATCH_FEATURE:
							// A zero timeout means "use the default". Here, and in the other
							// commands that do this, it becomes 20 before the native call.
							if(fpPacket.mTimeOut==0) fpPacket.mTimeOut=20;
							
  							rv = match_feature(fpPacket);
							fpPacket.mResultCode = rv;
							
							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
						break;
						case FpPacket.FP_CMD_SEARCH_FEATURE:
							if(fpPacket.mTimeOut==0) fpPacket.mTimeOut=20;
							
  							rv = search_feature(fpPacket);
							fpPacket.mResultCode = rv;
							
							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
						break;
						case FpPacket.FP_CMD_STORE_TEMPLATE:
  							rv = store_template(fpPacket);
							fpPacket.mResultCode = rv;
							
							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
						break;
						case FpPacket.FP_CMD_DETECT:
							rv = detect();
							fpPacket.mResultCode = rv;

							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
							break;
						case FpPacket.FP_CMD_GET_VALID_TEMPLATE_COUNT:
							rv = number_of_template(fpPacket);
							fpPacket.mResultCode = rv;
							
							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
							
							break;
						case FpPacket.FP_CMD_LOAD_TEMPLATE:
							// Room for three 384-byte features. Each pass sets mNumFeature to 1, 2
							// and 3 in turn, and the loop stops at the first nonzero result. For
							// example, if the second read fails, only bytes 0..383 are filled and
							// mResultCode holds that failing code.
							fpPacket.mTemplate = new byte[384*3];

							for(int i=0; i < 3; i++) {
								
								fpPacket.mNumFeature = i+1;
					
								rv = get_saved_feature(fpPacket);
								Log.d(TAG, "rv = "+rv);
								fpPacket.mResultCode = rv;
								
								if(rv != 0) {
									break;
								}
								
								// Copies feature i into its slot at i*384. For example, the third
								// feature lands at offset 768.
								System.arraycopy(fpPacket.mFeature, 0, fpPacket.mTemplate, i*384, 384);
							}
							
							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
							
							break;
						case FpPacket.FP_CMD_CAPTURE:
						// Continuous capture takes the same path as a single capture; only its
						// command code differs.
						case FpPacket.FP_CONTINUOUS_CAPTURE:
							if(fpPacket.mTimeOut==0) fpPacket.mTimeOut=20;
							
							// A fresh 92160-byte buffer is allocated on each capture, so an image
							// already delivered is never overwritten.
							fpPacket.mImage = new byte[92160];
							rv = capture(fpPacket);
							fpPacket.mResultCode = rv;

							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
							break;
						case FpPacket.FP_CMD_GET_FEATURE:
							if(fpPacket.mTimeOut==0) fpPacket.mTimeOut=20;

							rv = get_feature(fpPacket);
							fpPacket.mResultCode = rv;

							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
							break;
						case FpPacket.FP_CMD_GET_SAVED_FEATURE:
							// A 384-byte buffer is allocated here; LOAD_TEMPLATE uses mFeature
							// without allocating it.
							fpPacket.mFeature = new byte[384];
							
							rv = get_saved_feature(fpPacket);
							fpPacket.mResultCode = rv;

							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
							break;
						case FpPacket.FP_CMD_DELETE_ALL:
							rv = delete_all();
							fpPacket.mResultCode = rv;

							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
							break;
						case FpPacket.FP_CMD_DELETE:
							rv = delete(fpPacket.mIndex);
							fpPacket.mResultCode = rv;

							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
							break;
						case FpPacket.FP_CMD_GET_ID_LIST:
							rv = get_id_list(fpPacket);
							fpPacket.mResultCode = rv;

							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
							break;
						case FpPacket.FP_CMD_GET_ISO_FEATURE:
							if(fpPacket.mTimeOut==0) fpPacket.mTimeOut=20;
  						
							rv = get_iso_feature(fpPacket);
							fpPacket.mResultCode = rv;

							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
							break;
						case FpPacket.FP_CMD_GET_ISO_IMAGE_FEATURE:
  							rv = get_iso_image_feature(fpPacket);
							fpPacket.mResultCode = rv;
							
							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
						break;
						case FpPacket.FP_CMD_MATCH_ISO_FEATURE:
							if(fpPacket.mTimeOut==0) fpPacket.mTimeOut=20;
							
  							rv = match_iso_feature(fpPacket);
							fpPacket.mResultCode = rv;
							
							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
						break;
						case FpPacket.FP_CMD_SEARCH_ISO_FEATURE:
							rv = search_iso_feature(fpPacket);
							fpPacket.mResultCode = rv;

							msg = Message.obtain();
							msg.obj = fpPacket;
							
							handler.sendMessage(msg);
							break;
						// Unknown codes are dropped without a reply, so the caller receives no
						// packet back.
						default:
							break;
					}
				}
			};
		}

	}

	private Handler handler;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Returns the native open result, but starts the worker thread and reads the version even when
	 * that result reports failure.
	 */
	public int Open() {
		int rv;	
		 
		rv = open();
		mProcessThread = new ProcessThread();
		mProcessThread.start();
		// processHandler is made on the new thread: wait for it, so SendCommand may follow at once.
		while (mProcessThread.processHandler == null) Thread.yield();
		
		fp_version = get_version();
		
		return rv;
	}
	
	/**
	 * quit() drops any queued packets, and join() waits for the command in progress. Only after
	 * that does the native close run.
	 */
	public void Close() {
		if(mProcessThread != null) {
			mProcessThread.quit();
			try {
				mProcessThread.join();
				mProcessThread = null;
				close();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String GetVersion() {
		// Divides by ten: a byte of 12 gives 1.2f and the string "1.2".
		return String.valueOf(fp_version/10f);
	}
	
	/**
	 * Needs Open() first; otherwise mProcessThread is null.
	 */
	public void SendCommand(FpPacket command) {
		
		Message msg = Message.obtain();
		msg.obj = command;
	
		mProcessThread.processHandler.sendMessage(msg);
	
	}
}
