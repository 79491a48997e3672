/*
 * Builds a settings row from an inflated layout. Tapping its contact area opens a title-less
 * dialog with a transparent window background that shows the contact layout. Tapping the website
 * text in that dialog starts an ACTION_VIEW intent for a fixed web address. A new dialog is
 * created on every tap.
 */
package com.norvetro.classbook.app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvetro.classbook.app.R;

public class ContactProperties extends LinearLayout implements View.OnClickListener {
    protected static final String TAG = "ContactProperties";
    private Context mContext;
    public static ComponentSetting mRote;

    public ContactProperties(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public void init() {
        try {
            // The layout is inflated with a null parent, so its root layout params are ignored and
            // the ones given to addView below apply.
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View tempView = inflater
                    .inflate(R.layout.layout_contact_setting, null);
            RelativeLayout rlContact = (RelativeLayout) tempView
                    .findViewById(R.id.layout_contact);
            // Only the contact sub-layout is clickable, not the whole row.
            rlContact.setOnClickListener(this);
            addView(tempView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Exception e) {
            // If inflation or lookup fails, the row stays empty and only a stack trace is printed.
            e.printStackTrace();
        }

    }

    public void onClick(View arg0) {
        final Dialog dlContact = new Dialog(mContext);
        dlContact.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // requestWindowFeature must run before setContentView, or the framework throws.
        dlContact.requestWindowFeature((int) Window.FEATURE_NO_TITLE);
        dlContact.setContentView(R.layout.layout_contact);
        TextView tv = (TextView) dlContact.findViewById(R.id.website);
        tv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://app.publisher.example/"));
                // ACTION_VIEW with an http URI is resolved by the system, normally to a browser.
                mContext.startActivity(intent);
            }
        });
        dlContact.show();
    }

}
