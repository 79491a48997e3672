/*
 * Stand-in for the FolioReader EPUB engine's OnHighlightListener (not served): told of each
 * highlight made in the stand-in screen FolioActivity.
 */
package com.norvetro.classbook.app.Folio.util;

import com.norvetro.classbook.app.Folio.model.HighLight;

public interface OnHighlightListener {
	void onHighlight(HighLight highlight, HighLight.HighLightAction type);
}
