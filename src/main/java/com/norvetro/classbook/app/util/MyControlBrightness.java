/*
 * Changes the brightness of one activity's window through its layout attributes, scaling values
 * from 0 to 255 into a 0–1 fraction. The two-argument ChangeBrightness also stores the fraction in
 * the database under "app_brightness". Other methods read and write the system SCREEN_BRIGHTNESS
 * setting.
 */
package com.norvetro.classbook.app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.norvetro.classbook.app.database.DatabaseHelper;

public class MyControlBrightness {
    private Window window;
    private ContentResolver contentResolver;
    
    /**
     * Built from CacheValueManager's appContext when the object is created, so CacheValueManager
     * must already be initialised (MyApplication.onCreate does this).
     */
    private DatabaseHelper db = new DatabaseHelper(CacheValueManager.getInstance().appContext);
    
    public MyControlBrightness(Context mContext) {
        // Requires an Activity context; any other context type throws ClassCastException.
        Activity a = (Activity) mContext;
        window = a.getWindow();
        contentResolver = mContext.getContentResolver();
    }

    public void ChangeBrightness(int value) {
        
        // Values of 20 or less are raised to 21. For example, 10 gives 21/255 ≈ 0.082 and 128
        // gives 128/255 ≈ 0.502.
        if (value > 20) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = value / (float) 255;
            window.setAttributes(layoutParams);
        } else {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = 21 / (float) 255;
            window.setAttributes(layoutParams);
        }
    }
    
    public void ChangeBrightness(int value, boolean isByUser){
        ChangeBrightness(value);
        
        // Stores the unclamped value. Passing 10 shows the window at 21/255 but saves 10/255 ≈
        // 0.039.
        db.updateSettingValue(String.valueOf(value / (float) 255), "app_brightness");
    }    

    public void ChangeBrightnessDefault() {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // 150/255 ≈ 0.588 of full brightness.
        layoutParams.screenBrightness = 150/ (float) 255;
        window.setAttributes(layoutParams);
    }

    public int getValueBrightness() {
        int brightness = -1;
        try {
            brightness = Settings.System.getInt(contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
           
        }
        // Returns -1 when the system value cannot be read.
        return brightness;
    }

    void setValueBrightnessSys(int value) {
        try {
            Settings.System.putInt(contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS, value);
            // If putInt throws, for example without permission to write system settings, this line
            // is skipped and the window brightness stays as it was.
            ChangeBrightness(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
