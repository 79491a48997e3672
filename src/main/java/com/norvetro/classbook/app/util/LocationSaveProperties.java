/*
 * Builds a settings row with an icon showing where data is saved. The choice is stored as the
 * boolean "save_internal" in the app's private preferences, and a missing key counts as internal.
 * Tapping the row opens a dialog with two radio buttons set from that value. Checking either
 * button unchecks the other, commits the new value, closes the dialog and refreshes the icon
 * through settingChange(), which ModelSettingApps also calls to set the initial icon.
 */
package com.norvetro.classbook.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.norvetro.classbook.app.R;

public class LocationSaveProperties extends LinearLayout implements View.OnClickListener, CommonDefine {
    private RelativeLayout rlLocationSave;
    private ImageView ivLocation;
    private Context mContext;
    
    /**
     * Preferences file named after the app_name string, opened in private mode.
     */
    private SharedPreferences _preferences;
    
    public LocationSaveProperties(Context context) {
        super(context);
        this.mContext = context;
        // The context is cast to Activity, so constructing with any other context type throws
        // ClassCastException.
        _preferences = ((Activity)mContext).getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE);        
        init();
    }

    private void init() {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View tempView = inflater.inflate(R.layout.layout_location_save,
                    null);
            ivLocation = (ImageView) tempView.findViewById(R.id.ivLocation);
            rlLocationSave = (RelativeLayout) tempView
                    .findViewById(R.id.rlLocationSave);
            rlLocationSave.setOnClickListener(this);
            addView(tempView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClick(View arg0) {
        final Dialog dlChoose = new Dialog(mContext);
        dlChoose.requestWindowFeature((int) Window.FEATURE_NO_TITLE);
        dlChoose.setContentView(R.layout.t_dialog_choose_location);

        // Only logged; the SD card check does not limit which option can be chosen.
        Log.v("LOCATION SAVE", "dev sdcard available: "+ FunctionHelper.isSdPresent());
        
        final RadioButton rdbInternal = (RadioButton) dlChoose.findViewById(R.id.rdbInternal);
        final RadioButton rdbSdcard = (RadioButton) dlChoose.findViewById(R.id.rdbSdcard);
        
        // A missing key defaults to internal storage.
        boolean saveInternal = _preferences.getBoolean("save_internal", true);
        
        // The buttons are set before any listener is attached, so this initial state does not
        // trigger a save or close the dialog.
        if (saveInternal){
            rdbInternal.setChecked(true);
            rdbSdcard.setChecked(false);
        }else{
            rdbInternal.setChecked(false);
            rdbSdcard.setChecked(true);
        }
        
        // The listener fires on both check and uncheck. The isChecked test makes it act only on
        // check, and the setChecked(false) on the other button fires that button's listener with
        // nothing to do.
        rdbInternal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                
                if (rdbInternal.isChecked()){
                    rdbSdcard.setChecked(false);
                    
                    // commit() writes synchronously, so settingChange below reads the new value.
                    _preferences.edit().putBoolean("save_internal", true).commit();
                    
                    dlChoose.dismiss();
                    
                    settingChange();
                }                                
            }
        });
        
        rdbSdcard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                
                if (rdbSdcard.isChecked()){
                    rdbInternal.setChecked(false);
                    
                    _preferences.edit().putBoolean("save_internal", false).commit();
                    
                    dlChoose.dismiss();
                    
                    settingChange();
                }                
            }
        });        

        dlChoose.show();
    }
    
    /**
     * Sets the icon from the stored value: true or missing shows the internal icon, false shows
     * the sdcard icon.
     */
    public void settingChange(){
        
        if (_preferences.getBoolean("save_internal", true)) {
            ivLocation.setImageResource(R.drawable.internal);
        } else {
            ivLocation.setImageResource(R.drawable.sdcard);
        }
    }

}
