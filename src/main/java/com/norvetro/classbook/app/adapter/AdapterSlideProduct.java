/*
 * Splits purchased items into pages of item_per_page and gives each page a new
 * FragmentSlideProduct holding its slice. getCount rounds up, so a partial last page still gets
 * its own fragment.
 */
package com.norvetro.classbook.app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.artifex.util.Log;
import com.norvetro.classbook.app.FragmentSlideProduct;
import com.norvetro.classbook.app.model.ModelItemPurchased;

import java.util.ArrayList;
import java.util.List;

public class AdapterSlideProduct extends FragmentStatePagerAdapter {

    public List<ModelItemPurchased> listItems;
    public int item_per_page;

    public AdapterSlideProduct(FragmentManager fm, List<ModelItemPurchased> listItems, int item_per_page) {
        super(fm);
        this.listItems = listItems;
        this.item_per_page = item_per_page;
        Log.i("", "devab fragment size: " + listItems.size());
    }

    @Override
    public Fragment getItem(int position) {
        List<ModelItemPurchased> listTemp = new ArrayList<>();
        int start = position * item_per_page;
        int end = (position + 1) * item_per_page;
        // For position 1 at 6 per page this copies indices 6 to 11, stopping at the list end, so 9
        // items leave 3 on that page.
        for (int i = start; i < end; i++) {
            if (i < listItems.size()) {
                listTemp.add(listItems.get(i));
            }
        }
        Log.i("", "devab fragment slide: " + listTemp.size());

        FragmentSlideProduct productFragment = new FragmentSlideProduct();
        productFragment.setList(listTemp);
        return productFragment;
    }

    @Override
    public int getCount() {
        // Same ceiling division as the slices: 9 items at 6 per page give 1 + (6 < 9 ? 1 : 0) = 2
        // pages.
        return listItems.size() / item_per_page + (listItems.size() / item_per_page * item_per_page < listItems.size() ? 1 : 0);
    }
}
