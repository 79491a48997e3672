/*
 * Reads and writes the system screen brightness and applies a value to the given activity's
 * window. The context must be an Activity, since the constructor casts it to get the window.
 */
package com.artifex.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

public class MyControlBrightness {
	private String TAG = getClass().getSimpleName();
	
	private ContentResolver contentResolver;
	private WindowManager.LayoutParams layoutpars;
	private Window window;
	
	public MyControlBrightness(Context aContext){
		window = ((Activity) aContext).getWindow();
		contentResolver = aContext.getContentResolver();
	}
	public void ChangeBrightness(int aValue){
		// Values of 20 or less are raised to 21/255, about 0.08, for the window, while
		// setValueBrightnessSys still stores the raw value in the system setting.
		if(aValue > 20){
			layoutpars = window.getAttributes();
			// Example: 128 gives 128/255, about 0.50, as the window brightness.
			layoutpars.screenBrightness = aValue  / (float)255;
			window.setAttributes(layoutpars);
		}else{
			layoutpars = window.getAttributes();
			layoutpars.screenBrightness = 21  / (float)255;
			window.setAttributes(layoutpars);
		}
		
	}
	
	public int getValueBrightness(){
		int nowBrightnessValue = 0;
		try {
			nowBrightnessValue = android.provider.Settings.System.getInt(
			        contentResolver, 
			        android.provider.Settings.System.SCREEN_BRIGHTNESS   
	        ); 
		} catch (Exception e) {
			Log.d(TAG, "Can't get value brightness screen");
			// -1 signals a failed read to callers.
			return -1;
		}  
		return nowBrightnessValue;
		
	}
	
	public void setValueBrightnessSys(int value){
		android.provider.Settings.System.putInt(
				contentResolver, 
				android.provider.Settings.System.SCREEN_BRIGHTNESS, value);
		
		ChangeBrightness(value);
		
	}

}
