package com.artifex.component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A dialog with a header and a WebView that shows an HTML page of the book, read from a stream
 * (an entry of the book's zip) or given as a string. Loading shows the dialog.
 */
public class DialogWebview extends Dialog {
	private TextView tvHeader;
	private WebView wvContent;

	public DialogWebview(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		tvHeader = new TextView(context);
		tvHeader.setTextSize(18);
		tvHeader.setTextColor(Color.BLACK);
		tvHeader.setTypeface(Typeface.DEFAULT_BOLD);
		tvHeader.setPadding(16, 8, 16, 8);
		header.addView(tvHeader, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		ImageButton btnClose = new ImageButton(context);
		btnClose.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		btnClose.setBackgroundColor(Color.TRANSPARENT);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		header.addView(btnClose);
		root.addView(header);

		wvContent = new WebView(context);
		wvContent.getSettings().setBuiltInZoomControls(true);
		wvContent.getSettings().setDisplayZoomControls(false);
		root.addView(wvContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void setHeader(int stringRes) {
		tvHeader.setText(stringRes);
	}

	/**
	 * Reads the whole stream and closes it. Files next to the page are looked up where the book's
	 * HTML media are unpacked (media/html), with the image extensions the book uses on disk, as
	 * ActivityAddition does.
	 */
	public void loadHtmlFromStream(InputStream input, String entryName, String encoding) throws IOException {
		StringBuilder html = new StringBuilder();
		Reader reader = new InputStreamReader(input, encoding);
		try {
			char[] buffer = new char[1024];
			int count;
			while ((count = reader.read(buffer)) > 0) {
				html.append(buffer, 0, count);
			}
		} finally {
			reader.close();
		}
		String data = html.toString().replace(".jpg", ".clsbi21").replace(".png", ".clsbi20");
		String baseUrl = "file://" + MuPDFActivity.getCurrentPath() + "/media/html/";
		wvContent.loadDataWithBaseURL(baseUrl, data, "text/html", encoding, null);
		show();
	}

	public void loadHtmlString(String html) {
		wvContent.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		show();
	}
}
