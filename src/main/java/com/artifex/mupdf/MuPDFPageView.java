package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;

import com.artifex.mupdf.fitz.Cookie;

/**
 * A page view whose page the MuPDFCore draws.
 */
public class MuPDFPageView extends PageView implements MuPDFView {
	private final MuPDFCore mCore;

	public MuPDFPageView(Context c, MuPDFCore core, Point parentSize) {
		super(c, parentSize);
		mCore = core;
	}

	/**
	 * What to run when the document has changed under the page (MuPDFActivity redraws every page);
	 * nothing here changes the document, so it is not kept.
	 */
	public void setChangeReporter(Runnable reporter) {
	}

	@Override
	protected CancellableTaskDefinition<Void, Void> getDrawPageTask(final Bitmap bm, final int sizeX, final int sizeY,
			final int patchX, final int patchY, final int patchWidth, final int patchHeight) {
		final int page = mPageNumber;
		return new MuPDFCancellableTaskDefinition<Void, Void>() {
			@Override
			public Void doInBackground(Cookie cookie, Void... params) {
				mCore.drawPage(bm, page, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight, cookie);
				return null;
			}
		};
	}

	@Override
	protected RectF[] getLinks() {
		return mCore.getPageLinks(mPageNumber);
	}

	public void releaseBitmaps() {
		freeMemory();
	}
}
