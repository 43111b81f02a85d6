/*
 * Drives the fingerprint module through Fingerprint's Open/Close and per-operation calls. FpSensor
 * files set the firmware version, a forced error code and the finger on the sensor. The @Before
 * method resets them, so each test starts with the default version, no error and the WHORL finger.
 * The tests cover enrol, verify and identify; repeated opens as logged under AratekSpiPort; and
 * the codes for an older version, a forced error, another finger and no finger.
 */
package com.seltevo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.stream.Collectors;

/** The fingerprint module through Fingerprint's array calls. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

	@Before
	public void sensor() throws Exception {
		// text(..., null) deletes the file, so no version or error override carries over from an
		// earlier test.
		FpSensor.text("version", null);
		FpSensor.text("error", null);
		FpSensor.put("finger.raw", FpSensor.WHORL);
	}

	@Test
	public void f5ImageEnrollVerifyIdentify() throws Exception {
		Fingerprint fp = new Fingerprint().Open();
		assertEquals(0, fp.empty());
		assertEquals(0, fp.getImage((byte) 1));
		// 92160 bytes is 256 x 360, the size FpSensor.finger draws.
		byte[] image = new byte[92160];
		assertEquals(0, fp.uploadImage(image));
		assertArrayEquals(FpSensor.WHORL, image);
		// The id 2 given here is the one verify uses and identify reports back.
		assertEquals(0, fp.enroll((byte) 3, (byte) 2));

		short[] score = new short[1], id = new short[1];
		assertEquals(0, fp.verify((byte) 2, score));
		assertTrue(score[0] >= 90);
		assertEquals(0, fp.identify(id, score));
		assertEquals(2, id[0]);
		fp.Close();
	}

	@Test
	public void f5OpenOpenAgainCloseReopen() throws Exception {
		Fingerprint fp = new Fingerprint().Open();
		fp.Open();
		fp.Close();
		new Fingerprint().Open().Close();
		// Only INFO and higher are kept. The second Open on the same object logs "already opened",
		// while a new Fingerprint after Close logs a fresh open.
		assertEquals(Arrays.asList("mFd is opened. ", "mFd is already opened. ", "mFd is opened. "),
				ShadowLog.getLogsForTag("AratekSpiPort").stream().filter(log -> log.type >= Log.INFO)
						.map(log -> log.msg).collect(Collectors.toList()));
	}

	@Test
	public void f5OldFirmwareNoFingerOtherFinger() throws Exception {
		// With version 12 written, enroll still returns 0. The error file then makes verify give
		// 240, while detectFinger returns 1.
		FpSensor.text("version", "12");
		Fingerprint fp = new Fingerprint().Open();
		assertEquals(0, fp.enroll((byte) 3, (byte) 2));
		FpSensor.text("error", "1");
		assertEquals(240, fp.verify((byte) 2, new short[1]));
		assertEquals(1, fp.detectFinger());
		fp.Close();

		FpSensor.text("version", null);
		fp = new Fingerprint().Open();
		// ARCH is a different pattern from the enrolled WHORL, so verify returns 8.
		FpSensor.put("finger.raw", FpSensor.ARCH);
		assertEquals(8, fp.verify((byte) 2, new short[1]));
		// Removing finger.raw leaves no finger; the image and feature calls then both return 2.
		FpSensor.put("finger.raw", null);
		assertEquals(2, fp.getImage((byte) 0));
		assertEquals(2, fp.getFeature(new byte[384]));
		fp.Close();
	}
}
