/*
 * Gathers shared constants for the reader: flag strings, small numbers, broadcast action names,
 * intent extra keys, folder and file names for book configuration and user data, clickable-region
 * type and state codes, note tag names and user-facing message strings. Fields of an interface are
 * implicitly public, static and final. Any class can therefore read them as CommonDefine.NAME, and
 * an implementing class can use the bare names.
 */
package com.bellavio.tvb.Ivona;

import android.os.Environment;

public interface CommonDefine {
	/**
	 * Boolean values are kept as the strings "1" and "0" rather than as Java booleans.
	 */
	public static final String BOOL_VALUE_TRUE = "1";
	public static final String BOOL_VALUE_FALSE = "0";
	public static final int NEGATIVE_ONE = -1;
	public static final int NEGATIVE_TWO = -2;
	public static final int ZERO = 0;
	public static final int BOOK_NOMARL = 0; 
	public static final int ONE = 1;
	public static final int TEN = 10;
	/**
	 * SIXTY and ONE_THOUSAND are doubles, so divisions by them use floating point; for example
	 * 90500 / ONE_THOUSAND gives 90.5 rather than 90.
	 */
	public static final double SIXTY = 60;
	public static final int MAX_BRIGHTNESS = 255;
	public static final int HEIGHT_BRIGHTNESS = 200;
	public static final int WIDTH_BRIGHTNESS = 400;
	public static final double ONE_THOUSAND = 1000;
	public static final String EMPTY_STRING = "";
	public static final int TIME_SLEEP_TTS = 200;
	/**
	 * Package and fully qualified class name of a service in another package; the class name
	 * starts with the package name.
	 */
	public static final String PACKAGE_NAME = "com.cydara.cbservice";
	public static final String CLASS_NAME = "com.cydara.cbservice.CBService";
	public static final String LIBVOICE_DIR = "/data/data/com.bellavio.tvb.classbook/lib/";
	/** Name Action broadcast*/
	public static final String BEGINING_DESTROY = "com.bellavio.action.begining_destroy";
	public static final String END_DESTROY = "com.bellavio.action.end_destroy";
	/** brightness and auto rotate*/
	public static final String BRIGHTNESS = "BRIGHTNESS";
	public static final String AUTOROTATION = "AUTOROTATION";
	public static final String COMMAND_NAME = "CMD";
	/**
	 * COMMAND_VALUE holds the same string as AUTOROTATION.
	 */
	public static final String COMMAND_VALUE = "AUTOROTATION";
	public static final int CMD_AUTOROTATE = 2;
	public static final int IS_TEACHER_BOOK_VALUE = 1;
	public static final String TEACHER_FLAG_EXTRA = "isTeacher";
	/** USER_DATA contain note, bookmark*/
	public static final String USER_DATA_FOLDER = "/user_data";
	public static final String BOOK_CONFIG = "book_config";
	public static final String CONFIG = "config.xml";
	public static final String BOOKMARK_XML_FILE = "bookmark.xml";
	public static final String DATABASE_FILE_NAME = "book.db";
	public static final String NOTELAYER_FOLDER_USER_DATA = "/user_data/";
	/**
	 * Same value as CONFIG; both name config.xml.
	 */
	public static final String CLICKABLE_CONFIG_FILE = "config.xml";
	public static final String CLICKABLE_CONFIG_FOLDER_BOOK = "/book_config/";
	/** Support clickable book*/
	public static final int CLICKABLE_TYPE_LINK = 1;
	public static final int CLICKABLE_TTS_TYPE_SINGLE_SENTENCE = 1;
	public static final int CLICKABLE_TYPE_TEXT_TO_SPEECH = 2;
	public static final int CLICKABLE_TTS_TYPE_PARAGRAPH = 2;
	public static final int CLICKABLE_TYPE_SOUND = 3;
	public static final int CLICKABLE_TYPE_VIDEO = 4;
	/**
	 * Three states of a clickable region, numbered 0 to 2.
	 */
	public static final int CLICKABLE_STATE_NORMAL = 0; 
	public static final int CLICKABLE_STATE_FORCUS= 1; 
	public static final int CLICKABLE_STATE_SELECTED= 2;
	/** Content Dialog*/
	public static final String HELPVIEW_WARNING = "Kh\u00c3\u00b4ng th\u00e1\u00bb\u0192 hi\u00e1\u00bb\u0192n th\u00e1\u00bb\u2039 do t\u00e1\u00bb\u2021p tin tr\u00e1\u00bb\u00a3 gi\u00c3\u00bap kh\u00c3\u00b4ng h\u00e1\u00bb\u00a3p l\u00e1\u00bb\u2021!";
	public static final String ROOT_TVB = "TVB";
	public static final String NAME_HELP_FOLDER = "help";
	public static final String ROOT_HELP = "/TVB/help/Gmail.htm";
	/**
	 * Computed once, when the interface is initialized, from the external storage directory at
	 * that moment; with /sdcard as that directory it is /sdcard/TVB/.
	 */
	public static final String PATH_BOOKSHELF = Environment.getExternalStorageDirectory().getPath()+"/"+ROOT_TVB+"/";
	public static final String ZIP_EXTENDSION = ".zip";
	public static final String HTML_EXTENDSION_1 = ".html";
	public static final String HTML_EXTENDSION_2 = ".htm";
	public static final String ZIP_INSIDE_PARENT_FOLDER = "data";
	public static final String BOOKMARK = "Trang n\u00e0y \u0111\u00e3 \u0111\u01b0\u1ee3c \u0111\u00e1nh d\u1ea5u";
	public static final String UN_BOOKMARK = "B\u1ecf \u0111\u00e1nh d\u1ea5u trang";
	public static final String UN_LIST_BOOKMARK = "Ch\u01b0a c\u00f3 trang n\u00e0o \u0111\u01b0\u1ee3c \u0111\u00e1nh d\u1ea5u";
	public static final String NO_PAGE = "Kh\u00f4ng c\u00f3 trang n\u00e0y";
	public static final String REMIND = "M\u1eddi nh\u1eadp v\u00e0o Trang s\u1ed1 sau \u0111\u00f3 nh\u1ea5n Chuy\u1ec3n Trang.";
	public static final String SILENCE_MODE = "Ch\u1ebf \u0111\u1ed9 im l\u1eb7ng";
	public static final String ROLATE_SCREEN = "T\u1ef1 \u0111\u1ed9ng xoay m\u00e0n h\u00ecnh";
	/** Config note layer*/
	public static final String NOTE_LIST = "NOTES";
	public static final String NOTE_ROOT = "NOTE";
	public static final String NOTE_PX = "PX";
	public static final String NOTE_PY = "PY";
	public static final String NOTE_DATE = "DATE";
	public static final String NOTE_CONTENT = "CONTENT";
	public static final String NOTE_BLANK = "B\u00e1\u00ba\u00a1n ch\u00c6\u00b0a nh\u00e1\u00ba\u00adp th\u00c3\u00b4ng tin ghi ch\u00c3\u00ba, kh\u00c3\u00b4ng th\u00e1\u00bb\u0192 l\u00c6\u00b0u l\u00e1\u00ba\u00a1i!";
	/** Time post runnable delay media*/
	public static final int TIME_POST_DELAY_MEDIA = 100; 
	public static final int TOP_ADDITION_DATA = 200;
	public static final String TIME_START = "00:00";
}
