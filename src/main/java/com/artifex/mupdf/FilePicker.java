package com.artifex.mupdf;

import android.net.Uri;

/**
 * Asks the host activity (a FilePickerSupport) to let the user choose a file, and receives the
 * choice in onPick.
 */
public abstract class FilePicker {
	public interface FilePickerSupport {
		void performPickFor(FilePicker picker);
	}

	public abstract void onPick(Uri uri);
}
