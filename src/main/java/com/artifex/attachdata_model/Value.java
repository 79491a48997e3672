/*
 * Holds shared constants: database and column names, a schema version, numeric content type codes
 * and their text labels. The numeric codes are compared with DataModel types, as the wiki pager
 * does with HTML, which has no text label.
 */
package com.artifex.attachdata_model;

public interface Value {

	String NAME_DB = "db_manage_info";
	String NAME_TABLE = "manage_info";
	String ID = "id";
	String NAME = "name";
	String ADDRESS = "address";
	public static final String YEAR = "year";
	public static final int VERSION = 1;

	public static final int IMAGE = 1;
	public static final int WIKI  = 2;
	public static final int APP   = 108;
	public static final int HTML   = 109;
	public static final int SOUND = 5;
	public static final int VIDEO = 6;
	public static final int QUIZ  = 7;
	
	public static final String mIMAGE = "IMAGE";
	public static final String mWIKI  = "WIKI";
	public static final String mAPP   = "APP";
	public static final String mSOUND = "SOUND";
	public static final String mVIDEO = "VIDEO";
	public static final String mQuiz  = "QUIZ";
}
