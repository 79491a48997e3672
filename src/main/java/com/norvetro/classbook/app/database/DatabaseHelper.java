/*
 * Stores shelves, items and settings in an SQLite file under external storage and exposes the
 * queries the app uses on them. onCreate makes three tables holding only an id; initDB then adds
 * every other column with ALTER TABLE and seeds one setting row per code, so initDB has to run
 * before any method that reads or writes those columns. Items are keyed by their path, belong to
 * the shelf whose code equals their shelf_code, and are ordered within a shelf by _order. Several
 * readers fetch columns by position, which matches the order initDB adds them. Item inserts and
 * shelf sorts send a broadcast with action "com.norvetro.classbook.app" so listeners can refresh.
 */
package com.norvetro.classbook.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.norvetro.classbook.app.model.ModelItem;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.model.ModelSetting;
import com.norvetro.classbook.app.model.ModelShelf;
import com.norvetro.classbook.app.model.ProductItem;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Provider request data, function data, create, update , delete DB
 */
public class DatabaseHelper extends SQLiteOpenHelper implements CommonDefine {

	/**
	 * An absolute path, so SQLiteOpenHelper opens the file at this external-storage location
	 * rather than in the app's private database folder.
	 */
	private static final String DATABASE_NAME = Environment
			.getExternalStorageDirectory()
			+ "/Classbook/clb.sqlite";
	/**
	 * Column specs as maps with keys "name" and "type", filled by initDB. They are instance fields
	 * that are never cleared, so each further initDB call on the same helper appends the same
	 * specs again; addCollumn then ignores the repeats.
	 */
	private List<HashMap<String, String>> listTableShelf = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> listTableItem = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> listTableSetting = new ArrayList<HashMap<String, String>>();
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing file.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TAG = "DatabaseHelper";

	/**
	 * Nothing is opened here; the file is created or opened on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	public DatabaseHelper(Context paramContext) {
		super(paramContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Each table starts with only its id column; the other columns are added later by initDB,
	 * which keeps one schema path for both new and existing files.
	 */
	public void onCreate(SQLiteDatabase paramSQLiteDatabase) {

		String SQL_CREATE_TABLE_SHELF = "CREATE TABLE shelf("
				+ "id" + " INTEGER PRIMARY KEY AUTOINCREMENT)";

		paramSQLiteDatabase.execSQL(SQL_CREATE_TABLE_SHELF);

		String SQL_CREATE_TABLE_ITEM = "CREATE TABLE item(" + "id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT)";

		paramSQLiteDatabase.execSQL(SQL_CREATE_TABLE_ITEM);

		String SQL_CREATE_TABLE_SETTING = "CREATE TABLE setting("
				+ "id" + " INTEGER PRIMARY KEY AUTOINCREMENT)";

		paramSQLiteDatabase.execSQL(SQL_CREATE_TABLE_SETTING);

	}

