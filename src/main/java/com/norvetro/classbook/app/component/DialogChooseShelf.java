/*
 * Builds a shelf-picker dialog whose shelves are loaded from the local database once, in the
 * constructor, and exposes its views and list as public fields. No adapter or click handlers are
 * attached here.
 */
package com.norvetro.classbook.app.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelShelf;

import java.util.List;

public class DialogChooseShelf extends Dialog {
	public RelativeLayout btnDefault;
	public RelativeLayout btnAddNew;
	public ListView lvChooseShelf;
	public List<ModelShelf> listShelf;
	public TextView tvTitle;
	private DatabaseHelper db;
	public DialogChooseShelf(Context _context, boolean showDefaultBtn) {
		super(_context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.t_dialog_move_to_shelf);

		db = new DatabaseHelper(_context);
		tvTitle = (TextView) findViewById(R.id.txtDialogTitle);
		btnAddNew = (RelativeLayout) this.findViewById(R.id.btnAddNew);
		btnDefault = (RelativeLayout) this.findViewById(R.id.btnDefault);
		// Runs a synchronous database query on the calling thread.
		listShelf = db.getAllShelf();
		// showDefaultBtn decides whether the default-shelf row is shown or removed from the layout
		// entirely.
		if (showDefaultBtn) {
			btnDefault.setVisibility(View.VISIBLE);
		} else {
			btnDefault.setVisibility(View.GONE);
		}
		lvChooseShelf = (ListView) findViewById(R.id.lvChooseShelf);

	}
}
