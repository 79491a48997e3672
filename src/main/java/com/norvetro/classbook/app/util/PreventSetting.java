/*
 * Builds a settings row that only inflates layout_prevent and adds it at full width. It has no
 * listeners or state.
 */
package com.norvetro.classbook.app.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norvetro.classbook.app.R;

public class PreventSetting extends LinearLayout {
    private Context mContext;

    public PreventSetting(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public void init() {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View tempView = inflater.inflate(R.layout.layout_prevent, null);
            addView(tempView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Exception e) {
        }
    }
}
