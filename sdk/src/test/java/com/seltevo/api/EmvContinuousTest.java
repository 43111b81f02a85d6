/*
 * Drives BtEmvL2Device.continuousProcess, which runs the EMV steps in one call, through KeyHost so
 * the PIN prompt reaches the main-looper handler. With two applications on the card, a call with 0
 * returns 2 and leaves the list readable through getAppList. A second call with 2 then runs to the
 * end. With no card, the flow stops at power-up.
 */
package com.seltevo.api;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The EMV flow in one call. */
@RunWith(RobolectricTestRunner.class)
public class EmvContinuousTest {

	@Test
	public void applicationRoundThenWholeFlow() throws Exception {
		// Reuses EmvStepsTest.TRACK2, whose digits before '=' are what getCardNumber returns
		// below.
		TerminalStandIn.scenario("icc=1", "emv_apps=VISA:2,MAESTRO:1", "emv_track2=" + EmvStepsTest.TRACK2,
				"emv_pin=4321", "emv_response=5", "emv_refund=1");
		KeyHost host = new KeyHost();
		BtEmvL2Device emv = new BtEmvL2Device();

		assertEquals(2, (int) host.run(() -> emv.continuousProcess(0, host.handler)));
		byte[] apps = emv.getAppList();
		// 128 bytes hold two 64-byte entries. Here MAESTRO comes first, while in EmvStepsTest
		// makeAppList puts VISA first.
		assertEquals(128, apps.length);
		assertEquals("MAESTRO", EmvStepsTest.label(apps, 0));
		assertEquals("VISA", EmvStepsTest.label(apps, 1));

		assertEquals(0, (int) host.run(() -> emv.continuousProcess(2, host.handler)));
		assertEquals("4761739001010010", emv.getCardNumber());
		assertEquals(BtEmvL2Device.FN_EMVL2_CONTINUOUS_PROCESS, emv.getResponseFn());
		assertEquals(1, emv.getRefundFlag());
		assertEquals(5, emv.getResponseCode());
		assertEquals(Arrays.asList("Please enter your password."), host.prompts);
	}

	@Test
	public void noCardEndsOnPowerUp() throws Exception {
		TerminalStandIn.scenario("icc=0");
		KeyHost host = new KeyHost();
		BtEmvL2Device emv = new BtEmvL2Device();

		// The -1, together with getResponseFn at FN_EMVL2_POWERUP, tells the caller which step
		// stopped the flow.
		assertEquals(-1, (int) host.run(() -> emv.continuousProcess(1, host.handler)));
		assertEquals(BtEmvL2Device.FN_EMVL2_POWERUP, emv.getResponseFn());
		emv.close();
	}
}
