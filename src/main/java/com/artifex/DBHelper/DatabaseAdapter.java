/*
 * Answers per-page questions about the book data held in DataSerialUtil's static tables, looking
 * pages up by their number written as a decimal string, and reads the screen orientation from the
 * metadata table. The bookID parameters are never read, so every answer reflects whichever book
 * was last loaded.
 */
package com.artifex.DBHelper;

import com.norvetro.classbook.model.ClickModel;
import com.norvetro.classbook.model.DataModel;
import com.norvetro.classbook.model.MetadataModel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class DatabaseAdapter {

    private final static String TAG = "DatabaseAdapter";

    /**
     * Metadata key whose value getScreenOrientation parses.
     */
    private final static String KEY_ORIENTATION = "chieu_hien_thi";

    /**
     * Check data on current page.
     *
     * @param bookID      ID of current book
     * @param currentPage int current page number
     * @return boolean
     */
    public static boolean CheckData(String bookID, int currentPage) {
        // True only when the page's additional-data list is non-empty; page 5 is looked up under
        // key "5", and any exception yields false.
        int cnt = 0;
        try {
            String key = String.valueOf(currentPage);
            if (DataSerialUtil.getHashtableAdditionalData().containsKey(key)) {
                ArrayList<DataModel> list = DataSerialUtil.getHashtableAdditionalData().get(key);
                if (list != null) {
                    cnt = list.size();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return cnt > 0;
    }

    /**
     * Get data clickable type in current page
     *
     * @param currentPage int current page number
     * @return Hashtable
     */
    public static Hashtable<Integer, String> getDataClickableTypeInPage(String bookID, int currentPage) {
        // Collects the distinct type values of the page's additional data as keys; the
        // empty-string values carry nothing. A page with no entry gives an empty table.
        Hashtable<Integer, String> hash = new Hashtable<Integer, String>();
        try {
            String key = String.valueOf(currentPage);
            ArrayList<DataModel> list = DataSerialUtil.getHashtableAdditionalData().get(key);
            if (list != null) {
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    DataModel model = (DataModel) iterator.next();
                    hash.put(model.getType(), "");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * Check clickable on current page
     *
     * @param bookID      ID of current book
     * @param currentPage int current page number
     * @return true if the page has clickable data
     */
    public static boolean CheckDataClickAble(String bookID, int currentPage) {
        // Same check as CheckData but on the clickable table; exceptions are swallowed and give
        // false.
        int cnt = 0;
        try {
            String key = String.valueOf(currentPage);
            if (DataSerialUtil.getHashtableClickableData().containsKey(key)) {
                ArrayList<ClickModel> list = DataSerialUtil.getHashtableClickableData().get(key);
                if (list != null) {
                    cnt = list.size();
                }
            }
            if (cnt > 0) {
                return true;
            }

        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Parses the orientation metadata value as an int: "1" gives 1, while a missing key, a null
     * item or a non-numeric value such as "abc" gives 0. A null value string also gives 0, since
     * Integer.parseInt throws NumberFormatException for null.
     */
    public static int getScreenOrientation(String bookID) {
        int result = 0;
        if(DataSerialUtil.getHashtableMetadata().containsKey(KEY_ORIENTATION)) {
            MetadataModel item = DataSerialUtil.getHashtableMetadata().get(KEY_ORIENTATION);
            if(item != null){
                String str_value = item.getValue();
                try{
                    result = Integer.parseInt(str_value);
                }catch (NumberFormatException e) {
                    result = 0;
                }
            }
        }
        return result;
    }
}
