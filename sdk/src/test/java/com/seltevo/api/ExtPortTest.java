/*
 * Exercises BtExtPort, whose open() returns a port object, against TerminalStandIn, which echoes
 * what is written. The first test writes PING and polls Read until four bytes are back. The second
 * covers a failed open, one shared instance for opens with a baud rate, and repeated close.
 */
package com.seltevo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The external port, which the terminal stand-in echoes. */
@RunWith(RobolectricTestRunner.class)
public class ExtPortTest {

	@Test
	public void writeThenReadEcho() throws InterruptedException {
		TerminalStandIn.scenario();
		BtExtPort port = new BtExtPort().open();
		StringBuilder got = new StringBuilder();
		try {
			assertEquals(1, port.Write("PING".getBytes(StandardCharsets.US_ASCII), 0, 4));
			byte[] buf = new byte[16];
			// Polls at most 200 times with a 10 ms sleep, about 2 s, since the echo may come back
			// over several reads.
			for (int i = 0; i < 200 && got.length() < 4; i++) {
				int n = port.Read(buf);
				got.append(new String(buf, 0, n, StandardCharsets.US_ASCII));
				Thread.sleep(10);
			}
		} finally {
			// In finally, so close still runs when a write or read assertion fails.
			assertEquals(0, port.close());
		}
		assertEquals("PING", got.toString());
	}

	/** A failed open keeps nothing; opens with a baud rate share one port. Write gives -1 with no stream. */
	@Test
	public void failedOpenThenSharedOpens() {
		TerminalStandIn.scenario();
		BtExtPort[] failed = new BtExtPort[1];
		// The open inside withoutLink fails. The one-element array carries the returned object out
		// of the lambda.
		TerminalStandIn.withoutLink("/dev/ttyHSL0", () -> failed[0] = new BtExtPort().open());
		assertEquals(-1, failed[0].Write(new byte[0], 0, 0));
		BtExtPort port = new BtExtPort().open(115200);
		assertSame(port, new BtExtPort().open(115200));
		assertEquals(1, port.Write(new byte[0], 0, 0));
		// A second close returns 0, as does closing the port whose open failed.
		assertEquals(0, port.close());
		assertEquals(0, port.close());
		assertEquals(0, failed[0].close());
	}
}
