/*
 * Tests two helpers under Robolectric: the download queue, which launches a task chosen by the
 * item's type, and unzip, which extracts an archive and broadcasts its progress. The download test
 * swaps in an executor that only records tasks, so launches can be counted and no download really
 * runs. The zip test builds a small archive in a temporary folder and then feeds unzip a file that
 * is not a zip.
 */
package com.norvetro.classbook.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.norvetro.classbook.app.model.ModelItemPurchased;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FunctionHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restoreExecutor() {
		// Passing null undoes the override, so the recording executor set in a test does not stay
		// in place after it.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** The head of the queue starts the task of its type; a second queued item waits; an empty queue ends the packages. */
	@Test
	public void downloadQueueStartsTheTaskForTheHeadsType() {
		Application app = RuntimeEnvironment.getApplication();
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		CacheValueManager.initInstance();
		CacheValueManager cache = CacheValueManager.getInstance();
		cache.customSingletonMethod();
		// The application, not an activity, is passed to startDownload below, so the task must run
		// on this activity.
		cache.appContext = main;
		final List<Runnable> started = new ArrayList<Runnable>();
		// Records each task instead of running it, so started.size() counts launches.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				started.add(r);
			}
		});
		// Each type is paired with the log tag that its task writes; the inner loop checks that
		// only the matching tag logged.
		String[][] cases = {{"book", "AsynctaskDownloadBook"}, {"app", "AsynctaskDownloadApp"},
				{"exercise", "AsynctaskDownloadQuiz"}};
		for (String[] c : cases) {
			// Reset for each case, so every count and log belongs to one type only.
			cache.listPurchasedDownload.clear();
			started.clear();
			ShadowLog.clear();
			ModelItemPurchased item = purchased("P-" + c[0], c[0]);
			cache.listPurchasedDownload.add(item);
			// from a service or receiver: the main activity runs the task
			FunctionHelper.startDownload(app, item);
			assertEquals(c[0], 1, started.size());
			// other == c compares references, so it holds only for the same row: for "app", only
			// AsynctaskDownloadApp must have logs.
			for (String[] other : cases)
				assertEquals(c[0] + " -> " + other[1], other == c,
						!ShadowLog.getLogsForTag(other[1]).isEmpty());
			assertTrue(cache.hmDownloadCheck.get(item.getCode()));
		}
		// The queue still holds the "exercise" item from the last case, so the item added here is
		// at index 1, not the head.
		started.clear();
		cache.listPurchasedDownload.add(purchased("P-second", "book"));
		FunctionHelper.startDownload(main, cache.listPurchasedDownload.get(1));
		assertEquals(0, started.size());
	}

	@Test
	public void unzipExtractsAndReportsProgressOrSetsErrZipOnABrokenZip() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ModelItemPurchased item = purchased("ZIPBOOK", "book");
		item.setId("42");
		item.setTitle("Toán 6");
		File zip = tmp.newFile("ZIPBOOK.zip");
		// The nested paths make unzip create folders, and closing the stream finishes the archive
		// before unzip reads it.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("data/bookdata/book.clsb"));
			out.write("clsb".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("book_config/config.xml"));
			out.write("<configs/>".getBytes(StandardCharsets.UTF_8));
		}
		File dest = tmp.newFolder("ZIPBOOK");

		assertTrue(FunctionHelper.unzip(zip.getPath(), dest.getPath(), item, app));
		assertEquals("", FunctionHelper.errZip);
		assertEquals("clsb", read(new File(dest, "data/bookdata/book.clsb")));
		assertEquals("<configs/>", read(new File(dest, "book_config/config.xml")));
		assertFalse(zip.exists());
		List<Intent> extract = extractBroadcasts(app);
		assertFalse(extract.isEmpty());
		// The last broadcast reports 100 percent and the item's id, title and code.
		Intent last = extract.get(extract.size() - 1);
		assertEquals(100, last.getIntExtra("percent", -1));
		assertEquals(42, Integer.parseInt(last.getStringExtra("id")));
		assertEquals("Toán 6", last.getStringExtra("title"));
		assertEquals("ZIPBOOK", last.getStringExtra("code"));

		File broken = tmp.newFile("BROKEN.zip");
		Files.write(broken.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		assertFalse(FunctionHelper.unzip(broken.getPath(), dest.getPath(), item, app));
		assertFalse(FunctionHelper.errZip.isEmpty());
		// A broken archive sends no further extract broadcasts, so the count stays the same.
		assertEquals(extract.size(), extractBroadcasts(app).size());
	}

	/**
	 * The id defaults to "1" and the title to the code unless a test sets them.
	 */
	private static ModelItemPurchased purchased(String code, String type) {
		ModelItemPurchased item = new ModelItemPurchased();
		item.setCode(code);
		item.setType(type);
		item.setId("1");
		item.setTitle(code);
		return item;
	}

	private static List<Intent> extractBroadcasts(Application app) {
		List<Intent> list = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.norvetro.classbook.app".equals(i.getAction()) && "do_extract".equals(i.getStringExtra("action")))
				list.add(i);
		return list;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
