/*
 * Runs on its own thread to turn one text into speech: it pulls synthesized audio from a streamer
 * in short chunks and writes the samples into an AudioTrack until the text ends or a stop is
 * requested through setFlag. On a stop it calls setStatusStopTTS, and when speaking ends it calls
 * setStatusCompleteTTS unless modelFlagTTS reports its flag as set. The listener must be set
 * before start, because both callbacks are called on it directly.
 */
package com.artifex.util;

import android.media.AudioTrack;

import com.bellavio.tvb.Ivona.TTSGoogleSDK;
import com.ivosoftware.jivonatts.JIvonaException;
import com.ivosoftware.jivonatts.JIvonaStreamer;
import com.ivosoftware.jivonatts.JIvonaVoice;
import com.ivosoftware.jivonatts.JIvonaWave;

public class RunIvona extends Thread {
	private onCompleteTTS mCompleteTTS;
	private AudioTrack mAudioTrack;
	private JIvonaVoice mJIvonaVoice;
	private JIvonaWave wave;
	private ModelFlagTTS modelFlagTTS;
	private String content;

	/**
	 * Volatile so that a stop request set from another thread is seen by the synthesis loop
	 * between chunks.
	 */
	private volatile boolean flag = false;

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public void setOnCompleteTTS(onCompleteTTS mCompleteTTS) {
		this.mCompleteTTS = mCompleteTTS;
	}

	public RunIvona(JIvonaVoice mJIvonaVoice, AudioTrack mAudioTrack,
			String content, ModelFlagTTS modelFlagTTS) {
		this.mAudioTrack = mAudioTrack;
		this.mJIvonaVoice = mJIvonaVoice;
		this.modelFlagTTS = modelFlagTTS;
		this.content = content;
	}

	public void speaking() {
		try {
			JIvonaStreamer streaner = new JIvonaStreamer(mJIvonaVoice, this.content,
					-1);
			try {
				// Asks for a tenth of a second of audio per chunk, e.g. 22050 Hz gives 2205
				// samples, so a stop request is noticed within about one chunk.
				int mSampleCount = mJIvonaVoice.getSampleRate() / 10;
				mAudioTrack.play();
				while ((wave = streaner.synth(mSampleCount)) != null) {
					long currentTime = System.currentTimeMillis();
					if (flag) {
						// After the stop callback, the completion callback below can still fire
						// unless modelFlagTTS's flag is set.
						mCompleteTTS.setStatusStopTTS();
						break;
					}
					int samples = (int) wave.getSamples().length;
					short[] buffer = wave.getSamples();
					mAudioTrack.write(buffer, 0, buffer.length);
				}
			} finally {
				// Stops the streamer even when synthesis throws partway.
				streaner.stop();
			}
		} catch (JIvonaException e) {
			// synthesis errors are ignored
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (mAudioTrack != null) {
					mAudioTrack.stop();
					// The track is stopped and dropped after one pass, so each instance speaks
					// only once.
					mAudioTrack = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!modelFlagTTS.getFlag()) {
			mCompleteTTS.setStatusCompleteTTS();
		}
	}

	public interface onCompleteTTS {
		public void setStatusCompleteTTS();

		public void setStatusStopTTS();
	}

	public void run() {
	    // The static flag stays true while speaking runs and is cleared when it returns.
	    TTSGoogleSDK.mDestroyed = true;
		speaking();
	    TTSGoogleSDK.mDestroyed = false;
	}
}
