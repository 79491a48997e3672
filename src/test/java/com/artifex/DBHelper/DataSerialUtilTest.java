/*
 * Robolectric tests of DataSerialUtil's static book-data state. The first test writes a book.clsb
 * entry into a zip in a temporary book folder, points InitDataActivity.currentPath at it and
 * checks each table it reads back. The second builds a quiz database under /sdcard and checks that
 * releasing the state leaves no quiz pages behind for the next book. The @After method releases
 * the shared state so that no test sees another test's book.
 */
package com.artifex.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.artifex.mupdf.InitDataActivity;
import com.artifex.mupdf.MuPDFActivityTest;
import com.norvetro.classbook.app.util.FileUtils;
import com.norvetro.classbook.model.BookConfigModel;
import com.norvetro.classbook.model.ClickModel;
import com.norvetro.classbook.model.DataModel;
import com.norvetro.classbook.model.MetadataModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs on the JVM with Robolectric's Android framework, so SQLiteDatabase works without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSerialUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The tables live in static state, so this release runs even when an assertion fails partway
	 * through a test.
	 */
	@After
	public void release() {
		DataSerialUtil.releaseSerialData();
	}

	/** A book's data file, written as the book zip holds it, is read back by the reader. */
	@Test
	public void bookClsbInTheBookZipIsReadBack() throws Exception {
		Hashtable<String, MetadataModel> metadata = new Hashtable<String, MetadataModel>();
		MetadataModel orientation = new MetadataModel();
		orientation.setValue("1");
		metadata.put("chieu_hien_thi", orientation);
		// Pages are keyed by their 0-based index as text: page "0" gets two areas and page "2"
		// gets one.
		Hashtable<String, ArrayList<ClickModel>> clickables = new Hashtable<String, ArrayList<ClickModel>>();
		clickables.put("0", new ArrayList<ClickModel>(Arrays.asList(
				new ClickModel(5, 2, 0, 60, 160, 880, 60, "Trang một", 0, 0),
				new ClickModel(6, 3, 0, 300, 450, 400, 300, "media/bai1.mp3", 0, 0))));
		clickables.put("2", new ArrayList<ClickModel>(Arrays.asList(
				new ClickModel(9, 1, 2, 700, 900, 250, 60, "0", 0, 0))));
		Hashtable<String, ArrayList<DataModel>> additions = new Hashtable<String, ArrayList<DataModel>>();
		additions.put("0", new ArrayList<DataModel>(Arrays.asList(
				new DataModel(5, "Bài hát", "Bài hát", "Bài hát", "media/bai1.mp3", ""))));
		BookConfigModel config = new BookConfigModel();
		config.setContentPageIndex("3");

		// The zip carries its folder's name, BOOK56, and the entry path inside it is
		// data/bookdata/book.clsb.
		File dir = tmp.newFolder("BOOK56");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "BOOK56.zip")))) {
			zip.putNextEntry(new ZipEntry("data/bookdata/book.clsb"));
			// The four objects go into one stream in this order, metadata, clickables, additions,
			// config, and the reader is expected to take them back in the same order.
			ObjectOutputStream out = new ObjectOutputStream(zip);
			out.writeObject(metadata);
			out.writeObject(clickables);
			out.writeObject(additions);
			out.writeObject(config);
			out.flush();
			zip.closeEntry();
		}
		// The reader finds the book through this static path, so it has to be set before
		// getAllSerialData runs.
		InitDataActivity.currentPath = dir.getPath();
		DataSerialUtil.getAllSerialData();

		assertEquals("1", DataSerialUtil.getHashtableMetadata().get("chieu_hien_thi").getValue());
		assertEquals(2, DataSerialUtil.getHashtableClickableData().get("0").size());
		// This table is keyed by area id as text across all pages, so id 6 from page 0 and id 9
		// from page 2 sit in the same table.
		assertEquals("media/bai1.mp3", DataSerialUtil.getHashtableAllClickableData().get("6").getFile_path());
		assertEquals(2, DataSerialUtil.getHashtableAllClickableData().get("9").getPage_index());
		assertEquals("media/bai1.mp3", DataSerialUtil.getHashtableAdditionalData().get("0").get(0).getSourceData());
		assertEquals("3", DataSerialUtil.getBookConfig().getContentPageIndex());
		// closed: its clickables are no longer found by id, for the next book
		DataSerialUtil.releaseSerialData();
		// After release the table is expected to be empty, not null.
		assertTrue(DataSerialUtil.getHashtableAllClickableData().isEmpty());
	}

	/** A book without a quiz pack gets none of the quiz pages of the book opened before it. */
	@Test
	public void aBookWithoutAQuizPackGetsNoneAfterOneWith() throws Exception {
		// makeDirs returns the outermost folder it had to create, so the finally block removes
		// only what this test added.
		File made = MuPDFActivityTest.makeDirs(new File("/sdcard/quizdata/exercise/TOAN1"));
		try {
			// The pack path repeats the book folder's name, TOAN1, and exam_page maps exam 1 to
			// page index 2.
			SQLiteDatabase quiz = SQLiteDatabase.openOrCreateDatabase(new File("/sdcard/quizdata/exercise/TOAN1/TOAN1.qz"), null);
			quiz.execSQL("CREATE TABLE exam(exam_id INTEGER, name TEXT)");
			quiz.execSQL("CREATE TABLE exam_page(exam_id INTEGER, page_index INTEGER)");
			quiz.execSQL("INSERT INTO exam_page VALUES(1, 2)");
			quiz.close();
			// Toán 1 opened (its quiz on page 3), and read on page 1, which has none
			InitDataActivity.currentPath = tmp.newFolder("TOAN1").getPath();
			// The quiz table is keyed by page index, so get(2) gives exam id 1.
			DataSerialUtil.getDataQuiz();
			assertEquals(Integer.valueOf(1), DataSerialUtil.getHashTableQuizData().get(2));
			// Page index 0 has no exam_page row, so the lookup there comes back empty.
			assertTrue(new GetDataDB(null).getData(7, 0).isEmpty());
			// closed, then a book with no quiz pack opened
			DataSerialUtil.releaseSerialData();
			// TRUYEN has no folder under quizdata, so only a table left over from the last book
			// could give page 2 a quiz.
			InitDataActivity.currentPath = tmp.newFolder("TRUYEN").getPath();
			DataSerialUtil.getDataQuiz();
			assertTrue(DataSerialUtil.getHashTableQuizData().isEmpty());
			// Page index 2 held exam 1 for the previous book; an empty result here shows that the
			// release cleared it.
			assertTrue(new GetDataDB(null).getData(7, 2).isEmpty());
		} finally {
			FileUtils.deleteDirectory(made);
		}
	}
}
