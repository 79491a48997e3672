package com.norvetro.classbook.app.component;

import android.content.Context;

/**
 * Shelf rename dialog: the add-shelf dialog, whose title and name field the caller fills.
 */
public class DialogRenameShelf extends DialogAddSheft {

	public DialogRenameShelf(Context context) {
		super(context);
	}
}
