package com.norvetro.classbook.app.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.norvetro.classbook.app.ActivityStore;
import com.norvetro.classbook.app.FragmentBanner;

/**
 * Pager of the store's banners: one FragmentBanner per entry of ActivityStore.listBanners.
 */
public class AdapterBanner extends FragmentStatePagerAdapter {

	public AdapterBanner(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		FragmentBanner fragmentBanner = new FragmentBanner();
		Bundle bundle = new Bundle();
		// The fragment reads its banner from ActivityStore.listBanners at "page".
		bundle.putInt("page", position);
		fragmentBanner.setArguments(bundle);
		return fragmentBanner;
	}

	@Override
	public int getCount() {
		return ActivityStore.listBanners == null ? 0 : ActivityStore.listBanners.size();
	}

}
