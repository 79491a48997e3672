/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics.GoogleAnalytics, not
 * rebuilt): hands out trackers; nothing is ever sent, so a tracking id or an XML configuration
 * is not read. The app calls getInstance(Context), newTracker(String trackingId) and
 * newTracker(int xmlConfigRes).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}

	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
