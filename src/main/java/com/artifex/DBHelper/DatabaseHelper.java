/*
 * Stores one encrypted mark record in tbl_mark and software-version rows in tbl_ota_version, all
 * in a single SQLite file under the bookshelf path. Every method works through one static
 * SQLiteDatabase handle and reopens it read-write whenever it is null or closed. The static OTA
 * methods close that handle when they finish, so later instance calls depend on getDataBase
 * reopening it. Mark values pass through EncryptUtil on write and are decrypted on read.
 * getAllOTAVersionModel first tries to create the OTA table, then queries it and fills
 * VersionModel objects through addOTAVersionFromCursor.
 */
package com.artifex.DBHelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.artifex.model.MarkModel;
import com.artifex.model.VersionModel;
import com.artifex.util.CommonDefineE;
import com.artifex.util.EncryptUtil;
import com.artifex.util.Log;

import java.util.ArrayList;

public class DatabaseHelper {

	public final static String TAG = "TAG";
	/**
	 * Fixed location of the SQLite file; nothing here creates the file, so it must already exist
	 * before any open succeeds.
	 */
	private static final String DATABASE_PATH = CommonDefineE.PATH_BOOKSHELF
			+ "clsBook.sqlite";

	/**
	 * One handle shared by every instance and every static method; each constructor call replaces
	 * it, and any static OTA call may close it.
	 */
	private static SQLiteDatabase database;

	// Table
	private static final String TABLE_DATA = "tbl_mark";

	// Table mark
	private static final String KEY_NAME = "name";
	/**
	 * These names are used for writes only; getMarkModel reads the same columns by position, not
	 * by these names.
	 */
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_SCHOOL = "school";
	private static final String KEY_MAIN_CLASS = "mainclass";
	private static final String KEY_SUB_CLASS = "subclass";
	private static final String KEY_FILE_PATH = "filepath";
	private static final String KEY_CONTACT = "contact";

	public interface TABLE_VERSION {
		String TABLE_NAME = "tbl_version";
		String FIELD_ID = "id";
		String FIELD_SOFTWARE = "software";
		String FIELD_RELEASE_DATE = "release_date";
		String FIELD_LASTEST_VERSION = "lastest_version";
		String FIELD_DESCRIPTION = "description";
	}

	/**
	 * software is declared UNIQUE, which insertOrUpdateTblOtaVersion relies on to detect an
	 * existing row.
	 */
	public interface TABLE_OTA_VERSION {
		String TABLE_NAME = "tbl_ota_version";
		String FIELD_ID = "id";
		String FIELD_SOFTWARE = "software";
		String FIELD_RELEASE_DATE = "release_date";
		String FIELD_LASTEST_VERSION = "lastest_version";
		String FIELD_DESCRIPTION = "description";
		String FIELD_M5 = "md5";
	}

	public DatabaseHelper() {
		// Opens eagerly, so constructing a helper throws from openDatabase if the file cannot be
		// opened.
		database = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
	}

	public SQLiteDatabase getDataBase() {
		// Reopens lazily because the static OTA methods close the shared handle after each use.
		if (database == null || !database.isOpen()) {
			database = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		}
		return database;
	}

	public void addInfomation(MarkModel markModel) {
		SQLiteDatabase db = getDataBase();
		ContentValues values = new ContentValues();
		// Each field is encrypted separately before it is stored.
		values.put(KEY_NAME, EncryptUtil.getEncryptString(markModel.getName()));
		values.put(KEY_SCHOOL,
				EncryptUtil.getEncryptString(markModel.getSchool()));
		values.put(KEY_MAIN_CLASS,
				EncryptUtil.getEncryptString(markModel.getMainclass()));
		values.put(KEY_SUB_CLASS,
				EncryptUtil.getEncryptString(markModel.getSubclass()));
		values.put(KEY_PASSWORD,
				EncryptUtil.getEncryptString(markModel.getPassword()));
		values.put(KEY_FILE_PATH,
				EncryptUtil.getEncryptString(markModel.getFilepath()));
		values.put(KEY_CONTACT,
				EncryptUtil.getEncryptString(markModel.getInformation()));
		// No uniqueness check is made, so each call adds another row; the row id returned by
		// insert is discarded.
		db.insert(TABLE_DATA, null, values);
	}

