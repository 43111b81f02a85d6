/*
 * Adapts a fingerprint sensor reached through FpDevice to the device-manager module interface, and
 * always exposes exactly one finger-scanner device. plugInternal opens the sensor and publishes
 * the device. captureFScanner installs a main-looper Handler, sends a continuous-capture command,
 * then polls shared volatile fields on the device. Meanwhile the handler turns each reply packet
 * into a 256x360 grayscale NImage, hands it to the preview callback, and requests the next frame
 * until the callback returns a final status. cancel raises a flag on the device, and finishCapture
 * waits for the handler chain to stop before detaching it.
 */
package com.pelnenor.devices.fscanners.seltevo;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.seltevo.api.FpDevice;
import com.seltevo.api.FpPacket;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.lang.ExternalException;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Device manager module for Android.
 */
public final class NDMSeltevo extends NDMModuleV1Impl {

	private static final boolean DEBUG = false;
	/**
	 * Per-device capture state, written both by the thread running captureFScanner and by the
	 * reply handler on the main looper.
	 */
	private final class NDMSeltevoDevice extends NDMDevice {

		/**
		 * Latest frame shown to the preview callback; left null in the result when the capture
		 * does not end with OK.
		 */
		private NImage image = null;
		/**
		 * Written by the handler from the preview callback's return value and by the polling loop
		 * for CANCELED or TIMEOUT; volatile so each thread sees the other's writes.
		 */
		private volatile NBiometricStatus status; // Returned status.
		/**
		 * Identifies the running capture; cancel acts only when the caller's pParam equals this
		 * value.
		 */
		private Pointer pCaptureParam;
		/**
		 * Monitor held by captureFScanner for the whole capture, so locking it in cancel blocks
		 * until that capture has returned.
		 */
		private Object captureEvent;
		private volatile boolean cancelCapturing;
		/**
		 * Set by the handler when it stops requesting frames; finishCapture waits on it before
		 * detaching the handler.
		 */
		private volatile boolean isContinuousCaptureOver;
		private volatile RuntimeException error; // A device error, thrown by the capture thread.

		NDMSeltevoDevice() {
			captureEvent = new Object();
			isContinuousCaptureOver = false;
		}
	}

	private static final String TAG = NDMSeltevo.class.getSimpleName();

	private static final String MODULE_NAME = "NDMSeltevo";
	private static final String MODULE_COPYRIGHT_YEARS = "2020-2022";
	private static final int COMPONENT_VERSION_MAJOR = 12;
	private static final int COMPONENT_VERSION_MINOR = 3;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;

	private static final String PLUGIN_NAME = "Seltevo";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	private static final String NDM_SELTEVO_MAKE = PLUGIN_NAME;
	private static final String NDM_SELTEVO_MODEL = "IC7200"; // Used in the device id and display name

	/**
	 * One frame is 256 * 360 = 92160 bytes of 8-bit gray, with a row stride equal to the width.
	 */
	private static final int NDM_SELTEVO_IMAGE_WIDTH = 256;
	private static final int NDM_SELTEVO_IMAGE_HEIGHT = 360;
	private static final float SENSOR_BASE_DPI = 500;

	// Seltevo command code for requesting a fingerprint image
	private static final int CMD_GET_IMAGE = FpPacket.FP_CONTINUOUS_CAPTURE;

    /**
     * Shared sensor connection; null until plugInternal succeeds and again after unplugInternal.
     */
    private static FpDevice fpDevice = null;

	/**
	 * True from the start of a capture until finishCapture, and rejects a second capture that
	 * arrives during that time.
	 */
	private volatile boolean isCapturing = false;

	private static NDMSeltevo instance;

	/**
	 * A result of 0 passes; any other code is recorded as the last error and passed on to
	 * NResult.check.
	 */
	private static void check(int result) {
		if (result != 0) {
			NResult.check(setError(result));
		}
	}

    /**
     * Returns the code that NError.setLast gives back for the recorded ExternalException.
     */
    private static int setError(int errCode) {
        return NError.setLast(new ExternalException(errCode, getErrorMessage(errCode)));
    }

