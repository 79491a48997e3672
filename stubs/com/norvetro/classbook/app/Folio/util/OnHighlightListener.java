/*
 * Stand-in for the FolioReader EPUB engine's OnHighlightListener (not served): the app's shelf
 * implements it; the stand-in screen FolioActivity makes no highlights, so it is never called.
 */
package com.norvetro.classbook.app.Folio.util;

import com.norvetro.classbook.app.Folio.model.HighLight;

public interface OnHighlightListener {
	void onHighlight(HighLight highlight, HighLight.HighLightAction type);
}
