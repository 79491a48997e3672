/*
 * Drives Android's TextToSpeech engine for one app and reports progress outward. The constructor
 * calls Init, which builds the engine and registers a progress listener. That listener's onDone
 * forwards to the RunIvona.onCompleteTTS set through setmCompleteTTS. speak(String,int) marks the
 * instance busy and records how many clients the caller's broadcast covers. sendCallBackToClient
 * then uses that count on the RemoteCallbackList given to setHandleRemoteCallback. remoteRunTTS_
 * uses the busy flag, the last position and the repeat flag to choose whether a request starts,
 * restarts or stops speech. Private helpers turn a voice library file name into a voice name and a
 * voice database path.
 */
package com.bellavio.tvb.Ivona;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.ivosoftware.jivonatts.JIvonaInstance;
import com.ivosoftware.jivonatts.JIvonaVoice;
import com.bellavio.tvb.AIDL.IRemoteCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TTSGoogleSDK {
	private static final String TAG = "TTSGoogleSDK";

	private JIvonaInstance mJIvonaInstance = null;
	private JIvonaVoice mJIvonaVoice = null;
	private Context mContext;
	private AudioTrack mAudioTrack;
	/**
	 * Group 1 captures the lowercase-and-underscore voice name, so a file named
	 * "libvoice_en_us_joey.so" yields "en_us_joey".
	 */
	private Pattern libvoicePattern = Pattern.compile("^.*libvoice_([a-z_]+).so$");
	private String VOXDB_DIR;
	/**
	 * Set true by speak(String,int); remoteRunTTS_ reads it to decide whether speech must be
	 * stopped before the next request.
	 */
	private boolean status = false;
	/**
	 * Last position handled by remoteRunTTS_; -1 until the first call, so a first call with any
	 * non-negative position takes the different-position branch.
	 */
	private int positionTTS = -1;
	private boolean repeatTTS = false;
	private RemoteCallbackList<IRemoteCallback> mCallback = null;

	private RunIvona.onCompleteTTS mCompleteTTS;
	/**
	 * destroy spins while this is true; this class never sets it, so another thread must clear it
	 * for destroy to proceed.
	 */
	public static volatile boolean mDestroyed;

	private TextToSpeech mTextToSpeech;

	private onCompleteRunTTS mCompleteRunTTS;

	public RunIvona.onCompleteTTS getmCompleteTTS() {
		return mCompleteTTS;
	}

	public void setmCompleteTTS(RunIvona.onCompleteTTS mCompleteTTS) {
		this.mCompleteTTS = mCompleteTTS;
	}

	public TextToSpeech getmTextToSpeech() {
		return mTextToSpeech;
	}

	public void setmTextToSpeech(TextToSpeech mTextToSpeech) {
		this.mTextToSpeech = mTextToSpeech;
	}

	public boolean isRepeatTTS() {
		return repeatTTS;
	}

	public void setHandleRemoteCallback(RemoteCallbackList<IRemoteCallback> callback) {
		this.mCallback = callback;
	}

	public void setRepeatTTS(boolean repeatTTS) {
		this.repeatTTS = repeatTTS;
	}

	public int getPositionTTS() {
		return positionTTS;
	}

	public void setPositionTTS(int positionTTS) {
		this.positionTTS = positionTTS;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	// Constructor
	public TTSGoogleSDK(Context context) {
		this.mContext = context;
		Init();
	}

	public void setOnCompleteRunTTS(onCompleteRunTTS callback) {
		this.mCompleteRunTTS = callback;
	}

	public JIvonaInstance getmJIvonaInstance() {
		return mJIvonaInstance;
	}

	public void setmJIvonaInstance(JIvonaInstance mJIvonaInstance) {
		this.mJIvonaInstance = mJIvonaInstance;
	}

	public JIvonaVoice getmJIvonaVoice() {
		return mJIvonaVoice;
	}

	public void setmJIvonaVoice(JIvonaVoice mJIvonaVoice) {
		this.mJIvonaVoice = mJIvonaVoice;
	}

	public AudioTrack getmAudioTrack() {
		return mAudioTrack;
	}

	public void setmAudioTrack(AudioTrack mAudioTrack) {
		this.mAudioTrack = mAudioTrack;
	}
	
	
	
	/**
	 * On API 15 and up, onDone reaches mCompleteTTS, which must be set before any utterance ends;
	 * the listener used on older APIs does nothing.
	 */
	private void setTtsListener() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			int listenerResult = mTextToSpeech
					.setOnUtteranceProgressListener(new UtteranceProgressListener() {
						@Override
						public void onDone(String utteranceId) {
							Log.d(TAG,"vuongtm onDone");
							mCompleteTTS.setStatusCompleteTTS();
						}

						@Override
						public void onError(String utteranceId) {
							Log.d(TAG,"vuongtm Speak Error");
						}

						@Override
						public void onStart(String utteranceId) {
						}
					});
			if (listenerResult != TextToSpeech.SUCCESS) {
				Log.e(TAG, "failed to add utterance progress listener");
			}
		} else {
			int listenerResult = mTextToSpeech
					.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
						@Override
						public void onUtteranceCompleted(String utteranceId) {
						}
					});
			if (listenerResult != TextToSpeech.SUCCESS) {
				Log.e(TAG, "failed to add utterance completed listener");
			}
		}
	}

	public void Init() {
		Log.i(TAG, "vuongtm starting TTS Service");
		// onInit runs asynchronously, so setTtsListener below runs before the engine reports
		// ready; the UK locale is applied only when initialisation did not fail.
		mTextToSpeech = new TextToSpeech(mContext,
				new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status != TextToSpeech.ERROR) {
							mTextToSpeech.setLanguage(Locale.UK);
							
							Log.i(TAG, "vuongtm started TTS Service");
						}
					}
				});
		setTtsListener();
	}

	@SuppressWarnings("deprecation")
	private AudioTrack createAudioTrack(int sampleRateInHz) {
		int bufferSize;
		// The buffer is three times the minimum for 16-bit mono PCM at the given rate, in
		// streaming mode.
		bufferSize = 3 * AudioTrack.getMinBufferSize(sampleRateInHz,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize, AudioTrack.MODE_STREAM);
	}

	// finds the voice library in the application lib directory
	private String findLibvoice() throws FileNotFoundException {
		File f = new File("/data/data/com.bellavio.tvb.classbook/lib/");
		// list returns null when the directory is missing or unreadable, which becomes
		// FileNotFoundException; the first matching name in listing order wins.
		String[] files = f.list();
		if (files == null) {
			throw new FileNotFoundException();
		}
		for (String file : files) {
			if (libvoicePattern.matcher(file).matches()) {
				return f.getPath() + File.separator + file;
			}
		}
		throw new FileNotFoundException();
	}

	private String getVoiceName(String libraryFile) {
		Matcher matcher = libvoicePattern.matcher(libraryFile);
		if (!matcher.matches())
			return null;
		return matcher.group(1);
	}

	private String getVoxdbForLibvoice(String libraryFile) {
		String voiceName = getVoiceName(libraryFile);
		// Recomputed on every call from the external storage root; voice "en_us_joey" gives the
		// path ending "TVB/ivona/vox_en_us_joey22v", and both branches below build the same form.
		VOXDB_DIR = Environment.getExternalStorageDirectory()+ File.separator + "TVB/ivona/";
		if (null == voiceName)
			return null;
		if (voiceName.equals("en_us_joey")) {
			return VOXDB_DIR + "vox_" + voiceName + "22v";
		}
		return VOXDB_DIR + "vox_" + voiceName + "22v";
	}

	/**
	 * speak TTS remote; the same position while speaking stops it,
	 * and speaks again only if repeat is set
	 * @param active
	 * @param i
	 * @return true if the request succeeded; false otherwise.
	 */
	public boolean remoteRunTTS_(String active, int i) {
		// Cases: a new position stops any busy speech, sleeps, then speaks; the same position
		// while busy stops and speaks again only when repeatTTS is set; when idle it just speaks.
		// The position is recorded only if no exception escapes. This local shadows the status
		// field.
		boolean status = false;
		try {
			// stop if target running
			if (getPositionTTS() != i) {
				if (isStatus()) {
					stop();
					Thread.sleep(CommonDefine.TIME_SLEEP_TTS);
					status = speak(active, i + "");
				} else {
					status = speak(active, i + "");
				}
			} else {
				if (isStatus()) {
					status = stop();
					if (repeatTTS)
						status = speak(active, i + "");
				} else {
					status = speak(active, i + "");
				}
			}
			setPositionTTS(i);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return status;
	}

	/**
	 * speak TTS remote
	 * @param text
	 * @param intent utterance id
	 * @return true if speaking was started; false otherwise.
	 */
	@SuppressWarnings("deprecation")
	public boolean speak(String text, String intent) {
		try {
			// Any current utterance is cut off and 100 ms allowed to pass before the new one is
			// queued with QUEUE_FLUSH.
			stopAll();
			Thread.sleep(100);
			
			HashMap<String, String> map = new HashMap<String, String>();
			// The position string is the utterance id, so position 3 becomes "3"; true only means
			// no exception was thrown, as the engine's return code is not checked.
			map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, intent);
			mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, map);
		} catch (Exception e) {
			Log.e(TAG, "vuongtm tts error" + e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Speak TTS
	 * @param text
	 * @param countRegisterCallback
	 * @return true if speaking was started; false otherwise.
	 */
	private int countRegisterCallback;
	@SuppressWarnings("deprecation")
	public boolean speak(String text, int countRegisterCallback) {
		try {
			// Busy is set and repeat cleared before speaking, so remoteRunTTS_ sees this utterance
			// as active; the utterance id is always "text".
			setStatus(true);
			this.repeatTTS = false;
			HashMap<String,String> myHashAlarm=new HashMap<String, String>();
	        myHashAlarm.put( TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "text");
			
			mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH,myHashAlarm);
			// Stored only after speak returns without throwing.
			this.countRegisterCallback = countRegisterCallback;
		} catch (Exception e) {
			
			Log.i(TAG,"just print 1"+e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Stop TTS
	 * @return true if the engine exists and was stopped; false otherwise.
	 */
	public boolean stop() {
		// True whenever the engine exists, even if nothing was speaking.
		boolean status = false;
		try {
			Log.d(TAG, "vuongtm start stop");
			if (mTextToSpeech != null) {
				Log.d(TAG, "vuongtm do stopping");
				stopAll();
				status = true;
			}
		} catch (Exception e) {
			Log.i(TAG, "vuongtm stop" + e.getMessage());
			status = false;
		}
		return status;
	}
	
	/**
	 * Stop TTS
	 */
	public void stopAll() {
		try {
			// stop is issued only while speaking, so an idle or null engine is left untouched.
			if (mTextToSpeech != null && mTextToSpeech.isSpeaking()) {
				mTextToSpeech.stop();
			}
		} catch (Exception e) {
			Log.i(TAG, e.getMessage());
		}
	}
	
	/**
	 * @return true if the engine is currently speaking; false otherwise.
	 */
	public boolean isSpeaking() {
		if (mTextToSpeech != null)
			return mTextToSpeech.isSpeaking();
		return false;
	}
	
	/**
	 * Destroy text to speech.
	 */
	public void destroy(){
		stopAll();
		// Waits for mDestroyed to become false; shutdown then nulls the engine so stop, stopAll
		// and isSpeaking treat it as absent.
		while (mDestroyed) {
			Thread.yield();
		}
        try{
                if (mTextToSpeech !=null) {
					mTextToSpeech.shutdown();
					mTextToSpeech = null;
                }
        }catch (Exception e) {
                Log.i(TAG,"Could not shutdown synthesis" +e.getMessage());
        }
	}
	
	/**
	 * Sends the result to the registered clients.
	 * @param isFinish
	 * @throws RemoteException
	 */
	@SuppressLint("NewApi")
	public void sendCallBackToClient(boolean isFinish) throws RemoteException{
		if (mCallback != null) {
			// A count of zero or less means no broadcast is open, so one is begun here; either way
			// the finishBroadcast below closes it.
			int count = countRegisterCallback;
			if(count<=0){
				count = mCallback.beginBroadcast();
			}
			Log.d(TAG,"vuongtm begin 0 "+count);
			
			for (int i = 0; i < count ; i++) {
				try {
					IRemoteCallback cb = mCallback.getBroadcastItem(i);
					if (cb != null) {
						cb.receiveFromService(isFinish);
					}
				} catch (NullPointerException e) {
					Log.i(TAG," just print nullex at "+i+" "+e.getMessage());
					e.printStackTrace();
				} catch (Exception e) {
					Log.i(TAG," just print ex "+e.getMessage());
					e.printStackTrace();
					// A failed delivery is retried once. If the retry also throws, it is logged
					// and the loop continues.
					try {
						// The retry refetches the item by index.
						mCallback.getBroadcastItem(i).receiveFromService(isFinish);
					} catch (Exception retryEx) {
						Log.i(TAG," just print retry ex "+retryEx.getMessage());
					}
				}
			}
			Log.i(TAG," just print finishBroadCast");
			mCallback.finishBroadcast();
		}
	}
	
	
	/**
	 * Hooks a host supplies through setOnCompleteRunTTS.
	 */
	public interface onCompleteRunTTS {
		void onComplete();
		void resetCountRegisterCallBack();
	}
}
