package com.artifex.mupdf;

/**
 * The outline state of the open document; MuPDFActivity drops it (set(null)) when a new file is
 * opened.
 */
public class OutlineActivityData {
	private static OutlineActivityData singleton;

	public static void set(OutlineActivityData data) {
		singleton = data;
	}
}
