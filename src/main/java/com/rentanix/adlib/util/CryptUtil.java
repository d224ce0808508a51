/*
 * Encrypts and decrypts strings with Triple DES in CFB8 mode without padding, using a key and IV
 * built from static strings, and carries the ciphertext as URL-safe Base64. Both methods rebuild
 * the key and IV on every call. On null input or any failure they return null, and failures are
 * logged.
 */
package com.rentanix.adlib.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtil {

	private static SecretKey key;
	private static IvParameterSpec iv;
	private static String keyString = "YOUR_24_CHAR_DESEDE_KEY_";
	private static String ivString = "YOUR_IV_";

	public static String encrypt(String str) {
		String res = null;
		try {
			Cipher ecipher = Cipher.getInstance("DESede/CFB8/NoPadding");

			// Each key character is narrowed to its low byte; a shorter keyString leaves the
			// remaining bytes of the 24 zero, and a longer one is cut at 24.
			byte[] keyB = new byte[24];
			for (int i = 0; i < keyString.length() && i < keyB.length; i++) {
				keyB[i] = (byte) keyString.charAt(i);
			}

			key = new SecretKeySpec(keyB, "DESede");
			// DESede needs an 8-byte IV; getBytes uses the default charset, and any other length
			// makes init throw, which the catch turns into null.
			iv = new IvParameterSpec(ivString.getBytes());

			ecipher.init(Cipher.ENCRYPT_MODE, key, iv);

			if (str == null)
				return null;
			byte[] utf8 = str.getBytes("UTF8");

			// CFB8 is a stream mode, so output length equals input length: 5 UTF-8 bytes encrypt
			// to 5 bytes, which Base64 turns into 8 characters. URL_SAFE alone keeps the '='
			// padding and the line wrapping, so a trailing newline is added.
			byte[] enc = ecipher.doFinal(utf8);
			res = new String(Base64.encode(enc, Base64.URL_SAFE), "UTF-8");

		} catch (Exception e) {
			LogUtil.getInstance().privateErrorLog(null,
					"encrypt error : " + e.getMessage());
			return null;
		}
		return res;
	}

	public static String decrypt(String str) {
		String res = null;
		try {
			byte[] keyB = new byte[24];
			for (int i = 0; i < keyString.length() && i < keyB.length; i++) {
				keyB[i] = (byte) keyString.charAt(i);
			}

			key = new SecretKeySpec(keyB, "DESede");
			iv = new IvParameterSpec(ivString.getBytes());
			Cipher dcipher;

			dcipher = Cipher.getInstance("DESede/CFB8/NoPadding");
			dcipher.init(Cipher.DECRYPT_MODE, key, iv);

			if (str == null)
				return null;
			byte[] dec = Base64.decode(str.getBytes(), Base64.URL_SAFE);
			byte[] utf8 = dcipher.doFinal(dec);
			res = new String(utf8, "UTF8");

			LogUtil.getInstance().privateLog(null, "decrypt result:" + res);

		} catch (Exception e) {
			LogUtil.getInstance().privateErrorLog(null,
					"decrypt error : " + e.getMessage());
			return null;
		}
		return res;
	}
}
