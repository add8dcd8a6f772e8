package com.selsarex.inapppay.util;

/**
 * Base64 text of bytes, as the store's developer payload carries it.
 */
public class Base64 {

	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
