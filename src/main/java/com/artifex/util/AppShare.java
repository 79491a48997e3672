/*
 * Keeps one boolean, dictionary mode, in a private preferences file; when it has never been saved
 * it reads as false.
 */
package com.artifex.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reader's own preferences: whether dictionary mode is on.
 */
public class AppShare {
	private static final String PREFS_NAME = "reader_share";
	private static final String KEY_DIC_MODE = "dic_mode";
	private SharedPreferences mPreferences;

	public AppShare(Context context) {
		mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void saveDicMode(boolean dicMode) {
		// apply() writes to disk in the background, but getDicMode sees the new value at once.
		mPreferences.edit().putBoolean(KEY_DIC_MODE, dicMode).apply();
	}

	public boolean getDicMode() {
		return mPreferences.getBoolean(KEY_DIC_MODE, false);
	}
}
