package com.norvetro.classbook.app.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvetro.classbook.app.ActivityBookShelf;
import com.norvetro.classbook.app.R;

public class CopyrightProperties extends LinearLayout implements View.OnClickListener {
    protected static final String TAG = "CopyrightProperties";
    private Context mContext;
    public static ComponentSetting mRote;

    public CopyrightProperties(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public void init() {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A null parent means the root layout params from the XML are dropped; the addView
            // call below supplies match-parent width and wrap-content height.
            View tempView = inflater.inflate(
                    R.layout.layout_copyright_setting, null);
            RelativeLayout rlCopyright = (RelativeLayout) tempView
                    .findViewById(R.id.layout_copyright);
            rlCopyright.setOnClickListener(this);
            addView(tempView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Exception e) {
            // A failure here leaves the row without content and only prints a stack trace.
            e.printStackTrace();
        }

    }

    public void onClick(View arg0) {
        final Dialog dlCopyright = new Dialog(mContext);
        dlCopyright.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The no-title feature has to be requested before setContentView.
        dlCopyright.requestWindowFeature((int) Window.FEATURE_NO_TITLE);
        dlCopyright.setContentView(R.layout.layout_copyright);
        TextView tvCopyright = (TextView) dlCopyright
                .findViewById(R.id.copyright);
        // Produces four blocks separated by blank lines: the software label with " Classbook", the
        // version label with " 3.2.1", the unique-ID label with the ID, and the license text.
        tvCopyright.setText(mContext.getString(R.string.software)
                + " Classbook\n\n" + mContext.getString(R.string.version)
                + " 3.2.1\n\n" + mContext.getString(R.string.uniqueID) + " "
                + ActivityBookShelf.UniqueId + "\n\n"
                + mContext.getString(R.string.license));
        dlCopyright.show();
    }

}
