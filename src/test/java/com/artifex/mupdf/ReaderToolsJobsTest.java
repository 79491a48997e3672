package com.artifex.mupdf;

import static com.artifex.mupdf.ReaderJobsTest.idle;
import static com.artifex.mupdf.ReaderJobsTest.read;
import static com.artifex.mupdf.ReaderJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.artifex.component.DrawLayer;
import com.artifex.component.MenuBarTop;
import com.norvetro.classbook.app.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The reader's tools (drawing, notes, media notes) and leaving it (back to the shelf, what is kept
 * on pause, stop and rotation), on a 3-page book of plain pages opened from the shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderToolsJobsTest {
	private static final String CODE = "RTOOLS";
	private static final File DIR = new File("/sdcard/Classbook/" + CODE);
	private File made;
	private ActivityController<MuPDFActivity> reader;

	@Before
	public void makeBook() throws Exception {
		made = MuPDFActivityTest.makeDirs(DIR);
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < 3; i++)
				doc.addPage(new PDPage(new PDRectangle(300, 400)));
			doc.save(new File(DIR, CODE + ".pdf"));
		}
	}

	@After
	public void removeBook() {
		MuPDFActivityTest.close(reader, made);
	}

	/** A text note, the pen with undo/redo, a stamp shape, an audio note, the eraser's "clear all". */
	@Test
	public void drawingTextNotesAndMediaNotes() throws Exception {
		MuPDFActivity a = open();
		ReaderView docView = a.getReaderView();
		MenuBarTop top = a.getMenuBarTop();
		a.findViewById(R.id.imgDrawNote).performClick();
		assertEquals(View.VISIBLE, top.getVisibility());

		// a text note, on a book with no user_data yet: saved to user_data/note_page0.xml
		click(top, MenuBarTop.ID_ADDCOMMNET);
		tap(docView, docView.getDisplayedView(), 500, 500);
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.txtContent_AddText)).setText("Học thuộc bài");
		add.findViewById(R.id.btnSave_add_note).performClick();
		assertFalse(add.isShowing());
		File notes = new File(DIR, "user_data/note_page0.xml");
		assertTrue(read(notes).contains("<CONTENT>Học thuộc bài</CONTENT>"));

		// the pen, red from its popup: a stroke adds to the page's history; undo and redo move in it
		DrawLayer layer = ((PageView) docView.getDisplayedView()).getmDrawLayer();
		click(top, MenuBarTop.ID_PEN);
		pick(a, 5);
		assertEquals(Color.RED, layer.getColorDrawId());
		drag(docView, 200, 200, 600, 300);
		assertEquals(2, layer.getArrHistoryDraw().size());
		assertEquals(3, top.getMenuItem(MenuBarTop.ID_FORWARD).getState());
		click(top, MenuBarTop.ID_UNDO);
		assertEquals(1, layer.getIndexDrawHistory());
		assertEquals(2, top.getMenuItem(MenuBarTop.ID_FORWARD).getState());
		click(top, MenuBarTop.ID_FORWARD);
		assertEquals(0, layer.getIndexDrawHistory());
		assertEquals(3, top.getMenuItem(MenuBarTop.ID_FORWARD).getState());
		// undone again, then a stamp (the house) from the shape popup: it replaces the undone
		// stroke in the history; one tap places it and the tool lets go
		click(top, MenuBarTop.ID_UNDO);
		click(top, MenuBarTop.ID_SHAP);
		pick(a, 2);
		tap(docView, docView.getDisplayedView(), 700, 700);
		assertEquals(2, layer.getArrHistoryDraw().size());
		assertEquals(0, layer.getIndexDrawHistory());
		assertEquals(2, top.getMenuItem(MenuBarTop.ID_SHAP).getState());
		assertEquals(1, MainData.getDrawStatus());

		// an audio note: a tap asks the recorder; the reader is stopped meanwhile (the drawing is saved)
		click(top, MenuBarTop.ID_ADDAUDIO);
		tap(docView, docView.getDisplayedView(), 300, 800);
		Intent rec = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, rec.getAction());
		reader.pause().stop();
		File drawing = new File(DIR, "user_data/page0_draw.jpg");
		assertTrue(drawing.isFile());
		File sound = new File(DIR, "rec.mp3");
		Files.write(sound.toPath(), new byte[] {1, 2, 3});
		shadowOf(a).receiveResult(rec, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sound)));
		reader.restart().resume();
		idle();
		Matcher note = Pattern.compile("<PX>300</PX>.*<CONTENT>(.+\\.mp3)</CONTENT>.*<TYPE_NOTE>AUDIO</TYPE_NOTE>", Pattern.DOTALL)
				.matcher(read(notes));
		assertTrue(note.find());
		assertEquals(3, new File(note.group(1)).length());

		// the eraser's "clear all", confirmed, wipes the page's drawing
		top = a.getMenuBarTop(); // the reader was rebuilt with the new note
		click(top, MenuBarTop.ID_EARSE);
		pick(a, 5);
		shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnOK_Question_Delete_DelAll).performClick();
		assertFalse(drawing.exists());

		// page 3's note file was cut short by a write that did not finish: a text note there
		// keeps the old bytes aside before it writes the page's file anew
		String cut = "<NOTES><NOTE><PX>500</PX><PY>500</PY><CONTENT>Bài cũ</CONT";
		File page3 = new File(DIR, "user_data/note_page2.xml");
		Files.write(page3.toPath(), cut.getBytes("UTF-8"));
		a.findViewById(R.id.imNextPage).performClick();
		idle();
		a.findViewById(R.id.imNextPage).performClick();
		idle();
		docView = a.getReaderView();
		assertEquals(2, docView.getDisplayedViewIndex());
		click(top, MenuBarTop.ID_ADDCOMMNET);
		tap(docView, docView.getDisplayedView(), 500, 500);
		add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.txtContent_AddText)).setText("Bài mới");
		add.findViewById(R.id.btnSave_add_note).performClick();
		assertTrue(read(page3).contains("<CONTENT>Bài mới</CONTENT>"));
		File bak = new File(DIR, "user_data/note_page2.xml.bak");
		assertTrue(bak.getPath(), bak.isFile());
		assertEquals(cut, read(bak));
		// page 2, passed with no notes, read its empty file back: nothing was set aside
		assertFalse(new File(DIR, "user_data/note_page1.xml.bak").exists());

		// the first note of page 2, which has no note file yet, is the only one in it
		a.findViewById(R.id.imPrePage).performClick();
		idle();
		docView = a.getReaderView();
		click(top, MenuBarTop.ID_ADDAUDIO);
		tap(docView, docView.getDisplayedView(), 300, 800);
		rec = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(rec, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sound)));
		idle();
		String page2 = read(new File(DIR, "user_data/note_page1.xml"));
		assertTrue(page2.contains("<TYPE_NOTE>AUDIO</TYPE_NOTE>"));
		assertFalse(page2.contains("Học thuộc bài"));
		top = a.getMenuBarTop();
		a.findViewById(R.id.imgDrawNote).performClick();
		assertEquals(View.INVISIBLE, top.getVisibility());
	}

	/** A rotation keeps the page; pause saves it with its drawing; back to the shelf, then opened again there. */
	@Test
	public void backToTheShelfKeepsThePageAndTheDrawing() throws Exception {
		MuPDFActivity a = open();
		ReaderView docView = a.getReaderView();
		a.findViewById(R.id.imNextPage).performClick();
		idle();
		// turned to landscape: the same screen, page 2 fitted to the new height
		RuntimeEnvironment.setQualifiers("+land");
		reader.configurationChange();
		idle();
		assertTrue(a == reader.get() && docView.getWidth() > docView.getHeight());
		assertEquals(1, docView.getDisplayedViewIndex());
		assertEquals(docView.getHeight(), docView.getDisplayedView().getHeight());

		// a stroke on page 2, then the reader goes to the background
		a.findViewById(R.id.imgDrawNote).performClick();
		click(a.getMenuBarTop(), MenuBarTop.ID_PEN);
		drag(docView, 200, 200, 600, 300);
		reader.pause();
		assertEquals(1, a.getPreferences(0).getInt("page" + CODE + ".pdf", -1));
		File drawing = new File(DIR, "user_data/page1_draw.jpg");
		assertTrue(drawing.isFile());
		reader.stop().restart().resume();

		// back to the shelf: the reader closes with RESULT_OK and tells it is ending
		shadowOf(a.getApplication()).clearBroadcastIntents();
		a.findViewById(R.id.imgShelve).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("com.bellavio.action.begining_destroy", shadowOf(a.getApplication()).getBroadcastIntents().get(0).getAction());
		reader.pause().stop().destroy();

		// opened again from the shelf: page 2, whose drawing loads in draw mode
		reader = MuPDFActivityTest.openBook(CODE);
		assertEquals(1, reader.get().getReaderView().getDisplayedViewIndex());
		reader.get().findViewById(R.id.imgDrawNote).performClick();
		idle();
		assertTrue(drawing.isFile());
	}

	private static void click(MenuBarTop top, int id) {
		top.getMenuItem(id).getView().performClick();
		idle();
	}

	/** The item at index (in layout order) of the popup just opened from a menu bar. */
	private static void pick(MuPDFActivity a, int index) {
		idle();
		List<View> items = new ArrayList<View>();
		collect(shadowOf(a.getApplication()).getLatestPopupWindow().getContentView(), items);
		items.get(index).performClick();
		idle();
	}

	private static void collect(View v, List<View> out) {
		if (v.hasOnClickListeners())
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** A finger moved in ten steps between two points of the shown page (per mille of its size). */
	private static void drag(ReaderView docView, int x0, int y0, int x1, int y1) {
		View page = docView.getDisplayedView();
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			float x = page.getLeft() + page.getWidth() * (x0 + (x1 - x0) * i / 10) / 1000f;
			float y = page.getTop() + page.getHeight() * (y0 + (y1 - y0) * i / 10) / 1000f;
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			docView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, x, y, 0));
		}
		idle();
	}

	private MuPDFActivity open() {
		reader = MuPDFActivityTest.openBook(CODE);
		return reader.get();
	}
}
