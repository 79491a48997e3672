/*
 * Gives each background task a MuPDF Cookie, so cancelling can abort the work in progress;
 * subclasses implement the doInBackground that takes a Cookie.
 */
package com.artifex.mupdf;

import com.artifex.mupdf.fitz.Cookie;

public abstract class MuPDFCancellableTaskDefinition<Params,Result> implements CancellableTaskDefinition<Params,Result> {

    private Cookie cookie = new Cookie();

    @Override
    public void doCancel() {

        if (cookie == null) {
            return;
        }

        cookie.abort();
    }

    @Override
    public void doCleanup() {

        if (cookie == null) {
            return;
        }

        cookie.destroy();
        // Clearing the field makes a second cleanup, or a later cancel, do nothing.
        cookie = null;
    }

    @Override
    public final Result doInBackground(Params... params)
    {
        return doInBackground(cookie, params);
    }

    public abstract Result doInBackground(Cookie cookie, Params... params);

}
