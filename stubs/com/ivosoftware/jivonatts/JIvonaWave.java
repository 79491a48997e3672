/*
 * Stand-in for the Ivona TTS engine's JIvonaWave (a native engine, not rebuilt): one chunk of
 * 16-bit mono samples given by JIvonaStreamer.synth.
 */
package com.ivosoftware.jivonatts;

public class JIvonaWave {
	private final short[] samples;

	JIvonaWave(short[] samples) {
		this.samples = samples;
	}

	public short[] getSamples() {
		return samples;
	}
}
