/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics.GoogleAnalytics, not
 * rebuilt): hands out trackers; nothing is ever sent. The app calls getInstance(Context),
 * newTracker(String trackingId) and newTracker(int xmlConfigRes).
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics(context.getApplicationContext());
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/** A tracker set up from an XML resource: its tracking id is the <string name="ga_trackingId">. */
	public Tracker newTracker(int configResId) {
		String trackingId = null;
		try {
			XmlResourceParser parser = context.getResources().getXml(configResId);
			try {
				for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
					if (e == XmlPullParser.START_TAG && "string".equals(parser.getName())
							&& "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
						trackingId = parser.nextText();
						break;
					}
				}
			} finally {
				parser.close();
			}
		} catch (Exception e) {
			// A config that cannot be read gives a tracker without id; nothing is sent anyway.
		}
		return new Tracker(trackingId);
	}
}
