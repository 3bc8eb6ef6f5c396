package com.alsara.jchat.util;

import com.alsara.core.util.CipherUtil;
import com.alsara.core.util.FileUtil;

/**
 * get GUID via special algorithm
 */
public final class TokenCodec {
	private final byte[] firstKeyData = {}; // placeholder for the compressed key data
	private final byte[] secondKeyData = {}; // placeholder for the compressed key data
	private final byte[] secretKeyData = {}; // placeholder for the compressed key data
	private final CipherUtil cipher;
	private final String key;

	public TokenCodec() {
		this.cipher = new CipherUtil();
		this.cipher.setKey(FileUtil.unzipToString(firstKeyData));
		this.cipher.setSalt(FileUtil.unzipToString(secondKeyData));
		this.key = FileUtil.unzipToString(secretKeyData);
	}

	public final String encrypt(String input) {
		return CipherUtil.encrypt(input, this.key);
	}

	public final String decrypt(String input) {
		String result = null;

		// Any decrypt failure yields an empty string instead of an exception.
		try {
			result = CipherUtil.decrypt(input, this.key);
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	/**
	 * The keyed, salted one-way encoding of the text (a hash of it).
	 */
	public final String encode(String input) {
		return this.cipher.encode(input);
	}

	/**
	 * Needs an encoded string of at least 45 characters or substring throws; the result is always
	 * 36 characters (8-4-4-4-12 plus four dashes), and encoded characters 4 to 16 are never used.
	 */
	public final String formatAsGuid(String source) {
		String encoded = this.cipher.encode(source);
		StringBuffer buffer = new StringBuffer();

		// rearranges slices of the encoded string into the 8-4-4-4-12 layout
		buffer.append(encoded.substring(17, 25));
		buffer.append('-');
		buffer.append(encoded.substring(37, 41));
		buffer.append('-');
		buffer.append(encoded.substring(0, 4));
		buffer.append('-');
		buffer.append(encoded.substring(41, 45));
		buffer.append('-');
		buffer.append(encoded.substring(25, 37));

		return buffer.toString();
	}
}
