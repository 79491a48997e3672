/*
 * Supplies a pager with exactly one page, a new FragmentBookPurchased built on each getItem call,
 * and an empty title for every position.
 */
package com.norvetro.classbook.app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norvetro.classbook.app.FragmentBookPurchased;

public class AdapterPurchasedPage extends FragmentPagerAdapter {

	public AdapterPurchasedPage(FragmentManager fm, String categoryText) {
		super(fm);
		
	}
	
	@Override
	public Fragment getItem(int pos) {
		// FragmentPagerAdapter calls getItem only when the FragmentManager does not already hold
		// the fragment for that position.
		Fragment fragment;
		fragment = new FragmentBookPurchased();
		
		return fragment;
	}
	
	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public CharSequence getPageTitle(int pos) {
		switch (pos) {
		case 0:
			return "";
		case 1:
			
			break;
		default:
			return "";
		}
		return "";
	}
}
