package com.artifex.DBHelper;

import com.artifex.attachdata_model.Value;

/**
 * The table-name accessors read and write databaseName, so getTableName returns the constructor's
 * second argument.
 */
public class MyDatabaseHelper implements Value {

	/**
	 * path of database
	 */
	private String databasePath;

	/**
	 * name of database
	 */
	private String databaseName;

	/**
	 * 
	 * @return path of database
	 */
	protected String getDatabasePath() {
		return databasePath;
	}

	/**
	 * set path of database
	 */
	protected void setDatabasePath(String databasePath) {
		this.databasePath = databasePath;
	}

	/**
	 * 
	 * @return name of database
	 */
	protected String getTableName() {
		return databaseName;
	}

	/**
	 * set name of database
	 */
	protected void setTableName(String tableName) {
		this.databaseName = tableName;
	}

	/**
	 * creates a helper without path and name
	 */
	public MyDatabaseHelper() {

	}

	/**
	 * creates a helper with the given database path and name
	 */
	public MyDatabaseHelper(String databasePath, String tableName) {
		this.databasePath = databasePath;
		this.databaseName = tableName;
	}
}