    /**
     * Codes that are not listed, for example 15 or 30, fall through to "Unknown error".
     */
    private static String getErrorMessage(int errCode) {
        String errMsg;
        switch (errCode) {
            case 1:
                errMsg = "Communication Error";
                break;
            case 2:
                errMsg = "No Finger Error";
                break;
            case 3:
                errMsg = "No Fingerprint Image Error";
                break;
            case 4:
                errMsg = "Fingerprint Error (DRY)";
                break;
            case 5:
                errMsg = "Fingerprint Error (WET)";
                break;
            case 6:
                errMsg = "Fingerprint Error (MESSY)";
                break;
            case 7:
                errMsg = "Fingerprint Error (NOT ENOUGH FEATURE)";
                break;
            case 8:
                errMsg = "Fingerprint Mismatch Error";
                break;
            case 9:
                errMsg = "Unregistered Fingerprint Error";
                break;
            case 10:
                errMsg = "Fingerprint Merging Error";
                break;
            case 11:
                errMsg = "Index Error";
                break;
            case 12:
                errMsg = "Reading Template Error";
                break;
            case 13:
                errMsg = "Feature Upload Error";
                break;
            case 14:
                errMsg = "Module Receiving Error";
                break;
            case 16:
                errMsg = "Delete Template Error";
                break;
            case 17:
                errMsg = "Clear (Delete All) Template Error";
                break;
            case 21:
                errMsg = "No Valid Image Error";
                break;
            case 24:
                errMsg = "Flash Error";
                break;
            case 25:
                errMsg = "Undefined Error";
                break;
            case 26:
                errMsg = "Invalid Register Number Error";
                break;
            case 27:
                errMsg = "Setting Error";
                break;
            case 28:
                errMsg = "Timeout Error";
                break;
            case 29:
                errMsg = "Checksum Error";
                break;
            case 39:
                errMsg = "Empty Library";
                break;
            case 48:
                errMsg = "Wrong Operation Error";
                break;
            case 49:
                errMsg = "Wrong Template Number Error";
                break;
            case 50:
                errMsg = "Full Library";
                break;
            case 51:
                errMsg = "Write Operation Error";
                break;
            case 255:
                errMsg = "Internal Error";
                break;
            default:
                errMsg = "Unknown error";
        }
        return errMsg;
    }

    /**
	 * Returns singleton instance of the module.
	 * @return Singleton instance of the module.
	 */
	public static synchronized NModule moduleOf() {
		// Created on first call; the synchronized method keeps a second instance from being built
		// by concurrent callers.
		if (instance == null) {
			instance = new NDMSeltevo();
		}

		return instance.getModule();
	}

	/** Creates new module instance. */
	private NDMSeltevo() {
	}

	/**
	 * Raises the flag, then waits for the capture's monitor. Because captureFScanner holds it
	 * until it returns, the flag is cleared only after the capture has ended, so the next capture
	 * starts unflagged.
	 */
	private void cancel(NDMSeltevoDevice device, Pointer pParam) {
		if (isCapturing && pParam.equals(device.pCaptureParam)) {
			device.cancelCapturing = true;
			synchronized (device.captureEvent) {
				device.cancelCapturing = false;
			}
		}
	}

