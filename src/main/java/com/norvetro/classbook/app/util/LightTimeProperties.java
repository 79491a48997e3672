/*
 * Builds a settings row with decrease and increase buttons that step an index through the
 * setting_timeout_strings array. Each step writes the screen timeout through SettingUtil and shows
 * the matching label. loadValue() reads the current index back from SettingUtil. A tap first
 * checks the permission to write system settings; without it, the system screen for granting that
 * permission opens and no step is taken.
 */
package com.norvetro.classbook.app.util;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvetro.classbook.app.R;

public class LightTimeProperties extends LinearLayout implements View.OnClickListener {
    private ImageView imgDecrement, imgIncrement;
    private Context mContext;
    private TextView lblLightTime, txtContent, txtValueTime;
    /**
     * Position in setting_timeout_strings, shared by loadValue and onClick. It is 0 until
     * loadValue runs and can be -1 after it.
     */
    private int index = 0;

    public LightTimeProperties(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public void init() {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view IDs below must exist in layout_light_time. Otherwise a cast or listener
            // call throws, and the row stays empty.
            View tempView = inflater.inflate(R.layout.layout_light_time, null);
            imgDecrement = (ImageView) tempView
                    .findViewById(R.id.imgDecrease_setting);
            imgIncrement = (ImageView) tempView
                    .findViewById(R.id.imgIncrease_setting);
            lblLightTime = (TextView) tempView
                    .findViewById(R.id.lbllight_time);
            imgIncrement.setOnClickListener(this);
            imgDecrement.setOnClickListener(this);
            addView(tempView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void loadValue() {
        try {
            // -1 means no array entry corresponds to the current timeout, so the label is left as
            // it is.
            index = SettingUtil.getScreenTimeout(mContext);
            if (index != -1) {
                String[] arrays = mContext.getResources().getStringArray(
                        R.array.setting_timeout_strings);
                // An index past the end of the array throws here and is caught below, leaving the
                // label unchanged.
                lblLightTime.setText(String.valueOf(arrays[index]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View arg0) {
        // Returning here means the user has to tap again after granting the permission; the step
        // is not replayed.
        if (!Settings.System.canWrite(mContext)) {
            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            mContext.startActivity(i);
            return;
        }

        int id = arg0.getId();
        String[] arrays = mContext.getResources().getStringArray(
                R.array.setting_timeout_strings);
        // totals is the last valid index. With 5 entries it is 4, so increase stops at 4 and
        // decrease stops at 0.
        int totals = arrays.length - 1;
        switch (id) {
            case R.id.imgDecrease_setting:
                if (index > 0) {
                    index -= 1;
                    SettingUtil.setScreenTimeout(mContext, index);
                    lblLightTime.setText(String.valueOf(arrays[index]));
                }
                break;
            case R.id.imgIncrease_setting:
                // If loadValue stored -1, the first increase moves to 0 and writes that timeout,
                // while decrease does nothing.
                if (index < totals) {
                    index += 1;
                    SettingUtil.setScreenTimeout(mContext, index);
                    lblLightTime.setText(String.valueOf(arrays[index]));
                }
                break;
            default:
                break;
        }
    }

}
