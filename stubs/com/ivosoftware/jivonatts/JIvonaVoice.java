/*
 * Stand-in for the Ivona TTS engine's JIvonaVoice (a native engine, not rebuilt): a voice with its
 * sample rate (22050 Hz, the rate of the "22v" voice data the app looks for). RunIvona asks for
 * getSampleRate() to size its chunks.
 */
package com.ivosoftware.jivonatts;

public class JIvonaVoice {
	private static final int SAMPLE_RATE = 22050;

	public int getSampleRate() {
		return SAMPLE_RATE;
	}
}
