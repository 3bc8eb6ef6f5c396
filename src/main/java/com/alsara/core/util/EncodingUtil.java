package com.alsara.core.util;

import java.util.Base64;

/**
 * Base64 text to bytes.
 */
public final class EncodingUtil {
	private EncodingUtil() {
	}

	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
