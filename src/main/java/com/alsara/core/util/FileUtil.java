package com.alsara.core.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

/**
 * File and byte helpers.
 */
public final class FileUtil {
	private FileUtil() {
	}

	/**
	 * The server's own encoded texts stay hidden: nothing is decoded and the text is empty.
	 */
	public static String decodeBytes(byte[] data) {
		return "";
	}

	public static String decode(byte[] data) {
		return decodeBytes(data);
	}

	public static String unzipToString(byte[] data) {
		return decodeBytes(data);
	}

	/**
	 * Compresses the bytes in the zlib format that compressed replies use.
	 */
	public static byte[] encodeBytes(byte[] data) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
			out.write(data);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * The file's UTF-8 text, or an empty string when it cannot be read.
	 */
	public static String readText(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The path with the platform's separators; a relative path or a bare name stays relative.
	 */
	public static String toFullPath(String path) {
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	public static String resolvePath(String path) {
		return toFullPath(path);
	}
}
