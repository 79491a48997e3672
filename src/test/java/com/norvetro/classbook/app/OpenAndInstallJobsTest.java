package com.norvetro.classbook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.model.BookConfigModel;
import com.artifex.mupdf.InitDataActivity;
import com.artifex.mupdf.MuPDFActivity;
import com.norvetro.classbook.app.Folio.FolioActivity;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogConfirmUpdate;
import com.norvetro.classbook.app.component.DialogDetailPurchased;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelItem;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.FileUtils;
import com.norvetro.classbook.model.ClickModel;
import com.norvetro.classbook.model.DataModel;
import com.norvetro.classbook.model.MetadataModel;
import com.norvetro.classbook.util.encryption.ClassBookEncryption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.simpleframework.xml.core.Persister;

/**
 * Opening shelf items that are not books (an app, installed or only downloaded; an EPUB with an
 * update), and installing the helpers that the reader asks for (dictionary, interactive app, quiz app).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenAndInstallJobsTest {
	private static final File BOOKS = new File("/sdcard/Classbook");
	private static final String BOOK = "TUDIEN31";
	// what this test adds under /sdcard and was not there before
	private final List<File> made = new ArrayList<File>();

	@After
	public void removeWhatWasMade() {
		for (int i = made.size() - 1; i >= 0; i--)
			FileUtils.deleteDirectory(made.get(i));
	}

	/** An installed app launches, a downloaded one goes to the installer; an EPUB with an update asks first. */
	@Test
	public void openAppsAndAnEpubWithItsUpdatePrompt() throws Exception {
		ActivityBookShelf shelf = StartTest.start(true).shelf.get();
		DatabaseHelper db = new DatabaseHelper(shelf);
		String code = db.getAllShelf().get(0).getCode();
		// installed: vn.example.toanvui; downloaded only: vn.example.dohoa; the EPUB TRUYEN5, version 1 of 2
		ShadowPackageManager pm = shadowOf(shelf.getPackageManager());
		PackageInfo installed = new PackageInfo();
		installed.packageName = "vn.example.toanvui";
		pm.installPackage(installed);
		ComponentName game = new ComponentName("vn.example.toanvui", "vn.example.toanvui.Main");
		pm.addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(game, launcher);
		File apk = file("vn.example.dohoa/vn.example.dohoa.apk");
		File epub = file("TRUYEN5/TRUYEN5.epub");
		String[][] items = {{"app", "vn.example.toanvui", "1"}, {"app", "vn.example.dohoa", "1"}, {"epub", "TRUYEN5", "2"}};
		for (String[] it : items)
			db.addNewItem(new ModelItem(0, code, it[0], it[1], 0, it[1], "1", "", "", "", "", "", it[2], 0, 0, 0, 0, 0, 0, 0, 0, 7),
					code, shelf);
		shelf.sendBroadcast(new Intent("com.norvetro.classbook.app").putExtra("action", "reload_shelf"));
		StartTest.idle();
		GridView grid = (GridView) shelf.pager.findViewById(R.id.gvShelfList);
		shadowOf(shelf).clearNextStartedActivities();

		cover(grid, 0).performClick();
		assertEquals(game, shadowOf(shelf).getNextStartedActivity().getComponent());
		cover(grid, 1).performClick();
		Intent install = shadowOf(shelf).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());

		// the EPUB has an update: declined, the book opens in the EPUB reader; accepted, its detail (to update) shows
		cover(grid, 2).performClick();
		((DialogConfirmUpdate) ShadowDialog.getLatestDialog()).btnNo.performClick();
		StartTest.idle();
		Intent read = shadowOf(shelf).getNextStartedActivity();
		assertEquals(FolioActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(epub.getPath(), read.getStringExtra("epub_path"));
		cover(grid, 2).performClick();
		((DialogConfirmUpdate) ShadowDialog.getLatestDialog()).btnYes.performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogDetailPurchased);
	}

	/**
	 * In a book opened from the shelf, the reader offers to install the dictionary (its
	 * data, then its app), the interactive app (for an app area) and the quiz app (for a quiz);
	 * each comes from the store server and goes to the installer.
	 */
	@Test
	public void installTheDictionaryTheInteractiveAndTheQuizApps() throws Exception {
		ActivityBookShelf shelf = StartTest.start(true).shelf.get();
		for (String path : new String[] {"/sdcard/mspdict", BOOKS + "/tmp", BOOKS + "/" + BOOK, "/sdcard/quizdata/exercise/" + BOOK})
			note(new File(path));
		makeBook();
		DatabaseHelper db = new DatabaseHelper(shelf);
		String code = db.getAllShelf().get(0).getCode();
		db.addNewItem(new ModelItem(0, code, "book", BOOK, 0, "Từ điển 31", "1", "", "", "", "", "", "1", 0, 0, 0, 0, 0, 0, 0, 0, 31),
				code, shelf);
		shelf.sendBroadcast(new Intent("com.norvetro.classbook.app").putExtra("action", "reload_shelf"));
		StartTest.idle();
		shadowOf(shelf).clearNextStartedActivities();
		cover((GridView) shelf.pager.findViewById(R.id.gvShelfList), 0).performClick();
		InitDataActivity init = Robolectric.buildActivity(InitDataActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
		ServerCallsTest.waitFor("the reader", () -> shadowOf(init).peekNextStartedActivity() != null);
		MuPDFActivity reader = Robolectric.buildActivity(MuPDFActivity.class, shadowOf(init).getNextStartedActivity()).setup().get();
		StartTest.idle();
		assertEquals(BOOK, CacheValueManager.getInstance().itemOpened.getPath());
		// as on a device: an intent no app answers fails, and the package installer answers apks
		shadowOf(StartTest.app()).checkActivities(true);
		ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.Install");
		shadowOf(reader.getPackageManager()).addActivityIfNotPresent(installer);
		IntentFilter apks = new IntentFilter(Intent.ACTION_VIEW);
		apks.addCategory(Intent.CATEGORY_DEFAULT);
		apks.addDataScheme("file");
		apks.addDataType("application/vnd.android.package-archive");
		shadowOf(reader.getPackageManager()).addIntentFilterForActivity(installer, apks);

		// dictionary mode without a dictionary app: "Có" fetches its data into /sdcard, then its app
		reader.findViewById(R.id.imgMore).performClick();
		StartTest.idle();
		View item = withText(shadowOf(StartTest.app()).getLatestPopupWindow().getContentView(), reader.getString(R.string.menu_on_dic));
		((View) item.getParent()).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("tienlbhoc.mspdict", installed(reader));
		assertTrue(new String(Files.readAllBytes(new File("/sdcard/mspdict/dictionary.txt").toPath()), "UTF-8").contains("sách\tbook"));

		// the interactive app's area: "Có" fetches it
		View page = reader.getReaderView().getDisplayedView();
		float x = page.getLeft() + page.getWidth() / 2f, y = page.getTop() + page.getHeight() / 4f;
		long t = SystemClock.uptimeMillis();
		reader.getReaderView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		reader.getReaderView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ServerCallsTest.dialog(DialogConfirm.class, "ứng dụng tương tác").btnYes.performClick();
		assertEquals("com.norvetro.interactive", installed(reader));

		// the page's quiz, with no quiz app: "Có" fetches it
		reader.findViewById(R.id.imgAttackData).performClick();
		StartTest.idle();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewAdditional_Data);
		list.performItemClick(list.getChildAt(1), 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("com.norvetro.classbook.quiz", installed(reader));
	}

	/** The package of the apk that the reader hands to the installer next, once downloaded (the stand-in's apk names it). */
	private static String installed(MuPDFActivity reader) throws Exception {
		ServerCallsTest.waitFor("the installer", () -> shadowOf(reader).peekNextStartedActivity() != null);
		Intent install = shadowOf(reader).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		try (ZipFile apk = new ZipFile(install.getData().getPath())) {
			return new String(apk.getInputStream(apk.getEntry("assets/package.txt")).readAllBytes(), "UTF-8");
		}
	}

	/** A one-page book with an app area for the interactive app, a dictionary, and a quiz on its page. */
	private void makeBook() throws Exception {
		File dir = new File(BOOKS, BOOK);
		new File(dir, "book_config").mkdirs();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(new PDRectangle(300, 400)));
			doc.save(new File(dir, BOOK + ".pdf"));
		}
		Hashtable<String, ArrayList<ClickModel>> clicks = new Hashtable<String, ArrayList<ClickModel>>();
		clicks.put("0", new ArrayList<ClickModel>(Arrays.asList(new ClickModel(1, 108, 0, 100, 100, 800, 300,
				"com.norvetro.interactive?" + BOOK + "/lab", 0, 0))));
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, BOOK + ".zip")))) {
			zip.putNextEntry(new ZipEntry("data/bookdata/book.clsb"));
			ObjectOutputStream out = new ObjectOutputStream(zip);
			out.writeObject(new Hashtable<String, MetadataModel>());
			out.writeObject(clicks);
			out.writeObject(new Hashtable<String, ArrayList<DataModel>>());
			out.writeObject(new com.norvetro.classbook.model.BookConfigModel());
			out.flush();
		}
		BookConfigModel config = new BookConfigModel();
		config.setBookId(BOOK);
		config.setBookName("Từ điển 31");
		config.setHaveDic("1");
		new Persister().write(config, new File(dir, "book_config/config.xml"));
		File qz = new File("/sdcard/quizdata/exercise/" + BOOK + "/" + BOOK + ".qz");
		qz.getParentFile().mkdirs();
		SQLiteDatabase quiz = SQLiteDatabase.openOrCreateDatabase(qz, null);
		quiz.execSQL("CREATE TABLE exam(exam_id INTEGER, name TEXT)");
		quiz.execSQL("CREATE TABLE exam_page(exam_id INTEGER, page_index INTEGER)");
		quiz.execSQL("CREATE TABLE exam_metadata(exam_id INTEGER, key TEXT, value TEXT)");
		quiz.execSQL("INSERT INTO exam VALUES(1, ?)", new Object[] {new ClassBookEncryption(1).encryptString("Bài tập 1")});
		quiz.execSQL("INSERT INTO exam_page VALUES(1, 0)");
		quiz.close();
	}

	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Notes the outermost missing folder of this path, to be removed afterwards. */
	private void note(File f) {
		File outer = null;
		for (File d = f; d != null && !d.exists(); d = d.getParentFile())
			outer = d;
		if (outer != null)
			made.add(outer);
	}

	private static View cover(GridView grid, int i) {
		return grid.getAdapter().getView(i, null, grid).findViewById(R.id.ivCover);
	}

	/** A file of a few bytes under /sdcard/Classbook. */
	private File file(String path) throws Exception {
		File f = new File(BOOKS, path);
		note(f.getParentFile());
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] {1, 2, 3});
		return f;
	}
}
