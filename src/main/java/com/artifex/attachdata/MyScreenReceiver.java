/*
 * Reacts to screen-on and screen-off broadcasts by setting the shared lock flag in MainData; on
 * screen-on it also asks the attached AdditionData to pause its media.
 */
package com.artifex.attachdata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.artifex.mupdf.MainData;
import com.artifex.util.Log;

public class MyScreenReceiver  extends BroadcastReceiver{
	private AdditionData mAdditionData;

	
	public void add(AdditionData additionData){
		mAdditionData = additionData;
	}
	
	@Override
	public void onReceive(Context arg0, Intent intent) {
		// Nothing happens until add() has supplied an AdditionData, so broadcasts received before
		// then leave the flag untouched.
		if (mAdditionData != null){
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				mAdditionData.pauseMediaOnLockScreen();
				Log.d(getClass().getSimpleName(), "Screen On");
				MainData.setStopByLockey(false);
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				Log.d(getClass().getSimpleName(), "Screen Off");
				MainData.setStopByLockey(true);
			}
		}
	}
}
