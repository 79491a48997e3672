package com.norvetro.classbook.app.util;

import java.text.Normalizer;

/**
 * Text helpers: ASCII codes from Vietnamese names, name capitalisation, e-mail check.
 */
public class StringU {

	/**
	 * Removes the diacritics (đ becomes d) and joins the remaining letters and digits with "-",
	 * keeping their case: "Kệ sách mới" gives "Ke-sach-moi". Shelf codes are made from the
	 * upper-cased name with this.
	 */
	public static String toUrlFriendly(String s) {
		if (s == null)
			return "";
		String ascii = Normalizer.normalize(s, Normalizer.Form.NFD)
				.replaceAll("\\p{M}+", "").replace('đ', 'd').replace('Đ', 'D');
		return ascii.replaceAll("[^A-Za-z0-9]+", "-").replaceAll("^-+|-+$", "");
	}

	/** "nguyễn  văn an" gives "Nguyễn  Văn An". */
	public static String captializeAllFirstLetter(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		boolean start = true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				start = true;
				sb.append(c);
			} else {
				sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
				start = false;
			}
		}
		return sb.toString();
	}

	/** Only a-z, 0-9, '@' and '.' are allowed (either case of the letters). */
	public static boolean checkValidEmail(String email) {
		return email != null && email.matches("[A-Za-z0-9@.]+");
	}
}
