/*
 * Builds a portrait settings screen by stacking five setting views from ModelSettingApps into one
 * vertical layout, each followed by a PreventSetting view, then asks the model to load their
 * current status. The back key asks for confirmation while purchased downloads are queued in the
 * shared cache, and otherwise needs a second press within two seconds to exit.
 */
package com.norvetro.classbook.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.ModelSettingApps;
import com.norvetro.classbook.app.util.PreventSetting;

public class ActivityAppSetting extends Activity {

	private Context mContext;

	private LinearLayout mlayoutContentSetting;

	private ModelSettingApps modelSettingApps;

	private boolean flag = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws when the window
		// feature is requested afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		setContentView(R.layout.activity_setting);
		mContext = this;
		// The model is built before initView because initView takes its setting views from it.
		modelSettingApps = new ModelSettingApps(mContext);
		initView();
	}

	private void initView() {
		mlayoutContentSetting = (LinearLayout) findViewById(R.id.layout_content_setting);
		mlayoutContentSetting.addView(modelSettingApps.getmBrightnessProperties());
		mlayoutContentSetting.addView(new PreventSetting(mContext));
		mlayoutContentSetting.addView(modelSettingApps.getmLightTimeProperties());
		mlayoutContentSetting.addView(new PreventSetting(mContext));
		mlayoutContentSetting.addView(modelSettingApps.getmRotateProperties());
		mlayoutContentSetting.addView(new PreventSetting(mContext));
		mlayoutContentSetting.addView(modelSettingApps.getmCopyrightProperties());
		mlayoutContentSetting.addView(new PreventSetting(mContext));
		mlayoutContentSetting.addView(modelSettingApps.getmContactProperties());
		mlayoutContentSetting.addView(new PreventSetting(mContext));
		// Runs only after every view is attached, passing the flag field, which nothing in this
		// class changes from true.
		modelSettingApps.loadStatus(flag);
	}

	@Override
	public void onBackPressed(){
		// Any entry in the shared download list brings up the confirmation; Yes calls finish on
		// this activity, and dismissing the dialog leaves the screen open.
		if(CacheValueManager.getInstance().listPurchasedDownload.size() > 0){
			final DialogConfirm exitConfirm = new DialogConfirm(mContext, "Vẫn còn sách hoặc ứng dụng đang tải\n Bạn có chắc chắn muốn thoát và dừng lại việc tải sách hoặc ứng dụng", "Thoát ứng dụng", false);
			exitConfirm.btnYes.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					exitConfirm.dismiss();
					finish();
				}
			});
			exitConfirm.show();
		}else{
			// The first press sets the flag and shows a toast; a second press within 2000 ms
			// reaches super.onBackPressed, and the posted runnable clears the flag once that
			// window has passed.
			if (doubleBackToExitPressedOnce) {
				super.onBackPressed();
				return;
			}
			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, getString(R.string.exit_confirm), Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;

				}
			}, 2000);
		}	

	}

	/**
	 * Read and written only on the main thread, by onBackPressed and the runnable it posts through
	 * a main-thread Handler.
	 */
	boolean doubleBackToExitPressedOnce = false;
}
