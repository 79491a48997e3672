/*
 * Runs a CancellableTaskDefinition on an Android AsyncTask. execute hands the parameters to the
 * definition's doInBackground on a background thread, and the result comes back through
 * onPostExecute on the main thread. The definition's doCleanup runs after either a normal finish
 * or a cancellation. cancel interrupts the AsyncTask, asks the definition to stop its own work,
 * and then calls get.
 */
package com.artifex.mupdf;

import android.annotation.SuppressLint;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public abstract class CancellableAsyncTask<Params,Result> {

    private final CancellableTaskDefinition<Params,Result> ourTask;
    private final android.os.AsyncTask<Params,Void,Result> asyncTask;

    @SuppressLint("StaticFieldLeak")
	public CancellableAsyncTask(CancellableTaskDefinition<Params,Result> task) {

        // A null definition is rejected up front, because every callback of the inner AsyncTask
        // delegates to it.
        if (task == null) {
            throw new IllegalArgumentException();
        }

        ourTask = task;

        asyncTask = new android.os.AsyncTask<Params,Void,Result>() {
            @Override
            @SafeVarargs
            protected final Result doInBackground(Params... params)
            {
                return task.doInBackground(params);
            }

            @Override
            protected void onPreExecute() {
                CancellableAsyncTask.this.onPreExecute();
            }

            @Override
            protected void onPostExecute(final Result result) {
                CancellableAsyncTask.this.onPostExecute(result);
                // Cleanup follows the result callback, so onPostExecute can still use whatever the
                // definition holds.
                task.doCleanup();
            }

            @Override
            protected void onCancelled(Result result)
            {
                // After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so cleanup
                // must also happen here.
                task.doCleanup();
            }
        };
    }

    public void cancel() {
        asyncTask.cancel(true);
        ourTask.doCancel();
        // Invoke asyncTask.get() to allow doInBackground() to finish anyway before we start anything
        // else.
        try {
            // Any exception from get is swallowed, including the CancellationException that a
            // cancelled task raises.
            asyncTask.get();  // Wait for it to finish/cancel
        } catch (InterruptedException |ExecutionException | CancellationException ignore) {
            // Ignore
        }
    }

    @SafeVarargs
    final public void execute(Params... params) {
        asyncTask.execute(params);
    }

    /**
     * This method is private, so subclasses cannot override it and the pre-execute step does
     * nothing.
     */
    private void onPreExecute() {}
    public void onPostExecute(final Result result) {}
}
