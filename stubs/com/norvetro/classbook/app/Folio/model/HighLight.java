/*
 * Stand-in for the FolioReader EPUB engine's HighLight (not served): the type OnHighlightListener
 * names; the stand-in screen FolioActivity makes no highlights.
 */
package com.norvetro.classbook.app.Folio.model;

public class HighLight {
	public enum HighLightAction {
	}
}
