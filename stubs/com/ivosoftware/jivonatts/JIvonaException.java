/*
 * Stand-in for the Ivona TTS engine's JIvonaException (a native engine, not rebuilt): a synthesis
 * error of the stand-in JIvonaStreamer.
 */
package com.ivosoftware.jivonatts;

public class JIvonaException extends Exception {
	public JIvonaException(String message) {
		super(message);
	}
}
