/*
 * Builds a three-page PDF (300x400, 500x300 and 300x400 points) in a book folder under /sdcard. It
 * opens the PDF the way a shelf tap does and checks the first page's layout, page label,
 * auto-hiding bars and fit scale. Its static helpers makeDirs, close, openBook and readerView are
 * shared with the other reader tests. Every openBook has to be paired with close, because openBook
 * leaves a static TTS connection and a live activity behind.
 */
package com.artifex.mupdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvetro.classbook.app.ActivityMain;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.model.ModelItem;
import com.norvetro.classbook.app.service.ServiceConnectionTextToSpeech;
import com.norvetro.classbook.app.service.ServiceTextToSpeech;
import com.norvetro.classbook.app.util.FileUtils;
import com.norvetro.classbook.app.util.FunctionHelper;

import java.io.File;
import java.time.Duration;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The reader opens a book laid out as the app lays it out (/sdcard/Classbook/CODE/CODE.pdf),
 * started from a shelf item as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MuPDFActivityTest {
	/**
	 * The code names both the folder and the PDF inside it.
	 */
	private static final String CODE = "READER56";
	private static final File BOOK_DIR = new File("/sdcard/Classbook/" + CODE);
	// the outermost folder this test made, removed afterwards
	private File made;
	private ActivityController<MuPDFActivity> reader;

	@Before
	public void makeBook() throws Exception {
		// The folder to remove is recorded before anything is written, so removeBook also deletes
		// a partly made book.
		made = makeDirs(BOOK_DIR);
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(new PDRectangle(300, 400)));
			doc.addPage(new PDPage(new PDRectangle(500, 300)));
			doc.addPage(new PDPage(new PDRectangle(300, 400)));
			doc.save(new File(BOOK_DIR, CODE + ".pdf"));
		}
	}

	@After
	public void removeBook() {
		close(reader, made);
	}

	/** Makes dir; returns the outermost folder that was missing (dir itself when none was), to remove. */
	public static File makeDirs(File dir) {
		File made = dir;
		// Walks up from dir while folders are missing: for /sdcard/Classbook/READER56 with only
		// /sdcard present, made ends as /sdcard/Classbook.
		for (File f = dir; f != null && !f.exists(); f = f.getParentFile())
			made = f;
		// mkdirs returns false when dir already exists, so isDirectory is checked first.
		assertTrue(dir.isDirectory() || dir.mkdirs());
		return made;
	}

	/** Closes the reader unless the test did, unbinds the TTS connection and removes what was made. */
	static void close(ActivityController<MuPDFActivity> reader, File made) {
		// A test that already destroyed the reader would fail on a second destroy, so only a live
		// reader goes through pause, stop and destroy.
		if (reader != null && !reader.get().isDestroyed())
			reader.pause().stop().destroy();
		// The connection is static, and clearing it keeps the next test from reusing this test's
		// binding.
		ActivityMain.mConnectionTextToSpeech = null;
		FileUtils.deleteDirectory(made);
	}

	@Test
	public void openingAShelfBookShowsPageOneFittedWithItsLabel() {
		reader = openBook(CODE);
		MuPDFActivity activity = reader.get();
		ReaderView docView = readerView(activity);
		assertEquals(3, docView.getTotalPage());
		assertEquals(0, docView.getDisplayedViewIndex());
		PageView page = (PageView) docView.getDisplayedView();
		assertEquals(0, page.mPageNumber);
		assertTrue(page.getWidth() > 0 && page.getHeight() > 0);
		assertEquals("1 / 3", ((TextView) activity.findViewById(R.id.pageNumber)).getText().toString());
		// the bars show, then hide by themselves three seconds after opening
		View bottom = activity.findViewById(R.id.lowerButtons);
		assertEquals(View.VISIBLE, bottom.getVisibility());
		// Advances the main looper's clock by 3.5 s, half a second past the hiding delay, so the
		// delayed hide runs without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals(View.INVISIBLE, bottom.getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.switcher).getVisibility());

		// the page's size scaled to fit the reader
		PointF size = ((MuPDFReaderView) docView).getmCore().getPageSize(0);
		assertEquals(300f, size.x, 0.01f);
		assertEquals(400f, size.y, 0.01f);
		// Fit takes the smaller ratio: page 0 at 300x400 in a 480x800 view gives min(1.6, 2.0) =
		// 1.6, so the page becomes 480x640.
		float scale = Math.min(docView.getWidth() / size.x, docView.getHeight() / size.y);
		assertEquals(scale, page.mSourceScale, 0.0001f);
		// The int cast truncates rather than rounds, and the expected page size follows the same
		// rule.
		assertEquals((int) (size.x * scale), page.getWidth());
		assertEquals((int) (size.y * scale), page.getHeight());
		// the layers over the page have its size
		for (int i = 0; i < page.getChildCount(); i++) {
			assertEquals(page.getWidth(), page.getChildAt(i).getWidth());
			assertEquals(page.getHeight(), page.getChildAt(i).getHeight());
		}
	}

	/** Shelf item -> InitDataActivity -> MuPDFActivity, with the TTS service bound as ActivityMain binds it. */
	static ActivityController<MuPDFActivity> openBook(String code) {
		Application app = RuntimeEnvironment.getApplication();
		// No real service starts under Robolectric, so the test builds the service and tells the
		// shadow application to return its binder for this intent.
		Intent bind = new Intent(app, ServiceTextToSpeech.class);
		ServiceTextToSpeech service = Robolectric.buildService(ServiceTextToSpeech.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, ServiceTextToSpeech.class), service.onBind(bind));
		ActivityMain.mConnectionTextToSpeech = new ServiceConnectionTextToSpeech(app);
		app.bindService(bind, ActivityMain.mConnectionTextToSpeech, Context.BIND_AUTO_CREATE);
		// Idling delivers the connection callback before the book opens, so the TTS service is
		// ready for the reader.
		shadowOf(Looper.getMainLooper()).idle();

		// openItem only needs an activity to start from, and its next started intent is the hop to
		// InitDataActivity.
		Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
		ModelItem item = new ModelItem(1, "KE-SACH", "book", code, 0, "Toán 6", "1", "", "", "", "", "", "",
				0, 0, 0, 0, 0, 0, 6, 0, 1);
		FunctionHelper.openItem(item, shelf);
		Intent toInit = shadowOf(shelf).getNextStartedActivity();
		assertNotNull(toInit);
		InitDataActivity init = Robolectric.buildActivity(InitDataActivity.class, toInit).setup().get();
		Intent toReader = null;
		// The hand-off to the reader is not ready right after setup, so the test polls every 50
		// ms, for up to 20 s of wall time.
		for (long end = System.currentTimeMillis() + 20000; toReader == null && System.currentTimeMillis() < end; ) {
			SystemClock.sleep(50);
			toReader = shadowOf(init).getNextStartedActivity();
		}
		assertNotNull(toReader);
		assertEquals(MuPDFActivity.class.getName(), toReader.getComponent().getClassName());
		ActivityController<MuPDFActivity> reader = Robolectric.buildActivity(MuPDFActivity.class, toReader).setup();
		// Idles so the first page is laid out before callers measure it.
		shadowOf(Looper.getMainLooper()).idle();
		return reader;
	}

	static ReaderView readerView(Activity activity) {
		ReaderView view = find(activity.getWindow().getDecorView());
		assertNotNull(view);
		return view;
	}

	/**
	 * Depth-first search from the decor view; it returns the first ReaderView it meets, or null if
	 * there is none.
	 */
	private static ReaderView find(View v) {
		if (v instanceof ReaderView)
			return (ReaderView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ReaderView found = find(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
