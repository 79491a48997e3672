package com.norvetro.classbook.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.norvetro.classbook.app.component.DialogChooseShelf;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelItem;
import com.norvetro.classbook.app.model.ModelShelf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Moving a book by drag, in the wooden-shelf view, from the second shown shelf to another one;
 * a hidden shelf lies between them. Then the book, stored again under its first shelf, keeps its
 * purchase flags.
 */
@RunWith(RobolectricTestRunner.class)
public class MoveItemTest {

	@Test
	public void moveItemToAnotherShelf() throws Exception {
		ActivityBookShelf shelf = StartTest.start(false).shelf.get();
		DatabaseHelper db = new DatabaseHelper(shelf);
		ModelShelf hidden = new ModelShelf("Lớp 5");
		hidden.setIsEnable(1);
		db.insertNewShelf(hidden);
		ModelShelf from = new ModelShelf("Lớp 6");
		db.insertNewShelf(from);
		db.addNewItem(new ModelItem(0, from.getCode(), "book", "TV6", 0, "Tiếng Việt 6", "1", "", "", "", "", "", "1",
				0, 0, 0, 0, 0, 0, 0, 0, 6), from.getCode(), shelf);
		shelf.sendBroadcast(new Intent("com.norvetro.classbook.app").putExtra("action", "reload_shelf"));
		StartTest.idle();
		shelf.pager.setCurrentItem(1);
		StartTest.idle();
		assertEquals("Lớp 6", shelf.adapterShelfPager.getPageTitle(1));

		View page = shelf.adapterShelfPager.getItem(1).getView();
		GridView grid = (GridView) page.findViewById(R.id.gvShelfItem);
		View cell = grid.getAdapter().getView(0, null, grid);
		cell.findViewById(R.id.ivCover).performLongClick();
		// the drag reaches the move area, and is dropped there
		View move = page.findViewById(R.id.layout_move);
		move.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 0, 0, 0, 0, 0, null, null, null, null, null, false));
		move.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, null, null, null, null, null, false));

		DialogChooseShelf choose = (DialogChooseShelf) ShadowDialog.getLatestDialog();
		assertEquals(2, choose.listShelf.size());
		assertEquals(shelf.getString(R.string.shelf_default), choose.listShelf.get(0).getName());
		assertEquals("Lớp 5", choose.listShelf.get(1).getName());
		ListView list = choose.lvChooseShelf;
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		StartTest.idle();

		assertEquals(0, db.getListItemByShelf(from).size());
		assertEquals("TV6", db.getListItemByShelf(choose.listShelf.get(0)).get(0).getPath());

		// a bought book with its media, stored again under the other shelf: its purchase flags stay
		db.addNewItem(new ModelItem(0, from.getCode(), "book", "TV6", 0, "Tiếng Việt 6", "1", "", "", "", "", "", "1",
				1, 1, 1, 1, 0, 0, 0, 0, 6), from.getCode(), shelf);
		ModelItem again = db.getListItemByShelf(from).get(0);
		assertEquals(Arrays.asList(1, 1, 1, 1), Arrays.asList(again.getBuy_media(), again.getHas_media(), again.getBuy_quiz(), again.getHas_quiz()));
	}
}
