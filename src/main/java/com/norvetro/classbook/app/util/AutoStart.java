/*
 * Broadcast receiver that starts ServiceRestoreSystemSetting for any broadcast it receives,
 * without checking the intent's action; that service then opens the settings screen.
 */
package com.norvetro.classbook.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvetro.classbook.app.service.ServiceRestoreSystemSetting;

/**
 * cau hinh tu dong bat dau chuong trinh
 */
public class AutoStart extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AutoStart", "Hello o o o o");
        Intent i = new Intent(context, ServiceRestoreSystemSetting.class);
        context.startService(i);
        Log.d("AutoStart", "Call success");
    }
}
