package com.alsara.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Password hashes for web server password files ("{SHA}" and the Base64 SHA-1).
 */
public final class PasswordUtil {
	private PasswordUtil() {
	}

	public static String encrypt(String password) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8));
			return "{SHA}" + Base64.getEncoder().encodeToString(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
