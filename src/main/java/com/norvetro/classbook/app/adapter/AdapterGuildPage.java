package com.norvetro.classbook.app.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norvetro.classbook.app.FragmentGuildGift;

/**
 * Pager of the gift-code guide: count pages, each a new FragmentGuildGift.
 */
public class AdapterGuildPage extends FragmentPagerAdapter {
	private int count;

	public AdapterGuildPage(FragmentManager fm, int count) {
		super(fm);
		this.count = count;
	}

	@Override
	public Fragment getItem(int arg0) {
		FragmentGuildGift fragmentGuildGift = new FragmentGuildGift();
		Bundle bundle = new Bundle();
		// The page index picks the guide image, passed to the fragment as "position".
		bundle.putInt("position", arg0);
		fragmentGuildGift.setArguments(bundle);
		return fragmentGuildGift;
	}

	@Override
	public int getCount() {
		return count;
	}

}
