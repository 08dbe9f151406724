// Stand-in for com.jokoin.client.protocol.Base64Util (the vendor client library): standard Base64
// without line breaks.
package com.jokoin.client.protocol;

import java.util.Base64;

public class Base64Util {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Characters outside the Base64 alphabet (such as line breaks) are skipped.
	 */
	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
