package com.norvetro.classbook.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.norvetro.classbook.app.util.SettingUtil;

/**
 * Started on boot by ServiceRestoreSystemSetting: puts the device's own brightness, rotation and
 * screen timeout back from the setting table, then finishes without showing anything.
 */
public class ActivitySetting extends Activity {
	private static final String TAG = "ActivitySetting";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			SettingUtil.restoreDeviceSetting(ActivitySetting.this);
		} catch (Exception e) {
			Log.e(TAG, "restore device setting: " + e);
		}
		finish();
	}
}
