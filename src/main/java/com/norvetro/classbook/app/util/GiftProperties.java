/*
 * Builds a settings row whose gift area, when tapped, sends an app-defined broadcast and does
 * nothing else. What follows depends entirely on the receivers registered for that action. The
 * view holds no state beyond its context.
 */
package com.norvetro.classbook.app.util;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvetro.classbook.app.R;

public class GiftProperties extends LinearLayout  implements View.OnClickListener,CommonDefine {
    protected static final String TAG = "CopyrightProperties";
    private Context mContext;
    public static ComponentSetting mRote;

    public GiftProperties(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public void init() {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout params given to addView decide the size.
            View tempView = inflater.inflate(R.layout.layout_gift, null);
            RelativeLayout rlGift = (RelativeLayout) tempView.findViewById(R.id.layout_gift);
            // Only the gift sub-layout reacts to taps.
            rlGift.setOnClickListener(this);
            addView(tempView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Exception e) {
            // On failure the row stays empty and only a stack trace is printed.
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View arg0) {
        
       // An implicit broadcast with action "com.norvetro.classbook.app" and extra
       // action=action_get_gift. Every receiver registered for that action gets it.
       Intent i = new Intent();
       i.setAction("com.norvetro.classbook.app");
       i.putExtra("action", "action_get_gift");
       // sendBroadcast returns at once; receivers run later on their own.
       mContext.sendBroadcast(i);
    }

}
