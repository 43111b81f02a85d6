/*
 * Tests FpDevice, which takes commands as FpPacket objects through SendCommand and posts each
 * finished packet back as a Handler message. Replies arrive on a HandlerThread rather than the
 * main looper and go into a blocking queue that send() polls, so each call waits for its own
 * answer. The @Before method resets the FpSensor files, opens the device and deletes all
 * templates, so every test starts with an empty store and the WHORL finger. Tests cover capture
 * and detect, enrol, match and search, the template store, and plain and ISO features.
 */
package com.seltevo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fingerprint module through FpDevice.SendCommand, replies on a Handler. */
@RunWith(RobolectricTestRunner.class)
public class FpDeviceTest {
	/**
	 * Filled on the reply thread and drained on the test thread; the blocking queue hands packets
	 * between the two.
	 */
	private final LinkedBlockingQueue<FpPacket> replies = new LinkedBlockingQueue<>();
	private HandlerThread replyThread;
	private FpDevice dev;

	@Before
	public void open() throws Exception {
		FpSensor.text("version", null);
		FpSensor.text("error", null);
		FpSensor.put("finger.raw", FpSensor.WHORL);
		// Its own looper delivers the replies, so the test does not have to idle Robolectric's
		// main looper.
		replyThread = new HandlerThread("FpReplies");
		replyThread.start();
		dev = new FpDevice();
		dev.setHandler(new Handler(replyThread.getLooper(), msg -> replies.add((FpPacket) msg.obj)));
		assertEquals(0, dev.Open());
		// DELETE_ALL with -1 empties the store, so templates from an earlier test cannot match
		// here.
		assertEquals(0, send(FpPacket.FP_CMD_DELETE_ALL, -1).mResultCode);
	}

	@After
	public void close() {
		dev.Close();
		replyThread.quit();
	}

	private FpPacket send(FpPacket p) throws InterruptedException {
		dev.SendCommand(p);
		// Waits up to 10 s; a timeout yields null, which fails the check below.
		FpPacket r = replies.poll(10, TimeUnit.SECONDS);
		// The reply must be the very packet sent, so results are read from the caller's own
		// object.
		assertTrue(r == p);
		return r;
	}

	/**
	 * -1 goes where a command takes no slot or leaves the slot to the device; ENROLL with -1 comes
	 * back with index 0 on the empty store.
	 */
	private static FpPacket packet(int cmd, int index) {
		FpPacket p = new FpPacket();
		p.mCommandCode = cmd;
		p.mIndex = (short) index;
		return p;
	}

	private FpPacket send(int cmd, int index) throws InterruptedException {
		return send(packet(cmd, index));
	}

	/**
	 * Sets both feature fields; callers pass one of them and null for the other.
	 */
	private FpPacket withFeature(int cmd, byte[] feature, byte[] iso) throws InterruptedException {
		FpPacket p = packet(cmd, -1);
		p.mFeature = feature;
		p.mIsoFeature = iso;
		return send(p);
	}

	@Test
	public void f1VersionAndCapture() throws Exception {
		// With the version file removed in @Before, GetVersion gives 1.3.
		assertEquals("1.3", dev.GetVersion());
		FpPacket p = send(FpPacket.FP_CMD_CAPTURE, -1);
		assertEquals(0, p.mResultCode);
		assertArrayEquals(FpSensor.WHORL, p.mImage);
	}

