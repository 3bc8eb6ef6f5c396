package com.alsara.core.util;

/**
 * Escapes a text so that a regular expression matches it literally.
 */
public final class RegexEscaper {
	private static final String SPECIAL = "\\.[]{}()<>*+-=!?^$|";

	private RegexEscaper() {
	}

	public static String escape(String text) {
		StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (SPECIAL.indexOf(c) >= 0) {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}
}
