/*
 * Background worker that opens ActivitySetting from the application context for each intent it
 * handles; any failure to start the activity is only printed.
 */
package com.norvetro.classbook.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.norvetro.classbook.app.ActivitySetting;

public class ServiceRestoreSystemSetting extends IntentService {

	public ServiceRestoreSystemSetting() {
		super("ServiceRestoreSystemSetting");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Log.i("ServiceRestoreSystemSetting", "checkonHandleIntent");
		try {
			Intent settingIntent = new Intent(getApplicationContext(),
					ActivitySetting.class);
			// NEW_TASK is required because the start comes from a service context, not from an
			// activity.
			settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(settingIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
