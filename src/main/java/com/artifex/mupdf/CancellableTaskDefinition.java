package com.artifex.mupdf;

/**
 * A job that CancellableAsyncTask runs in the background: doCancel asks it to stop, doCleanup
 * releases what it holds once it has finished or been cancelled.
 */
public interface CancellableTaskDefinition<Params, Result> {
	Result doInBackground(Params... params);

	void doCancel();

	void doCleanup();
}
