/*
 * Settings row that inflates a brightness seek bar and keeps it in step with MyControlBrightness.
 * init builds the view once and seeds the bar from the stored value. After the listener is
 * attached, each progress change goes to ChangeBrightness and is saved through
 * setValueBrightnessSys. load re-reads the stored value, and calculateBrightness either re-reads
 * it or resets to a fixed level.
 */
package com.norvetro.classbook.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.norvetro.classbook.app.R;

public class BrightnessProperties extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

	public SeekBar mSeekBar;
	private View mView;
	private static final String TAG = "BrightnessProperties";
	private Context mContext;
	public MyControlBrightness mControlBrightness;

	public BrightnessProperties(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public BrightnessProperties(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public BrightnessProperties(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private boolean hasWriteSettingsPermission(Context context) {
		return Settings.System.canWrite(context);
	}

	private void changeWriteSettingsPermission(Context context) {
		// Opens the system screen where the user grants write-settings access; this method does
		// not wait for the user's answer.
		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		context.startActivity(intent);
	}

	@SuppressLint("InflateParams")
	public void init() {
		try {
			SettingUtil.restoreAppSetting(mContext);
			// Inflation is guarded so that a repeated init reuses the same seek bar and
			// controller.
			if (mView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mView = inflater.inflate(R.layout.layout_brightness, null);
				mSeekBar = (SeekBar) mView.findViewById(R.id.seekbar_brightness);
				mControlBrightness = new MyControlBrightness(mContext);
				mSeekBar.setMax(CommonDefine.MAX_BRIGHTNESS);
				mSeekBar.setKeyProgressIncrement(1);
				// Runs before the change listener is attached below, so moving the bar here does
				// not reach onProgressChanged; the stored value is applied explicitly instead.
				setDefaultBrightness();
			}
			addView(mView, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			mSeekBar.setOnSeekBarChangeListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setProgress(int progress) {
		// Zero or negative values are ignored. For example, setProgress(0) leaves the bar where it
		// is.
		if (progress > 0) {
			try {
				mSeekBar.setProgress(progress);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		Log.d("ThinhNH", "onProgressChanged: progress: " + progress);
		if (mControlBrightness != null) {
			// Also fires for programmatic setProgress calls once the listener is attached, so
			// every path both applies and stores the value.
			mControlBrightness.ChangeBrightness(progress, true);
			mControlBrightness.setValueBrightnessSys(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public void load() {
		// Builds the controller here if init did not.
		if (mControlBrightness == null) {
			mControlBrightness = new MyControlBrightness(mContext);
		}
		setProgress(mControlBrightness.getValueBrightness());
	}

	public void setDefaultBrightness() {
		setProgress(mControlBrightness.getValueBrightness());
		mControlBrightness.ChangeBrightness(mControlBrightness
				.getValueBrightness());
		mControlBrightness.setValueBrightnessSys(mControlBrightness
				.getValueBrightness());
	}

	/**
	 * With true, the bar is set from the stored brightness. With false, setProgress(150) triggers
	 * onProgressChanged, which applies and stores 150, and then ChangeBrightnessDefault runs.
	 */
	public void calculateBrightness(boolean isFirstGetBrightness) {
		if (isFirstGetBrightness)
			setProgress(mControlBrightness.getValueBrightness());
		else {
			setProgress(150);
			mControlBrightness.ChangeBrightnessDefault();
		}
	}
}