	@Test
	public void f1NoFingerContinuousDetectAndError() throws Exception {
		assertEquals(0, send(FpPacket.FP_CMD_DETECT, -1).mResultCode);
		// The forced 28 applies to one DETECT only; the next one returns 0 again.
		FpSensor.text("error", "28");
		assertEquals(28, send(FpPacket.FP_CMD_DETECT, -1).mResultCode);
		assertEquals(0, send(FpPacket.FP_CMD_DETECT, -1).mResultCode);

		FpSensor.put("finger.raw", null);
		// Without finger.raw, DETECT and a capture with timeout 1 both return 2.
		assertEquals(2, send(FpPacket.FP_CMD_DETECT, -1).mResultCode);
		FpPacket p = packet(FpPacket.FP_CMD_CAPTURE, -1);
		p.mTimeOut = 1;
		assertEquals(2, send(p).mResultCode);

		p = packet(FpPacket.FP_CONTINUOUS_CAPTURE, -1);
		// CONTINUOUS_CAPTURE with timeout -1 returns 0 even with no finger, and its image is 92160
		// bytes of 0xFF.
		p.mTimeOut = -1;
		assertEquals(0, send(p).mResultCode);
		byte[] blank = new byte[92160];
		Arrays.fill(blank, (byte) 0xFF);
		assertArrayEquals(blank, p.mImage);
	}

	@Test
	public void f2EnrollMatchSearch() throws Exception {
		FpPacket p = send(FpPacket.FP_CMD_ENROLL, -1);
		assertEquals(0, p.mResultCode);
		assertEquals(0, p.mIndex);
		p = send(FpPacket.FP_CMD_MATCH, 0);
		assertEquals(0, p.mResultCode);
		assertTrue(p.mScore >= 90);
		p = send(FpPacket.FP_CMD_SEARCH, -1);
		assertEquals(0, p.mResultCode);
		assertEquals(0, p.mIndex);
	}

	@Test
	public void f2OtherFingerAndEmptyStore() throws Exception {
		// On the empty store, SEARCH gives 39 and MATCH on slot 0 gives 12; ENROLL rejects index
		// 100 with 26 and accepts 4.
		assertEquals(39, send(FpPacket.FP_CMD_SEARCH, -1).mResultCode);
		assertEquals(12, send(FpPacket.FP_CMD_MATCH, 0).mResultCode);
		assertEquals(26, send(FpPacket.FP_CMD_ENROLL, 100).mResultCode);
		assertEquals(0, send(FpPacket.FP_CMD_ENROLL, 4).mResultCode);
		FpSensor.put("finger.raw", FpSensor.ARCH);
		// The WHORL stored in slot 4 does not match the ARCH on the sensor: 8 with a score under
		// 60, and SEARCH gives 9.
		FpPacket p = send(FpPacket.FP_CMD_MATCH, 4);
		assertEquals(8, p.mResultCode);
		assertTrue(p.mScore < 60);
		assertEquals(9, send(FpPacket.FP_CMD_SEARCH, -1).mResultCode);
	}

	@Test
	public void f3TemplateStore() throws Exception {
		assertEquals(0, send(FpPacket.FP_CMD_ENROLL, 3).mResultCode);
		FpPacket p = send(FpPacket.FP_CMD_GET_VALID_TEMPLATE_COUNT, -1);
		assertEquals(1, p.mValidTemplateCount);
		// GET_ID_LIST returns a bitmap with 8 slots per entry: slot 3 sets bit 3 of entry 0, 1 <<
		// 3 = 8.
		assertEquals(1 << 3, send(FpPacket.FP_CMD_GET_ID_LIST, -1).mTemplateTable[0]);

		FpPacket load = send(FpPacket.FP_CMD_LOAD_TEMPLATE, 3);
		assertEquals(0, load.mResultCode);
		// The loaded template holds three 384-byte blocks, 1152 bytes in all, each equal to the
		// live feature of the same finger.
		byte[] live = withFeature(FpPacket.FP_CMD_GET_FEATURE, null, null).mFeature;
		for (int i = 0; i < 3; i++)
			assertArrayEquals(live, Arrays.copyOfRange(load.mTemplate, i * 384, i * 384 + 384));

		// Stores slot 3's template under 9 and then deletes 3, so SEARCH can only hit 9.
		p = packet(FpPacket.FP_CMD_STORE_TEMPLATE, 9);
		p.mTemplate = load.mTemplate;
		assertEquals(0, send(p).mResultCode);
		assertEquals(0, send(FpPacket.FP_CMD_DELETE, 3).mResultCode);
		p = send(FpPacket.FP_CMD_SEARCH, -1);
		assertEquals(9, p.mIndex);
		// Slot 9 is bit 1 of entry 1: 9 = 8 + 1, so the entry reads 2.
		assertEquals(2, send(FpPacket.FP_CMD_GET_ID_LIST, -1).mTemplateTable[1]);

		assertEquals(0, send(FpPacket.FP_CMD_DELETE_ALL, -1).mResultCode);
		assertEquals(0, send(FpPacket.FP_CMD_GET_VALID_TEMPLATE_COUNT, -1).mValidTemplateCount);
	}

