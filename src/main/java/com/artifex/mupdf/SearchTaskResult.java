package com.artifex.mupdf;

import android.graphics.RectF;

/**
 * The last search hit: its page and the boxes (in page points) that the page view marks.
 */
public class SearchTaskResult {
	public final int pageNumber;
	public final RectF[] searchBoxes;
	private static SearchTaskResult singleton;

	public SearchTaskResult(int pageNumber, RectF[] searchBoxes) {
		this.pageNumber = pageNumber;
		this.searchBoxes = searchBoxes;
	}

	public static SearchTaskResult get() {
		return singleton;
	}

	public static void set(SearchTaskResult r) {
		singleton = r;
	}
}
