/*
 * Wraps an Android TextToSpeech engine. The constructor starts the engine, and onInit, called
 * later, selects US English on success. destroy() must be the last call: it nulls the engine, and
 * the other methods use it without a check.
 */
package com.artifex.model;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class TTSModel {
	private Context mContext ;
	private TextToSpeech mTextToSpeech;
	public TTSModel(Context mContext){
		this.mContext = mContext;
		mTextToSpeech = new TextToSpeech(this.mContext, new TextToSpeech.OnInitListener() {
			
			@Override
			public void onInit(int status) {
				// On any other status the language is never set.
				if(status == TextToSpeech.SUCCESS){
					mTextToSpeech.setLanguage(Locale.US);
				}
			}
		});
	}
	
	public void setText(String text){
		// QUEUE_FLUSH drops anything queued or playing, so each call replaces the current speech.
		mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}
	
	public void stop(){
		mTextToSpeech.stop();
	}
	
	public void destroy(){
		// Don't forget to shutdown!
		if (mTextToSpeech != null) {
			mTextToSpeech.stop();
			mTextToSpeech.shutdown();
			mTextToSpeech = null;
		}
	}
	
	public void setSpeechRate(float rate){
		mTextToSpeech.setSpeechRate(rate);
	}
	
	public void setPitch(float pitch){
		mTextToSpeech.setPitch(pitch);
	}
	
	public boolean isSpeak(){
		if(mTextToSpeech.isSpeaking()){
			return true;
		}else{
			return false;
		}
	}
}
