/*
 * Runs BtAuth's four-step exchange against TerminalStandIn: authRequest fills a 24-byte challenge,
 * getAuthKey derives the answer key from it, authResponse sends the key back and authClose ends
 * the session. The second test shows that an answer before any request is refused and that a
 * single flipped bit in the key fails.
 */
package com.seltevo.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Authentication with the key the SDK shares with the terminal. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

	@Test
	public void answersTheChallenge() {
		TerminalStandIn.scenario();
		BtAuth auth = new BtAuth();
		byte[] challenge = new byte[24];
		byte[] key = new byte[24];

		assertEquals(BtAuth.AUTH_SUCCESS, auth.authRequest(challenge));
		assertEquals(BtAuth.AUTH_SUCCESS, auth.getAuthKey(challenge, key));
		assertEquals(BtAuth.AUTH_SUCCESS, auth.authResponse(key));
		assertEquals(BtAuth.AUTH_SUCCESS, auth.authClose());
	}

	@Test
	public void refusesAWrongKeyAndAnAnswerBeforeARequest() {
		TerminalStandIn.scenario();
		assertEquals(BtAuth.AUTH_NOT_OPENED, new BtAuth().authResponse(new byte[24]));

		BtAuth auth = new BtAuth();
		byte[] challenge = new byte[24];
		byte[] key = new byte[24];
		assertEquals(BtAuth.AUTH_SUCCESS, auth.authRequest(challenge));
		auth.getAuthKey(challenge, key);
		// Flipping the low bit of the last byte is the smallest possible change; it still gives
		// AUTH_FAIL, and the session still closes with AUTH_SUCCESS.
		key[23] ^= 1;
		assertEquals(BtAuth.AUTH_FAIL, auth.authResponse(key));
		assertEquals(BtAuth.AUTH_SUCCESS, auth.authClose());
	}
}
