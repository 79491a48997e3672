/*
 * Loads the serialized data of the currently open zipped book into static tables shared across the
 * app, and loads a per-book quiz table from a SQLite file on external storage. Entries under
 * data/bookdata/ inside the zip are read through ZipHelper and handed to deserializers.
 * getAllSerialData reads one combined entry, while getAllSerialData_ reads four separate ones.
 * Other classes read the tables through the static getters, so a load must run before they are
 * queried, and releaseSerialData empties them when the book is closed. getDataQuiz opens the quiz
 * database through getQuizData and fills a page-to-exam map.
 */
package com.artifex.DBHelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.artifex.exception.OpenExerciseSqliteException;
import com.artifex.mupdf.InitDataActivity;
import com.artifex.mupdf.MainData;
import com.artifex.util.Log;
import com.artifex.util.ZipHelper;
import com.norvetro.classbook.model.BookConfigModel;
import com.norvetro.classbook.model.ClickModel;
import com.norvetro.classbook.model.DataModel;
import com.norvetro.classbook.model.MetadataModel;
import com.norvetro.classbook.util.serializabledb.BookConfigDeSerial;
import com.norvetro.classbook.util.serializabledb.BookDataDeSerial;
import com.norvetro.classbook.util.serializabledb.ClickableDataDeSerial;
import com.norvetro.classbook.util.serializabledb.DataModelDeSerial;
import com.norvetro.classbook.util.serializabledb.MetadataDeSerial;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class DataSerialUtil {
	private static final String TAG = "DataSerialUtil";
	/**
	 * Clickable items grouped by page key, such as "5" for page 5; this is also the source for the
	 * flat ID index below.
	 */
	private static Hashtable<String, ArrayList<ClickModel>> hashtableClickableData = new Hashtable<String, ArrayList<ClickModel>>();
	/**
	 * Every clickable item keyed by its ID as a string; only getAllSerialData fills it.
	 */
	private static Hashtable<String, ClickModel> hashtableAllClickableData = new Hashtable<String, ClickModel>();
	private static Hashtable<String, ArrayList<DataModel>> hashtableAdditionalData = new Hashtable<String, ArrayList<DataModel>>();
	private static BookConfigModel bookConfig = new BookConfigModel();
	private static Hashtable<String, MetadataModel> hashtableMetadata = new Hashtable<String, MetadataModel>();
	/**
	 * Maps page index to exam ID, filled by getDataQuiz.
	 */
	private static Hashtable<Integer, Integer> hashtableQuizData = new Hashtable<Integer, Integer>();

	/**
	 * getSerialInputStream
	 * utility to read a file from the book data folder of the zipped book
	 *
	 * @param fname name of file to uncompress
	 * @return InputStream
	 */
	private static InputStream getSerialInputStream(String fname) {
		// Entries are read from the zip named by InitDataActivity; for book.clsb the entry read is
		// data/bookdata/book.clsb.
		String parentDir = "data" + File.separator + "bookdata/";
		InputStream is = ZipHelper.getDataFromZippedFile(
				InitDataActivity.getCurrentZippedFilePath(),
				parentDir + fname);
		return is;
	}
	
	/**
	 * getDataInputStream
	 * utility to get BookData
	 *
	 * @return InputStream
	 */
	private static InputStream getDataInputStream() {		
		return getSerialInputStream("book.clsb");
	}

	/**
	 * getClickableIntputStream
	 * utility to get clickable data
	 * @return InputStream
	 */
	private static InputStream getClickableIntputStream() {
		return getSerialInputStream("clickable.clsb");
	}

	/**
	 * getAdditionalIntputStream utility to get additional
	 *
	 * @return InputStream
	 */
	private static InputStream getAdditionalIntputStream() {
		return getSerialInputStream("additional.clsb");
	}

	/**
	 * getBookcfgIntputStream utility to get book config
	 *
	 * @return InputStream
	 */
	private static InputStream getBookcfgIntputStream() {
		return getSerialInputStream("bookcfg.clsb");
	}

	/**
	 * getMetadataIntputStream utility to get metadata
	 *
	 * @return InputStream
	 */
	private static InputStream getMetadataIntputStream() {
		return getSerialInputStream("metadata.clsb");
	}

	/**
	 * Takes all four tables from the single book.clsb entry, then indexes every clickable item by
	 * ID. The ID index is added to without being cleared here, and a later item with the same ID
	 * replaces an earlier one.
	 */
	public static void getAllSerialData() {
		try {
			InputStream is = getDataInputStream();

			BookDataDeSerial dataDeSerial = new BookDataDeSerial(is);
			hashtableClickableData = dataDeSerial.getDataClickAble();
			hashtableAdditionalData = dataDeSerial.getDataAdditional();
			bookConfig = dataDeSerial.getBookConfig();
			hashtableMetadata = dataDeSerial.getDataMetadata();
			Enumeration<String> keys = hashtableClickableData.keys();
			while(keys.hasMoreElements()) {
				String key = keys.nextElement();
				ArrayList<ClickModel> temp = hashtableClickableData.get(key);
				if(temp != null) {
					for (int i = 0; i < temp.size(); i++) {
						ClickModel m = temp.get(i);
						hashtableAllClickableData.put(""+m.getId(), m);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties the loaded tables in place, resets the config to a blank model and closes and drops
	 * the quiz database, so the next book opens its own.
	 */
	public static void releaseSerialData() {
		// Because the tables are cleared in place, callers still holding a table from a getter see
		// it empty too.
		hashtableClickableData.clear();
		hashtableAllClickableData.clear();
		hashtableAdditionalData.clear();
		bookConfig = new BookConfigModel();
		hashtableMetadata.clear();
		hashtableQuizData.clear();
		// The last tapped item belongs to the book being released.
		MainData.lastClickableObj = null;
		if (quizData != null)
			quizData.close();
		quizData = null;
	}

	/**
	 * Reads clickable, additional, config and metadata data from four separate entries. Each table
	 * is reset to empty before its entry is read, so a missing entry leaves that table empty
	 * rather than stale. The flat ID index is not rebuilt here.
	 */
	public static void getAllSerialData_() {
		InputStream is = getClickableIntputStream();		
		try {
			hashtableClickableData = new Hashtable<>();
			if(is != null) {
				ClickableDataDeSerial deSerial = new ClickableDataDeSerial(is);
				hashtableClickableData = deSerial.getAllClickableData();
			}
			
			hashtableAdditionalData = new Hashtable<>();
			is = getAdditionalIntputStream();
			if(is != null) {
				DataModelDeSerial additionalDeSerial = new DataModelDeSerial(is);
				hashtableAdditionalData = additionalDeSerial.getAllDataModel();
			}

			bookConfig = new BookConfigModel();
			is = getBookcfgIntputStream();
			if(is != null) {
				BookConfigDeSerial bookCfgDeSerial = new BookConfigDeSerial(is);
				bookConfig = bookCfgDeSerial.getBookConfig();
			}
			
			hashtableMetadata = new Hashtable<>();
			is = getMetadataIntputStream();
			if(is != null) {
				MetadataDeSerial metaDeSerial = new MetadataDeSerial(is);
				hashtableMetadata = metaDeSerial.getAllMetadata();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String quizExtension = "qz";
	public static String sqlitePath;
	private static SQLiteDatabase quizData;
	public static String quizExerciseFolder = "exercise";
	public static String quizFolder = "quizdata";

	/**
	 * Clears the page-to-exam map, then fills it from every exam_page row; a later row for the
	 * same page replaces the earlier exam ID. With no quiz file it returns with the map empty, and
	 * any failure is rethrown as OpenExerciseSqliteException.
	 */
	public static void getDataQuiz() throws OpenExerciseSqliteException {
		hashtableQuizData.clear();
		Log.v(TAG, "dev1 getDataQuiz");
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = getQuizData();
			if (db == null)
				return;
			cursor = db.query(TABLE_EXAMPAGE, null, null, null, null, null,
					null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Integer exam_id = cursor.getInt(cursor
							.getColumnIndex(COL_EXAM_ID));
					Integer page_index = cursor.getInt(cursor
							.getColumnIndex(COL_PAGE_INDEX));
					Log.d("SQL", page_index + " : " + exam_id);
					hashtableQuizData.put(page_index, exam_id);
				}
			}
		} catch (Exception e) {
			throw new OpenExerciseSqliteException("Can not open quizdb");
		} finally {
			// Closing the cached handle here makes the next getQuizData call reopen the file,
			// since that method checks isOpen.
			if (db != null)
				db.close();
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Rebuilds and stores the static sqlitePath from the current book ID; for ID B1 it yields
	 * /sdcard/quizdata/exercise/B1/B1.qz.
	 */
	private static String quizDataBuildPath() {
		sqlitePath = "";
		sqlitePath += "/sdcard";
		sqlitePath += File.separator;
		sqlitePath += quizFolder + File.separator + quizExerciseFolder
				+ File.separator;
		sqlitePath += InitDataActivity.getCurrentBookID() + File.separator
				+ InitDataActivity.getCurrentBookID();
		sqlitePath += "." + quizExtension;
		Log.i(TAG, "dev2 quiz " + sqlitePath);
		return sqlitePath;
	}

	public static Hashtable<String, ClickModel> getHashtableAllClickableData() {
		return hashtableAllClickableData;
	}
	
	public static Hashtable<String, ArrayList<ClickModel>> getHashtableClickableData() {
		return hashtableClickableData;
	}

	public static Hashtable<String, ArrayList<DataModel>> getHashtableAdditionalData() {
		return hashtableAdditionalData;
	}

	public static BookConfigModel getBookConfig() {
		return bookConfig;
	}

	public static Hashtable<String, MetadataModel> getHashtableMetadata() {
		return hashtableMetadata;
	}

	public static Hashtable<Integer, Integer> getHashTableQuizData() {
		return hashtableQuizData;
	}

	/**
	 * Table and column names read by getDataQuiz.
	 */
	public static String COL_EXAM_ID = "exam_id";
	public static String COL_PAGE_INDEX = "page_index";
	public static String TABLE_EXAMPAGE = "exam_page";

	public static SQLiteDatabase getQuizData() {
		// Opens read-only only when there is no open handle and the file exists; otherwise the
		// field is returned as it stands, which is null if the file was never found.
		if (quizData == null || !quizData.isOpen()) {
			String path = quizDataBuildPath();
			File dbFile = new File(path);
			if (dbFile.exists()) {
				quizData = SQLiteDatabase.openDatabase(path, null,
						SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			}
		}
		return quizData;
	}
}
