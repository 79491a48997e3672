/*
 * Lazily opens one shared read-write SQLite bookshelf database, creating the file if absent, and
 * hands that same cached handle to every later caller in the package.
 */
package com.artifex.DBHelper;

import android.database.sqlite.SQLiteDatabase;

import com.artifex.util.CommonDefineE;

public class BookShelfDBHelper {

    private static SQLiteDatabase dataBase;
    private static final String DATABASE_PATH = CommonDefineE.PATH_BOOKSHELF + "clsBook.sqlite";

    static SQLiteDatabase getDataBase() {
        if (dataBase == null) {
            dataBase = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        return dataBase;
    }
}
