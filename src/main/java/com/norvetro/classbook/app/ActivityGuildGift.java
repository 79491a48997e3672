/*
 * Runs a paged guide whose page count is the length of the guild_image string array. Prev and next
 * labels move the pager by one page, and the page listener hides whichever label would step past
 * an end.
 */
package com.norvetro.classbook.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.norvetro.classbook.app.adapter.AdapterGuildPage;
import com.norvetro.classbook.app.util.CommonDefine;

public class ActivityGuildGift extends FragmentActivity implements CommonDefine {
	
	private ViewPager mPager;
	private AdapterGuildPage adapter;

	private TextView tvNext, tvPrev;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		setContentView(R.layout.t_activity_guild_gift);
		
		tvNext = (TextView) findViewById(R.id.tvNext);
		tvPrev = (TextView) findViewById(R.id.tvPrev);
		
		// The pager starts on page 0, and onPageSelected is not called for it, so prev is hidden
		// here by hand.
		tvPrev.setVisibility(View.GONE);
		
		mPager = (ViewPager) findViewById(R.id.pager);
		adapter = new AdapterGuildPage(getSupportFragmentManager(), getResources().getStringArray(R.array.guild_image).length);
		mPager.setAdapter(adapter);
		
		mPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Both labels are reset to visible first; otherwise a label hidden on an end page
				// would stay hidden after moving away.
				tvPrev.setVisibility(View.VISIBLE);
				tvNext.setVisibility(View.VISIBLE);
				
				// With three pages, position 0 hides prev, position 2 hides next, and position 1
				// shows both.
				if(position == 0){
					tvPrev.setVisibility(View.GONE);
				}else if(position == (adapter.getCount() - 1)){
					tvNext.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		tvNext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The next label is hidden on the last page, so the increment stays inside the
				// adapter's range.
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
			}
		});
		
		tvPrev.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
			}
		});
		
	}

}
