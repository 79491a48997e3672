/*
 * Drives one shelf-management session on the shelf screen that StartTest.start(true) reaches: it
 * opens the shelf list, adds a shelf through its dialog, then renames, hides and shows, sets as
 * default and deletes through each row's popup menu. The steps run in order on the shared shelf
 * field, and each relies on the rows the one before left, with the first shelf at row 0 and the
 * added one at row 1. Results are read back from the database, the two adapters' counts and the
 * saved "default" preference.
 */
package com.norvetro.classbook.app;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norvetro.classbook.app.component.DialogAddSheft;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelShelf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.List;

/** Add, rename, hide, set as default and delete shelves through the shelf list. */
@RunWith(RobolectricTestRunner.class)
public class ShelfManagementTest {
	private ActivityBookShelf shelf;

	/** The shown row of the shelf list. */
	private View row(int pos) {
		// Runs pending main-looper work, then moves the clock 100 ms so the list lays out its rows
		// before getChildAt reads them.
		StartTest.idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ((ListView) shelf.findViewById(R.id.lvListShelf)).getChildAt(pos);
	}

	/**
	 * Long-clicks the row's menu handle, then calls the latest popup's listener with the chosen
	 * item, as a tap on that item would.
	 */
	private void popup(int pos, int menuId) {
		row(pos).findViewById(R.id.rlShelfMenu).performLongClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = popup.getMenu().findItem(menuId);
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
	}

	/**
	 * A fresh DatabaseHelper read each call, so the checks see what was stored rather than what
	 * the screen shows.
	 */
	private List<ModelShelf> shelves() {
		return new DatabaseHelper(shelf).getAllShelf();
	}

	@Test
	public void manageShelves() throws Exception {
		shelf = StartTest.start(true).shelf.get();
		shelf.findViewById(R.id.tvShelfName).performClick();
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.llListShelf).getVisibility());

		shelf.findViewById(R.id.tvAddShelf).performClick();
		DialogAddSheft add = (DialogAddSheft) ShadowDialog.getLatestDialog();
		add.etAddShelf.setText("Lớp 5");
		add.btnOk.performClick();
		StartTest.idle();
		// Two shelves, the first plus "Lớp 5", appear both in the list and as pager pages.
		assertEquals(2, shelf.adapterShelfMenu.getCount());
		assertEquals(2, shelf.adapterShelfPager.getCount());

		popup(1, R.id.menuRename);
		DialogAddSheft rename = (DialogAddSheft) ShadowDialog.getLatestDialog();
		rename.etAddShelf.setText("Lớp 6");
		rename.btnOk.performClick();
		assertEquals("Lớp 6", shelves().get(1).getName());

		// hidden: saved, and its page goes
		row(1).findViewById(R.id.toggleAvailable).performClick();
		StartTest.idle();
		assertEquals(1, new DatabaseHelper(shelf).getAllShelfEnable().size());
		assertEquals(1, shelf.adapterShelfPager.getCount());
		row(1).findViewById(R.id.toggleAvailable).performClick();
		StartTest.idle();
		assertEquals(2, shelf.adapterShelfPager.getCount());

		popup(1, R.id.menuSetDefault);
		((DialogConfirm) ShadowDialog.getLatestDialog()).btnYes.performClick();
		assertEquals(shelves().get(1).getCode(), shelf.getSharedPreferences(shelf.getString(R.string.app_name), 0).getString("default", ""));

		// the default shelf is kept
		popup(1, R.id.menuDelete);
		((DialogConfirm) ShadowDialog.getLatestDialog()).btnYes.performClick();
		assertEquals(2, shelves().size());

		// Row 0 is the first shelf, no longer the default, so this delete goes through and leaves
		// only "Lớp 6".
		popup(0, R.id.menuDelete);
		((DialogConfirm) ShadowDialog.getLatestDialog()).btnYes.performClick();
		assertEquals(1, shelves().size());
		assertEquals("Lớp 6", shelves().get(0).getName());
		assertEquals("Lớp 6", ((TextView) shelf.findViewById(R.id.tvShelfName)).getText().toString());
	}
}
