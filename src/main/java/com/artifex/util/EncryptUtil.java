/*
 * Converts strings, ints, doubles and booleans to and from encrypted text through a
 * ClassBookEncryption built with argument 1 on each call. Encryption or decryption failures are
 * printed and return null. Numeric decrypts return 0 or 0.0 when the text doesn't parse, and
 * booleans are stored as "1" or "0" without encryption.
 */
package com.artifex.util;

import com.norvetro.classbook.util.encryption.ClassBookEncryption;

/**
 * Encrypt and Decrypt string.
 */
public class EncryptUtil{

	public static String encryptString(String plainText) {
		
		String result = null;
		ClassBookEncryption mEncrypt = new ClassBookEncryption(1);
		try {
			result = mEncrypt.encryptString(plainText);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	public static String decryptString(String encryptedText) {

		String result = null;
		ClassBookEncryption mEncrypt = new ClassBookEncryption(1);
		try {
			result = mEncrypt.decryptString(encryptedText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getEncryptString(String Value) {
		return encryptString(Value);
	}
	public static String getDecryptString(String Value) {
		return decryptString(Value);
	}

	public static int getDecryptInt(String Value) {
		String value = decryptString(Value);
		try {
			// parseInt also throws NumberFormatException on null, so a failed decryption gives 0
			// here too.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String getEncryptInt(int Value) {
		return encryptString(String.valueOf(Value));
	}

	public static double getDecryptDouble(String Value) {
		String value = decryptString(Value);
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}
	public static String getEncryptDouble(double Value) {
		return encryptString(String.valueOf(Value));
	}

	public static boolean getDecryptBoolean(String Value) {
		// Any value other than "1", including null, gives false.
		return "1".equalsIgnoreCase(Value) ? true : false;
	}

	public static String getEncryptBoolean(boolean Value) {
		return Value ? "1" : "0";
	}

}
