/*
 * Shows the splash layout, announces app start with an 'onstart_app' broadcast and checks write
 * access to external storage; without that permission the screen finishes itself after 1500 ms.
 * endSplash chooses whether to open ActivityFirst from the 'first_time' flag that a successful
 * registration sets.
 */
package com.norvetro.classbook.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import androidx.core.content.ContextCompat;

import com.norvetro.classbook.app.util.CommonDefine;

public class ActivitySplash extends Activity implements CommonDefine {

    /**
     * Static, and set to this activity in onCreate.
     */
    public static Context context;
    SharedPreferences _preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.t_activity_splash);

        // Same preferences file that the register screen writes 'first_time' into.
        _preferences = getSharedPreferences(getString(R.string.app_name), Activity.MODE_PRIVATE);
        context = this;

        Intent intent = new Intent();
        intent.setAction("com.norvetro.classbook.app");
        intent.putExtra("action", "onstart_app");
        sendBroadcast(intent);

        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        // Without storage permission the splash closes itself after a short delay
        if (!hasPermission) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    finish();
                }
            }, 1500);
        }
    }

    public void endSplash() {
        // When 'first_time' is false or was never stored, ActivityFirst opens before the splash
        // closes; either way the splash finishes.
        if (!_preferences.getBoolean("first_time", false)) {
            Intent intent = new Intent(ActivitySplash.this,
                    ActivityFirst.class);
            startActivity(intent);
        }
        finish();
    }
}
