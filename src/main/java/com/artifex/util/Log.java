package com.artifex.util;

/**
 * android.util.Log for messages that may be null (e.g. an exception's getMessage()).
 */
public class Log {

	private static String text(String msg) {
		return msg == null ? "null" : msg;
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, text(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, text(msg));
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, text(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, text(msg));
	}
}
