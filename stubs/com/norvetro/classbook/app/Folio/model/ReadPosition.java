/*
 * Stand-in for the FolioReader EPUB engine's ReadPosition (not served): where the user is in a book
 * in the stand-in screen FolioActivity (the chapter at the top and how far into it, in pixels),
 * given to ReadPositionListener.
 */
package com.norvetro.classbook.app.Folio.model;

public class ReadPosition {
	public final String bookId;
	public final int chapterIndex;
	public final String chapterHref;
	public final int offsetInChapter;

	public ReadPosition(String bookId, int chapterIndex, String chapterHref, int offsetInChapter) {
		this.bookId = bookId;
		this.chapterIndex = chapterIndex;
		this.chapterHref = chapterHref;
		this.offsetInChapter = offsetInChapter;
	}
}