	public MarkModel getMarkModel() {
		SQLiteDatabase db = getDataBase();
		MarkModel markModel = null;
		String selectQuerry = "SELECT  * FROM  " + TABLE_DATA;
		Cursor cursor = db.rawQuery(selectQuerry, null);
		if (cursor != null && cursor.moveToFirst()) {
			// Column positions are mapped to constructor arguments in the order 0, 2, 3, 4, 1, 5,
			// 6, so the table's column order and MarkModel's constructor order must stay in step.
			// Only the first row is read.
			markModel = new MarkModel(
					EncryptUtil.getDecryptString(cursor.getString(0)),
					EncryptUtil.getDecryptString(cursor.getString(2)),
					EncryptUtil.getDecryptString(cursor.getString(3)),
					EncryptUtil.getDecryptString(cursor.getString(4)),
					EncryptUtil.getDecryptString(cursor.getString(1)),
					EncryptUtil.getDecryptString(cursor.getString(5)),
					EncryptUtil.getDecryptString(cursor.getString(6)));
			cursor.close();
		}
		cursor.close();
		// Null when tbl_mark has no rows.
		return markModel;
	}

	public int updateMarkData(String name, String school, String mainClass,
			String subClass, String password, String path, String contact) {
		SQLiteDatabase sqLiteDatabase = getDataBase();
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, EncryptUtil.getEncryptString(name));
		values.put(KEY_SCHOOL, EncryptUtil.getEncryptString(school));
		values.put(KEY_MAIN_CLASS, EncryptUtil.getEncryptString(mainClass));
		values.put(KEY_SUB_CLASS, EncryptUtil.getEncryptString(subClass));
		values.put(KEY_PASSWORD, EncryptUtil.getEncryptString(password));
		values.put(KEY_FILE_PATH, EncryptUtil.getEncryptString(path));
		values.put(KEY_CONTACT, EncryptUtil.getEncryptString(contact));
		// A null where clause rewrites every row with the same values; the result is the number of
		// rows changed, 0 when the table is empty.
		int time = sqLiteDatabase.update(TABLE_DATA, values, null, null);
		return time;
	}

	public int getCount() {
		int count = 0;
		try {
			String countQuery = "SELECT  * FROM  " + TABLE_DATA;
			SQLiteDatabase db = getDataBase();
			Cursor cursor = db.rawQuery(countQuery, null);
			// Counts by fetching all rows; any exception is logged and 0 is returned.
			count = cursor.getCount();
			cursor.close();
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
		return count;
	}

	/**
	 * Create OTA_VERSION table version if not exits
	 */
	public static void createTableOTAVersionIfNotExits() {
		try {
			if (database == null || !database.isOpen()) {
				database = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
			}

			// Plain CREATE TABLE, so when the table already exists execSQL throws and the catch
			// below prints and ignores it; that is what gives the method its if-not-exists effect.
			String administratorTableSQL = "CREATE TABLE "
					+ TABLE_OTA_VERSION.TABLE_NAME + " ("
					+ TABLE_OTA_VERSION.FIELD_ID
					+ " INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , "
					+ TABLE_OTA_VERSION.FIELD_SOFTWARE
					+ " TEXT NOT NULL UNIQUE, "
					+ TABLE_OTA_VERSION.FIELD_LASTEST_VERSION
					+ " TEXT NOT NULL, " + TABLE_OTA_VERSION.FIELD_RELEASE_DATE
					+ " TEXT , " + " " + TABLE_OTA_VERSION.FIELD_DESCRIPTION
					+ " TEXT, " + TABLE_OTA_VERSION.FIELD_M5 + " TEXT" + ")";
			database.execSQL(administratorTableSQL);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the shared handle whether or not creation succeeded, so callers must reopen
			// it.
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}

	/**
	 * Make ContentValue object from VersionModel
	 */
	private static ContentValues putOTAVersionItemToContentValue(VersionModel item) {
		// id is left out so AUTOINCREMENT assigns it.
		ContentValues contentValues = new ContentValues(4);
		contentValues.put(TABLE_OTA_VERSION.FIELD_SOFTWARE, item.getSoftware());
		contentValues.put(TABLE_OTA_VERSION.FIELD_RELEASE_DATE,
				item.getRelease_date());
		contentValues.put(TABLE_OTA_VERSION.FIELD_LASTEST_VERSION,
				item.getLastest_version());
		contentValues.put(TABLE_OTA_VERSION.FIELD_DESCRIPTION,
				item.getDescription());
		contentValues.put(TABLE_OTA_VERSION.FIELD_M5, item.getMD5());
		return contentValues;
	}

	/**
	 * Insert or update VersionModel object to tbl_ota_version
	 */
	public static int insertOrUpdateTblOtaVersion(VersionModel item) {
		int ret = -1;
		try {
			if (database == null || !database.isOpen()) {
				database = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
			}
			ContentValues contentValues = putOTAVersionItemToContentValue(item);
			// With CONFLICT_IGNORE, an insert that clashes with the UNIQUE software column returns
			// -1 instead of throwing, which triggers the update below. Example: the first call for
			// a software name returns its new row id, such as 1; a second call with the same name
			// returns the number of rows updated, 1. The long row id is narrowed to int.
			ret = (int) database.insertWithOnConflict(
					TABLE_OTA_VERSION.TABLE_NAME, null, contentValues,
					SQLiteDatabase.CONFLICT_IGNORE);

			// insert was ignored because the software already exists
			if (ret < 0) {
				String whereClause = TABLE_OTA_VERSION.FIELD_SOFTWARE + " =? ";
				ret = database.updateWithOnConflict(
						TABLE_OTA_VERSION.TABLE_NAME, contentValues,
						whereClause, new String[] { item.getSoftware() },
						SQLiteDatabase.CONFLICT_IGNORE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			// The shared handle is closed after every upsert.
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
		return ret;
	}

	/**
	 * Get all VersionModel from table tbl_ota_version
	 */
	public static ArrayList<VersionModel> getAllOTAVersionModel() {
		ArrayList<VersionModel> list = new ArrayList<VersionModel>();
		// This call closes the shared handle in its finally block, so the reopen that follows is
		// required.
		createTableOTAVersionIfNotExits();
		if (database == null || !database.isOpen()) {
			database = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		}

		// Selects all columns with no ordering, so rows come back in whatever order SQLite
		// produces.
		Cursor cursor = database.query(TABLE_OTA_VERSION.TABLE_NAME, null,
				null, null, null, null, null);
		if (cursor != null) {
			addOTAVersionFromCursor(cursor, list, true);
			cursor.close();
		}
		if (database != null && database.isOpen()) {
			database.close();
		}
		return list;
	}

	/**
	 * Get VersionModel from Cursor
	 */
	public static void addOTAVersionFromCursor(Cursor cursor,
			ArrayList<VersionModel> list, boolean isClose) {
		// Column indexes are resolved once, before the loop. A missing column gives -1, and
		// getString then throws for every row.
		int ver_id_col = cursor
				.getColumnIndex(TABLE_OTA_VERSION.FIELD_SOFTWARE);
		int ver_lastest_version_col = cursor
				.getColumnIndex(TABLE_OTA_VERSION.FIELD_LASTEST_VERSION);
		int ver_release_date_col = cursor
				.getColumnIndex(TABLE_OTA_VERSION.FIELD_RELEASE_DATE);
		int ver_description_col = cursor
				.getColumnIndex(TABLE_OTA_VERSION.FIELD_DESCRIPTION);
		int ver_md5_col = cursor.getColumnIndex(TABLE_OTA_VERSION.FIELD_M5);

		// moveToNext starts from the cursor's current position; on a fresh cursor that is before
		// the first row, so all rows are read.
		while (cursor.moveToNext()) {
			// The per-row try means a failing row is skipped and the loop goes on with the next
			// one.
			try {
				VersionModel item = new VersionModel();
				item.setSoftware(cursor.getString(ver_id_col));
				item.setLastest_version(cursor.getString(ver_lastest_version_col));
				item.setRelease_date(cursor.getString(ver_release_date_col));
				item.setDescription(cursor.getString(ver_description_col));
				item.setMD5((cursor.getString(ver_md5_col)));
				list.add(item);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
