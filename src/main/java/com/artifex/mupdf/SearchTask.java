package com.artifex.mupdf;

/**
 * The reader's background search: MuPDFActivity only stops one that is under way, and never starts
 * one (DialogSearchPage searches on its own thread), so there is nothing to stop.
 */
public class SearchTask {
	public void stop() {
	}
}
