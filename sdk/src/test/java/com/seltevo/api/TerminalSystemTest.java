/*
 * Calls BtUtils' static helpers, each one a request to the terminal over the serial link. The
 * scenario values are set first and the answers are compared with them. It also checks BtProtocol
 * directly: the trailing LRC of frames from makeInRequest, its refusal of a too-small output
 * array, and getOnePacket's LRC error when the scenario corrupts a reply. BtPort is opened by hand
 * where a test needs the raw link.
 */
package com.seltevo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltevo.api.common.BtCountArray;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Terminal info, clock, last error and paper feed over the serial link to the terminal stand-in,
 * and the link's framing rules.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalSystemTest {

	@Test
	public void terminalInfo() {
		TerminalStandIn.scenario("version=FW 2.3.4", "serial=SN0123456789", "battery_mv=7312");
		byte[] version = new byte[20];
		assertTrue(BtUtils.getFWVersion(version));
		assertEquals("FW 2.3.4", new String(version, 0, 8, StandardCharsets.US_ASCII));
		// The version text is zero-terminated after its 8 characters.
		assertEquals(0, version[8]);

		byte[] serial = new byte[16];
		assertEquals(12, BtUtils.getSerialNo(serial));
		assertEquals("SN0123456789", new String(serial, 0, 12, StandardCharsets.US_ASCII));
		// With the same 12-character serial, a 16-byte buffer is accepted and a 15-byte one gives
		// -1.
		assertEquals(-1, BtUtils.getSerialNo(new byte[15]));

		assertEquals(7312, BtUtils.getLHBatteryVoltage());
	}

	/** A link that could not be opened is not shared: the next command opens it. */
	@Test
	public void failedLinkOpenIsNotShared() {
		TerminalStandIn.scenario("version=FW 2.3.4");
		BtPort failed = new BtPort();
		// Moving the device path away makes this port's open fail. After the path is restored, the
		// next BtUtils call still gets through, and closing the failed port returns 0.
		TerminalStandIn.withoutLink("/dev/ttyHSL1", failed::open);
		byte[] version = new byte[20];
		assertTrue(BtUtils.getFWVersion(version));
		assertEquals("FW 2.3.4", new String(version, 0, 8, StandardCharsets.US_ASCII));
		assertEquals(0, failed.close());
	}

	@Test
	public void terminalClock() {
		TerminalStandIn.scenario();
		assertTrue(BtUtils.setRealTimeClock(2031, 7, 15, 13, 45, 30));
		int[] time = BtUtils.getRealTimeClock();
		// Only the first five fields are compared exactly. The seconds may advance by up to 2
		// during the round trip.
		assertArrayEquals(new int[] {2031, 7, 15, 13, 45}, java.util.Arrays.copyOf(time, 5));
		assertTrue("seconds " + time[5], time[5] >= 30 && time[5] <= 32);

		assertFalse(BtUtils.setRealTimeClock(2026, 13, 40, 0, 0, 0));
	}

	@Test
	public void lastError() {
		TerminalStandIn.scenario();
		// A day that does not exist in that month is refused, and the last error then holds the
		// set-time function number until it is cleared.
		assertFalse(BtUtils.setRealTimeClock(2026, 2, 29, 0, 0, 0));
		assertEquals(BtUtils.FN_SET_TIME, BtUtils.getLhLastError());
		assertTrue(BtUtils.clearLhLastError());
		assertEquals(0, BtUtils.getLhLastError());
	}

	@Test
	public void paperFeed() {
		TerminalStandIn.scenario("paper=1");
		assertEquals(0xFF, BtUtils.paperFeed());
		TerminalStandIn.scenario("paper=0");
		assertEquals(0x35, BtUtils.paperFeed());
	}

	@Test
	public void requestFramesCarryTheirLrc() {
		byte[] frame = new byte[32];
		int len = BtProtocol.makeInRequest(BtUtils.FN_SET_TIME, (byte) 1, 3, new byte[] {1, 2, 3}, frame);
		assertEquals(15, len);
		// The frame's last byte is its LRC, and checkLRC over the whole frame computes the same
		// value.
		assertEquals(frame[len - 1], BtProtocol.checkLRC(frame, len));

		BtCountArray a = new BtCountArray();
		a.mCount = 1;
		a.mData = new byte[] {(byte) 0xA5, 9};
		BtCountArray b = new BtCountArray();
		b.mCount = 4;
		b.mData = new byte[] {1, 2, 3, 4};
		len = BtProtocol.makeInRequest(0x100, (byte) 2, new BtCountArray[] {a, b}, frame);
		assertEquals(1 + 4 + 1 + 4 + 1 + 4 + 4 + 2, len);
		assertEquals(frame[len - 1], BtProtocol.checkLRC(frame, len));

		// The same request with 3 data bytes took 15 bytes above, so a 14-byte output array makes
		// makeInRequest return a negative value.
		assertTrue(BtProtocol.makeInRequest(BtUtils.FN_SW_VER, (byte) 1, 3, new byte[3], new byte[14]) < 0);
	}

	@Test
	public void replyWithWrongLrcIsAnError() throws InterruptedException {
		TerminalStandIn.scenario("bad_lrc=" + BtUtils.FN_SW_VER);
		BtPort port = new BtPort();
		port.open();
		try {
			byte[] frame = new byte[20];
			// A request with no data: the frame array serves as both the unused data and the
			// output.
			port.Write(frame, 0, BtProtocol.makeInRequest(BtUtils.FN_SW_VER, (byte) 0, 0, frame, frame));
			byte[] func = new byte[4], r0 = new byte[4], count = new byte[4], data = new byte[32];
			int ret = 0;
			// Polls every 10 ms, up to 200 times (about 2 s), while getOnePacket returns 0, and
			// stops at the first nonzero result.
			for (int i = 0; i < 200 && ret == 0; i++) {
				Thread.sleep(10);
				ret = BtProtocol.getOnePacket(port, func, r0, count, data, true);
			}
			assertEquals(BtProtocol.BTPROTOCOL_ERR_LRC, ret);
		} finally {
			port.close();
			// The scenario is reset in finally so the corrupted reply cannot affect later tests.
			TerminalStandIn.scenario();
		}
	}
}
