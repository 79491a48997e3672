/*
 * Builds a settings row with an image button that mirrors the device auto-rotation setting through
 * SettingUtil. settingChange() sets the toggle image from the current setting and attaches the
 * click listener that flips both the setting and the image. The button therefore does nothing
 * until settingChange() is called, which ModelSettingApps.loadStatus does.
 */
package com.norvetro.classbook.app.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.norvetro.classbook.app.R;

public class RotateProperties extends LinearLayout {
    private ImageButton ibRotate;
    private Context mContext;

    public RotateProperties(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    private void init() {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View tempView = inflater.inflate(R.layout.layout_rotate, null);
            // Stays null if inflation fails, and settingChange would then throw.
            ibRotate = (ImageButton) tempView.findViewById(R.id.ibRotate);
            addView(tempView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void settingChange() {
        if (SettingUtil.getDeviceAutoRotation(mContext)) {
            ibRotate.setImageResource(R.drawable.toggle_on);
        } else {
            ibRotate.setImageResource(R.drawable.toggle_off);
        }

        // setOnClickListener replaces any earlier listener, so repeated settingChange calls do not
        // stack handlers.
        ibRotate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The setting is read on every click rather than cached, so changes made
                // elsewhere, such as by ComponentSetting, are respected.
                if (SettingUtil.getDeviceAutoRotation(mContext)) {
                    ibRotate.setImageResource(R.drawable.toggle_off);
                    SettingUtil.setDeviceAutoRotation(mContext, false);
                } else {
                    ibRotate.setImageResource(R.drawable.toggle_on);
                    SettingUtil.setDeviceAutoRotation(mContext, true);
                }
            }
        });
    }
}
