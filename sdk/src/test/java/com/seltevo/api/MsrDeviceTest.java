package com.seltevo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltevo.api.common.BtMsrData;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The magnetic stripe reader through the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MsrDeviceTest {
	static final String TRACK1 = "%B4111111111111111^DOE/JOHN^2512101?";
	static final String TRACK2 = ";4111111111111111=2512101?";

	/** Robolectric's clock stands still, so read's msTimeout passes only when this moves it on. */
	static Thread clockAfter(long realMs, long advanceMs) {
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(realMs);
			} catch (InterruptedException e) {
				return;
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(advanceMs));
		});
		t.start();
		return t;
	}

	static byte[] data(BtMsrData t) {
		return Arrays.copyOf(t.track_data, t.track_size);
	}

	@Test
	public void swipedCardIsReadOnce() throws Exception {
		TerminalStandIn.scenario("msr_swipe=" + System.nanoTime(), "msr_track1=" + TRACK1,
				"msr_track2=" + TRACK2);
		BtMsrDevice msr = new BtMsrDevice();
		BtMsrData t1 = new BtMsrData(), t2 = new BtMsrData(), t3 = new BtMsrData();
		t3.track_size = 5;
		assertTrue(msr.open());
		// Bounds the first read should no answer come.
		Thread bound = clockAfter(5000, 60000);
		try {
			assertEquals(BtMsrDevice.MSCARD_SUCCESS, msr.read(t1, t2, t3, 3000));
			assertArrayEquals(TRACK1.getBytes(), data(t1));
			assertArrayEquals(TRACK2.getBytes(), data(t2));
			assertEquals(5, t3.track_size);

			// The swipe is used up: the reader answers "no card" until msTimeout has passed.
			long start = System.nanoTime();
			Thread clock = clockAfter(300, 2000);
			assertEquals(BtMsrDevice.MSCARD_ERR_CARD_READ, msr.read(t1, t2, t3, 2000));
			assertTrue(System.nanoTime() - start >= 250_000_000L);
			clock.join(2000);
		} finally {
			bound.interrupt();
			assertTrue(msr.close());
		}
	}

	@Test
	public void cancelKeyAndOversizedTrackEndTheRead() throws Exception {
		TerminalStandIn.scenario();
		BtMsrDevice msr = new BtMsrDevice();
		BtMsrData t1 = new BtMsrData(), t2 = new BtMsrData(), t3 = new BtMsrData();
		assertTrue(msr.open());
		// Bounds the first read should the key never come.
		Thread clock = clockAfter(5000, 60000);
		try {
			// No card; the cancel key ends the wait.
			TerminalStandIn.keys(0x12);
			assertEquals(0x00640012, msr.read(t1, t2, t3, 30000));

			// A track longer than its 128-byte slot fails the whole read.
			char[] longTrack = new char[129];
			Arrays.fill(longTrack, '7');
			TerminalStandIn.scenario("msr_swipe=" + System.nanoTime(), "msr_track1=" + TRACK1,
					"msr_track3=" + new String(longTrack));
			assertEquals(BtMsrDevice.MSCARD_ERR_FAIL, msr.read(t1, t2, t3, 3000));
			assertArrayEquals(TRACK1.getBytes(), data(t1));
		} finally {
			clock.interrupt();
			assertTrue(msr.close());
		}
	}

	/** A refused open leaves the reader closed; a link another device closed last opens again. */
	@Test
	public void refusedOpenAndReopenAfterAnotherDevice() {
		TerminalStandIn.scenario("bad_lrc=" + BtMsrDevice.FN_MSR_OPEN);
		BtMsrDevice msr = new BtMsrDevice();
		assertFalse(msr.open());
		assertFalse(msr.open());

		TerminalStandIn.scenario();
		BtNfcDevice nfc = new BtNfcDevice();
		assertTrue(msr.open());
		assertEquals(BtNfcDevice.NFC_SUCCESS, nfc.open());
		assertTrue(msr.close());
		assertEquals(BtNfcDevice.NFC_SUCCESS, nfc.close());
		assertTrue(msr.open());
		assertTrue(msr.close());
	}
}
