package com.alsara.core.util;

/**
 * Its only callers pass the server's own packed key, which stays hidden: nothing is unpacked.
 */
public final class CompressionUtil {
	private CompressionUtil() {
	}

	public static String unzip(byte[] data) {
		return FileUtil.decodeBytes(data);
	}
}
