/*
 * Builds a settings dialog from one ModelSettingApps. Its brightness, light time and rotate views
 * are added in that order, each followed by a new PreventSetting view, and loadStatus(true) runs
 * once all are in place. Tapping outside or the cancel icon closes it.
 */
package com.norvetro.classbook.app.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.util.ModelSettingApps;
import com.norvetro.classbook.app.util.PreventSetting;

public class DialogSetting extends Dialog {
	public DialogSetting(@NonNull Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.di_dialog_setting);
		setCanceledOnTouchOutside(true);
		
		ImageView ivCancel = (ImageView) findViewById(R.id.iv_cancel);
		LinearLayout llConten = (LinearLayout) findViewById(R.id.layout_content_setting);
		ModelSettingApps settingProp = new ModelSettingApps(context);
		llConten.addView(settingProp.getmBrightnessProperties());
		// Each PreventSetting must be a fresh instance, because an Android view can have only one
		// parent and addView throws for a view that already has one.
		llConten.addView(new PreventSetting(context));
		llConten.addView(settingProp.getmLightTimeProperties());
		llConten.addView(new PreventSetting(context));
		llConten.addView(settingProp.getmRotateProperties());
		llConten.addView(new PreventSetting(context));
		settingProp.loadStatus(true);

		ivCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}
}
