package com.alsara.core.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * A random text key and the CipherUtil encryption under it.
 */
public final class TextCipher {
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private String key = "";

	public void generateKey(int length) {
		SecureRandom random = new SecureRandom();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) {
			text.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		this.key = text.toString();
	}

	public String getKey() {
		return key;
	}

	public static String encrypt(String data, String key) {
		return CipherUtil.encrypt(data, key);
	}

	public static String decrypt(String data, String key) throws GeneralSecurityException {
		return CipherUtil.decrypt(data, key);
	}
}
