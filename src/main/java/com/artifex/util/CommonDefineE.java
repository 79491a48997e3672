package com.artifex.util;

import com.bellavio.tvb.Ivona.CommonDefine;

/**
 * The reader's constants: those of CommonDefine plus the few only the reader and the OTA update
 * use.
 */
public interface CommonDefineE extends CommonDefine {
	/**
	 * Downloaded updates are kept here until installed; it ends with "/".
	 */
	public static final String PATH_OTA_FOLDER = PATH_BOOKSHELF + "OTA/";
	public static final String UPDATE_NOT_FOUND = "Không có bản cập nhật mới";
	public static final String CHECK_MD5_ERR = "Tệp tải về bị lỗi (sai mã kiểm tra MD5)";
	/**
	 * Put before a page number, as in "Trang 5 / 20".
	 */
	public static final String TXT_TRANG = "Trang ";
}
