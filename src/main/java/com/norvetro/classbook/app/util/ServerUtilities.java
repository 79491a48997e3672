/*
 * Posts a push registration id, with the device serial when registering, to the /register or
 * /unregister path under CommonDefine.SERVER_URL through JSONParser, and logs whatever text comes
 * back.
 */
package com.norvetro.classbook.app.util;

import android.content.Context;
import android.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the push server (CommonDefine.SERVER_URL) which push registration id belongs to this
 * device.
 */
public class ServerUtilities {
	private static final String TAG = "ServerUtilities";

	public static void register(Context context, String serial, String regId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("regId", regId));
		params.add(new BasicNameValuePair("serial", serial));
		// JSONParser returns "" on any failure, so a failed register only shows as an empty result
		// in the log, and nothing is thrown to the caller.
		String result = new JSONParser().getJSONFromUrl(CommonDefine.SERVER_URL + "/register", "post", params);
		Log.i(TAG, "register " + regId + ": " + result);
	}

	public static void unregister(Context context, String regId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("regId", regId));
		String result = new JSONParser().getJSONFromUrl(CommonDefine.SERVER_URL + "/unregister", "post", params);
		Log.i(TAG, "unregister " + regId + ": " + result);
	}
}
