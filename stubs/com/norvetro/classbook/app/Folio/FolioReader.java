/*
 * Stand-in for the FolioReader EPUB engine that the app keeps under com.norvetro.classbook.app.Folio
 * (folioreader, not served): get(Context) gives the one reader; openBook(path) shows the text of an
 * EPUB file (a path on the device, or "file:///android_asset/<name>" for an asset) in the plain
 * stand-in screen FolioActivity, which calls the listeners set here: ReadPositionListener when the
 * screen goes to the background or closes, OnClosedListener when it closes (OnHighlightListener is
 * only kept: the stand-in makes no highlights).
 */
package com.norvetro.classbook.app.Folio;

import android.content.Context;
import android.content.Intent;

import com.norvetro.classbook.app.Folio.util.OnHighlightListener;
import com.norvetro.classbook.app.Folio.util.ReadPositionListener;

public class FolioReader {
	private static FolioReader instance;

	private final Context context;
	OnHighlightListener onHighlightListener;
	ReadPositionListener readPositionListener;
	OnClosedListener onClosedListener;

	public interface OnClosedListener {
		void onFolioReaderClosed();
	}

	private FolioReader(Context context) {
		this.context = context;
	}

	public static synchronized FolioReader get(Context context) {
		// one reader per application (a test run makes a new application for each test)
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new FolioReader(context.getApplicationContext());
		}
		return instance;
	}

	public FolioReader setOnHighlightListener(OnHighlightListener listener) {
		onHighlightListener = listener;
		return this;
	}

	public FolioReader setReadPositionListener(ReadPositionListener listener) {
		readPositionListener = listener;
		return this;
	}

	public FolioReader setOnClosedListener(OnClosedListener listener) {
		onClosedListener = listener;
		return this;
	}

	/** Opens the EPUB at this path, or "file:///android_asset/<name>" for an asset. */
	public void openBook(String path) {
		Intent intent = new Intent(context, FolioActivity.class);
		intent.putExtra(FolioActivity.EXTRA_PATH, path);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
