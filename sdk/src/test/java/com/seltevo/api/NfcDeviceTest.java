/*
 * Drives BtNfcDevice against a scenario written by TerminalStandIn, which sets the card type and
 * the reply for each application number. The first test runs the calls in the order the device
 * needs: open, detect, exchangeData, then close. It checks that the reply lands in apdu.response
 * with resLength set. The second test covers calls made before open, an application number with no
 * data, and a corrupted reply that follows a key press.
 */
package com.seltevo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.seltevo.api.BtNfcDevice.NfcType;
import com.seltevo.api.common.BtNfcApdu;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contactless reader through the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NfcDeviceTest {
	/**
	 * Holds the same bytes as the nfc_app.2 scenario value, so an exchange on application 2 must
	 * copy exactly these eight bytes.
	 */
	static final byte[] ANSWER = { 0x6F, 0x04, (byte) 0x84, 0x02, 0x3F, 0x00, (byte) 0x90, 0x00 };

	@Test
	public void detectsTheCardAndExchangesData() {
		TerminalStandIn.scenario("nfc_type=" + NfcType.NFC_TYPE_A, "nfc_app.2=6F 04 84 02 3F 00 90 00");
		BtNfcDevice nfc = new BtNfcDevice();
		BtNfcApdu apdu = new BtNfcApdu();
		assertEquals(BtNfcDevice.NFC_SUCCESS, nfc.open());
		try {
			int type = nfc.detect();
			assertEquals(NfcType.NFC_TYPE_A, type);
			// The readable form is the constant's name followed by its numeric value in
			// parentheses.
			assertEquals("NFC_TYPE_A ( 12289 )", nfc.getStringNfcType(type));
			assertEquals(BtNfcDevice.NFC_SUCCESS, nfc.exchangeData(type, 2, apdu));
			assertEquals(ANSWER.length, apdu.resLength);
			assertArrayEquals(ANSWER, Arrays.copyOf(apdu.response, apdu.resLength));
		} finally {
			// close runs in finally so the device is released even when an assertion above fails,
			// which leaves it free for the next test to open.
			assertEquals(BtNfcDevice.NFC_SUCCESS, nfc.close());
		}
	}

	@Test
	public void notOpenedOrNoDataFails() throws InterruptedException {
		TerminalStandIn.scenario("nfc_type=" + NfcType.NFC_TYPE_A);
		BtNfcDevice nfc = new BtNfcDevice();
		BtNfcApdu apdu = new BtNfcApdu();
		assertEquals(BtNfcDevice.NFC_ERR_NOT_OPENED, nfc.detect());
		assertEquals(BtNfcDevice.NFC_ERR_NOT_OPENED, nfc.exchangeData(NfcType.NFC_TYPE_A, 2, apdu));

		// An application the card has no data for: the error passes through, apdu stays empty.
		assertEquals(BtNfcDevice.NFC_SUCCESS, nfc.open());
		try {
			// Application 7 has no nfc_app entry in the scenario, so the exchange error is
			// returned and resLength stays 0.
			assertEquals(BtNfcDevice.NFC_ERR_EXCHANGE, nfc.exchangeData(NfcType.NFC_TYPE_A, 7, apdu));
			assertEquals(0, apdu.resLength);

			// A key comes before an exchange reply that is lost (bad LRC of 0x1F44): it fails.
			TerminalStandIn.scenario("nfc_type=" + NfcType.NFC_TYPE_A, "nfc_app.2=9000", "bad_lrc=" + 0x1F44);
			TerminalStandIn.keys(5);
			// The 100 ms pause lets the key frame reach the device before the exchange starts.
			Thread.sleep(100);
			assertEquals(BtNfcDevice.NFC_ERR_FAIL, nfc.exchangeData(NfcType.NFC_TYPE_A, 2, apdu));
		} finally {
			nfc.close();
		}
	}
}
