/*
 * Synthesizes one string with a JIvona voice and writes the audio to an AudioTrack, reporting
 * through onCompleteTTS whether it finished or was stopped. The speaking method does the work.
 * Another thread calls setFlag(true) to stop it, and the loop checks that flag before writing each
 * chunk.
 */
package com.bellavio.tvb.Ivona;

import android.media.AudioTrack;
import android.util.Log;

import com.ivosoftware.jivonatts.JIvonaException;
import com.ivosoftware.jivonatts.JIvonaStreamer;
import com.ivosoftware.jivonatts.JIvonaVoice;
import com.ivosoftware.jivonatts.JIvonaWave;

public class RunIvona extends Thread{
	private onCompleteTTS mCompleteTTS;
	private AudioTrack mAudioTrack;
	private String content;
	private JIvonaVoice mJIvonaVoice;
	private JIvonaWave w;
	/**
	 * Volatile so that a write from another thread is seen by the synthesis loop without locking.
	 */
	private volatile boolean flag = false;

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public RunIvona(JIvonaVoice iVoice, AudioTrack audioTrack, String content) {
		mAudioTrack = audioTrack;
		mJIvonaVoice = iVoice;
		this.content = content;
	}

	public void setOnCompleteTTS(onCompleteTTS completeTT) {
		mCompleteTTS = completeTT;
	}

	@Override
	public void run() {

	}

	/**
	 * Synthesizes the content and streams it to the audio track until done
	 * or until the stop flag is set.
	 */
	public void speaking() {
		try {
			JIvonaStreamer streamer = null;

			streamer = new JIvonaStreamer(mJIvonaVoice, content, -1);
			try {
				// About a tenth of a second per chunk; at 22050 Hz this requests 2205 samples.
				int samplesPerRequest = mJIvonaVoice.getSampleRate() / 10; // ~100ms
				mAudioTrack.play();
				while ((w = streamer.synth(samplesPerRequest)) != null) {
					System.currentTimeMillis();
					// Checked before writing, so after a stop the pending chunk is dropped and
					// setStatusStopTTS is the only callback.
					if (flag) {
						Log.i("RunIvona", "Take stopTTS");
						mCompleteTTS.setStatusStopTTS();
						break;
					}
					int bufSize = w.getSamples().length;
					short[] short_generator = w.getSamples();

					mAudioTrack.write(short_generator, 0,
							short_generator.length);
				}
			} finally {
				streamer.stop();
			}
		} catch (JIvonaException e) {
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (null != mAudioTrack) {
				try {
					mAudioTrack.stop();
					mAudioTrack = null;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Reached after a normal end or a caught exception. mCompleteTTS must be set before
		// speaking, since both callback calls dereference it.
		if (!flag) {
			Log.i("RunIvona", "stopTTS");
			mCompleteTTS.setStatusCompleteTTS();
		}
	}

	public interface onCompleteTTS {
		public void setStatusCompleteTTS();

		public void setStatusStopTTS();
	}
}
