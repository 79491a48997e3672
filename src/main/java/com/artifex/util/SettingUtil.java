package com.artifex.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * The app's SettingUtil (rotation, screen timeout, ...) plus the silent mode that this package's
 * setting rows also switch.
 */
public class SettingUtil extends com.norvetro.classbook.app.util.SettingUtil {

	public static boolean isSoundMute(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
	}

	public static void setSoundMute(Context context, boolean mute) {
		try {
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			am.setRingerMode(mute ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
