/*
 * Settings row with a toggle that flips the boolean "show_shelf" in the app's private preferences.
 * After each flip it broadcasts action com.norvetro.classbook.app with extra action=change_view so
 * listeners can refresh. The constructor only builds the view; settingChange must then be called
 * to show the stored state and attach the click handler.
 */
package com.norvetro.classbook.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.norvetro.classbook.app.R;

public class ChangeViewProperties extends LinearLayout {

	private Context mContext;
	private ImageButton ibRotate;
	private SharedPreferences _preferences;

	public ChangeViewProperties(Context context) {
		super(context);
		mContext = context;
		// The cast requires an Activity context, or it throws ClassCastException. The preferences
		// file is named by the app_name string.
		_preferences = ((Activity) mContext).getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		init();
	}

	private void init() {
		try {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.layout_change_view, null);
			ibRotate = (ImageButton) view.findViewById(R.id.ibChangeView);
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void settingChange() {
		// A missing key counts as true, so the toggle starts on.
		if (_preferences.getBoolean("show_shelf", true)) {
			ibRotate.setImageResource(R.drawable.toggle_on);
		} else {
			ibRotate.setImageResource(R.drawable.toggle_off);
		}
		ibRotate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_preferences.getBoolean("show_shelf", true)) {
					ibRotate.setImageResource(R.drawable.toggle_off);
					// commit writes synchronously before the broadcast is sent, so receivers
					// reading the preference see the new value.
					_preferences.edit().putBoolean("show_shelf", false).commit();
				} else {
					ibRotate.setImageResource(R.drawable.toggle_on);
					_preferences.edit().putBoolean("show_shelf", true).commit();
				}
				Intent intent = new Intent();
				intent.setAction("com.norvetro.classbook.app");
				intent.putExtra("action", "change_view");
				mContext.sendBroadcast(intent);
			}
		});

	}
}
