/*
 * Supplies a list with a fixed number of identical rows, each inflated from the same shelf-row
 * layout and carrying no data. getItem returns null and every id is 0, so only the size passed to
 * the constructor decides how many rows appear.
 */
package com.norvetro.classbook.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norvetro.classbook.app.R;

public class AdapterShelfInWidth extends BaseAdapter {


    private LayoutInflater inflater = null;
    private int size;



    public AdapterShelfInWidth(Context context, int size) {

        this.size = size;
        // The context must be an Activity.
        inflater = ((Activity) context).getLayoutInflater();
    }

    @Override
    public int getCount() {
        return size;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        // Recycled views are returned unchanged, since these rows have nothing to rebind.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.t_row_shelf_in_width, null);

        }
        return rowView;
    }

}
