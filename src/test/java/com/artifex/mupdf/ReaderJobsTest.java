/*
 * Each test builds the same small book in @Before, opens it with MuPDFActivityTest.openBook and
 * drives one group of reader features through the reader's views, dialogs and popups. The groups
 * are bookmarks and the contents page, text search, dictionary lookup, clickable areas by type,
 * and the attachment, addition and note lists. Data flows from the files written here (the PDF,
 * the data zip, media files, config.xml and a note XML) through the reader into toasts, started
 * intents, drawn canvases and shadow records, which the tests then check. MainData, DataSerialUtil
 * and the TTS connection are static, so each test relies on @After to close the reader and delete
 * the folder.
 */
package com.artifex.mupdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.artifex.DBHelper.DataSerialUtil;
import com.artifex.attachdata.ActivityAddition;
import com.artifex.component.DialogWebview;
import com.artifex.model.BookConfigModel;
import com.artifex.model.NoteDTOes;
import com.artifex.model.NoteModel;
import com.artifex.util.AppShare;
import com.artifex.util.CommonDefineE;
import com.norvetro.classbook.app.ActivityMain;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.model.ClickModel;
import com.norvetro.classbook.model.DataModel;
import com.norvetro.classbook.model.MetadataModel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

/**
 * Reader jobs on one small book made here: a 3-page PDF with words to find and look up, its data zip
 * (clickable areas of every type on page 1, attachments on pages 2 and 3) and config, and a text
 * note of the user's on page 3.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
	private static final String CODE = "RJOBS";
	private static final File DIR = new File("/sdcard/Classbook/" + CODE);
	private File made;
	private ActivityController<MuPDFActivity> reader;

	@Before
	public void makeBook() throws Exception {
		made = MuPDFActivityTest.makeDirs(DIR);
		try (PDDocument doc = new PDDocument()) {
			// Pages 1 and 3 contain "reader", so a search for READER lists two pages, while page 2
			// has no match.
			String[] texts = {"Hello reader", "Nothing here", "The reader ends"};
			for (String text : texts) {
				// Every page is 300x400 points, so a per-mille coordinate means the same spot on
				// every page.
				PDPage page = new PDPage(new PDRectangle(300, 400));
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, 20);
					// PDF y runs up from the bottom, so 400 - 340 = 60 pt from the top; the search
					// and dictionary tests aim at that line.
					cs.newLineAtOffset(40, 340); // baseline 60 pt from the top
					cs.showText(text);
					cs.endText();
				}
			}
			doc.save(new File(DIR, CODE + ".pdf"));
		}
		// clickable areas of page 1 (per mille of the page), one per type
		ArrayList<ClickModel> clicks = new ArrayList<ClickModel>(Arrays.asList(
				new ClickModel(1, 1, 0, 50, 400, 250, 80, "3", 0, 0),
				new ClickModel(2, 2, 0, 350, 400, 250, 80, "Xin chào", 0, 0),
				new ClickModel(3, 3, 0, 650, 400, 250, 80, "media/a.wav", 0, 0),
				new ClickModel(4, 4, 0, 50, 550, 250, 80, "media/v.mp4", 0, 0),
				new ClickModel(5, 6, 0, 350, 550, 250, 80, "media/p.png", 0, 0),
				new ClickModel(6, 108, 0, 650, 550, 250, 80, "com.example.lab?" + CODE + "/lab", 0, 0),
				new ClickModel(7, 109, 0, 50, 700, 250, 80, "html/bai1.html", 0, 0),
				new ClickModel(8, 110, 0, 350, 700, 250, 80, "<p>Ghi chú</p>", 0, 0)));
		// Each area is 250x80 per mille, set in columns at x 50, 350 and 650 and rows at y 400,
		// 550 and 700. The taps in clickableAreasActByType hit each centre; for the speech area
		// that is 350 + 125 = 475 and 400 + 40 = 440.
		Hashtable<String, ArrayList<ClickModel>> clickables = new Hashtable<String, ArrayList<ClickModel>>();
		clickables.put("0", clicks);
		Hashtable<String, ArrayList<DataModel>> additions = new Hashtable<String, ArrayList<DataModel>>();
		// Additions are keyed by page index as text, so "1" and "2" are pages 2 and 3.
		additions.put("1", new ArrayList<DataModel>(Arrays.asList(
				new DataModel(1, "Ảnh bìa", "Ảnh bìa", "Ảnh bìa", "media/p.png", ""),
				new DataModel(5, "Bài hát", "Bài hát", "Bài hát", "media/a.wav", ""))));
		additions.put("2", new ArrayList<DataModel>(Arrays.asList(
				new DataModel(1, "Bản đồ", "Bản đồ", "Bản đồ", "media/p.png", ""),
				new DataModel(1, "Sơ đồ", "Sơ đồ", "Sơ đồ", "media/q.png", ""),
				new DataModel(6, "Phim", "Phim", "Phim", "media/v.mp4", ""))));
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(DIR, CODE + ".zip")))) {
			zip.putNextEntry(new ZipEntry("data/bookdata/book.clsb"));
			ObjectOutputStream out = new ObjectOutputStream(zip);
			// The four objects follow the same order as in DataSerialUtilTest, with empty metadata
			// and a default config.
			out.writeObject(new Hashtable<String, MetadataModel>());
			out.writeObject(clickables);
			out.writeObject(additions);
			out.writeObject(new com.norvetro.classbook.model.BookConfigModel());
			out.flush();
			zip.closeEntry();
			// html/bai1.html exists only inside the zip, while the media files below are plain
			// files in the book folder.
			zip.putNextEntry(new ZipEntry("html/bai1.html"));
			zip.write("<p>Bài 1</p>".getBytes("UTF-8"));
			zip.closeEntry();
		}
		new File(DIR, "media").mkdirs();
		// Blank PNGs; media/q.png is used only by page 3's second image.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(DIR, "media/p.png"));
		ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", new File(DIR, "media/q.png"));
		// This is com.artifex.model.BookConfigModel, the config.xml model, not the book.clsb class
		// written into the zip above.
		BookConfigModel config = new BookConfigModel();
		config.setBookId(CODE);
		// 1-based, so contents page 2 means page index 1, as bookmarksListDeleteAndContentsPage
		// expects.
		config.setContentPageIndex("2");
		config.setHaveDic("1");
		new File(DIR, "book_config").mkdirs();
		File configXml = new File(DIR, "book_config/config.xml");
		// The Simple XML Persister writes the annotated model to the file.
		new Persister().write(config, configXml);
		// with the link element that BookConfig writes and this model has no field for
		Files.write(configXml.toPath(), read(configXml).replace("</configs>",
				"<link><normal_color>#0000ff</normal_color><selected_color>#ff0000</selected_color></link></configs>").getBytes("UTF-8"));
		NoteModel note = new NoteModel(500, 500, "Học thuộc", "01/01/2024");
		note.setTypeNote("TEXT");
		note.setDisplayType("ICON");
		NoteDTOes notes = new NoteDTOes();
		notes.setArrNote(new ArrayList<NoteModel>(Collections.singletonList(note)));
		new File(DIR, "user_data").mkdirs();
		// The file name carries page index 2, which the notes list shows as page 3.
		notes.writeXMLToSdcard(DIR + "/user_data/", "note_page2.xml");
	}

	@After
	public void removeBook() {
		MuPDFActivityTest.close(reader, made);
	}

	/** Toggle a bookmark (ribbon, more menu), list, go to, delete them; the contents page. */
	@Test
	public void bookmarksListDeleteAndContentsPage() throws Exception {
		MuPDFActivity a = open();
		File xml = new File(DIR, "user_data/bookmark.xml");
		// Bookmarks page index 0, and the ribbon icon then shows on that page.
		a.findViewById(R.id.rlBookmark).performClick();
		assertEquals(CommonDefineE.BOOKMARK, ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.imBookMark).getVisibility());
		// Two next-page taps land on index 2, which has no bookmark, so the ribbon hides.
		a.findViewById(R.id.imNextPage).performClick();
		a.findViewById(R.id.imNextPage).performClick();
		idle();
		assertEquals(2, a.getReaderView().getDisplayedViewIndex());
		assertEquals(View.GONE, a.findViewById(R.id.imBookMark).getVisibility());
		// The more-menu item adds the current page, so bookmark.xml then holds pages 0 and 2 in
		// that order.
		more(a, R.string.menu_bookmark);
		assertTrue(read(xml).matches("(?s).*<page>0</page>.*<page>2</page>.*"));

		// the list: "Trang 1 / 3", "Trang 3 / 3"; a row goes to its page
		ListView list = bookmarkList(a);
		assertEquals(2, list.getCount());
		// Labels are 1-based over the page count, so index 0 of 3 pages reads as page 1 of 3.
		assertEquals("Trang 1 / 3", ((TextView) list.getChildAt(0).findViewById(R.id.lblItemBookMark)).getText().toString());
		// Choosing a row jumps to its page and dismisses the dialog.
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		assertEquals(0, a.getReaderView().getDisplayedViewIndex());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// edit mode: tick page 3, delete it; cancel leaves edit mode, then closes
		list = bookmarkList(a);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The first tvEdit tap enters edit mode and shows the checkboxes. The second tap, after
		// index 2 is ticked, removes the ticked row from the list and from bookmark.xml.
		dialog.findViewById(R.id.tvEdit).performClick();
		idle();
		View box = list.getChildAt(1).findViewById(R.id.checkbox);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.performClick();
		dialog.findViewById(R.id.tvEdit).performClick();
		idle();
		assertEquals(1, list.getCount());
		assertFalse(read(xml).contains("<page>2</page>"));
		// In edit mode, Cancel only leaves edit mode, so the dialog closes only on a second tap.
		dialog.findViewById(R.id.tvCancel).performClick();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.tvCancel).performClick();
		assertFalse(dialog.isShowing());

		// the ribbon again removes the last one, and the file with it
		a.findViewById(R.id.rlBookmark).performClick();
		// Page 0 is showing and still bookmarked, so the ribbon removes that bookmark. With none
		// left, bookmark.xml is deleted rather than left empty.
		assertEquals(CommonDefineE.UN_BOOKMARK, ShadowToast.getTextOfLatestToast());
		assertFalse(xml.exists());
		// With no bookmarks, the list item only shows a toast.
		more(a, R.string.menu_list_bookmark);
		assertEquals(CommonDefineE.UN_LIST_BOOKMARK, ShadowToast.getTextOfLatestToast());

		// contents page: config.xml's contentPageIndex, 1-based
		more(a, R.string.menu_toppage);
		idle();
		// contentPageIndex "2" from config.xml becomes index 1.
		assertEquals(1, a.getReaderView().getDisplayedViewIndex());
	}

	/** The search dialog lists the pages holding a word; a result shows its page with the hits marked. */
	@Test
	public void searchListsPagesAndMarksTheHits() {
		MuPDFActivity a = open();
		a.findViewById(R.id.imgSearchPage).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof com.artifex.component.DialogSearchPage && dialog.isShowing());
		ViewGroup root = (ViewGroup) dialog.getWindow().getDecorView();
		((TextView) find(root, EditText.class)).setText("READER");
		// The query is upper case while the PDF text is mixed case, so two results show that
		// matching ignores case.
		withText(root, "Tìm kiếm").performClick();
		ListView list = (ListView) find(root, ListView.class);
		// Results arrive some time after the click, so the loop sleeps and idles the looper until
		// rows appear, for up to 20 s.
		for (long end = System.currentTimeMillis() + 20000; list.getCount() == 0 && System.currentTimeMillis() < end; ) {
			SystemClock.sleep(50);
			idle();
		}
		assertEquals(2, list.getCount());
		assertEquals("Trang 3 (1)", list.getItemAtPosition(1));
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		assertFalse(dialog.isShowing());
		ReaderView docView = a.getReaderView();
		assertEquals(2, docView.getDisplayedViewIndex());
		// the hit ("reader" of "The reader ends", on the line 60 pt from the top) is marked on the page
		RectF hit = SearchTaskResult.get().searchBoxes[0];
		// "reader" follows "The " from x 40, so its box lies between 60 and 160 and spans the 60
		// pt baseline.
		assertTrue(hit.toString(), hit.left > 60 && hit.right < 160 && hit.top < 60 && hit.bottom > 55);
		PageView page = (PageView) docView.getDisplayedView();
		// drawsRect compares in view pixels, so the box is scaled by mSourceScale just as the page
		// is.
		assertTrue(drawsRect(page, new RectF(hit.left * page.mSourceScale, hit.top * page.mSourceScale,
				hit.right * page.mSourceScale, hit.bottom * page.mSourceScale)));
		// another page clears it
		a.findViewById(R.id.imPrePage).performClick();
		idle();
		// Changing page clears the static SearchTaskResult, and the marks go with it.
		assertEquals(null, SearchTaskResult.get());
		assertFalse(drawsRect(page, null));
	}

	/** Dictionary mode from the more menu (asks for the dictionary app first); a long press on a word looks it up. */
	@Test
	public void dictionaryModeLooksUpTheLongPressedWord() {
		MuPDFActivity a = open();
		String search = "colordict.intent.action.SEARCH";
		// No activity yet answers the search action, so the item asks to install an app first, and
		// declining leaves the mode off.
		more(a, R.string.menu_on_dic);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.confirm_install_app), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Không"
		assertFalse(MainData.dic_mode);
		// the user installs a dictionary app
		ResolveInfo dict = new ResolveInfo();
		dict.activityInfo = new ActivityInfo();
		dict.activityInfo.packageName = "com.example.dict";
		dict.activityInfo.name = "com.example.dict.Popup";
		// With a resolver registered for the action, the same item switches the mode on and saves
		// it in AppShare.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(search), dict);
		more(a, R.string.menu_on_dic);
		assertTrue(MainData.dic_mode);
		assertTrue(new AppShare(a).getDicMode());

		// "Hello" runs from 40 pt, its baseline 60 pt from the top
		ReaderView docView = a.getReaderView();
		PageView page = (PageView) docView.getDisplayedView();
		// 55 pt from the left and the top lands inside "Hello": the word starts at 40 pt, and its
		// 20 pt glyphs rise above the 60 pt baseline.
		float x = page.getLeft() + 55 * page.mSourceScale, y = page.getTop() + 55 * page.mSourceScale;
		// Clears earlier intents so the next one read is the lookup.
		shadowOf(a).clearNextStartedActivities();
		longPress(docView, x, y);
		Intent lookUp = shadowOf(a).getNextStartedActivity();
		assertEquals(search, lookUp.getAction());
		assertEquals("Hello", lookUp.getStringExtra("EXTRA_QUERY"));
		assertFalse(lookUp.getBooleanExtra("EXTRA_FULLSCREEN", true));
		// One rectangle and one circle on the dictionary layer mark the looked-up word.
		ShadowCanvas marks = drawn(page.getmDiclayer());
		assertEquals(1, marks.getRectPaintHistoryCount());
		assertEquals(1, marks.getCirclePaintHistoryCount());
		reader.pause().resume(); // back from the dictionary's popup, the marks go
		assertEquals(0, drawn(page.getmDiclayer()).getRectPaintHistoryCount());

		// switched off, a long press looks nothing up
		more(a, R.string.menu_off_dic);
		assertFalse(MainData.dic_mode);
		longPress(docView, x, y);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	/** Tapping the clickable areas of page 1: speech, sound, video, image, app, html, html text, link. */
	@Test
	public void clickableAreasActByType() throws Exception {
		MuPDFActivity a = open();
		ReaderView docView = a.getReaderView();
		PageView page = (PageView) docView.getDisplayedView();

		tap(docView, page, 475, 440); // speech
		// The shadow TTS records the last text spoken, and for this area the text comes from the
		// file_path field.
		TextToSpeech tts = ActivityMain.mConnectionTextToSpeech.getService().getTTSGoogleSDK().getmTextToSpeech();
		assertEquals("Xin chào", shadowOf(tts).getLastSpokenText());

		// The shadow player can only play a source that has registered media info.
		playable(DIR + "/media/a.wav");
		tap(docView, page, 775, 440);
		assertTrue(MuPDFActivity.getMediaPlayer().isPlaying());
		// Playing marks area 3 active in the id table, which is keyed "3".
		assertEquals(1, DataSerialUtil.getHashtableAllClickableData().get("3").getActive());
		// The wake lock is held only while the sound plays.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		tap(docView, page, 775, 440); // the same area again stops it, and the screen may sleep again
		assertFalse(MuPDFActivity.getMediaPlayer().isPlaying());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The video area opens an ACTION_VIEW intent for the file in the book folder.
		tap(docView, page, 175, 590);
		Intent video = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/*", video.getType());
		assertEquals(Uri.fromFile(new File(DIR, "media/v.mp4")), video.getData());
		tap(docView, page, 475, 590);
		Intent image = shadowOf(a).getNextStartedActivity();
		assertEquals("image/*", image.getType());
		assertEquals(Uri.fromFile(new File(DIR, "media/p.png")), image.getData());

		// an app the user has installed starts with the book path
		ShadowPackageManager pm = shadowOf(a.getPackageManager());
		// The lab area's path is "package?CODE/lab": the part before "?" names the app, and the
		// part after it is joined to /sdcard/Classbook to give the path extra.
		ComponentName lab = new ComponentName("com.example.lab", "com.example.lab.Main");
		pm.addActivityIfNotPresent(lab);
		// A MAIN and LAUNCHER filter gives the package a launchable activity.
		pm.addIntentFilterForActivity(lab, new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
		tap(docView, page, 775, 590);
		Intent app = shadowOf(a).getNextStartedActivity();
		assertEquals(lab, app.getComponent());
		assertEquals("/sdcard/Classbook/" + CODE + "/lab", app.getStringExtra("path"));

		tap(docView, page, 175, 740); // html page of the data zip
		assertWebDialog(a, "<p>Bài 1</p>");
		tap(docView, page, 475, 740); // html text
		assertWebDialog(a, "<p>Ghi chú</p>");

		// the layer switched off takes no tap; on again, the link goes to page 3
		a.findViewById(R.id.imgClickable).performClick();
		idle();
		// With the layer off, the link area is ignored and the page stays at 0; with the layer on,
		// its 1-based target "3" lands on index 2.
		tap(docView, page, 175, 440);
		assertEquals(0, docView.getDisplayedViewIndex());
		a.findViewById(R.id.imgClickable).performClick();
		idle();
		tap(docView, page, 175, 440);
		assertEquals(2, docView.getDisplayedViewIndex());
	}

	/** The page's attachments popup, the whole book's additions list and the list of the user's notes. */
	@Test
	public void attachmentsAdditionsAndNotesLists() throws Exception {
		MuPDFActivity a = open();
		ReaderView docView = a.getReaderView();
		a.findViewById(R.id.imNextPage).performClick();
		idle();
		// page 2's popup: a section per type; an image opens in ActivityAddition, a sound plays in its row
		a.findViewById(R.id.imgAttackData).performClick();
		idle();
		Dialog popup = ShadowDialog.getLatestDialog();
		ListView list = (ListView) popup.findViewById(R.id.listviewAdditional_Data);
		// Page 2 has two attachments but four rows, because each type section starts with a header
		// row, so the sound is row 3.
		assertEquals(4, list.getCount());
		assertEquals("Bài hát", ((DataModel) list.getItemAtPosition(3)).getTitle());
		playable(DIR + "/media/a.wav");
		((ViewGroup) list.getChildAt(3)).getChildAt(0).performClick();
		idle();
		assertTrue(MuPDFActivity.getMediaPlayer().isPlaying());
		// Row 1 is the image, which opens in ActivityAddition with type "img".
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent image = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityAddition.class.getName(), image.getComponent().getClassName());
		assertEquals("img", image.getStringExtra("type"));
		assertEquals("Ảnh bìa", image.getStringExtra("title"));

		// the additions list of the whole book, by page, with the pages that have clickable areas
		a.findViewById(R.id.imPrePage).performClick();
		idle();
		a.findViewById(R.id.imgMediaData).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView additions = (ListView) dialog.findViewById(R.id.lvAddition);
		// The first row is page index 1, shown 1-based as "2".
		assertEquals(View.VISIBLE, additions.getChildAt(0).getVisibility());
		assertEquals("2", ((TextView) additions.getChildAt(0).findViewById(R.id.tvPage)).getText().toString());
		ListView clickable = (ListView) dialog.findViewById(R.id.lvClickable);
		// Only page index 0 has clickable areas, and the list item is its 1-based number.
		assertEquals(1, clickable.getCount());
		assertEquals(1, clickable.getItemAtPosition(0));
		((CheckBox) dialog.findViewById(R.id.cbAutoOpen)).setChecked(true);
		// a row goes to its page and opens that type's popup there
		additions.performItemClick(additions.getChildAt(0), 0, 0);
		idle();
		assertFalse(dialog.isShowing());
		// The ticked auto-open box is stored under this key in preferences named after the app.
		assertTrue(a.getSharedPreferences(a.getString(R.string.app_name), 0).getBoolean("auto_open_addition", false));
		assertEquals(1, docView.getDisplayedViewIndex());
		// Auto-open reopens page index 1's image section: one header row and one image.
		list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewAdditional_Data);
		assertEquals(2, list.getCount());
		assertEquals("Ảnh bìa", ((DataModel) list.getItemAtPosition(1)).getTitle());

		// my notes: only the note on page 3; its row opens it there
		a.findViewById(R.id.imPrePage).performClick();
		idle();
		more(a, R.string.menu_notelist);
		dialog = ShadowDialog.getLatestDialog();
		additions = (ListView) dialog.findViewById(R.id.lvAddition);
		View row = null;
		// The loop keeps the last visible child, which is the row of the note on page 3.
		for (int i = 0; i < additions.getChildCount(); i++)
			if (additions.getChildAt(i).getVisibility() == View.VISIBLE)
				row = additions.getChildAt(i);
		assertTrue(((TextView) row.findViewById(R.id.tvTitle)).getText().toString().startsWith("Học thuộc"));
		assertEquals("3", ((TextView) row.findViewById(R.id.tvPage)).getText().toString());
		additions.performItemClick(row, additions.indexOfChild(row), 0);
		idle();
		assertEquals(2, docView.getDisplayedViewIndex());
		Dialog note = ShadowDialog.getLatestDialog();
		assertTrue(note.isShowing());
		assertNotNull(withText(note.getWindow().getDecorView(), "Học thuộc"));

		// page 3's popup: the second image opens itself, the video goes to a player as a file
		a.findViewById(R.id.imgAttackData).performClick();
		idle();
		list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewAdditional_Data);
		// Page 3's rows are header 0, images 1 and 2, header 3 and video 4, so row 2 is the second
		// image.
		list.performItemClick(list.getChildAt(2), 2, 2);
		image = shadowOf(a).getNextStartedActivity();
		assertEquals("Sơ đồ", image.getStringExtra("title"));
		// The data extra carries the image's path under the book folder.
		assertTrue(image.getStringExtra("data").contains("media/q.png"));
		a.findViewById(R.id.imgAttackData).performClick();
		idle();
		list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewAdditional_Data);
		list.performItemClick(list.getChildAt(4), 4, 4);
		Intent video = shadowOf(a).getNextStartedActivity();
		assertEquals("video/*", video.getType());
		assertEquals(Uri.fromFile(new File(DIR, "media/v.mp4")), video.getData());
	}

	private MuPDFActivity open() {
		reader = MuPDFActivityTest.openBook(CODE);
		return reader.get();
	}

	/** Bottom bar "more", then the item of that title in its popup. */
	private static void more(MuPDFActivity a, int title) {
		a.findViewById(R.id.imgMore).performClick();
		idle();
		PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Menu rows hold their title in a TextView, so the click goes to that view's parent, the
		// row.
		View item = withText(popup.getContentView(), a.getString(title));
		assertNotNull(a.getString(title), item);
		((View) item.getParent()).performClick();
		idle();
	}

	private static ListView bookmarkList(MuPDFActivity a) {
		more(a, R.string.menu_list_bookmark);
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvListBookMark);
	}

	/** The host's player knows the sound file (a minute long). */
	private static void playable(String path) {
		// Registers a 60000 ms duration with no preparation delay, so the player prepares at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	static void tap(ReaderView docView, View page, int xPerMille, int yPerMille) {
		// Per mille of the page's laid-out size plus its offset in the reader: on a 480x640 page
		// at left 0, (475, 440) gives (228, 281.6).
		float x = page.getLeft() + page.getWidth() * xPerMille / 1000f, y = page.getTop() + page.getHeight() * yPerMille / 1000f;
		long t = SystemClock.uptimeMillis();
		// Down and up come 50 ms apart at one point, well inside the long-press timeout, so the
		// reader sees a tap.
		docView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		docView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private static void longPress(ReaderView docView, float x, float y) {
		long t = SystemClock.uptimeMillis();
		docView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holds the down for 1.5 s of looper time, past the long-press timeout, before releasing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		docView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private static void assertWebDialog(MuPDFActivity a, String html) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DialogWebview && dialog.isShowing());
		View root = dialog.getWindow().getDecorView();
		assertNotNull(withText(root, a.getString(R.string.chu_thich)));
		// The shadow WebView records the HTML passed to loadDataWithBaseURL.
		assertEquals(html, shadowOf((WebView) find(root, WebView.class)).getLastLoadDataWithBaseURL().data);
		dialog.dismiss();
	}

	/** Whether the page draws a search box at r (any box when r is null). */
	private static boolean drawsRect(PageView page, RectF r) {
		ShadowCanvas canvas = drawn(page);
		for (int i = 0; i < canvas.getRectPaintHistoryCount(); i++) {
			ShadowCanvas.RectPaintHistoryEvent e = canvas.getDrawnRect(i);
			// Matches by paint colour and by left and bottom edges within 1 px, which allows for
			// rounding in the scaling.
			if (e.paint.getColor() == 0x802572AC && (r == null || Math.abs(e.left - r.left) < 1 && Math.abs(e.bottom - r.bottom) < 1))
				return true;
		}
		return false;
	}

	/** What the view draws (Robolectric's canvas records the calls). */
	private static ShadowCanvas drawn(View v) {
		// The canvas is backed by a bitmap of the view's size, and the shadow records the draw
		// calls rather than the pixels.
		Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		return shadowOf(canvas);
	}

	/**
	 * Depth-first search that returns the first view of the given type, or null.
	 */
	private static View find(View v, Class<?> type) {
		if (type.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Depth-first search for a TextView whose text equals the given string exactly.
	 */
	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static void idle() {
		// Half a second of main-looper time lets posted UI work and short delays run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
