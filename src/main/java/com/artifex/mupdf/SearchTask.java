package com.artifex.mupdf;

import android.graphics.RectF;

/**
 * Looks for a text in the background, page by page from a start page in one direction, and hands
 * the first page with a hit to onTextFound (null when no page has one). stop() ends a search that
 * is under way.
 */
public abstract class SearchTask {
	private final MuPDFCore mCore;
	private CancellableAsyncTask<Void, SearchTaskResult> mSearchTask;

	public SearchTask(MuPDFCore core) {
		mCore = core;
	}

	protected abstract void onTextFound(SearchTaskResult result);

	/**
	 * direction is 1 (forward) or -1 (backward); startPage is a 0-based index.
	 */
	public void go(final String text, final int direction, final int startPage) {
		stop();
		mSearchTask = new CancellableAsyncTask<Void, SearchTaskResult>(new CancellableTaskDefinition<Void, SearchTaskResult>() {
			private volatile boolean cancelled;

			@Override
			public SearchTaskResult doInBackground(Void... params) {
				for (int page = startPage; !cancelled && page >= 0 && page < mCore.countPages(); page += direction) {
					RectF[] boxes = mCore.searchPage(page, text);
					if (boxes != null && boxes.length > 0)
						return new SearchTaskResult(page, boxes);
				}
				return null;
			}

			@Override
			public void doCancel() {
				cancelled = true;
			}

			@Override
			public void doCleanup() {
			}
		}) {
			@Override
			public void onPostExecute(SearchTaskResult result) {
				SearchTaskResult.set(result);
				onTextFound(result);
			}
		};
		mSearchTask.execute();
	}

	public void stop() {
		if (mSearchTask != null) {
			mSearchTask.cancel();
			mSearchTask = null;
		}
	}
}
