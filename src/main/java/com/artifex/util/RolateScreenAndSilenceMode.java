/*
 * Settings row that pairs a text label with a ComponentSetting switch. setContent sets the label
 * and tells the switch which setting it controls. load then reads the current auto-rotation or
 * mute state from SettingUtil and positions the switch. setContent has to be called before load,
 * since load compares content.
 */
package com.artifex.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvetro.classbook.app.R;

public class RolateScreenAndSilenceMode extends LinearLayout{
	private TextView lblContent;
	private Context mContext;
	private ComponentSetting mRote;
	private String content;
	public void setContent(String aContent){
		lblContent.setText(aContent);
		// mRote stays null if inflation failed in init.
		if (mRote != null) {
			mRote.setContent(aContent);
		}
		content = aContent;
	}
	
	public void load(){
		if(content.equalsIgnoreCase(CommonDefineE.ROLATE_SCREEN)){
			mRote.load(SettingUtil.getDeviceAutoRotation(mContext));
		}else if(content.equalsIgnoreCase(CommonDefineE.SILENCE_MODE)){
			mRote.load(SettingUtil.isSoundMute(mContext));
		}
	}
	
	public RolateScreenAndSilenceMode(Context aContext) {
		super(aContext);
		mContext = aContext;
		init();
	}
	
	public void init(){
		View v = null;
		try {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.layout_silence_mode_and_rolate_screen, null);
			mRote = (ComponentSetting) v.findViewById(R.id.imgSwitch_setting_silence_rolate);
			lblContent = (TextView) v.findViewById(R.id.lblContent_setting_silence_rolate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The view was inflated without a parent, so full width and wrapped height are given here.
		addView(v,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
}
