package com.seltevo.api;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job T14: the external port, which the terminal stand-in echoes. */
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
			for (int i = 0; i < 200 && got.length() < 4; i++) {
				int n = port.Read(buf);
				got.append(new String(buf, 0, n, StandardCharsets.US_ASCII));
				Thread.sleep(10);
			}
		} finally {
			assertEquals(0, port.close());
		}
		assertEquals("PING", got.toString());
	}
}
