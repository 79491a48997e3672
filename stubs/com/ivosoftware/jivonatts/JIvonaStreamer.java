/*
 * Stand-in for the Ivona TTS engine's JIvonaStreamer (a native engine, not rebuilt): it "speaks" a
 * text as silence whose length follows the text, at about 15 characters a second of the voice's
 * sample rate. synth(n) gives the next chunk of at most n samples, then null at the end of the
 * text or after stop().
 */
package com.ivosoftware.jivonatts;

public class JIvonaStreamer {
	private static final int CHARS_PER_SECOND = 15;

	private long remaining;
	private boolean stopped;

	/** length: how many characters of the text to speak, or -1 for the whole text. */
	public JIvonaStreamer(JIvonaVoice voice, String text, int length) throws JIvonaException {
		if (voice == null || text == null) {
			throw new JIvonaException("No voice or no text");
		}
		if (length >= 0 && length < text.length()) {
			text = text.substring(0, length);
		}
		remaining = (long) text.trim().length() * voice.getSampleRate() / CHARS_PER_SECOND;
	}

	public JIvonaWave synth(int samples) throws JIvonaException {
		if (samples <= 0) {
			throw new JIvonaException("Bad sample count " + samples);
		}
		if (stopped || remaining <= 0) {
			return null;
		}
		int count = (int) Math.min(samples, remaining);
		remaining -= count;
		return new JIvonaWave(new short[count]);
	}

	public void stop() {
		stopped = true;
	}
}
