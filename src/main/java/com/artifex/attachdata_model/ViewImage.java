/*
 * Shows the image named by the static IMG_PATH in a zoomable WebView. The image is wrapped in HTML
 * whose style stretches every element to full width. Callers must set IMG_PATH before starting the
 * activity, since onCreate reads it once.
 */
package com.artifex.attachdata_model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.WebView;

import com.artifex.util.Log;
import com.norvetro.classbook.app.R;

@SuppressLint("SetJavaScriptEnabled")
public class ViewImage extends Activity{
	public static String IMG_PATH = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_webview);
		Log.d("attach_datamodel","devuser "+ Environment.getExternalStorageDirectory());
		Log.d("attach_datamodel","devuser "+ IMG_PATH);
		WebView wv = (WebView) findViewById(R.id.webview);
		// File access is enabled so that a file URL in IMG_PATH can load.
		wv.getSettings().setAllowFileAccess(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.loadDataWithBaseURL("", "<html><head><style type='text/css'>*{border:0;padding:0;margin:0;width:100%;}</style></head><body><img src=\""+IMG_PATH+"\"></body></html>", "text/html", "utf-8", "");
	}
}
