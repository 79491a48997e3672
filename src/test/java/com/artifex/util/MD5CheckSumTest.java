/*
 * Checks that MD5CheckSum.getMD5Checksum reads a file by its path and returns the digest as 32
 * lowercase hex characters.
 */
package com.artifex.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MD5CheckSumTest {
	@Test
	public void checksumOfADownloadedFileIsLowercaseHexWithLeadingZeros() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ota.bin");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("abc".getBytes("UTF-8"));
		}
		// The expected value is the MD5 of "abc"; its second byte is 0x01, which must print as
		// "01" for the zero padding to hold.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5CheckSum.getMD5Checksum(file.getPath()));
	}
}
