/*
 * Listener that CommunicateServiceTTS notifies with the service's completion result after speech.
 */
package com.bellavio.tvb.TTSService;

public interface OnHandleCompleteTextToSpeech {
    String LOG_TAG = OnHandleCompleteTextToSpeech.class.getSimpleName();

    public void onHandleComplete(boolean isFinish);

    void onHandleStartService();
}
