/*
 * Splits categories into pages of item_per_page and hands each page's slice to a new
 * FragmentSlidePackage through setList. Each getItem call copies a fresh slice from listPackages,
 * so a page rebuilt later reflects the list as it is then.
 */
package com.norvetro.classbook.app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.norvetro.classbook.app.FragmentSlidePackage;
import com.norvetro.classbook.app.model.ModelCategory;

import java.util.ArrayList;
import java.util.List;

public class AdapterSlidePackage extends FragmentStatePagerAdapter {

    public List<ModelCategory> listPackages;
    public int item_per_page;


    public AdapterSlidePackage(FragmentManager fm, List<ModelCategory> listPackages, int item_per_page) {
        super(fm);
        this.listPackages = listPackages;
        this.item_per_page = item_per_page;
    }

    @Override
    public Fragment getItem(int position) {
        List<ModelCategory> listTemp = new ArrayList<>();
        int start = position * item_per_page;
        int end = (position + 1) * item_per_page;
        for (int i = start; i < end; i++) {
            if (i < listPackages.size()) {
                listTemp.add(listPackages.get(i));
            }
        }
        FragmentSlidePackage fragmentSlidePackage = new FragmentSlidePackage();
        fragmentSlidePackage.setList(listTemp);
        return fragmentSlidePackage;
    }

    @Override
    public int getCount() {
        // Rounds up so a partial last page exists: 7 categories at 3 per page give 2 + (6 < 7 ? 1
        // : 0) = 3 pages, the last holding one category.
        return listPackages.size() / item_per_page + (listPackages.size() / item_per_page * item_per_page < listPackages.size() ? 1 : 0);
    }
}