	@Test
	public void f3EmptySlotsAndNumbers() throws Exception {
		// An empty slot gives 16 on DELETE and 12 on LOAD. Index 100 gives 26 on DELETE and on
		// STORE, even with a full 1152-byte template.
		assertEquals(16, send(FpPacket.FP_CMD_DELETE, 3).mResultCode);
		assertEquals(12, send(FpPacket.FP_CMD_LOAD_TEMPLATE, 3).mResultCode);
		assertEquals(26, send(FpPacket.FP_CMD_DELETE, 100).mResultCode);
		FpPacket p = packet(FpPacket.FP_CMD_STORE_TEMPLATE, 100);
		p.mTemplate = new byte[1152];
		assertEquals(26, send(p).mResultCode);
	}

	@Test
	public void f4FeaturesAndIso() throws Exception {
		byte[] live = withFeature(FpPacket.FP_CMD_GET_FEATURE, null, null).mFeature;
		FpPacket img = packet(FpPacket.FP_CMD_GET_IMAGE_FEATURE, -1);
		img.mImage = FpSensor.WHORL;
		// The feature taken from the sensor equals the one computed from the WHORL image passed
		// in.
		assertArrayEquals(live, send(img).mFeature);
		FpPacket p = withFeature(FpPacket.FP_CMD_MATCH_FEATURE, live, null);
		assertEquals(0, p.mResultCode);
		assertEquals(100, p.mScore);

		// The same packet is sent again with a new command code; its mImage is still WHORL.
		img.mCommandCode = FpPacket.FP_CMD_GET_ISO_IMAGE_FEATURE;
		byte[] iso = send(img).mIsoFeature;
		assertEquals("FMR", new String(iso, 0, 3));
		assertEquals(0, withFeature(FpPacket.FP_CMD_MATCH_ISO_FEATURE, null, iso).mResultCode);
		assertEquals(0, send(FpPacket.FP_CMD_ENROLL, 7).mResultCode);
		p = withFeature(FpPacket.FP_CMD_SEARCH_ISO_FEATURE, null, iso);
		assertEquals(0, p.mResultCode);
		assertEquals(7, p.mIndex);
	}

	@Test
	public void f4OtherFingerFeatures() throws Exception {
		assertEquals(0, send(FpPacket.FP_CMD_ENROLL, 7).mResultCode);
		FpSensor.put("finger.raw", FpSensor.ARCH);
		byte[] other = withFeature(FpPacket.FP_CMD_GET_FEATURE, null, null).mFeature;
		byte[] iso = withFeature(FpPacket.FP_CMD_GET_ISO_FEATURE, null, null).mIsoFeature;
		// ARCH features find no stored WHORL, so both searches give 9. After switching the sensor
		// back to WHORL, matching those ARCH features gives 8.
		assertEquals(9, withFeature(FpPacket.FP_CMD_SEARCH_FEATURE, other, null).mResultCode);
		assertEquals(9, withFeature(FpPacket.FP_CMD_SEARCH_ISO_FEATURE, null, iso).mResultCode);
		FpSensor.put("finger.raw", FpSensor.WHORL);
		assertEquals(8, withFeature(FpPacket.FP_CMD_MATCH_FEATURE, other, null).mResultCode);
		assertEquals(8, withFeature(FpPacket.FP_CMD_MATCH_ISO_FEATURE, null, iso).mResultCode);
	}
}
