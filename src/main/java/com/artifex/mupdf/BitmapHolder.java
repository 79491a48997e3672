/*
 * Holds one Bitmap reference; the getter and setter share the instance lock, so a thread reading
 * it sees the last value set by another thread.
 */
package com.artifex.mupdf;

import android.graphics.Bitmap;

public class BitmapHolder {

	private Bitmap bm = null;

	public synchronized void setBm(Bitmap bm) {
		this.bm = bm;
	}

	public synchronized Bitmap getBm() {
		return bm;
	}
}
