package com.alsara.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies, deletes, reads and writes files and folders. Failures throw IOException.
 */
public final class FileUtil2 {
	private FileUtil2() {
	}

	public static void copyFile(String from, String to) throws IOException {
		Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies the file if it is there; a missing one is left out.
	 */
	public static void copy(String from, String to) throws IOException {
		if (new File(from).exists()) {
			copyFile(from, to);
		}
	}

	/**
	 * Copies the folder and everything in it; the target folder is created when missing.
	 */
	public static void copyDirectory(String from, String to) throws IOException {
		File target = new File(to);
		if (!target.isDirectory() && !target.mkdirs()) {
			throw new IOException("cannot create " + to);
		}
		File[] files = new File(from).listFiles();
		if (files == null) {
			throw new IOException("no folder " + from);
		}
		for (int i = 0; i < files.length; i++) {
			String dest = to + File.separator + files[i].getName();
			if (files[i].isDirectory()) {
				copyDirectory(files[i].getPath(), dest);
			} else {
				copyFile(files[i].getPath(), dest);
			}
		}
	}

	public static void deleteFile(String path) throws IOException {
		Files.deleteIfExists(new File(path).toPath());
	}

	public static void delete(String path) throws IOException {
		deleteFile(path);
	}

	public static void removeFile(String path) throws IOException {
		deleteFile(path);
	}

	/**
	 * Deletes the folder and everything in it.
	 */
	public static void deleteDirectory(String path) throws IOException {
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				deleteDirectory(files[i].getPath());
			}
		}
		deleteFile(path);
	}

	public static void removeFolder(String path) throws IOException {
		deleteDirectory(path);
	}

	/**
	 * The file's UTF-8 text; without keepLineBreaks its lines are joined with nothing between them.
	 */
	public static String readText(File file, boolean keepLineBreaks) throws IOException {
		StringBuilder text = new StringBuilder();
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line);
				if (keepLineBreaks) {
					text.append('\n');
				}
			}
		}
		return text.toString();
	}

	public static void writeText(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
