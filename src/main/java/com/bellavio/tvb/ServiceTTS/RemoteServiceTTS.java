/*
 * Bound service that lets clients over AIDL speak text, stop it and register callbacks, using
 * TTSGoogleSDK as the engine. flagAllowRunning allows one speech at a time. speak waits for the
 * flag, opens a callback broadcast, sends start events, clears the flag and starts the engine.
 * Whether the speech ends by itself through the engine's onDone or is stopped, endSpeech reports
 * to the clients, closes the broadcast and frees the flag. The static countRegisterCallback
 * carries the size of the open broadcast from speak to endSpeech.
 */
package com.bellavio.tvb.ServiceTTS;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.bellavio.tvb.AIDL.IRemoteCallback;
import com.bellavio.tvb.AIDL.IRemoteServiceTTS;
import com.bellavio.tvb.Ivona.RunIvona;
import com.bellavio.tvb.Ivona.TTSGoogleSDK;

public class RemoteServiceTTS extends Service {
	private final static String LOG_TAG = "RemoteServiceTTS";
	/**
	 * True when no speech holds the broadcast; volatile because the engine callback thread sets it
	 * while speak spins on it.
	 */
	private volatile boolean flagAllowRunning = true;
	private TTSGoogleSDK mTtsIvonaSDK;
	private IRemoteServiceTTS iRemoteServiceTTS;
	public TTSGoogleSDK.onCompleteRunTTS onCompleteRunTTSIvona = new TTSGoogleSDK.onCompleteRunTTS() {

		@Override
		public void onComplete() {
			Log.i(LOG_TAG,"vuongtm set flagAllowRunning = true");
			flagAllowRunning = true;
		}

		@Override
		public void resetCountRegisterCallBack() {
			// With the count at -1, sendCallBackToClient sends nothing.
			countRegisterCallback = -1;
		}
	};

	/**
	 * A speech that ends by itself is reported to the clients and frees the flag, as stop does.
	 */
	public RunIvona.onCompleteTTS onCompleteTTSIvona = new RunIvona.onCompleteTTS() {

		@Override
		public void setStatusCompleteTTS() {
			endSpeech(true);
		}

		@Override
		public void setStatusStopTTS() {
		}
	};

	private final RemoteCallbackList<IRemoteCallback> mCallbacks = new RemoteCallbackList<IRemoteCallback>();
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOG_TAG,"oncreate : "+countRegisterCallback);
		// Wiring the callbacks here lets the engine's onDone reach endSpeech(true) through
		// onCompleteTTSIvona.
		mTtsIvonaSDK = new TTSGoogleSDK(getApplicationContext());
		mTtsIvonaSDK.setHandleRemoteCallback(mCallbacks);
		mTtsIvonaSDK.setOnCompleteRunTTS(onCompleteRunTTSIvona);
		mTtsIvonaSDK.setmCompleteTTS(onCompleteTTSIvona);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			Log.d(LOG_TAG,"ondestroy");
			// Unregisters every client first; the engine is stopped through the SDK directly, so
			// no end event is sent.
			mCallbacks.kill();
			if(mTtsIvonaSDK!=null)
				mTtsIvonaSDK.stop();
		} catch (Exception e) {
			Log.d(LOG_TAG,"Loi on destroy trong RemoteServiceTTS" );
		}		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new stub whose methods run on binder threads and call the service's own
		// speak and stop.
		return new IRemoteServiceTTS.Stub() {
			
			/**
			 * Speak TTS
			 */
			@Override
			public void speakTTS(String activeText) throws RemoteException {
				speak(activeText);
			}
			
			/**
			 * Stop TTS
			 */
			@Override
			public void stopTTS() throws RemoteException {
				stop();	
			}
			
			@Override
			public void registerCallback(IRemoteCallback callback)
					throws RemoteException {
				Log.d(LOG_TAG,"registerCallback");
				try {
					// Null callbacks are ignored.
					if(mCallbacks!=null&&callback!=null){
						mCallbacks.register(callback);
					}
				} catch (Exception e) {
					Log.d(LOG_TAG,"error on registerCallback");
				}				
			}
			
			@Override
			public void unregisterCallback(IRemoteCallback callback) throws RemoteException {
				Log.d(LOG_TAG,"unregisterCallback");
				try {
					if(mCallbacks!=null&&callback!=null){
						mCallbacks.unregister(callback);
					}
				} catch (Exception e) {
					Log.d(LOG_TAG,"error on unregistreCallBack");
				}				
			}
		};
	}
	
	/**
	 * -1 means no broadcast is open; otherwise it holds the item count returned by beginBroadcast
	 * in speak.
	 */
	private static int countRegisterCallback=-1;
	
	/**
	 * Speak TTS
	 * @param text
	 */
	public synchronized void speak(String text) {
		// Stopping runs endSpeech(false), which frees the flag so the wait below can end.
		if(mTtsIvonaSDK.isStatus() || !flagAllowRunning){
			stop();
		}
		Log.d(LOG_TAG, "Sart Wait ....");
		// Busy-waits on the binder thread until stop or the speech's end sets the flag back to true.
		while (!flagAllowRunning){}
		Log.d(LOG_TAG, "End Wait ....");
		// The broadcast opened here stays open through the speech and is closed by finishBroadcast
		// in sendCallBackToClient; with two clients the count is 2 and items 0 and 1 get
		// callBackStart.
		countRegisterCallback = mCallbacks.beginBroadcast();
		try {
			sendStartSpeak();
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Error");
			e.printStackTrace();
		}
		Log.i("RemoteSTTS","vuongtm set flagAllowRunning = false");
		// Cleared before the engine starts, so another speak waits until this speech ends or is
		// stopped.
		flagAllowRunning = false;
		mTtsIvonaSDK.speak(text,countRegisterCallback);
		
	}
	
	public void stop(){				
		mTtsIvonaSDK.stop();				
		// Runs even when nothing was speaking; with the count at -1 no client is notified.
		endSpeech(false);
	}	

	/** Tells the clients that the speech ended (true) or was stopped (false), and frees the flag. */
	private void endSpeech(boolean isFinish) {
		try {
			sendCallBackToClient(isFinish);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		countRegisterCallback = -1;
		// Resetting the count first keeps a later end or stop from reusing a closed broadcast.
		flagAllowRunning = true;
	}
	
	@SuppressLint("NewApi")
	public void sendCallBackToClient(boolean isFinish) throws RemoteException{
		Log.i("TTSIvonaSDK", "send To client");
		// The count check ensures a broadcast from speak is open; a count of 0 still closes it.
		if (mCallbacks != null&&countRegisterCallback>=0) {
			for (int i = 0; i < countRegisterCallback; i++) {
				Log.d(LOG_TAG,"Item Main Call Back: "+i);
				mCallbacks.getBroadcastItem(i).receiveFromService(isFinish);
			}
			mCallbacks.finishBroadcast();
		}
	}
	
	public void sendStartSpeak() throws RemoteException {
		// Leaves the broadcast open for the end-of-speech report.
		if (mCallbacks != null&&countRegisterCallback>=0) {
			for (int i = 0; i < countRegisterCallback; i++) {
				Log.d(LOG_TAG,"Item Main Start : "+i);
				mCallbacks.getBroadcastItem(i).callBackStart();
			}
		}
	}
	
	
}
