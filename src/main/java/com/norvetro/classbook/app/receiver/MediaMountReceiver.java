/*
 * Its onReceive is empty, so every delivered broadcast is accepted and ignored.
 */
package com.norvetro.classbook.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaMountReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
