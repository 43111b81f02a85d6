/*
 * Calls each BtEmvL2Device level-2 step in order against a TerminalStandIn scenario and checks
 * what each copies into caller buffers or returns. Only cardholderVerification goes through
 * KeyHost, as it prompts for the PIN. The second test shows an unlisted application refused and a
 * wrong typed PIN counting its retries down until the step fails. label() and TRACK2 are shared
 * with EmvContinuousTest.
 */
package com.seltevo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The EMV level-2 steps one by one. */
@RunWith(RobolectricTestRunner.class)
public class EmvStepsTest {

	/**
	 * Card data served by the scenario; readAppData returns it length-prefixed, and getCardNumber
	 * returns the part before '='.
	 */
	static final String TRACK2 = "4761739001010010=25122011143804400000";

	/**
	 * Entries are 64 bytes, with a zero-terminated label in the first 62, so entry 1's label
	 * starts at byte 64. The label must contain a 0 byte within those 62, or indexOf gives -1 and
	 * substring throws.
	 */
	static String label(byte[] apps, int entry) {
		String s = new String(apps, entry * 64, 62);
		return s.substring(0, s.indexOf(0));
	}

	@Test
	public void everyStepInOrder() throws Exception {
		TerminalStandIn.scenario("icc=1", "icc_atr=3B 02 14 50", "emv_params=9F1A020410",
				"emv_apps=VISA:2,MAESTRO:1", "emv_track2=" + TRACK2, "emv_pin=4321", "emv_oda=0",
				"emv_decision=1", "emv_host=2", "emv_response=5", "emv_refund=1");
		KeyHost host = new KeyHost();
		BtEmvL2Device emv = new BtEmvL2Device();

		assertEquals(0, emv.open());
		byte[] atr = new byte[4];
		assertEquals(0, emv.powerUp(atr));
		assertArrayEquals(new byte[] {0x3B, 0x02, 0x14, 0x50}, atr);
		byte[] params = new byte[5];
		assertEquals(0, emv.selectAppTrmParameter(params));
		assertArrayEquals(new byte[] {(byte) 0x9F, 0x1A, 0x02, 0x04, 0x10}, params);
		// Returns the application count, 2 for VISA and MAESTRO.
		assertEquals(2, emv.buildCandidateList());
		byte[] apps = new byte[128];
		assertEquals(2, emv.makeAppList(apps));
		assertEquals("VISA", label(apps, 0));
		// Byte 62 of each entry carries the number given in emv_apps: VISA:2 and MAESTRO:1.
		assertEquals(2, apps[62]);
		assertEquals("MAESTRO", label(apps, 1));
		assertEquals(1, apps[64 + 62]);
		// selectApplication takes that number, not the list position; the second test shows 2
		// refused when only VISA:1 is listed.
		assertEquals(0, emv.selectApplication(2));
		assertEquals(0, emv.getProcessOption());
		byte[] card = new byte[100];
		assertEquals(0, emv.readAppData(card));
		// card[0] holds the length, so the track text starts at index 1.
		assertEquals(TRACK2, new String(card, 1, card[0]));
		assertEquals(0, emv.offlineDataAuthentication());
		assertEquals(0, emv.processRestrictions());
		byte[] tvr = new byte[5];
		assertEquals(0, (int) host.run(() -> emv.cardholderVerification(tvr, host.handler)));
		assertArrayEquals(new byte[] {(byte) 0x80, 0, 0, 0, 0}, tvr);
		assertEquals(Arrays.asList("Please enter your password."), host.prompts);
		assertEquals(0, emv.termRiskManage());
		assertEquals(0, emv.termActionAnalysis());
		// From here on, the returns follow the scenario: 1 from emv_decision, 2 from emv_host, and
		// 5 from emv_response, with emv_refund written into refund[0].
		assertEquals(1, emv.cardActionAnalysis());
		assertEquals(2, emv.onlineProcess());
		byte[] refund = new byte[1];
		assertEquals(5, emv.completion(refund));
		assertEquals(1, refund[0]);
		assertTrue(emv.close());
	}

	@Test
	public void missingApplicationAndWrongPin() throws Exception {
		TerminalStandIn.scenario("icc=1", "emv_apps=VISA:1", "emv_pin=4321", "emv_pin_typed=1111");
		KeyHost host = new KeyHost();
		BtEmvL2Device emv = new BtEmvL2Device();

		assertEquals(0, emv.open());
		assertEquals(-1, emv.selectApplication(2));
		assertEquals(0, emv.selectApplication(1));
		// emv_pin_typed differs from emv_pin, so every attempt fails: the prompts show the retry
		// count going 2, then 1, before the step returns -1.
		assertEquals(-1, (int) host.run(() -> emv.cardholderVerification(new byte[5], host.handler)));
		assertEquals(Arrays.asList("Please enter your password.", "Invalid password.\nRetry 2 times.",
				"Invalid password.\nRetry 1 times."), host.prompts);
		assertTrue(emv.close());
	}
}
