/*
 * Reports whether the device has a connected active network and whether it goes through Wi-Fi or
 * another type, first as a number and then, via getConnectivityStatusString, as a message.
 */
package com.norvetro.classbook.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of network the device is connected through.
 */
public class NetworkUtil {
	public static final int TYPE_NOT_CONNECTED = 0;
	private static final int TYPE_WIFI = 1;
	private static final int TYPE_MOBILE = 2;

	public static int getConnectivityStatus(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				if (info.getType() == ConnectivityManager.TYPE_WIFI)
					return TYPE_WIFI;
				// Any connected type other than Wi-Fi counts as mobile.
				return TYPE_MOBILE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Also reached when the lookup throws, so a failure reads as not connected.
		return TYPE_NOT_CONNECTED;
	}

	public static String getConnectivityStatusString(Context context) {
		int status = getConnectivityStatus(context);
		if (status == TYPE_WIFI)
			return "Wifi enabled";
		if (status == TYPE_MOBILE)
			return "Mobile data enabled";
		return "Not connected to Internet";
	}
}
