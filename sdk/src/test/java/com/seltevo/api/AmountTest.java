/*
 * Checks that BtEmvL2Device.getTotalAmount passes the terminal an amount, either typed on keys fed
 * through TerminalStandIn or given as a string or a long. taken() reads the amount file from
 * TerminalStandIn.dir() and deletes it, so each check sees only the latest amount.
 */
package com.seltevo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The amount, typed on the terminal keypad or given by the caller. */
@RunWith(RobolectricTestRunner.class)
public class AmountTest {

	// The amount the terminal took (its scenario's amount_file), read once.
	static String taken() throws Exception {
		File f = new File(TerminalStandIn.dir(), "amount");
		String s = new String(Files.readAllBytes(f.toPath()), "US-ASCII");
		// Deleting after reading keeps a later assertion from passing on a stale amount.
		f.delete();
		return s;
	}

	@Test
	public void typedOnTheKeypad() throws Exception {
		TerminalStandIn.scenario("amount_file=amount");
		KeyHost host = new KeyHost();
		BtEmvL2Device emv = new BtEmvL2Device();
		assertEquals(0, emv.open());

		// The keys are queued before the call; host.run makes the call on a worker while the main
		// looper delivers the prompt to host.handler.
		TerminalStandIn.keys(1, 5, 10, 17, 0x13);
		assertEquals(0, (int) host.run(() -> emv.getTotalAmount(host.handler)));
		assertEquals("150", taken());
		assertEquals(Arrays.asList("Please enter your amount."), host.prompts);

		// a first 0 is refused
		TerminalStandIn.keys(0, 7, 0x13);
		assertEquals(0, (int) host.run(() -> emv.getTotalAmount(host.handler)));
		assertEquals("7", taken());
		assertTrue(emv.close());
	}

	@Test
	public void givenAsTextOrNumber() throws Exception {
		TerminalStandIn.scenario("amount_file=amount");
		// No open() in this test: the text and long forms return 0 on a device that was never
		// opened.
		BtEmvL2Device emv = new BtEmvL2Device();

		assertEquals(0, emv.getTotalAmount("1500"));
		assertEquals("1500", taken());
		assertEquals(0, emv.getTotalAmount(1500L));
		assertEquals("1500", taken());
		// A non-digit character makes the call return -1.
		assertEquals(-1, emv.getTotalAmount("15a0"));
		assertTrue(emv.close());
	}
}
