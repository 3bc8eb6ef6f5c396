package com.alsara.core.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Text encryption with a text key: AES over the UTF-8 bytes, keyed by the MD5 of the key text, as
 * Base64. Also a keyed, salted one-way encoding.
 */
public final class CipherUtil {
	private String key = "";
	private String salt = "";

	public void setKey(String key) {
		this.key = key;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	/**
	 * The 64 hex digits of the SHA-256 of key, source and salt.
	 */
	public String encode(String source) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((key + source + salt).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < hash.length; i++) {
				hex.append(String.format("%02x", hash[i] & 0xff));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encrypt(String input, String key) {
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(input.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Throws when the input was not made by encrypt with the same key.
	 */
	public static String decrypt(String input, String key) throws GeneralSecurityException {
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(input)), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
		return cipher;
	}
}
