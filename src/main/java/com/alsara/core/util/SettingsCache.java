package com.alsara.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The server's hash: the 32-character lower-case hex MD5 of a text's UTF-8 bytes. The other names
 * are the same hash as their callers use it (passwords sent with md5="on" are compared with the hash
 * of the stored one).
 */
public final class SettingsCache {
	public String digest(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < hash.length; i++) {
				hex.append(String.format("%02x", hash[i] & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String md5(String text) {
		return digest(text);
	}

	public String hash(String text) {
		return digest(text);
	}

	public String decrypt(String text) {
		return digest(text);
	}

	/**
	 * The hash in upper case, as database passwords are compared.
	 */
	public String encode(String text) {
		return digest(text).toUpperCase();
	}
}
