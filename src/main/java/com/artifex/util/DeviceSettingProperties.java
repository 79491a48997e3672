/*
 * Adds a settings row that, when tapped, launches the system Settings app through the launcher
 * intent the package manager gives for its package name.
 */
package com.artifex.util;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvetro.classbook.app.R;

public class DeviceSettingProperties extends LinearLayout implements View.OnClickListener{
	private RelativeLayout layoutWifiSetting;

	private Context mContext;
	public DeviceSettingProperties(Context aContext) {
		super(aContext);
		mContext = aContext;
		init();
	}
	/**
	 * Load layout for device setting, find component for the screen and register click listener.
	 */
	public void init(){
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.layout_device_setting, null);
		layoutWifiSetting = (RelativeLayout) v.findViewById(R.id.layout_device_setting);
		layoutWifiSetting.setOnClickListener(this);
		// The view was inflated without a parent, so the layout params are given here.
		addView(v,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	@Override
	public void onClick(View v) {
		new Intent(Intent.ACTION_MAIN);
		// The intent is looked up by package name, so the launcher activity the Settings package
		// declares is the one opened.
		Intent intent = v.getContext().getPackageManager().getLaunchIntentForPackage("com.android.settings");
		
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		// Started from the tapped view's context.
		v.getContext().startActivity(intent);
	}
}
