/*
 * Logs a fixed marker and the incoming extras at verbose level, and does nothing else with the
 * broadcast.
 */
package com.norvetro.classbook.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallAPKReceiver extends BroadcastReceiver {

	private final String TAG="InstallAPKReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "INSTALL APK");
		Log.v(TAG, intent.getExtras().toString());
	}

}
