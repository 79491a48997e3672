/*
 * Supplies a fixed set of three pages. Each page is a new FragmentFirst that gets its page index,
 * 0 to 2, in the "position" argument.
 */
package com.norvetro.classbook.app.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norvetro.classbook.app.FragmentFirst;

public class AdapterFisrtPage extends FragmentPagerAdapter{
	private final int COUNT = 3;
	
	
	public AdapterFisrtPage(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int arg0) {
		// A new fragment is built per call, and the Bundle is how it learns which page it is.
		FragmentFirst fragmentFirst = new FragmentFirst();
		Bundle bundle = new Bundle();
		bundle.putInt("position", arg0);
		fragmentFirst.setArguments(bundle);
		return fragmentFirst;
	}

	@Override
	public int getCount() {
		return COUNT;
	}

}
