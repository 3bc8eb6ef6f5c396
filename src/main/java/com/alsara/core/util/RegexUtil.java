package com.alsara.core.util;

/**
 * RegexEscaper under the name some callers use.
 */
public final class RegexUtil {
	private RegexUtil() {
	}

	public static String escape(String text) {
		return RegexEscaper.escape(text);
	}
}
