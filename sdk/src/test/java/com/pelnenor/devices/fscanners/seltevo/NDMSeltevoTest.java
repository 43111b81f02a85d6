/*
 * Robolectric tests that plug the scanner module and drive captures through its interface against
 * a sensor simulated by files in a directory. A finger.raw file acts as a finger on the sensor,
 * and an error file makes the device fail. Each capture runs on a single worker thread while the
 * test thread idles the main looper, so callbacks posted there can run. A shared preview callback
 * counts frames and reports OK only once a frame holds a dark pixel.
 */
package com.pelnenor.devices.fscanners.seltevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.ExternalException;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The scanner plug-in as its host (the stand-in in stubs/) plugs and uses it. */
@RunWith(RobolectricTestRunner.class)
public class NDMSeltevoTest {
	/**
	 * Every test reads and writes its fake sensor files here, so the environment variable must be
	 * set.
	 */
	private static final File SENSOR = new File(System.getenv("IC7200_FP_DIR"));

	/**
	 * A single thread means captures submitted here run one at a time, and shutdownNow in unplug
	 * interrupts any capture that is still running.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private NModule module;
	private NDMInterfaceV1 scanner;
	private Pointer device;
	/**
	 * Volatile so the test thread's polling in awaitFrames sees counts written by the capture or
	 * main-looper threads.
	 */
	private volatile int frames;

	/**
	 * Clears both finger.raw and error, so each test starts with an empty sensor. The context is
	 * set before plug, because plugNeedsTheContext shows that plug fails without one.
	 */
	@Before
	public void plug() throws Exception {
		SENSOR.mkdirs();
		removeFinger();
		new File(SENSOR, "error").delete();
		NCore.setContext(RuntimeEnvironment.getApplication());
		module = NDMSeltevo.moduleOf();
		module.plug();
		scanner = module.getInterface();
		device = module.getDevices().get(0);
	}

	@After
	public void unplug() {
		worker.shutdownNow();
		module.unplug();
		removeFinger();
	}

	private static void putFinger() throws Exception {
		byte[] image = new byte[256 * 360];
		for (int i = 0; i < image.length; i++) {
			// i / 256 is the row and i % 256 the column, which makes diagonal stripes 8 pixels
			// wide. Pixel 0 gives (0 + 0) % 16 = 0, below 8, so it is 0x30, the value checked in
			// captureEndsOkWhenTheFingerAppears.
			image[i] = (byte) ((i / 256 + i % 256) % 16 < 8 ? 0x30 : 0xD0);
		}
		Files.write(new File(SENSOR, "finger.raw").toPath(), image);
	}

	private static void removeFinger() {
		new File(SENSOR, "finger.raw").delete();
	}

