package com.artifex.util;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.InputStream;

/**
 * Reads one entry of a book's zip. The zip may be encrypted, with the same password as the
 * reader's other zip reads (ClickableLayer, ActivityAddition).
 */
public class ZipHelper {

	/**
	 * Returns null when the zip or the entry is missing or cannot be opened.
	 */
	public static InputStream getDataFromZippedFile(String zipPath, String entryName) {
		try {
			ZipFile zipFile = new ZipFile(zipPath);
			if (!zipFile.isValidZipFile())
				return null;
			if (zipFile.isEncrypted()) {
				zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
			}
			FileHeader fileHeader = zipFile.getFileHeader(entryName);
			if (fileHeader == null)
				return null;
			return zipFile.getInputStream(fileHeader);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
