package com.norvetro.classbook.app.util;

import android.content.Context;

/**
 * Tells whether the device has a connected network.
 */
public class ConnectionDetector {

	public static boolean isConnectingToInternet(Context context) {
		return NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_NOT_CONNECTED;
	}
}
