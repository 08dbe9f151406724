/*
 * Hashes a string with MD5 and returns the digest as hex text.
 */
package com.ralmenix.android.Util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/**
	 * Lower-case 32-character hex MD5 of the UTF-8 bytes.
	 */
	public static String MD5(String s) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking gives 0..255, so byte -1 becomes 255 and prints as ff; %02x pads values
			// below 16, e.g. 10 becomes 0a.
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}
}
