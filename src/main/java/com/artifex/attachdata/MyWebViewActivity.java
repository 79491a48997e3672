package com.artifex.attachdata;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Only runs the base Activity setup and sets no content view.
 */
public class MyWebViewActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
