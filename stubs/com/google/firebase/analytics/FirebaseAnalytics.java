/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics, not rebuilt):
 * calls are accepted and nothing is sent. The app calls getInstance(Context) and
 * setAnalyticsCollectionEnabled(boolean).
 */
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
	private static FirebaseAnalytics instance;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void setAnalyticsCollectionEnabled(boolean enabled) {
	}
}
