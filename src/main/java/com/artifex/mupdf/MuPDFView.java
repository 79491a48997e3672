package com.artifex.mupdf;

/**
 * A page view of the reader that holds rendered page bitmaps.
 */
public interface MuPDFView {
	void releaseBitmaps();
}
