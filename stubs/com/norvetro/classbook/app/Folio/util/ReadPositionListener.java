/*
 * Stand-in for the FolioReader EPUB engine's ReadPositionListener (not served): told where the
 * user is when the stand-in screen FolioActivity goes to the background or closes.
 */
package com.norvetro.classbook.app.Folio.util;

import com.norvetro.classbook.app.Folio.model.ReadPosition;

public interface ReadPositionListener {
	void saveReadPosition(ReadPosition position);
}
