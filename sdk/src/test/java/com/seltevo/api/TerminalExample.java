/*
 * Reads the firmware version and serial number, waits up to 3000 ms for a magnetic card, prints a
 * receipt with the card number and a barcode of it, then names the last printed page file. Results
 * are only written to standard output, and the test makes no assertions.
 */
package com.seltevo.api;

import com.seltevo.api.common.BtMsrData;
import com.seltevo.libbarcode.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Example: the calls an app makes against a terminal, here the stand-in that the README command
 * starts with stubs/ic7200/sample.scenario. It prints only what the calls return.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalExample {

	/**
	 * The string stops at the first zero byte or at length, whichever comes first.
	 */
	private static String text(byte[] data, int length) {
		int end = 0;
		while (end < length && data[end] != 0)
			end++;
		return new String(data, 0, end, StandardCharsets.US_ASCII);
	}

	@Test
	public void run() {
		byte[] version = new byte[64];
		BtUtils.getFWVersion(version);
		System.out.println("firmware version: " + text(version, version.length));
		byte[] serial = new byte[32];
		int length = BtUtils.getSerialNo(serial);
		System.out.println("serial number: " + (length < 0 ? "error " + length : text(serial, length)));

		BtMsrDevice msr = new BtMsrDevice();
		BtMsrData track1 = new BtMsrData(), track2 = new BtMsrData(), track3 = new BtMsrData();
		msr.open();
		int read = msr.read(track1, track2, track3, 3000);
		msr.close();
		System.out.println("card read: " + read);
		String pan = "";
		if (read == BtMsrDevice.MSCARD_SUCCESS) {
			System.out.println("track 1: " + text(track1.track_data, track1.track_size));
			System.out.println("track 2: " + text(track2.track_data, track2.track_size));
			String track = text(track2.track_data, track2.track_size);
			// Keeps the digits before the first '=' after an optional leading ';', so ";123=456"
			// gives "123". If the track does not match the pattern, replaceAll leaves the whole
			// track text.
			pan = track.replaceAll("^;?([0-9]+)=.*$", "$1");
		}

		BtPrnDevice printer = new BtPrnDevice();
		printer.open();
		printer.writeBuffer(0, 0, "IC7200 receipt", BtPrnDevice.PRT_STRING_OPTION_BOLD);
		printer.writeBuffer(0, 4, "Card " + pan, BtPrnDevice.PRT_STRING_OPTION_NORMAL);
		// When no card was read, pan stays empty: the receipt prints "Card " and no barcode.
		if (!pan.isEmpty())
			printer.writeBarcode(16, 8, pan, BarcodeFormat.CODE_128, 352, 64);
		int printed = printer.start();
		printer.close();
		System.out.println("print: " + (printed == BtPrnDevice.PRT_SUCCESS ? "done" : "error " + printed));

		String dir = System.getProperty("print.dir");
		// Without the print.dir property, no page is named; otherwise the page reported is the
		// last file name in sort order.
		File[] pages = dir == null ? null : new File(dir).listFiles((d, n) -> n.endsWith(".pbm"));
		if (pages != null && pages.length > 0) {
			Arrays.sort(pages);
			System.out.println("printed page: " + pages[pages.length - 1]);
		}
	}
}
