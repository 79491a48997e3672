/*
 * Shows a dialog with a seek bar for screen brightness, starting at the value MyControlBrightness
 * reads. Each progress change, whether from the user or from code, goes to
 * MyControlBrightness.setValueBrightnessSys, which writes the system setting and the window
 * brightness.
 */
package com.artifex.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;

import com.norvetro.classbook.app.R;

public class ControlBrightness implements SeekBar.OnSeekBarChangeListener{
	private SeekBar mSeekBarControlBrightness;
	private View mView;
	private Dialog mDialog;
	private Context mContext;
 
	private MyControlBrightness mControlBrightness;
	
	public  ControlBrightness(Context context, MyControlBrightness controlBrightness){
		mContext = context;
        mDialog = new Dialog(mContext);
		mControlBrightness = controlBrightness;
		init();
	}
	
    public void init(){
    	try{      
    		if(mView == null){
    			LayoutInflater inflater = (LayoutInflater) mContext
    					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			mView  = inflater.inflate(R.layout.layout_brightness, null);
    			
    			mSeekBarControlBrightness = (SeekBar) mView.findViewById(R.id.seekbar_brightness);
    			// The 0..255 range matches the divisor setValueBrightnessSys uses for the window
    			// brightness.
    			mSeekBarControlBrightness.setMax(255);
    			mSeekBarControlBrightness.setKeyProgressIncrement(1);
    			
    			// Progress is set before the listener is attached, so the starting value is not
    			// written back; a -1 read failure is clamped by the seek bar to 0.
    			mSeekBarControlBrightness.setProgress(mControlBrightness.getValueBrightness());
    			
    			mSeekBarControlBrightness.setOnSeekBarChangeListener(this);
    		}
    		
    		mDialog.getWindow();
    		// The title feature has to be requested before setContentView, or Dialog throws.
    		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		mDialog.setContentView(mView);
    		mDialog.getWindow().setLayout(400, 200);
    		mDialog.setCanceledOnTouchOutside(true);
    		
    	}catch (Exception e) {
    		e.printStackTrace();
		}
    }
    
    public void show(){
    	try{
    		// init already ran in the constructor; it runs again here only if inflation left mView
    		// null, and any exception is dropped.
    		if(mView == null){
    			init();
    		}
    		mDialog.show(); 
    	}catch (Exception e) {
		}
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (mControlBrightness != null) {
			mControlBrightness.setValueBrightnessSys(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