	/**
	 * Check all fields in tables shelf, item and setting; add the ones that
	 * don't exist, then insert the missing setting codes
	 */
	public void initDB() {
		// Column positions that later readers hard-code come from this order: item is id 0,
		// shelf_code 1, type 2, path 3, _order 4, name 5, version 6, and on through size 13,
		// product_class 20, preview 21 and real_id 22; shelf is id 0, code 1, name 2, enable 3.
		SQLiteDatabase db = this.getWritableDatabase();
		listTableShelf.add(hashmapCollumn("code", "TEXT"));
		listTableShelf.add(hashmapCollumn("name", "TEXT"));
		listTableShelf
				.add(hashmapCollumn("enable", "INTEGER"));

		listTableItem.add(hashmapCollumn("shelf_code", "TEXT"));
		listTableItem.add(hashmapCollumn("type", "TEXT"));
		listTableItem.add(hashmapCollumn("path", "TEXT"));
		listTableItem.add(hashmapCollumn("_order", "INTEGER"));
		listTableItem.add(hashmapCollumn("name", "TEXT"));
		listTableItem.add(hashmapCollumn("version", "TEXT"));

		listTableItem.add(hashmapCollumn("creator", "TEXT"));
		listTableItem.add(hashmapCollumn("publisher", "TEXT"));
		listTableItem.add(hashmapCollumn("category", "TEXT"));
		listTableItem.add(hashmapCollumn("description", "TEXT"));
		listTableItem.add(hashmapCollumn("message", "TEXT"));
		listTableItem.add(hashmapCollumn("new_version", "TEXT"));
		listTableItem.add(hashmapCollumn("size", "TEXT"));

		listTableItem.add(hashmapCollumn("buy_media", "INTEGER"));
		listTableItem.add(hashmapCollumn("has_media", "INTEGER"));
		listTableItem.add(hashmapCollumn("buy_quiz", "INTEGER"));
		listTableItem.add(hashmapCollumn("has_quiz", "INTEGER"));

		listTableItem.add(hashmapCollumn("price_media",
				"INTEGER"));
		listTableItem.add(hashmapCollumn("price_quiz",
				"INTEGER"));

		listTableItem.add(hashmapCollumn("product_class",
				"INTEGER"));
		listTableItem.add(hashmapCollumn("preview", "INTEGER"));
		listTableItem.add(hashmapCollumn("real_id", "INTEGER"));

		listTableItem.add(hashmapCollumn("android_id", "TEXT"));
		listTableItem.add(hashmapCollumn("device_serial",
				"TEXT"));
		// insert setting
		listTableSetting.add(hashmapCollumn("code", "TEXT"));
		listTableSetting.add(hashmapCollumn("value", "TEXT"));
		listTableSetting.add(hashmapCollumn("des", "TEXT"));

		// Every ALTER is attempted; on an existing file the columns already there fail inside
		// addCollumn and are skipped, so only new specs change the schema.
		for (int i = 0; i < listTableShelf.size(); i++) {
			addCollumn(db, "shelf", listTableShelf.get(i)
					.get("name"), listTableShelf.get(i).get(
					"type"));
		}
		for (int j = 0; j < listTableItem.size(); j++) {
			addCollumn(db, "item", listTableItem.get(j).get("name"),
					listTableItem.get(j).get("type"));
		}

		for (int k = 0; k < listTableSetting.size(); k++) {
			addCollumn(db, "setting", listTableSetting.get(k).get(
					"name"), listTableSetting.get(k).get("type"));
		}
		// init data for table setting
		try {
			// Inserts a row only for codes with no existing row, so repeated calls never duplicate
			// settings. An exception here is logged and ends the loop, leaving any later codes
			// unseeded until the next call.
			for (String val : ARRAY_SETTING_CODE) {
				Cursor cursor = db.rawQuery("SELECT * FROM setting" + " WHERE "
						+ "code" + "='" + val + "'", null);
				if (!cursor.moveToFirst()) {
					db.execSQL("INSERT INTO setting (code) VALUES('" + val
							+ "')");
				}
				cursor.close();
			}

		} catch (Exception ex) {
			android.util.Log.d(TAG, "Data exits:" + ex.toString());
		}

	}

