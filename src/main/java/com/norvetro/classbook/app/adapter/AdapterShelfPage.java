/*
 * Pages the shelves as FragmentShelf instances, caching one fragment per shelf code in
 * CacheValueManager's hmFragmentShelf, so a shelf seen before gets its existing fragment back.
 * Each new fragment receives a "page" argument equal to its position when it was created. A cached
 * fragment keeps that original position even if the list is reordered later.
 */
package com.norvetro.classbook.app.adapter;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norvetro.classbook.app.FragmentShelf;
import com.norvetro.classbook.app.model.ModelShelf;
import com.norvetro.classbook.app.util.CacheValueManager;

import java.util.List;

public class AdapterShelfPage extends FragmentPagerAdapter {
    public List<ModelShelf> listShelf;

    public AdapterShelfPage(FragmentManager fm, List<ModelShelf> listShelf) {
        super(fm);
        this.listShelf = listShelf;
    }

    @Override
    public Fragment getItem(int position) {
        Log.d("Shelf Adapter", "devab shelf name: " + listShelf.get(position).getName());

        if (!CacheValueManager.getInstance().hmFragmentShelf.containsKey(listShelf.get(position).getCode())) {
            Fragment myFragment = new FragmentShelf();
            Bundle args = new Bundle();
            args.putInt("page", position);
            myFragment.setArguments(args);
            CacheValueManager.getInstance().hmFragmentShelf.put(listShelf.get(position).getCode(), myFragment);
        }

        return CacheValueManager.getInstance().hmFragmentShelf.get(listShelf.get(position).getCode());
    }

    @Override
    public int getCount() {
        return listShelf.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions past the end of the list get an empty title instead of an index error.
        return position < listShelf.size() ? listShelf.get(position).getName() : "";
    }
}
