/*
 * Groups the title TextView, the ViewPager and the container LinearLayout of one topic so they can
 * be passed around and kept together.
 */
package com.norvetro.classbook.app.model;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

public class ModelLayoutTopic {
	public ViewPager mPager;
	public TextView tvTitle;
	public LinearLayout layout;
	public ModelLayoutTopic(TextView tvTitle,ViewPager mPager, LinearLayout layout)
	{
		this.tvTitle = tvTitle;
		this.mPager = mPager;
		this.layout = layout;
	}
}
