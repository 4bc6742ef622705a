package com.brivolix.android_ebay.util;

import java.util.Base64;

/**
 * Base64 for the encrypted request body: standard alphabet, no line breaks, so the text is plain
 * ASCII that can go into a POST body or (URL-encoded) into a query parameter.
 */
public class B64 {

	public static String encodeBytes(byte[] source) {
		return Base64.getEncoder().encodeToString(source);
	}

	// The MIME decoder skips line breaks and other characters outside the alphabet.
	public static byte[] decode(String s) {
		return Base64.getMimeDecoder().decode(s);
	}
}
