/*
 * Pins the API version string and the BtUtils and BtProtocol byte helpers against fixed inputs,
 * with no terminal scenario. The second test builds a request frame and checks its LRC both in
 * place and at an offset.
 */
package com.seltevo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.seltevo.api.common.BtIC7200API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The API version and the byte helpers. */
@RunWith(RobolectricTestRunner.class)
public class ByteHelpersTest {

	@Test
	public void versionAndByteHelpers() {
		assertEquals("1.1.0.6", BtIC7200API.getAPIVersion());

		byte[] hex = new byte[6];
		// Each input byte becomes two uppercase hex digits and a space, so 2 bytes need 6 output
		// bytes: 0x3C, 0xC8 gives "3C C8 ".
		BtUtils.ConvertHexString(hex, new byte[] {0x3C, (byte) 0xC8}, 2);
		assertEquals("3C C8 ", new String(hex));

		byte[] buf = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		// arrayCut(buf, 3, 2) drops the 2 bytes from index 3, the values 3 and 4; the next two
		// lines cut at the start and at the very end.
		assertArrayEquals(new byte[] {0, 1, 2, 5, 6, 7, 8, 9}, BtUtils.arrayCut(buf, 3, 2));
		assertArrayEquals(new byte[] {2, 3, 4, 5, 6, 7, 8, 9}, BtUtils.arrayCut(buf, 0, 2));
		assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7}, BtUtils.arrayCut(buf, 8, 2));

		// The é takes two UTF-8 bytes, so this checks UTF-8 encoding rather than one byte per
		// char.
		assertArrayEquals("é1".getBytes(java.nio.charset.StandardCharsets.UTF_8), BtUtils.stringToBytes("é1"));

		assertEquals(0x7, BtUtils.remapBtkey(0x00));
		assertEquals(0x12, BtUtils.remapBtkey(0x23));
		assertEquals(0x42, BtUtils.remapBtkey(0x13));
		assertEquals(0x00, BtUtils.remapBtkey(0x50));
	}

	@Test
	public void requestFrameCarriesItsLrc() {
		byte[] frame = new byte[16];
		// 3 payload bytes give a 10-byte frame. The assertions read byte 0, a little-endian int of
		// 1000 in bytes 1 to 4, byte 8, and the LRC in the last byte.
		int len = BtProtocol.makeInRequestCont(1000, new byte[] {1, 2, 3}, 3, frame);
		assertEquals(10, len);
		assertEquals(0x0F, frame[0]);
		assertEquals(1000, BtUtils.byteArrayToIntLittleEndian(new byte[] {frame[1], frame[2], frame[3], frame[4]}));
		assertEquals(0x0E, frame[8]);
		// checkLRC over the frame's length gives the value already in its last byte; the
		// three-argument form gives the same when the frame starts at offset 3.
		assertEquals(frame[len - 1], BtProtocol.checkLRC(frame, len));
		byte[] shifted = new byte[len + 3];
		System.arraycopy(frame, 0, shifted, 3, len);
		assertEquals(frame[len - 1], BtProtocol.checkLRC(shifted, 3, len));
	}
}
