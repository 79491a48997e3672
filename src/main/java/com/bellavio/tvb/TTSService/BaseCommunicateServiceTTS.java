/*
 * Declares the connect and disconnect steps that a text-to-speech service client must implement.
 */
package com.bellavio.tvb.TTSService;

public abstract class BaseCommunicateServiceTTS {
    private static final String LOG_TAG = "BaseCommunicateServiceTTS";

    protected abstract boolean connectToService();

    protected abstract void disconnectToService();
}
