package com.norvetro.classbook.app.util;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

	/** Deletes a file or a folder with everything in it; a missing one is left alone. */
	public static void deleteDirectory(File file) {
		if (file == null || !file.exists())
			return;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteDirectory(child);
		}
		file.delete();
	}
}