	/**
	 * The host's preview: OK once a frame holds a dark pixel, else still looking. The capture
	 * thread's preview (the blank frame) is held 300 ms, so a device frame can come first.
	 */
	private final NDMInterfaceV1.FScannerPreview preview = (dev, info, image, status, param) -> {
		frames++;
		if (Looper.myLooper() != Looper.getMainLooper()) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
		}
		// Any pixel below 0x80 counts as dark, so the 0x30 stripes of putFinger end the search.
		for (byte b : image.getPixels()) {
			if ((b & 0xFF) < 0x80) {
				return NBiometricStatus.OK;
			}
		}
		return NBiometricStatus.OBJECT_NOT_FOUND;
	};

	private Future<NBiometricStatus> capture(NImage[] images, Pointer param) {
		return worker.submit(() -> scanner.captureFScanner(device, new NObject(), NFImpressionType.LIVE_SCAN_PLAIN,
				NFPosition.UNKNOWN, new NFPosition[0], true, 10000, null, images, 1, preview, param));
	}

	/** Runs the main looper until the capture ends or the time is up. */
	private static NBiometricStatus await(Future<NBiometricStatus> capture, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!capture.isDone() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// A capture that is still running throws TimeoutException here. A capture that threw
		// surfaces as ExecutionException, which moduleErrorReachesTheHost relies on.
		return capture.get(1, TimeUnit.SECONDS);
	}

	private void awaitFrames(int count) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (frames < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("previewed frames: " + frames, frames >= count);
	}

	@Test
	public void captureEndsOkWhenTheFingerAppears() throws Exception {
		List<Pointer> devices = module.getDevices();
		assertEquals(1, devices.size());
		assertEquals("Seltevo IC7200", scanner.getDeviceId(device));
		assertEquals("Seltevo IC7200", scanner.getDeviceDisplayName(device));
		assertEquals("Seltevo", scanner.getDeviceMake(device));
		assertEquals("IC7200", scanner.getDeviceModel(device));
		assertEquals(EnumSet.of(NDeviceType.FINGER_SCANNER), scanner.getDeviceType(device));

		NImage[] images = new NImage[1];
		Future<NBiometricStatus> capture = capture(images, new Pointer(1));
		awaitFrames(3);
		// Three previews have run with no finger file, so a blank sensor must not end the capture.
		assertFalse(capture.isDone());
		putFinger();
		assertEquals(NBiometricStatus.OK, await(capture, 10000));
		assertEquals(256, images[0].getWidth());
		assertEquals(360, images[0].getHeight());
		assertEquals(500f, images[0].getHorzResolution(), 0f);
		assertEquals(500f, images[0].getVertResolution(), 0f);
		// The stored image keeps the raw sensor bytes, as the first pixel shows.
		assertEquals(0x30, images[0].getPixels()[0] & 0xFF);
	}

	@Test
	public void cancelManualAndSecondCapture() throws Exception {
		NImage[] images = new NImage[1];
		Pointer param = new Pointer(2);
		Future<NBiometricStatus> capture = capture(images, param);
		awaitFrames(2);

		try {
			// Called directly on the test thread while the first capture still runs, so it must
			// throw IllegalStateException.
			scanner.captureFScanner(device, new NObject(), NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN,
					new NFPosition[0], true, 1000, null, new NImage[1], 1, preview, new Pointer(3));
			fail("a second capture ran");
		} catch (IllegalStateException expected) {
		}
		long start = System.currentTimeMillis();
		// The cancel runs on its own thread, with the same param as the capture, while the test
		// thread keeps the main looper idling.
		Future<?> cancel = Executors.newSingleThreadExecutor().submit(() -> scanner.cancelBiometricDevice(device, param));
		assertEquals(NBiometricStatus.CANCELED, await(capture, 10000));
		cancel.get(10, TimeUnit.SECONDS);
		// The cancel must end the capture in under a second, well before its 10000 ms timeout.
		assertTrue(System.currentTimeMillis() - start < 1000);
		assertNull(images[0]);

		// The worker still answers after the cancel, and a finger already on the sensor ends the
		// capture OK although the blank frame's preview is held.
		Thread.sleep(500);
		putFinger();
		assertEquals(NBiometricStatus.OK, await(capture(images, param), 5000));

		try {
			// With the boolean argument false the call is rejected outright, even though no other
			// capture is running.
			scanner.captureFScanner(device, new NObject(), NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN,
					new NFPosition[0], false, 1000, null, new NImage[1], 1, preview, param);
			fail("a manual capture ran");
		} catch (UnsupportedOperationException expected) {
		}
	}

	/** A device error ends the capture: captureFScanner throws it, nothing is thrown on the main looper. */
	@Test
	public void moduleErrorReachesTheHost() throws Exception {
		// The error file's content "1" shows up as the exception's error code.
		Files.write(new File(SENSOR, "error").toPath(), "1".getBytes());
		try {
			await(capture(new NImage[1], new Pointer(4)), 3000);
			fail("the capture ended without the device error");
		} catch (ExecutionException e) {
			ExternalException error = (ExternalException) e.getCause();
			assertEquals("Communication Error", error.getMessage());
			assertEquals(1, error.getErrorCode());
		}
	}

	@Test
	public void captureTimesOutWithoutAFinger() throws Exception {
		NImage[] images = new NImage[1];
		Future<NBiometricStatus> capture = worker.submit(() -> scanner.captureFScanner(device, new NObject(),
				NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], true, 500, null, images, 1,
				preview, new Pointer(5)));
		// The 500 ms capture timeout, not the 3000 ms wait, ends this capture, because no finger
		// file exists.
		assertEquals(NBiometricStatus.TIMEOUT, await(capture, 3000));
		assertNull(images[0]);
		putFinger();
		assertEquals(NBiometricStatus.OK, await(capture(images, new Pointer(5)), 5000));
	}

	@Test
	public void plugNeedsTheContext() {
		module.unplug();
		assertTrue(module.getDevices().isEmpty());
		NCore.setContext(null);
		try {
			module.plug();
			fail("plugged without a context");
		} catch (NullPointerException e) {
			assertTrue(e.getMessage().contains("NCore.setContext"));
		}
		NCore.setContext(RuntimeEnvironment.getApplication());
		// Plugs the module again so the @After unplug has something to unplug.
		module.plug();
	}
}