	/**
	 * Drops shelf and item but leaves setting and its values in place.
	 */
	public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1,
			int paramInt2) {

		String SQL_COMMAND_DROP_TABLE_SHELF = "DROP TABLE IF EXISTS "
				+ "shelf";

		String SQL_COMMAND_DROP_TABLE_ITEM = "DROP TABLE IF EXISTS "
				+ "item";

		paramSQLiteDatabase.execSQL(SQL_COMMAND_DROP_TABLE_SHELF);

		paramSQLiteDatabase.execSQL(SQL_COMMAND_DROP_TABLE_ITEM);

	}

	/**
	 * Add collumn if it don't exit
	 * 
	 * @param db
	 * @param tb
	 * @param collumn
	 * @param type
	 */
	private void addCollumn(SQLiteDatabase db, String tb, String collumn,
			String type) {
		// Adding a column that already exists throws SQLException, which is swallowed here, so
		// repeated calls for the same column leave the table unchanged.
		try {
			db.execSQL("ALTER TABLE " + tb + " ADD COLUMN " + collumn + " "
					+ type);
		} catch (SQLException ex) {
		}
	}

	/**
	 * create hash map collumn
	 * 
	 * @param name
	 * @param type
	 * @return
	 */
	private HashMap<String, String> hashmapCollumn(String name, String type) {
		// initDB reads these two keys back when it builds each ALTER statement.
		HashMap<String, String> rs = new HashMap<String, String>();
		rs.put("name", name);
		rs.put("type", type);
		return rs;
	}

	/**
	 * check table shelf exit or not if empty return false else return true
	 * 
	 * @return
	 */
	public boolean checkTableShelfExist() {
		// Despite the name, this reports whether shelf has at least one row; an empty table gives
		// false.
		SQLiteDatabase sd = this.getReadableDatabase();
		Cursor cursor = sd.rawQuery("SELECT * FROM " + "shelf", null);
		boolean rs = cursor.moveToFirst();
		cursor.close();
		return rs;
	}

	/**
	 * Insert new shelf
	 * 
	 * @param shelf
	 * @return
	 */
	public boolean insertNewShelf(ModelShelf shelf) {
		// Shelf names are kept unique: a name that already exists returns false and nothing is
		// inserted. getReadableDatabase and getWritableDatabase hand back the same helper-owned
		// connection, and after close() the next call reopens it.
		SQLiteDatabase sd = this.getReadableDatabase();
		Cursor cursor = sd.rawQuery("SELECT * FROM shelf WHERE name=?",
				new String[] { String.valueOf(shelf.getName()) });
		boolean rs = !cursor.moveToFirst();
		cursor.close();
		sd.close();
		if (rs) {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("name", shelf.getName());
			// The code is derived from the name here, while renameShelf later changes only the
			// name, so the code that links items to this shelf stays stable.
			String code = FunctionHelper.converShelfCode(shelf.getName());
			values.put("code", code);
			values.put("enable", shelf.getIsEnable());

			db.insert("shelf", null, values);
			db.close();
		}
		return rs;
	}

	/**
	 * Returns null when no item has this path. With several matching rows, the shelf_code of the
	 * last row read is used; the shelf is then looked up by that code, and null is returned if no
	 * shelf has it.
	 */
	public ModelShelf findShelfByItem(String path) {
		SQLiteDatabase sd = this.getReadableDatabase();
		boolean rs;
		Cursor cursorItem = sd.rawQuery("SELECT * FROM item WHERE path=?",
				new String[] { String.valueOf(path) });
		rs = cursorItem.moveToFirst();
		if (!rs) {
			cursorItem.close();
			return null;
		}
		String codeShelf = "";
		if (cursorItem.moveToFirst()) {
			do {
				codeShelf = cursorItem.getString(1);
			} while (cursorItem.moveToNext());
		}
		cursorItem.close();

		Cursor cursorShelf = sd.rawQuery("SELECT * FROM shelf WHERE code=?",
				new String[] { String.valueOf(codeShelf) });
		rs = cursorShelf.moveToFirst();
		if (rs) {
			// Passes the shelf columns in table order: id, code, name, enable.
			ModelShelf shelf = new ModelShelf(cursorShelf.getInt(0), cursorShelf
					.getString(1), cursorShelf.getString(2), cursorShelf
					.getInt(3));
			cursorShelf.close();
			return shelf;
		}
		cursorShelf.close();
		return null;
	}

	/**
	 * insert new shelf use code
	 * 
	 * @param shelf
	 * @return
	 */
	public boolean insertNewShelfCode(ModelShelf shelf, boolean overwrite) {
		// Same uniqueness check by name as insertNewShelf, but the code is taken from the model as
		// given instead of being derived from the name.
		SQLiteDatabase sd = this.getReadableDatabase();
		Cursor cursor = sd.rawQuery("SELECT * FROM shelf WHERE name=?",
				new String[] { String.valueOf(shelf.getName()) });
		boolean rs = !cursor.moveToFirst();
		cursor.close();
		sd.close();
		if (rs) {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("name", shelf.getName());
			values.put("code", shelf.getCode());
			values.put("enable", shelf.getIsEnable());

			db.insert("shelf", null, values);
			db.close();
		}
		return rs;
	}

	/**
	 * get all shelf
	 * 
	 * @return
	 */
	public List<ModelShelf> getAllShelf() {
		// Reads every shelf with no ORDER BY, so the list follows SQLite's row order; an empty
		// table gives an empty list.
		List<ModelShelf> listObj = new ArrayList<ModelShelf>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + "shelf", null);
		if (cursor.moveToFirst()) {
			do {
				ModelShelf shelf = new ModelShelf(cursor.getInt(0), cursor
						.getString(1), cursor.getString(2), cursor.getInt(3));
				listObj.add(shelf);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return listObj;
	}

	/**
	 * get all shelf with enable=0
	 * 
	 * @return
	 */
	public List<ModelShelf> getAllShelfEnable() {
		List<ModelShelf> listObj = new ArrayList<ModelShelf>();
		SQLiteDatabase db = getReadableDatabase();
		// Only rows whose enable column is exactly 0 are returned.
		Cursor cursor = db.rawQuery("SELECT * FROM " + "shelf"
				+ " WHERE enable=0", null);
		if (cursor.moveToFirst()) {
			do {
				ModelShelf shelf = new ModelShelf(cursor.getInt(0), cursor
						.getString(1), cursor.getString(2), cursor.getInt(3));
				listObj.add(shelf);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return listObj;
	}

	/**
	 * delete shelf, its items and the resource folders of its items
	 * 
	 * @param shelf
	 */
	public void deleteShelf(ModelShelf shelf) {
		// Resource folders go first, while the item rows that hold their paths can still be read;
		// then the shelf row is removed by id and its items by shelf_code.
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteDatabase sd = this.getReadableDatabase();
		Cursor cursor = sd.rawQuery("SELECT * FROM item WHERE shelf_code=?",
				new String[] { String.valueOf(shelf.getCode()) });
		File dir;
		if (cursor.moveToFirst()) {
			do {
				// Column 3 is path, so each item's folder is /sdcard/Classbook/<path>/; a folder
				// that doesn't exist is skipped.
				dir = new File("/sdcard/Classbook/"
						+ cursor.getString(3) + "/");
				// delete resourse
				if (dir.exists()) {
					FunctionHelper.deleteRecursive(dir);
				}
			} while (cursor.moveToNext());
		}
		db.execSQL("DELETE FROM " + "shelf" + " WHERE " + "id"
				+ "=" + shelf.getId());
		db.execSQL("DELETE FROM item WHERE shelf_code=?",
				new Object[] { String.valueOf(shelf.getCode()) });
		cursor.close();
		sd.close();
	}

	/**
	 * Change Enable
	 * 
	 * @param shelf
	 */
	public void setEnabaleShelf(ModelShelf shelf) {
		// Writes only the enable flag, matched by id.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("enable", shelf.getIsEnable());
		db.update("shelf", values, "id" + "=" + shelf.getId(),
				null);
	}

	/**
	 * Change name shelf
	 * 
	 * @param shelf
	 */
	public void renameShelf(ModelShelf shelf) {
		// Only name changes; code is untouched, so items stay on this shelf.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", shelf.getName());
		db.update("shelf", values, "id" + "=" + shelf.getId(),
				null);
	}

	/**
	 * insert new item check it exit or not if it don't exit create it, if it
	 * exit update new info
	 * 
	 * @param item
	 * @param code
	 * @param context
	 */
	public void addNewItem(ModelItem item, String code,
			final Context context) {

		// Both identifiers are computed on every call but are stored only by the two insert
		// branches.
		String android_id =  FunctionHelper.getAndroidID(context);
		String device_serial =  FunctionHelper.calcUniqueId(android_id);

		// Computed before the branches so a newly inserted row goes after the shelf's current last
		// item; the update branch ignores it.
		int order = getOrder(item, code);

		// Three cases, traced by path: no row yet means insert; a row already on this shelf means
		// refresh version, message, new_version, product_class and preview only, keeping order and
		// purchase fields; a row on another shelf means delete it and insert a fresh one here,
		// which resets every column.
		if (!checkItemInDB(item.getPath())) {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("shelf_code", code);
			values.put("type", item.getType());
			values.put("path", item.getPath());
			values.put("_order", order);
			values.put("name", item.getName());
			values.put("version", item.getVersion());
			values.put("creator", item.getCreator());
			values.put("publisher", item.getPublisher());
			values.put("category", item.getCategory());
			values.put("description", item.getDescription());
			values.put("message", item.getMessage());
			values.put("new_version", item.getNewVersion());
			values.put("size", item.getProductSize() + "");

			// Counts and flags are written as text; SQLite's INTEGER affinity stores numeric text
			// as integers, so the getInt reads elsewhere still work.
			values.put("buy_media", item.getBuy_media() + "");
			values.put("has_media", item.getHas_media() + "");

			values.put("buy_quiz", item.getBuy_quiz() + "");
			values.put("has_quiz", item.getHas_quiz() + "");

			values.put("product_class",
					item.getProduct_class());
			values.put("preview", item.getPreview());
			values.put("real_id", item.getRealid());
			values.put("android_id", android_id);
			values.put("device_serial", device_serial);

			db.insert("item", null, values);
		} else if (checkItemInShelf(item.getPath(), code)) {
			// Update the info of item
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			// set new version for product in this case
			values.put("version", item.getVersion());
			values.put("message", item.getMessage());
			values.put("new_version", item.getNewVersion());

			values.put("product_class",
					item.getProduct_class());
			values.put("preview", item.getPreview());

			// Matches by path, so every row with this path gets the new values.
			db.update("item", values, "path=?",
					new String[] { String.valueOf(item.getPath()) });
		} else {
			// Delete item in item table (not delete file in item)
			this.deleteItem(item, false);

			// isert new another shelf
			SQLiteDatabase db = this.getWritableDatabase();

			// deleteItem above also removed any "Exer"-prefixed row for this path, and file
			// deletion was off, so the item's folders remain for the reinserted row.
			ContentValues values = new ContentValues();
			values.put("shelf_code", code);
			values.put("type", item.getType());
			values.put("path", item.getPath());
			values.put("_order", order);
			values.put("name", item.getName());
			values.put("version", item.getVersion());
			values.put("creator", item.getCreator());
			values.put("publisher", item.getPublisher());
			values.put("category", item.getCategory());
			values.put("description", item.getDescription());
			values.put("message", item.getMessage());
			values.put("new_version", item.getNewVersion());
			values.put("size", item.getProductSize() + "");

			// As in the first branch, the numbers are passed as text.
			values.put("buy_media", item.getBuy_media() + "");
			values.put("has_media", item.getHas_media() + "");

			values.put("buy_quiz", item.getBuy_quiz() + "");
			values.put("has_quiz", item.getHas_quiz() + "");

			values.put("product_class",
					item.getProduct_class());
			values.put("preview", item.getPreview());
			values.put("real_id", item.getRealid());
			values.put("android_id", android_id);
			values.put("device_serial", device_serial);

			db.insert("item", null, values);
		}

		// Sent after every branch, with the item's path as the code extra, so listeners can
		// refresh that item.
		Intent iNotice = new Intent();
		iNotice.setAction("com.norvetro.classbook.app");
		iNotice.putExtra("action", "insert_complete");
		iNotice.putExtra("code", item.getPath());
		context.sendBroadcast(iNotice);

	}

	/**
	 * get order for new item in shelf
	 * 
	 * @param item
	 * @param code
	 * @return
	 */

	public int getOrder(ModelItem item, String code) {
		// Rows come sorted ascending by _order and the loop keeps the last one, so the result is
		// the highest _order plus one. For orders 0, 1 and 4 it returns 5; an empty shelf gives 0.
		SQLiteDatabase sd = this.getReadableDatabase();
		Cursor cursor = sd.rawQuery(
				"SELECT * FROM item WHERE shelf_code=? ORDER BY _order",
				new String[] { String.valueOf(code) });
		int rs = 0;
		if (cursor.moveToFirst()) {
			do {
				rs = cursor.getInt(4) + 1;
			} while (cursor.moveToNext());
		}
		cursor.close();
		// Exercise items always get -1, which sorts them before every other item when the shelf is
		// read by _order.
		if (item.getType().equals("exercise"))
			rs = -1;
		sd.close();
		return rs;
	}

	/**
	 * check item in database
	 * 
	 * @param code
	 * @return
	 */

	public boolean checkItemInDB(String code) {
		// The argument is compared against the path column. Any exception is printed and reported
		// as not found.
		boolean rs = false;
		try {
			SQLiteDatabase sd = this.getReadableDatabase();
			Cursor c = sd.rawQuery("SELECT * FROM item WHERE path=?",
					new String[] { String.valueOf(code) });
			if (c.getCount() > 0) {
				rs = true;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rs;
	}

	/**
	 * Builds one ProductItem per row whose path equals code, with the row id and the two device
	 * identifiers. Columns are looked up by name, so this does not depend on column positions.
	 */
	public List<ProductItem> getModelItemByCode(String code) {
		SQLiteDatabase sd = this.getReadableDatabase();
		List<ProductItem> lstItems = new ArrayList<ProductItem>();
		Cursor cursor = sd.rawQuery("SELECT * FROM item WHERE path=?",
				new String[] { String.valueOf(code) });
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			String android_id = cursor.getString(cursor
					.getColumnIndex("android_id"));
			String device_serial = cursor.getString(cursor
					.getColumnIndex("device_serial"));

			ProductItem modelItem = new ProductItem();
			modelItem.setId(id);
			modelItem.setPro_code(code);
			modelItem.setAndroid_id(android_id);
			modelItem.setDevice_serial(device_serial);
			lstItems.add(modelItem);
			cursor.moveToNext();
		}
		cursor.close();
		return lstItems;
	}

	/**
	 * check item in shelf
	 * 
	 * @param code
	 * @param shelf_code
	 * @return
	 */
	public boolean checkItemInShelf(String code, String shelf_code) {
		// True only when a row has both this path and this shelf code; addNewItem uses it to tell
		// a same-shelf refresh from a move between shelves.
		SQLiteDatabase sd = this.getReadableDatabase();
		Cursor cursor = sd.rawQuery(
				"SELECT * FROM item WHERE path=? AND shelf_code=?",
				new String[] { String.valueOf(code),
						String.valueOf(shelf_code) });
		boolean rs = cursor.moveToFirst();
		cursor.close();
		return rs;
	}

	/**
	 * check table item exit or not
	 * 
	 * @return
	 */
	public boolean checkTableItemExist() {
		// Like checkTableShelfExist, this reports whether item has any row, not whether the table
		// exists.
		SQLiteDatabase sd = this.getReadableDatabase();
		Cursor cursor = sd.rawQuery("SELECT * FROM " + "item", null);
		boolean rs = cursor.moveToFirst();
		cursor.close();
		return rs;
	}

	/**
	 * get all item in a shelf
	 * 
	 * @param shelf
	 * @return
	 */
	public List<ModelItem> getListItemByShelf(ModelShelf shelf) {
		// Only book, epub, html and app rows are listed, ordered by _order, so exercise rows and
		// any other types are left out.
		List<ModelItem> listObj = new ArrayList<ModelItem>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"SELECT * FROM item WHERE shelf_code=?"
						+ " AND (type='book'"
						+ " OR type='epub'" + " OR "
						+ "type='html'" + " OR "
						+ "type='app') ORDER BY _order",
				new String[] { String.valueOf(shelf.getCode()) });

		if (cursor.moveToFirst()) {
			do {
				// Constructor arguments follow item column positions 0 to 22, skipping 13 (size),
				// which is set separately below.
				ModelItem item = new ModelItem(cursor.getInt(0), cursor
						.getString(1), cursor.getString(2), cursor.getString(3),
						cursor.getInt(4), cursor.getString(5), cursor
								.getString(6), cursor.getString(7), cursor
								.getString(8), cursor.getString(9), cursor
								.getString(10), cursor.getString(11), cursor
								.getString(12), cursor.getInt(14), cursor
								.getInt(15), cursor.getInt(16), cursor
								.getInt(17), cursor.getInt(18), cursor
								.getInt(19), cursor.getInt(20), cursor
								.getInt(21), cursor.getInt(22));

				// Size is stored as text, written by addNewItem from a long; a null size becomes
				// 0.
				if (cursor.getString(13) != null) {
					item.setProductSize(Long.parseLong(cursor.getString(13)));
				} else {
					item.setProductSize(0);
				}

				listObj.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return listObj;
	}

	/**
	 * sitch two item in database
	 * 
	 * @param item1
	 * @param item2
	 */
	public void switchItem(ModelItem item1, ModelItem item2) {
		// Writes the _order values the two models already hold, matched by id; the caller swaps
		// them beforehand. For example, items at orders 2 and 5 are passed as 5 and 2.
		SQLiteDatabase db = this.getWritableDatabase();
		// An item whose path is the empty string is skipped, so only the other item's order is
		// written.
		if (!item1.getPath().equals("")) {
			ContentValues values = new ContentValues();
			values.put("_order", item1.getOrder());
			db.update("item", values,
					"id" + "=" + item1.getId(), null);
		}
		if (!item2.getPath().equals("")) {
			ContentValues values = new ContentValues();
			values.put("_order", item2.getOrder());
			db.update("item", values,
					"id" + "=" + item2.getId(), null);
		}
	}

	/**
	 * delete item
	 * 
	 * @param item
	 */
	public void deleteItem(ModelItem item, boolean isDeleteFile) {
		SQLiteDatabase db = this.getWritableDatabase();
		File dir;
		// Removes both the row for the path and any row whose path is that path with "Exer" in
		// front, so for path "abc" the rows "abc" and "Exerabc" both go.
		String query = "DELETE FROM item WHERE path=? OR path=?";

		Log.i("DELETE QUERY", "dbtrace: " + query);

		db.execSQL(query, new Object[] { String.valueOf(item.getPath()),
				"Exer" + item.getPath() });
		// Files are kept when false, as addNewItem does when it moves an item to another shelf.
		if (isDeleteFile) {
			dir = new File("/sdcard/Classbook/" + item.getPath()
					+ "/");
			// delete resourse
			Log.i("FILE DELETE", "dbtrace: " + dir.getPath());
			if (dir.exists()) {
				FunctionHelper.deleteRecursive(dir);
			}

			// Quiz data for the item lives in a separate tree, /sdcard/quizdata/exercise/<path>/,
			// and is removed as well.
			File dirExercise = new File("/sdcard/quizdata/exercise/"
					+ item.getPath() + "/");
			// delete resourse
			if (dirExercise.exists()) {
				FunctionHelper.deleteRecursive(dirExercise);
			}
		}
	}

	/**
	 * move item to shelf
	 * 
	 * @param item
	 * @param shelf
	 */
	public void moveItemToShelf(ModelItem item, ModelShelf shelf) {
		// Puts the item last on the target shelf using the same highest _order plus one rule as
		// getOrder, without the exercise case. Moving to its own shelf counts the item itself, so
		// it moves to the end.
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteDatabase sd = this.getReadableDatabase();
		Cursor cursor = sd.rawQuery(
				"SELECT * FROM item WHERE shelf_code=? ORDER BY _order",
				new String[] { String.valueOf(shelf.getCode()) });
		int maxOrder = 0;
		if (cursor.moveToFirst()) {
			do {
				maxOrder = cursor.getInt(4) + 1;
			} while (cursor.moveToNext());
		}
		cursor.close();

		ContentValues valuesTemp = new ContentValues();
		valuesTemp.put("shelf_code", shelf.getCode());
		valuesTemp.put("_order", maxOrder);

		db.update("item", valuesTemp, "id" + "=" + item.getId(),
				null);
	}

	/**
	 * get all item that has in all shelf
	 * 
	 * @return list item
	 */
	public List<ModelItem> getAllItem() {
		// Same four types as getListItemByShelf but across all shelves and with no ordering.
		List<ModelItem> listObj = new ArrayList<ModelItem>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"SELECT * FROM " + "item" + " WHERE "
						+ "type" + "='book'" + " OR "
						+ "type" + "='app'" + " OR "
						+ "type" + "='epub'" + " OR "
						+ "type" + "='html'", null);
		if (cursor.moveToFirst()) {
			do {
				ModelItem item = new ModelItem(cursor.getInt(0), cursor
						.getString(1), cursor.getString(2), cursor.getString(3),
						cursor.getInt(4), cursor.getString(5), cursor
								.getString(6), cursor.getString(7), cursor
								.getString(8), cursor.getString(9), cursor
								.getString(10), cursor.getString(11), cursor
								.getString(12), cursor.getInt(14), cursor
								.getInt(15), cursor.getInt(16), cursor
								.getInt(17), cursor.getInt(18), cursor
								.getInt(19), cursor.getInt(20), cursor
								.getInt(21), cursor.getInt(22));
				if (cursor.getString(13) != null) {
					item.setProductSize(Long.parseLong(cursor.getString(13)));
				} else {
					item.setProductSize(0);
				}
				listObj.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return listObj;
	}

	/**
	 * check whether the stored version of the purchased product differs from
	 * its version
	 * 
	 * @param item
	 * @return
	 */
	public boolean checkNewVersion(final ModelItemPurchased item) {
		// The purchased item's code is matched against path; the version column (6) of the last
		// matching row is compared with it.
		SQLiteDatabase sd = this.getReadableDatabase();
		Cursor cursor = sd.rawQuery("SELECT * FROM item WHERE path=?",
				new String[] { String.valueOf(item.getCode()) });
		String curVersion = "";

		if (cursor.moveToFirst()) {
			do {
				curVersion = cursor.getString(6);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// With no matching row curVersion stays empty, so any non-empty purchased version reports
		// as new.
		return !item.getVersion().equals(curVersion);
	}

	/**
	 * init data for table settings
	 */
	public void initDataTableSetting() {

		// Unlike the seeding step in initDB, this inserts every code without checking for an
		// existing row, so running it after initDB gives duplicate codes.
		SQLiteDatabase db = this.getWritableDatabase();
		for (String val : ARRAY_SETTING_CODE) {
			String query = "INSERT INTO setting (code) VALUES('" + val + "')";
			db.execSQL(query);
		}

	}

	/**
	 * get all item settings
	 * 
	 * @return
	 */
	public List<ModelSetting> getAllSettingItem() {
		// Columns are read by name. On an exception the loop stops and the rows read so far are
		// returned.
		List<ModelSetting> listItem = new ArrayList<ModelSetting>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = getWritableDatabase();
			cursor = db.rawQuery("SELECT * FROM " + "setting", null);
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(cursor
							.getColumnIndex("id"));
					String code = cursor.getString(cursor
							.getColumnIndex("code"));
					String value = cursor.getString(cursor
							.getColumnIndex("value"));
					String des = cursor.getString(cursor
							.getColumnIndex("des"));

					ModelSetting item = new ModelSetting(id, code, value, des);

					listItem.add(item);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			// return the settings read so far

		} finally {
			// The cursor is closed only while the connection is still open.
			if (db != null && db.isOpen()) {
				cursor.close();
			}
		}

		return listItem;
	}

	/* This method use for get value of setting by code */
	public String getValueSeting(String code) {
		// Returns "" when no row has this code, when its value is null, or when any exception
		// occurs. With duplicate codes the first row returned wins.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String value = "";
		try {
			db = getWritableDatabase();
			cursor = db.rawQuery("SELECT * FROM setting where code=?",
					new String[] { String.valueOf(code) });
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					String stored = cursor.getString(cursor
							.getColumnIndex("value"));
					if (stored != null) {
						value = stored;
					}
				}
			}
		} catch (Exception e) {

		} finally {
			if (db != null && db.isOpen()) {
				cursor.close();
			}
		}
		return value;
	}

	/**
	 * update value setting
	 * 
	 * @param value
	 * @param code
	 */
	public void updateSettingValue(String value, String code) {
		// Updates every row with this code; when no row has it, nothing is written and no row is
		// created. Errors are only logged.
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("UPDATE setting SET value = ? WHERE code = ?",
					new Object[] { value, String.valueOf(code) });
		} catch (Exception e) {
			android.util.Log.d(TAG, e.getMessage());
		}

	}

	/**
	 * find item by code
	 * 
	 * @param code
	 * @return
	 */
	public ModelItem getItemByCode(String code) {
		// Returns null when no row has this path; with several rows, the last one read is
		// returned.
		ModelItem item = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM item WHERE path=?",
				new String[] { String.valueOf(code) });
		if (cursor.moveToFirst()) {
			do {
				item = new ModelItem(cursor.getInt(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3), cursor
								.getInt(4), cursor.getString(5), cursor
								.getString(6), cursor.getString(7), cursor
								.getString(8), cursor.getString(9), cursor
								.getString(10), cursor.getString(11), cursor
								.getString(12), cursor.getInt(14), cursor
								.getInt(15), cursor.getInt(16), cursor
								.getInt(17), cursor.getInt(18), cursor
								.getInt(19), cursor.getInt(20), cursor
								.getInt(21), cursor.getInt(22));
				if (cursor.getString(13) != null) {
					item.setProductSize(Long.parseLong(cursor.getString(13)));
				} else {
					item.setProductSize(0);
				}
			} while (cursor.moveToNext());
		}

		cursor.close();
		return item;
	}

	/**
	 * sort book items in a shelf by product class
	 * 
	 * @param code
	 * @param isAsc
	 * @param context
	 */
	public void sortItemInShelf(String code, boolean isAsc,
			final Context context) {

		// Only book rows are renumbered: they are read in product_class order and given _order
		// values 0, 1, 2 and so on. With ids 10, 11, 12 of class 3, 1, 2 ascending, id 11 gets 0,
		// id 12 gets 1 and id 10 gets 2. Other types keep their _order; rows with equal classes
		// come in whatever order SQLite returns.
		SQLiteDatabase db = getReadableDatabase();
		SQLiteDatabase db1 = getWritableDatabase();
		List<Integer> listObj = new ArrayList<Integer>();
		Cursor cursor = db.rawQuery(
				"SELECT * FROM item WHERE shelf_code=? AND "
						+ "type" + "='book'"
						+ " ORDER BY product_class"
						+ (isAsc ? " ASC" : " DESC"),
				new String[] { String.valueOf(code) });

		if (cursor.moveToFirst()) {
			do {
				// Only ids are collected, so every update happens after the read cursor is closed.
				listObj.add(cursor.getInt(0));
				Log.v("DatabaseHelper",
						"dbtrace " + cursor.getString(3) + " class: "
								+ cursor.getInt(20) + "/"
								+ cursor.getInt(0));

			} while (cursor.moveToNext());
		}
		cursor.close();

		for (int i = 0; i < listObj.size(); i++) {

			ContentValues valuesTemp = new ContentValues();
			Log.v("DatabaseHelper", "dbtrace sort: " + i + "/"
					+ listObj.get(i));
			valuesTemp.put("_order", i);
			db1.update("item", valuesTemp, "id" + "="
					+ listObj.get(i), null);
		}

		// Both handles are the same helper-owned connection, so closing it means the next get call
		// reopens it.
		db.close();
		db1.close();
		// refresh shelf
		Intent iNotice = new Intent();
		// Tells listeners which shelf code was renumbered so they can reload it.
		iNotice.setAction("com.norvetro.classbook.app");
		iNotice.putExtra("action", "sort_shelf");
		iNotice.putExtra("code", code);
		context.sendBroadcast(iNotice);

	}

	/**
	 * check before go to store
	 * 
	 * @return
	 */
	public boolean checkGoStore() {
		// True when item has no rows, or only rows whose path is exactly 'HDSDCLASSBOOK'; any
		// other item makes it false. Exceptions are printed and also give false.
		boolean rs = false;
		try {
			SQLiteDatabase sd = this.getReadableDatabase();
			Cursor c = sd.rawQuery("SELECT * FROM " + "item" + " WHERE "
					+ "path" + "!='HDSDCLASSBOOK'", null);
			if (c.getCount() == 0) {
				rs = true;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rs;
	}
}
