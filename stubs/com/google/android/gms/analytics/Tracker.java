/*
 * Stand-in for Google Analytics for Android's Tracker (not rebuilt): the app only keeps trackers
 * (MyApplication.getTracker) and calls nothing on them; nothing is ever sent.
 */
package com.google.android.gms.analytics;

public class Tracker {
	Tracker() {
	}
}
