/*
 * Builds ViewPager pages by hand, each a grid showing one slice of item_per_page purchased items
 * through AdapterStoreItem. Tapping a grid cell opens that item's detail through FunctionHelper.
 * The page count is the number of slices. instantiateItem adds each page view to the ViewPager and
 * destroyItem removes it, and isViewFromObject matches pages by identity.
 */
package com.norvetro.classbook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.util.FunctionHelper;

import java.util.ArrayList;
import java.util.List;

public class AdapterSlide extends PagerAdapter {

    private Context mContext;
    public List<ModelItemPurchased> listItems;
    public int item_per_page;

    public AdapterSlide(Context mContext, List<ModelItemPurchased> listItems, int item_per_page) {
        this.listItems = listItems;
        this.item_per_page = item_per_page;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        // Ceiling division: 10 items at 4 per page give 2 + (8 < 10 ? 1 : 0) = 3 pages, while 8
        // items give exactly 2. An item_per_page of 0 throws ArithmeticException.
        return listItems.size() / item_per_page + (listItems.size() / item_per_page * item_per_page < listItems.size() ? 1 : 0);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == (View) arg1;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.t_fragment_slide_product, null);
        final List<ModelItemPurchased> listTemp = new ArrayList<>();
        GridView gridView = (GridView) rowView.findViewById(R.id.gvProduct);

        // Page 2 at 4 per page copies indices 8 to 11, skipping any past the end, so the last page
        // can be short.
        int start = position * item_per_page;
        int end = (position + 1) * item_per_page;
        for (int i = start; i < end; i++) {
            if (i < listItems.size()) {
                listTemp.add(listItems.get(i));
            }
        }

        try {
            gridView.setAdapter(new AdapterStoreItem(mContext, listTemp));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // This position is the grid cell's and indexes listTemp, not the pager page.
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    FunctionHelper.viewDetailProduct(mContext, listTemp.get(position).getId());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((ViewPager) container).addView(rowView, 0);

        return rowView;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
}
