/*
 * Provides file-system helpers. One deletes recursively, emptying a folder depth first before
 * removing the folder itself. The other wraps mkdirs so that failure surfaces as an IOException.
 */
package com.meldevex.android.util;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public class IOUtil {

	/**
	 * Removes the file, or the folder with everything in it. A missing path changes nothing.
	 */
	public static void delete(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// listFiles returns null on an I/O error or when the folder cannot be listed; the loop
			// is then skipped.
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * Creates the folder and its parents. An existing folder is fine.
	 * 
	 * @throws IOException if the folder does not exist afterwards
	 */
	public static void makeDirs(File dir) throws IOException {
		// mkdirs also returns false when the folder already exists, so isDirectory makes the final
		// decision.
		if (!dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("Cannot create directory " + dir);
		}
	}
}
