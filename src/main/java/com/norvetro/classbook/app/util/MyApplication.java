/*
 * Application subclass. onCreate initialises the CacheValueManager singleton before any activity
 * is created. getTracker() lazily creates one Google Analytics tracker per TrackerName, caches it
 * in a map and returns the cached one on later calls.
 */
package com.norvetro.classbook.app.util;

import android.app.Application;

import com.norvetro.classbook.app.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MyApplication extends Application {
    public static int GENERAL_TRACKER = 0;

    public enum TrackerName {
        APP_TRACKER, 
        GLOBAL_TRACKER, 
        ECOMMERCE_TRACKER, 
    }

    private static final String PROPERTY_ID = "UA-xxxxxxxx-1";

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();

        initSingletons();
    }

    protected void initSingletons() {
        CacheValueManager.initInstance();
    }

    /**
     * Synchronized, so concurrent first calls for the same key create only one tracker.
     * APP_TRACKER is built from PROPERTY_ID, GLOBAL_TRACKER from global_tracker, and any other
     * key, including ECOMMERCE_TRACKER, from ecommerce_tracker. Trackers are kept for the life of
     * the process.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;
            
            if( trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
            } else if ( trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }

            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
    
    public void customAppMethod() {
    }
}
