/*
 * Computes the MD5 digest of a file, read in 1 KB blocks, and formats it as lowercase hex. Both
 * methods are synchronized on the class.
 */
package com.artifex.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5CheckSum {

	public static synchronized byte[] createChecksum(String name) throws Exception {
		InputStream fis;
		fis = new FileInputStream(name);
		byte[] buffer = new byte[1024];
		MessageDigest complete;
		complete = MessageDigest.getInstance("MD5");
		int numRead;
		try {
			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
		} finally {
			fis.close();
		}
		
		return complete.digest();
	}

	public synchronized static String getMD5Checksum(String filename) throws Exception {
		byte[] b = createChecksum(filename);
		String result = "";
		
		for (int i=0; i < b.length; i++) {
			// Adding 0x100 forces three hex digits, and dropping the first leaves a zero-padded
			// pair; e.g. 0x0a becomes "10a" and then "0a".
			result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		return result;
	}

	}