	/**
	 * Must run after the polling loop has stopped, so that the handler is not detached while a
	 * reply is still being processed.
	 */
	private void finishCapture(NDMSeltevoDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}
		int count = 0;
		// Polls in 10 ms steps; after 500 steps, about 5 seconds, it records a TimeoutException as
		// the last error and detaches anyway. Interrupts are swallowed and do not end the wait.
		while (!device.isContinuousCaptureOver) {
			try {
				count++;
				Thread.sleep(10L);
			} catch (InterruptedException ex) {
			}
			if (count > 500) {
				NError.setLast(new TimeoutException("End of capture timeout occured"));
				break;
			}
		}
		// Replies that arrive later have no handler, so they no longer touch this device's state.
		fpDevice.setHandler(null);
		isCapturing = false;
	}

	/**
	 * Sends one continuous-capture command; its reply comes back to whichever handler was set with
	 * setHandler.
	 */
	private void requestImage() {
		FpPacket packet = new FpPacket();
		packet.mCommandCode = CMD_GET_IMAGE;
		packet.mTimeOut = -1;
		fpDevice.SendCommand(packet);
	}

	@Override
	protected void free(NDMDevice value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NDMSeltevoDevice device = (NDMSeltevoDevice) value;
		// Cancels only a capture that uses this device's own current parameter; otherwise nothing
		// happens.
		cancel(device, device.pCaptureParam);
		device = null;
	}

	@Override
	protected void plugInternal(String directory) {
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		// Captures are refused on platforms below API level 19 before the sensor is opened.
		if (Build.VERSION.SDK_INT < 19) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
		}
        fpDevice = new FpDevice();
		// Any nonzero result from Open aborts plugging, and the device list is left unchanged.
		if (fpDevice.Open() != 0) {
			throw new UnsupportedOperationException("Failed to open Seltevo device");
		}
		// Runs updateDeviceListInternal so the single scanner becomes visible.
		updateDeviceList(); // Make new device available
	}

	@Override
	protected void unplugInternal() {
		// Uses fpDevice without a null check, so it depends on plugInternal having succeeded.
		fpDevice.Close();
		fpDevice = null;
	}

	@Override
	protected String getModuleName() {
		return MODULE_NAME;
	}

	@Override
	protected String getModuleCopyrightYears() {
		return MODULE_COPYRIGHT_YEARS;
	}

	@Override
	protected int getComponentVersionMajor() {
		return COMPONENT_VERSION_MAJOR;
	}

	@Override
	protected int getComponentVersionMinor() {
		return COMPONENT_VERSION_MINOR;
	}

	@Override
	protected int getModuleVersionBuild() {
		return MODULE_VERSION_BUILD;
	}

	@Override
	protected int getModuleVersionRevision() {
		return MODULE_VERSION_REVISION;
	}

	@Override
	protected String getPluginComponentCategory() {
		return PLUGIN_COMPONENT_CATEGORY;
	}

	@Override
	protected String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public List<NDMDevice> updateDeviceListInternal() {
		// Reuses an existing device object so its handle stays the same across updates; a new one
		// is created only when none is present.
		List<NDMDevice> list = new ArrayList<NDMDevice>();

		boolean found = false;
		for (NDMDevice device : getDevices()) {
			if (device instanceof NDMSeltevoDevice) {
				found = true;
				list.add(device);
				break;
			}
		}

		if (!found) {
			list.add(new NDMSeltevoDevice());
		}

		return list;
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public String getDeviceId(Pointer pDevice) {
		// Id and display name are the same string, make and model joined by a space.
		return String.format("%s %s", NDM_SELTEVO_MAKE, NDM_SELTEVO_MODEL);
	}

	@Override
	public String getDeviceDisplayName(Pointer pDevice) {
		return String.format("%s %s", NDM_SELTEVO_MAKE, NDM_SELTEVO_MODEL);
	}

	@Override
	public String getDeviceMake(Pointer pDevice) {
		return NDM_SELTEVO_MAKE;
	}

	@Override
	public String getDeviceModel(Pointer pDevice) {
		return NDM_SELTEVO_MODEL;
	}

	@Override
	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		// Resolves the handle to this module's device type, then applies the parameter-matched
		// cancel.
		NDMSeltevoDevice device = NDMDevice.fromHandle(pDevice, NDMSeltevoDevice.class);
		cancel(device, pParam);
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	@Override
	public NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, NFPosition position, NFPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds, NFAttributes[] objects, NImage[] images, int imagesLength, NDMInterfaceV1.FScannerPreview preview, Pointer pParam) {
		final NDMSeltevoDevice device = NDMDevice.fromHandle(pDevice, NDMSeltevoDevice.class);
		NBiometricStatus statusRet = NBiometricStatus.OBJECT_NOT_FOUND;
		// Only automatic capture is handled; the loop below has no step that waits for a manual
		// trigger.
		if (!automatic) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}

		if (isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}

		synchronized (device.captureEvent) {
			try {
				// Every per-capture field is reset here, because the device object is reused
				// between captures.
				isCapturing = true;

				device.status = statusRet;
				device.pCaptureParam = pParam;
				device.isContinuousCaptureOver = false;
				device.error = null;
				// A negative timeout waits without limit.
				final long deadline = timeoutMilliseconds < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMilliseconds;
                captureInfo.setProperty("Fingers.PerformDetection", true);
                captureInfo.setProperty("Fingers.CheckDetectObjectsCleared", false);

				// Replies are handled on the main looper, while this method keeps polling on its
				// own thread.
				Handler replyHandler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						FpPacket reply = (FpPacket) msg.obj;
						// Once a cancel is raised or the timeout has passed the reply chain stops
						// here, so finishCapture can detach the handler with no request left in flight.
						if (device.cancelCapturing || System.currentTimeMillis() >= deadline) {
							device.isContinuousCaptureOver = true;
							return;
						}
						// A nonzero device result code becomes an ExternalException whose message
						// comes from getErrorMessage; it ends the reply chain and is thrown by
						// captureFScanner on the capture thread.
						try {
							NDMSeltevo.check(reply.mResultCode);
						} catch (RuntimeException e) {
							device.error = e;
							device.isContinuousCaptureOver = true;
							return;
						}
						// Replies for other command codes are ignored and do not request a further
						// frame.
						if (reply.mCommandCode == CMD_GET_IMAGE) {
							device.image = NImage.fromData(NPixelFormat.GRAYSCALE_8U, NDM_SELTEVO_IMAGE_WIDTH, NDM_SELTEVO_IMAGE_HEIGHT, 0, NDM_SELTEVO_IMAGE_WIDTH, ByteBuffer.wrap(reply.mImage));
							device.image.setHorzResolution(SENSOR_BASE_DPI);
							device.image.setVertResolution(SENSOR_BASE_DPI);
							// The previous status is passed in, and the callback's result decides
							// whether capturing continues.
							device.status = preview.preview(device, captureInfo, device.image, device.status, device.pCaptureParam);
							if (!device.status.isFinal()) {
								requestImage(); // Receive next image
							} else {
								device.isContinuousCaptureOver = true;
							}
						}
					}
				};
				fpDevice.setHandler(replyHandler);

				// An all-0xFF frame gives the preview callback an image before the sensor has
				// returned anything.
				byte[] blankFrame = new byte[NDM_SELTEVO_IMAGE_HEIGHT * NDM_SELTEVO_IMAGE_WIDTH];
				Arrays.fill(blankFrame, (byte)0xFF);
				device.image = NImage.fromData(NPixelFormat.GRAYSCALE_8U, NDM_SELTEVO_IMAGE_WIDTH, NDM_SELTEVO_IMAGE_HEIGHT, 0, NDM_SELTEVO_IMAGE_WIDTH, ByteBuffer.wrap(blankFrame));

				// This first preview may already return a final status, in which case the loop
				// ends at once.
				device.status = preview.preview(device, captureInfo, device.image, device.status, pParam);
				requestImage(); // Receive first image
				// Polls every 20 ms until the handler or a cancel request produces a final status,
				// the handler reports a device error, or the timeout gives TIMEOUT.
				while (true) {
					// A cancel overrides whatever status the handler last set, and is checked
					// before errors and the deadline.
					if (device.cancelCapturing) {
						device.status = NBiometricStatus.CANCELED;
					}
					if (device.error != null) {
						throw device.error;
					}
					if (device.status.isFinal()) {
						break;
					}
					if (System.currentTimeMillis() >= deadline) {
						device.status = NBiometricStatus.TIMEOUT;
						break;
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException ex) {
					}
				}
			} finally {
				// Runs on every exit, including a thrown device error. It reads the last status,
				// publishes the image, and detaches the handler.
				statusRet = device.status;
				if (statusRet != NBiometricStatus.OK) {
					device.image = null;
				} else {
					// On OK the caller receives the frame with an extra reference taken on its
					// handle.
					NObject.ref(device.image.getHandle());
				}
				// Requires images to have at least one slot; a non-OK capture stores null here.
				images[0] = device.image;
				finishCapture(device);
			}
		}
		// Returns the status read in the finally block, which is OK, CANCELED, TIMEOUT or a final
		// status from the preview callback.
		return statusRet;

	}

}
