/*
 * Draws a row of dot indicators for a pager: one grey dot per page, with the current page's dot
 * orange. initView must run first to build the dots. setCurrentIndex jumps to a page, while
 * nextIndex and backIndex step one dot with wrap-around. All three share the index_now cursor and
 * do nothing useful on an empty row.
 */
package com.artifex.attachdata_model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvetro.classbook.app.R;

import java.util.ArrayList;

public class ViewIndexPager extends LinearLayout {
	private ArrayList<ImageView> arr_img_index = new ArrayList<ImageView>();
	private View view_index_pager = null;
	private ImageView img_index_pager = null;
	/**
	 * The cursor is 0 after initView, but no dot turns orange until setCurrentIndex or a step call
	 * runs.
	 */
	private int index_now;

	public ViewIndexPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		view_index_pager = new View(context);

	}

	public void initView(Context context, int size) {
		try {
			index_now = 0;
			// Clearing the old dots first lets a repeated call with a new size rebuild the row
			// from scratch.
			this.removeAllViews();
			arr_img_index.clear();
			for (int i = 0; i < size; i++) {

				view_index_pager = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(
								R.layout.action_item_index_additon_data,
								null);

				img_index_pager = (ImageView) view_index_pager
						.findViewById(R.id.img_index_point);
				img_index_pager.setImageResource(R.drawable.ico_slider_grey);
				arr_img_index.add(img_index_pager);
				addView(view_index_pager);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Greys the old dot before lighting the new one. Any exception is swallowed silently, so the
	 * row stays as it was at the point of failure.
	 */
	public void setCurrentIndex(int position) {
		try {
			if (position <= arr_img_index.size()) {
				arr_img_index.get(index_now).setImageResource(
						R.drawable.ico_slider_grey);
				arr_img_index.get(position)
						.setImageResource(R.drawable.ico_slider_orange);
				index_now = position;
			}
		} catch (Exception e) {
		}

	}

	public void nextIndex() {
		if (arr_img_index.size() != 0) {
			// For example, with 3 dots at index 2 the last dot greys and setCurrentIndex(0) lights
			// the first.
			if (index_now == arr_img_index.size() - 1) {
				// wrap around to the first indicator
				arr_img_index.get(arr_img_index.size() - 1).setImageResource(
						R.drawable.ico_slider_grey);
				setCurrentIndex(0);
			} else {
				arr_img_index.get(index_now).setImageResource(
						R.drawable.ico_slider_grey);
				arr_img_index.get(index_now + 1).setImageResource(
						R.drawable.ico_slider_orange);
				index_now++;

			}
		}
	}

	public void backIndex() {
		if (arr_img_index.size() != 0) {
			// For example, with 3 dots at index 0 the first dot greys and setCurrentIndex(2)
			// lights the last.
			if (index_now == 0) {
				// wrap around to the last indicator
				arr_img_index.get(0).setImageResource(
						R.drawable.ico_slider_grey);
				setCurrentIndex(arr_img_index.size() - 1);
			} else {
				arr_img_index.get(index_now).setImageResource(
						R.drawable.ico_slider_grey);
				arr_img_index.get(index_now - 1).setImageResource(
						R.drawable.ico_slider_orange);
				index_now--;
			}
		}
	}
}
