/*
 * Plugs the NDMSeltevo module under Robolectric, takes its first device and runs one blocking
 * captureFScanner call on a worker thread while the test thread drains the main looper. A preview
 * callback decides when a frame counts as good. If the capture has not finished after 10 s, the
 * test cancels it from another thread and keeps draining until the capture returns. The status and
 * any image written into the one-element array are printed, then the worker is shut down and the
 * module unplugged.
 */
package com.pelnenor.devices.fscanners.seltevo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Example: the host's part with the scanner plug-in. It plugs the module, captures one finger and
 * unplugs. Run by the README command, which puts a finger on the stand-in's sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerPluginExample {

	@Test
	public void run() throws Exception {
		// Set first, so the context is in place before plug() and every later call.
		NCore.setContext(RuntimeEnvironment.getApplication());
		NModule module = NDMSeltevo.moduleOf();
		module.plug();
		NDMInterfaceV1 scanner = module.getInterface();
		// get(0) needs plug() to have found at least one device; on an empty list it throws.
		Pointer device = module.getDevices().get(0);
		System.out.println("device id: " + scanner.getDeviceId(device));
		System.out.println("display name: " + scanner.getDeviceDisplayName(device));

		// The preview turns OK once a frame holds a finger (a dark pixel).
		NDMInterfaceV1.FScannerPreview preview = (dev, info, image, status, param) -> {
			for (byte b : image.getPixels()) {
				// The mask reads the byte unsigned: 0x90 counts as 144 and is not dark, while
				// without it the value would be -112 and pass.
				if ((b & 0xFF) < 0x80) {
					return NBiometricStatus.OK;
				}
			}
			return NBiometricStatus.OBJECT_NOT_FOUND;
		};
		NImage[] images = new NImage[1];
		ExecutorService worker = Executors.newSingleThreadExecutor();
		// Runs off the test thread because the capture blocks, and this thread must keep idling
		// the main looper meanwhile.
		Future<NBiometricStatus> capture = worker.submit(() -> scanner.captureFScanner(device, new NObject(),
				NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], true, 10000, null, images, 1,
				preview, new Pointer(1)));
		// Own 10 s bound, the same figure passed to the capture as its timeout.
		long end = System.currentTimeMillis() + 10000;
		while (!capture.isDone() && System.currentTimeMillis() < end) {
			// Robolectric's paused main looper runs queued messages only when idled, so this loop
			// keeps any main-thread work the capture waits on moving.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		if (!capture.isDone()) {
			System.out.println("no finger on the sensor: cancelling");
			// The cancel goes on a fresh thread so this thread can go on idling the looper while
			// it lands.
			Executors.newSingleThreadExecutor().submit(() -> scanner.cancelBiometricDevice(device, new Pointer(1)));
			// No time bound here; the loop waits as long as the capture takes to return after the
			// cancel.
			while (!capture.isDone()) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
		}
		System.out.println("capture status: " + capture.get());
		if (images[0] != null) {
			System.out.println("image: " + images[0].getWidth() + "x" + images[0].getHeight() + " pixels at "
					+ images[0].getHorzResolution() + "x" + images[0].getVertResolution() + " dpi");
		}
		worker.shutdown();
		// Unplugged only after the capture has returned and the worker is shut down.
		module.unplug();
		System.out.println("unplugged");
	}
}
