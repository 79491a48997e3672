/*
 * Gathers the clickable items that DataSerialUtil already holds into one list; it reads nothing
 * itself, so results depend on a prior DataSerialUtil load.
 */
package com.artifex.DBHelper;

import com.artifex.util.CommonDefineE;
import com.norvetro.classbook.model.ClickModel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 
 * ClickableHelper<br>
 * use to get all clickable data loaded by DataSerialUtil
 * 
 */
public class ClickableHelper implements CommonDefineE {

	public static final String TAG = "ClickableHelper";

	/**
	 * The book ID is ignored; the data comes from whatever book DataSerialUtil last loaded.
	 */
	public ClickableHelper(String bookID) {
	}

	/**
	 * Returns a fresh empty list for any page number.
	 */
	public ArrayList<ClickModel> getAllData(int page) {
		ArrayList<ClickModel> clickModels = new ArrayList<ClickModel>();
		return clickModels;
	}

	public ArrayList<ClickModel> getAllData() {
		ArrayList<ClickModel> clickModels = new ArrayList<ClickModel>();
		Hashtable<String, ArrayList<ClickModel>> clickTable = DataSerialUtil
				.getHashtableClickableData();
		// Lists from every page key are appended in Hashtable enumeration order, which need not
		// follow page order.
		Enumeration<String> e = clickTable.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			ArrayList<ClickModel> list = clickTable.get(key);
			if (list != null) {
				clickModels.addAll(list);
			}
		}
		return clickModels;
	}
}
