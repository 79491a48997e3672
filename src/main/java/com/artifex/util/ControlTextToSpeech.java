/*
 * Wraps a TTS service client: speak and stop toggle a status flag, and remote decides, for each
 * tapped position, whether to restart, stop or replay text. The service's completion callback
 * reports the position to the onCompleteControlIvona listener unless stop ran since the last
 * speak. It also marks that a replay is allowed and asks the media handler to stop. Positions are
 * kept as new and old, both starting at -1. connect and disconnect each act only when the flag
 * shows the opposite state.
 */
package com.artifex.util;

import android.content.Context;

import com.artifex.component.ClickableLayer;
import com.bellavio.tvb.TTSService.CommunicateServiceTTS;
import com.bellavio.tvb.TTSService.OnHandleCompleteTextToSpeech;

public class ControlTextToSpeech {
	private static final String TAG = "ControlTextToSpeech";
	private boolean status;
	private Context mContext;
	private CommunicateServiceTTS mCommunicateServiceTTS;
	private OnHandleCompleteTextToSpeech mOnHandleCompleteTextToSpeech;
	/**
	 * Guards against connecting or disconnecting the service client twice in a row.
	 */
	private boolean markConnectService = false;
	private int positionSpeakOld = -1;
	private int positionSpeakNew = -1;
	/**
	 * Set by the completion callback when speech ended without stop(); remote uses it to replay
	 * the same position rather than only stopping.
	 */
	private boolean repeatTTS = false;
	private boolean userControlStop = false;
	/**
	 * takeStop suppresses the completion report after stop(); speak clears it only after the
	 * service call has been made.
	 */
	private boolean takeStop = false;
	private onCompleteControlIvona mCompleteControlIvona;
	private ClickableLayer.OnHandleStopMedia mHandleStopMedia;
	
	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
	
	public void setHandleCompleteControlIvona(onCompleteControlIvona mCompleteControlIvona){
		this.mCompleteControlIvona = mCompleteControlIvona;
	}
	
	public void setHandleStopMedia(ClickableLayer.OnHandleStopMedia mHandleStopMedia){
		this.mHandleStopMedia = mHandleStopMedia;
	}
	public ControlTextToSpeech(Context context) {
		mContext = context;
		mCommunicateServiceTTS = new CommunicateServiceTTS(mContext);
		
		mOnHandleCompleteTextToSpeech = new OnHandleCompleteTextToSpeech() {

			@Override
			public void onHandleComplete(boolean mValue) {
				if(mCompleteControlIvona != null && !takeStop){
					if(mValue)
						mCompleteControlIvona.onCompleteRunTTSIvona(positionSpeakNew);
				}
				
				if(!userControlStop)
					repeatTTS = true;
				
				mHandleStopMedia.onHandleStop();

			}

			@Override
			public void onHandleStartService() {
				if(mHandleStopMedia!=null){
					mHandleStopMedia.onHandleStop();
				}
			}
		};
		mCommunicateServiceTTS.registerCompleteTTS(mOnHandleCompleteTextToSpeech);
	}

	public void connect(){
		if(!markConnectService){
			if(mCommunicateServiceTTS != null){
				mCommunicateServiceTTS.connect();
				markConnectService = true;
			}
		}
	}
	public void disconnect(){
		if(markConnectService){
			if(mCommunicateServiceTTS != null){
				mCommunicateServiceTTS.disconnect();
				markConnectService = false;
			}
		}
	}

	public boolean speak(String text){
		try {
			// Speech starts only while status is false; otherwise nothing is spoken and false is
			// returned.
			if(!isStatus()){
				repeatTTS = false;
				stop();
				setStatus(true);
				userControlStop = false;
				Log.i(TAG,"devuser speak " + text);
				mCommunicateServiceTTS.speak(text);
				takeStop = false;
				return true;
			}else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean stop(){
		try {
			if(isStatus()){
				if(mCommunicateServiceTTS.isRunning()){
					mCommunicateServiceTTS.stop();
				}
				
				// The position being stopped becomes the old one.
				positionSpeakOld = positionSpeakNew;
				setStatus(false);
				userControlStop = true;
				takeStop = true;
				return true;
			}
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean remote(String aText, int aPosition){
		
		try {
			boolean flag = true;
			
			// Example: tapping a new position while speaking stops, waits 200 ms and speaks the
			// new text. Tapping the same position while status is true stops and speaks again only
			// if a completion set repeatTTS.
			if(positionSpeakNew != aPosition){
				if(isStatus()){
					flag = stop();
					Thread.sleep(200);
					flag = speak(aText);
				}else{
					flag = speak(aText);
				}
			}else{
				if(isStatus()){
					flag = stop();
					if(repeatTTS){
						flag = speak(aText);
					}
				}else{
					flag = speak(aText);
				}
			}
			// Positions are updated whatever flag holds.
			updatePosition(aPosition);
			return flag;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void updatePosition(int aPosition){
		// The first call sets both positions to the same value; after that the previous new
		// position shifts into old.
		if(positionSpeakNew == -1 && positionSpeakOld == -1){
			positionSpeakNew = aPosition;
			positionSpeakOld = aPosition;
		}else{
			positionSpeakOld = positionSpeakNew;
			positionSpeakNew = aPosition;
		}
	}

	public static interface onCompleteControlIvona {
		public void onCompleteRunTTSIvona(int aPosition);
	}

}
