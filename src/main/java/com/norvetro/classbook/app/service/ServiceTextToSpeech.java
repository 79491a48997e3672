/*
 * Bound service that owns one TTSGoogleSDK, built in onCreate. LocalBinder hands the service
 * object itself to in-process clients, so the SDK is reached as getServerInstance, then
 * getTTSGoogleSDK.
 */
package com.norvetro.classbook.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.bellavio.tvb.Ivona.TTSGoogleSDK;

public class ServiceTextToSpeech extends Service {

	private final String TAG = "ServiceTextToSpeech";
	private IBinder mBinder;
	private TTSGoogleSDK mTTSGoogleSDK;

	public ServiceTextToSpeech() {
		mBinder = new LocalBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class LocalBinder extends Binder {

		public ServiceTextToSpeech getServerInstance() {
			return ServiceTextToSpeech.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "tiench onCreat service tts");
		mTTSGoogleSDK = new TTSGoogleSDK(getApplicationContext());
	}

	/**
	 * Null until onCreate has run.
	 */
	public TTSGoogleSDK getTTSGoogleSDK() {
		return mTTSGoogleSDK;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A plain start does no work, and the system does not recreate the service for it after
		// the process is killed.
		return START_NOT_STICKY;
	}

}
