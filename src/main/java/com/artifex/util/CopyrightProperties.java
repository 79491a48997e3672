/*
 * Adds a settings row inflated from a layout. Tapping the row opens a transparent, title-less
 * dialog that lists the software name, version, build and the device model from Build.MODEL. The
 * dialog is built fresh on every click and does not close on an outside touch.
 */
package com.artifex.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvetro.classbook.app.R;

public class CopyrightProperties extends LinearLayout implements View.OnClickListener{
    private RelativeLayout layoutCopyright;
    public static final int OWNERINFO = 1;
    public static boolean clickable = true;
    
    public static interface onHandleDismiss{
        void setonHandleDismiss();
    }
    
    private Context mContext;
    public CopyrightProperties(Context aContext) {
        super(aContext);
        mContext = aContext;
        init();
    }
    
    /**
     * Init layout copyright with some properties
     * 
     */
    public void init(){
        try{
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.layout_copyright_setting, null);
            
            //find component on screen
            layoutCopyright = (RelativeLayout) v.findViewById(R.id.layout_copyright);
            
            //register click event for the button
            layoutCopyright.setOnClickListener(this);
            
            // The view was inflated without a parent, so full width and wrapped height are given
            // here.
            addView(v,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Handle click event on the screen
     */
    @Override
    public void onClick(View v) {
        // Each click builds a new Dialog; none is kept in a field.
        final Dialog dialog = new Dialog(mContext);
        dialog.setCanceledOnTouchOutside(false);
        // A transparent window background means only the layout's own content is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The title feature is requested before setContentView, as Dialog requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_copyright);
            TextView lblCopyright = (TextView) dialog.findViewById(R.id.copyright);
            // Each resource label is followed by a fixed value, and entries are separated by blank
            // lines.
            lblCopyright.setText(mContext.getString(R.string.software) + " EREADER" + "\n\n" +
                    mContext.getString(R.string.version) + " 2.0.0.1" + "\n\n" +
                    mContext.getString(R.string.build) + " 20140426.14.52" + "\n\n" +
                    mContext.getString(R.string.model) + " " +  Build.MODEL + "\n\n" 
                    );
            dialog.show();
    }
}
