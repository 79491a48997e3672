/*
 * Inflates the same confirm layout as DialogConfirm but sets no text and no listeners, and exposes
 * the checkbox and both buttons as public fields.
 */
package com.norvetro.classbook.app.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.util.CommonDefine;

public class DialogConfirmUpdate extends Dialog implements CommonDefine {
    public CheckBox cbOff;
    public Button btnNo;
    public Button btnYes;
    private SharedPreferences _preferences;
    public DialogConfirmUpdate(Context context) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.t_dialog_confirm_update);
        // The context must be an Activity, since it is cast to one here.
        _preferences = ((Activity) context).getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);


        cbOff = (CheckBox)findViewById(R.id.cbOff);
        btnYes =  (Button)findViewById(R.id.btnYes);
        btnNo =  (Button)findViewById(R.id.btnNo);
    }
}
