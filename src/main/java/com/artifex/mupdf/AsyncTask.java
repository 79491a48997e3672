package com.artifex.mupdf;

/**
 * The AsyncTask that this package names without an import: Android's own.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
