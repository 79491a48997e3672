package com.norvetro.classbook.util.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the text fields of the book data (quiz database, encrypted models).
 * The key is derived from the mode, so every instance of one mode reads what another wrote:
 * AES over the UTF-8 text, carried as Base64 text.
 */
public class ClassBookEncryption {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private final SecretKeySpec key;

	public ClassBookEncryption(int mode) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(
					("classbook-data-" + mode).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		key = new SecretKeySpec(digest, "AES");
	}

	public String encryptString(String plainText) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] out = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public String decryptString(String encryptedText) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] out = cipher.doFinal(Base64.decode(encryptedText.trim(), Base64.DEFAULT));
		return new String(out, StandardCharsets.UTF_8);
	}
}
