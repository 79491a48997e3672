/*
 * An Application that publishes itself as a static Context when it is constructed, and keeps a
 * string-keyed object store shared by the whole app.
 */
package com.artifex.mupdf;

import android.app.Application;
import android.content.Context;

import java.util.Hashtable;

public class EReaderAppplication extends Application {

    private Hashtable<String, Object> data = new Hashtable<String, Object>();
    private static Context APP_CONEXT;

    public EReaderAppplication() {
        APP_CONEXT = this;
    }

    public static Context getAPP_CONEXT() {
        return APP_CONEXT;
    }

    public void saveData(String key, Object d) {
        // Hashtable throws NullPointerException for a null key or a null value.
        data.put(key, d);
    }

    public Object getData(String key) {
        return data.get(key);
    }
}
