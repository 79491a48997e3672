/*
 * Stand-in for the FolioReader EPUB engine's HighLight (not served): a span of a chapter's text
 * that the user highlighted in the stand-in screen FolioActivity, given to OnHighlightListener.
 */
package com.norvetro.classbook.app.Folio.model;

public class HighLight {
	public enum HighLightAction {
		NEW
	}

	public final String bookId;
	public final String chapterHref;
	public final String content;
	/** Character offsets of the span in the chapter's text. */
	public final int start;
	public final int end;

	public HighLight(String bookId, String chapterHref, String content, int start, int end) {
		this.bookId = bookId;
		this.chapterHref = chapterHref;
		this.content = content;
		this.start = start;
		this.end = end;
	}
}
