/*
 * Reads bookshelf items of one type from the shared bookshelf database and turns each row into an
 * ItemShelfModel. getListItemShelfByType builds its query from the column names held in
 * TABLE_SHELF_CONTENT. It then copies every returned row into a new list in the order the query
 * yields.
 */
package com.artifex.DBHelper;

import android.database.Cursor;

import com.artifex.model.ItemShelfModel;

import java.util.ArrayList;

public class BookShelfDataSource {
    public static ArrayList<ItemShelfModel> getListItemShelfByType(String itemType) {
        ArrayList<ItemShelfModel> list = new ArrayList<>();
        // Only rows whose item type equals the argument and whose selected column holds "1" are
        // returned, sorted by the _order column; both values are bound as arguments rather than
        // spliced into the SQL text.
        Cursor cursor = BookShelfDBHelper.getDataBase().query(TABLE_SHELF_CONTENT.TABLE_NAME, null,
                TABLE_SHELF_CONTENT.FIELD_ITEM_TYPE + " = ? AND " + TABLE_SHELF_CONTENT.FIELD_SELECTED + " = ? ", new String[]{itemType, "1"}, null, null, TABLE_SHELF_CONTENT.FIELD_ORDER);
        if (cursor != null) {
            // Column positions are looked up once before the loop so each row is read by index
            // instead of by name.
            int columnIndexShelfCode = cursor.getColumnIndex(TABLE_SHELF_CONTENT.FIELD_SHELF_CODE);
            int columnIndexItemCode = cursor.getColumnIndex(TABLE_SHELF_CONTENT.FIELD_ITEM_CODE);
            int columnIndexItemOrder = cursor.getColumnIndex(TABLE_SHELF_CONTENT.FIELD_ORDER);
            int columnIndexItemType = cursor.getColumnIndex(TABLE_SHELF_CONTENT.FIELD_ITEM_TYPE);
            int columnIndexCoverImage = cursor.getColumnIndex(TABLE_SHELF_CONTENT.FIELD_COVER_IMAGE);
            int columnIndexBookName = cursor.getColumnIndex(TABLE_SHELF_CONTENT.FIELD_NAME);
            int columnIndexKeyword = cursor.getColumnIndex(TABLE_SHELF_CONTENT.FIELD_KEYWORD);

            while (cursor.moveToNext()) {
                ItemShelfModel model = new ItemShelfModel();
                model.setShelfCode(cursor.getString(columnIndexShelfCode));
                model.setItemCode(cursor.getString(columnIndexItemCode));
                model.setItemOrder(cursor.getInt(columnIndexItemOrder));
                model.setItemType(cursor.getString(columnIndexItemType));
                model.setCorverImage(cursor.getString(columnIndexCoverImage));
                model.setName(cursor.getString(columnIndexBookName));
                model.setKeyword(cursor.getString(columnIndexKeyword));
                list.add(model);
            }
            // When the cursor is null the method still returns the empty list, so callers never
            // receive null.
            cursor.close();
        }
        return list;
    }

    public interface TABLE_SHELF_CONTENT {
        String TABLE_NAME = "tbl_shelf_content";

        String FIELD_SHELF_CODE = "shelf_code";
        String FIELD_ITEM_CODE = "item_code";
        String FIELD_ORDER = "_order";
        String FIELD_ITEM_TYPE = "item_type";
        String FIELD_COVER_IMAGE = "cover_image";
        String FIELD_NAME = "name";
        String FIELD_KEYWORD = "key_word";
        String FIELD_SELECTED = "selected";

    }
}
