package com.norvetro.classbook.app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

import com.norvetro.classbook.app.database.DatabaseHelper;

/**
 * The device's screen settings (brightness, auto rotation, screen timeout) and the app's own.
 * While the app is visible its settings apply; the device's are kept in the setting table
 * (device_* rows) and put back when the app leaves the screen. The app's rotation and timeout
 * are the last ones chosen in its settings (app_rotation, app_delay rows), its brightness the
 * app_brightness row (a 0..1 fraction written by MyControlBrightness).
 */
public class SettingUtil {
	/** Screen timeouts in ms, in the order of R.array.setting_timeout_strings. */
	private static final int[] SCREEN_TIMEOUTS = { 15000, 30000, 60000, 120000, 300000, 600000 };

	public static boolean getDeviceAutoRotation(Context context) {
		return getSystem(context, Settings.System.ACCELEROMETER_ROTATION) == 1;
	}

	public static void setDeviceAutoRotation(Context context, boolean autoRotation) {
		putSystem(context, Settings.System.ACCELEROMETER_ROTATION, autoRotation ? 1 : 0);
		saveValue(context, CommonDefine.APP_ROTATION_KEY, autoRotation ? "1" : "0");
	}

	/** Index of the device's screen timeout in R.array.setting_timeout_strings, -1 if none. */
	public static int getScreenTimeout(Context context) {
		int timeout = getSystem(context, Settings.System.SCREEN_OFF_TIMEOUT);
		for (int i = 0; i < SCREEN_TIMEOUTS.length; i++) {
			if (SCREEN_TIMEOUTS[i] == timeout)
				return i;
		}
		return -1;
	}

	public static void setScreenTimeout(Context context, int index) {
		if (index < 0 || index >= SCREEN_TIMEOUTS.length)
			return;
		putSystem(context, Settings.System.SCREEN_OFF_TIMEOUT, SCREEN_TIMEOUTS[index]);
		saveValue(context, CommonDefine.APP_DISPLAY_DELAY, String.valueOf(SCREEN_TIMEOUTS[index]));
	}

	/** Keeps the device's current brightness, rotation and timeout in the setting table. */
	public static void saveDeviceSetting(Context context) {
		saveSystem(context, Settings.System.SCREEN_BRIGHTNESS, CommonDefine.DEVICE_BRIGHTNESS_KEY);
		saveSystem(context, Settings.System.ACCELEROMETER_ROTATION, CommonDefine.DEVICE_ROTATION_KEY);
		saveSystem(context, Settings.System.SCREEN_OFF_TIMEOUT, CommonDefine.DEVICE_DISPLAY_DELAY);
	}

	/** Puts back the device settings that saveDeviceSetting kept. */
	public static void restoreDeviceSetting(Context context) {
		restoreSystem(context, Settings.System.SCREEN_BRIGHTNESS, CommonDefine.DEVICE_BRIGHTNESS_KEY);
		restoreSystem(context, Settings.System.ACCELEROMETER_ROTATION, CommonDefine.DEVICE_ROTATION_KEY);
		restoreSystem(context, Settings.System.SCREEN_OFF_TIMEOUT, CommonDefine.DEVICE_DISPLAY_DELAY);
	}

	/** Applies the app's brightness to the activity window and its rotation and timeout. */
	public static void restoreAppSetting(Context context) {
		String brightness = readValue(context, CommonDefine.APP_BRIGHTNESS_KEY);
		if (context instanceof Activity && brightness.length() > 0) {
			try {
				// the same floor of 21/255 as MyControlBrightness
				float value = Math.min(1f, Math.max(21 / (float) 255, Float.parseFloat(brightness)));
				WindowManager.LayoutParams params = ((Activity) context).getWindow().getAttributes();
				params.screenBrightness = value;
				((Activity) context).getWindow().setAttributes(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		restoreSystem(context, Settings.System.ACCELEROMETER_ROTATION, CommonDefine.APP_ROTATION_KEY);
		restoreSystem(context, Settings.System.SCREEN_OFF_TIMEOUT, CommonDefine.APP_DISPLAY_DELAY);
	}

	private static void saveSystem(Context context, String name, String code) {
		int value = getSystem(context, name);
		if (value != -1)
			saveValue(context, code, String.valueOf(value));
	}

	private static void restoreSystem(Context context, String name, String code) {
		String value = readValue(context, code);
		if (value.length() > 0) {
			try {
				putSystem(context, name, Integer.parseInt(value));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	private static int getSystem(Context context, String name) {
		try {
			return Settings.System.getInt(context.getContentResolver(), name, -1);
		} catch (Exception e) {
			return -1;
		}
	}

	/** Writing needs the WRITE_SETTINGS grant; without it nothing changes. */
	private static void putSystem(Context context, String name, int value) {
		try {
			ContentResolver resolver = context.getContentResolver();
			Settings.System.putInt(resolver, name, value);
		} catch (Exception e) {
			android.util.Log.w("SettingUtil", "can not write " + name + ": " + e);
		}
	}

	private static void saveValue(Context context, String code, String value) {
		DatabaseHelper db = null;
		try {
			db = new DatabaseHelper(context);
			db.updateSettingValue(value, code);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	private static String readValue(Context context, String code) {
		DatabaseHelper db = null;
		try {
			db = new DatabaseHelper(context);
			return db.getValueSeting(code);
		} catch (Exception e) {
			return "";
		} finally {
			if (db != null)
				db.close();
		}
	}
}
