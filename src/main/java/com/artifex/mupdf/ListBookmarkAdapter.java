/*
 * Lists bookmarked pages as rows reading "page N / total", with optional checkboxes for
 * multi-selection. Each row's checkbox adds or removes that row's zero-based page index in
 * selectedItems, and callers read the result through getSelectedItems. setSelect shows or hides
 * the checkboxes, and setSelectAll forces every drawn row to be checked; both refresh the list.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.artifex.util.CommonDefineE;
import com.norvetro.classbook.app.R;

import java.util.ArrayList;
import java.util.List;

public class ListBookmarkAdapter extends BaseAdapter {
    private Context context;
    /**
     * Zero-based page indices. The caller's list is stored as given, so changes to it appear after
     * the next refresh.
     */
    private ArrayList<Integer> page;
    /**
     * Stays 0 until setTotalPage is called, and is used only as the denominator in each row's
     * label.
     */
    private int totalPage;
    private boolean isSelect;
    private boolean isSelectAll;
    /**
     * Holds page indices, not row positions, so a selection still refers to the same page if rows
     * move.
     */
    private List<Integer> selectedItems = new ArrayList<>();

    public ListBookmarkAdapter(Context context, ArrayList<Integer> page) {
        this.context = context;
        this.page = page;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public void setSelect(boolean isSelect) {
        this.isSelect = isSelect;
        notifyDataSetChanged();
    }

    public void setSelectAll(boolean isSelectAll) {
        this.isSelectAll = isSelectAll;
        notifyDataSetChanged();
    }

    public List<Integer> getSelectedItems() {
        return selectedItems;
    }

    public boolean isSelect() {
        return isSelect;
    }

    @Override
    public int getCount() {
        return page.size();
    }

    @Override
    public Object getItem(int position) {
        return page.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so no checkbox
        // listener carries over from an earlier row.
        View layout = mInflater.inflate(
                R.layout.item_bookmark, null);
        final Integer index = page.get(position);
        TextView lblItemBookMark = (TextView) layout
                .findViewById(R.id.lblItemBookMark);
        // The label is one-based. For example, index 4 with totalPage 20 shows the prefix followed
        // by "5 / 20".
        lblItemBookMark.setText(CommonDefineE.TXT_TRANG + String.valueOf(index + 1) + " / " + getTotalPage());
        final CheckBox checkbox = (CheckBox) layout
                .findViewById(com.facebook.R.id.checkbox);
        // The listener is attached before setChecked is called below. With select-all on, checking
        // a fresh row fires the listener, so every row that gets drawn is added to selectedItems.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    if (!selectedItems.contains(index)) {
                        selectedItems.add(index);
                    }
                } else {
                    // Because index is a boxed Integer, this removes by value, not by list
                    // position.
                    selectedItems.remove(index);
                }
            }
        });

        if (isSelect) {
            checkbox.setVisibility(View.VISIBLE);
        } else {
            checkbox.setVisibility(View.GONE);
        }

        // A row stays checked across redraws only because its index is still in selectedItems; the
        // checkbox itself is rebuilt each time.
        if (isSelectAll || selectedItems.contains(index)) {
            checkbox.setChecked(true);
        } else {
            checkbox.setChecked(false);
        }
        return layout;
    }

}
