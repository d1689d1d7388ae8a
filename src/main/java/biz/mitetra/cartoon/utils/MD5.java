/*
 * Hashes a string with MD5 and returns the digest as 32 lower-case hex digits.
 */
package biz.mitetra.cartoon.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {

	private MD5() {
	}

	/** Lower-case hex MD5 digest of the UTF-8 bytes of data. */
	public static String md5(String data) {
		try {
			// A null data argument throws NullPointerException here.
			byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking gives 0 to 255, so byte -1 becomes ff and byte 10 becomes 0a.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 is a required algorithm on every Java platform; the checked exception is
			// rethrown as an unchecked one.
			throw new IllegalStateException(e);
		}
	}
}
