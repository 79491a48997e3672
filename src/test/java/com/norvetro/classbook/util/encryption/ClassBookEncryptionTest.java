package com.norvetro.classbook.util.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ClassBookEncryptionTest {
	@Test
	public void whatOneInstanceEncryptsAnotherOfTheSameModeDecrypts() throws Exception {
		String plain = "Bài tập trang 12: Phân số";
		String sealed = new ClassBookEncryption(1).encryptString(plain);
		assertFalse(sealed.contains("trang"));
		assertEquals(plain, new ClassBookEncryption(1).decryptString(sealed));
	}
}
