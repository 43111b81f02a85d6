/*
 * Runs BtSmartCardDevice through a contact card session and through its refusals. The scenario
 * supplies an inserted card, its ATR and one command-to-reply pair. cardSession opens slot 0,
 * checks it, powers on and sends the command built by makeSelectFileCommand. It then has the next
 * exchange go unanswered before powering off and closing. The other test shows that each call
 * returns -1 before open, and how an empty slot answers once it is open.
 */
package com.seltevo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltevo.api.common.BtApdu;
import com.seltevo.api.common.BtAtr;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contact card slot through the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SmartCardDeviceTest {
	static final String SELECT_PSE = "00A404000E315041592E5359532E444446303100";
	static final String FCI = "6F1A840E315041592E5359532E4444463031A5088801015F2D02656E9000";

	/**
	 * Parses two characters per byte in base 16; with an odd length, the final character is
	 * dropped.
	 */
	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void cardSession() throws Exception {
		// The icc_apdu key names the command in hex and maps it to the reply, so the exchange
		// succeeds only if makeSelectFileCommand builds exactly SELECT_PSE.
		String[] card = {"icc=1", "icc_atr=3B 02 14 50", "icc_apdu." + SELECT_PSE + "=" + FCI};
		TerminalStandIn.scenario(card);
		BtSmartCardDevice icc = new BtSmartCardDevice();
		BtAtr atr = new BtAtr();
		BtApdu apdu = new BtApdu();
		assertTrue(icc.open(0));
		try {
			assertEquals(BtSmartCardDevice.ICC_STS_INSERTED, icc.check(0));
			assertEquals(BtSmartCardDevice.ICC_SUCCESS, icc.powerOn(0, atr));
			assertArrayEquals(hex("3B021450"), Arrays.copyOf(atr.response, atr.reslength));
			icc.makeSelectFileCommand(apdu);
			assertEquals(BtSmartCardDevice.ICC_SUCCESS, icc.exchangeData(0, apdu));
			assertArrayEquals(hex(FCI), Arrays.copyOf(apdu.response, apdu.reslength));
			// An exchange right after another that the card leaves unanswered fails in about 1 s.
			TerminalStandIn.scenario(card[0], card[1], card[2], "silent=" + BtSmartCardDevice.FN_ICC_EXCHANGE_DATA);
			// The exchange runs on another thread and get waits at most 5 s, so a hang fails the
			// test instead of blocking it.
			FutureTask<Integer> unanswered = new FutureTask<>(() -> icc.exchangeData(0, apdu));
			new Thread(unanswered).start();
			assertEquals(-1, (int) unanswered.get(5, TimeUnit.SECONDS));
			TerminalStandIn.scenario(card);
			// The status is a bit set, with the inserted, powered and protocol flags OR'ed
			// together.
			assertEquals(BtSmartCardDevice.ICC_STS_INSERTED | BtSmartCardDevice.ICC_STS_POWERED
					| BtSmartCardDevice.ICC_STS_PROTOCOL_T0, icc.getStatus(0));
			assertEquals(BtSmartCardDevice.ICC_SUCCESS, icc.powerOff(0));
		} finally {
			assertTrue(icc.close(0));
		}
	}

	@Test
	public void noCardInsertedLaterOrNotOpened() {
		TerminalStandIn.scenario("icc=0");
		BtSmartCardDevice icc = new BtSmartCardDevice();
		BtAtr atr = new BtAtr();
		BtApdu apdu = new BtApdu();
		// Before open, every call returns -1.
		assertEquals(-1, icc.check(0));
		assertEquals(-1, icc.detect());
		assertEquals(-1, icc.getStatus(0));
		assertEquals(-1, icc.powerOn(0, atr));
		assertEquals(-1, icc.exchangeData(0, apdu));
		assertEquals(-1, icc.powerOff(0));

		// Slot 2 cannot be opened, while slot 0 can.
		assertFalse(icc.open(2));
		assertTrue(icc.open(0));
		try {
			assertEquals(BtSmartCardDevice.ICC_STS_NONE, icc.check(0));
			// With no card in the slot, power-on reports a detect error and leaves the ATR empty.
			assertEquals(BtSmartCardDevice.ICC_ERR_DETECT, icc.powerOn(0, atr));
			assertEquals(0, atr.reslength);

			// A card put in while the slot is open is told unasked; detect only listens.
			TerminalStandIn.scenario("icc=1");
			assertEquals(BtSmartCardDevice.ICC_STS_INSERTED, icc.detect());
		} finally {
			icc.close(0);
		}
	}
}
