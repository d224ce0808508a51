/*
 * Round-trips a string through CryptUtil.encrypt and CryptUtil.decrypt and checks that the key
 * text does not show in the encrypted form.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.rentanix.adlib.util.CryptUtil;

import org.junit.Test;

/** Job 14: what CryptUtil.encrypt gives, CryptUtil.decrypt turns back. */
public class CryptUtilTest extends SdkTestBase {

	@Test
	public void decryptUndoesEncrypt() {
		// The text mixes query separators with Korean characters, so the round trip must keep
		// multi-byte UTF-8 intact.
		String text = "udid=3f2a-77&key=testkey&이름=광고";
		String sealed = CryptUtil.encrypt(text);

		assertFalse(sealed.contains("testkey"));
		assertEquals(text, CryptUtil.decrypt(sealed));
	}
}
