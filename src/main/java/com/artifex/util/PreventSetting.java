/*
 * Inflates the layout_prevent layout into itself at full width and wrapped height; it has no
 * behaviour beyond that, and inflation errors are ignored without a trace.
 */
package com.artifex.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.norvetro.classbook.app.R;

public class PreventSetting extends LinearLayout {
	private Context mContext;
	public PreventSetting(Context aContext) {
		super(aContext);
		mContext = aContext;
		init();
	}
	public void init(){
		try{
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.layout_prevent, null);
			addView(v,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}catch (Exception e) {
		}
	}
}
