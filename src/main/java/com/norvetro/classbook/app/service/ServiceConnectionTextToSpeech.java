/*
 * Keeps a direct reference to the ServiceTextToSpeech instance delivered by a local bind, so
 * callers holding this connection can use the service; the system sets it on connect and clears it
 * on disconnect.
 */
package com.norvetro.classbook.app.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class ServiceConnectionTextToSpeech implements ServiceConnection {

	private Context context;
	private final String TAG = "ServiceConnectionTextToSpeech";
	private ServiceTextToSpeech mService;

	public ServiceConnectionTextToSpeech(Context context) {
		this.context = context;
	}

	public void onServiceDisconnected(ComponentName name) {

		Log.d(TAG, "tiench Service is disconnected");
		mService = null;

	}

	public void onServiceConnected(ComponentName name, IBinder service) {

		Log.d(TAG, "tiench Service is connected");
		mService = ((ServiceTextToSpeech.LocalBinder) service)
				.getServerInstance();

	}

	/**
	 * Returns null before onServiceConnected runs and again after a disconnect, so callers must
	 * check before use.
	 */
	public ServiceTextToSpeech getService() {
		return mService;
	}
}
