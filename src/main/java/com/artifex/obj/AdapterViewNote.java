/*
 * Feeds a ViewPager from the given note list, which is kept by reference rather than copied. For
 * each position, instantiateItem builds a new ScrollView around a black 18sp TextView, adds it to
 * the container and returns it as the page's key. destroyItem and isViewFromObject both rely on
 * that key being the view itself.
 */
package com.artifex.obj;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.artifex.model.NoteModel;
import com.artifex.mupdf.MainData;

import java.util.ArrayList;

/**
 * One pager page per note of a page, showing the note's text.
 */
public class AdapterViewNote extends PagerAdapter {
	private Context mContext;
	private ArrayList<NoteModel> arrNoteModel;

	public AdapterViewNote(Context context, ArrayList<NoteModel> arrNoteModel) {
		this.mContext = context;
		this.arrNoteModel = arrNoteModel;
	}

	@Override
	public int getCount() {
		return arrNoteModel.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ScrollView scroll = new ScrollView(mContext);
		TextView content = new TextView(mContext);
		content.setText(arrNoteModel.get(position).getContent());
		content.setTypeface(MainData.fontNormalArial);
		content.setTextColor(Color.BLACK);
		content.setTextSize(18);
		content.setPadding(16, 16, 16, 16);
		scroll.addView(content);
		container.addView(scroll);
		// The returned view doubles as the key object, so isViewFromObject's identity check
		// matches it.
		return scroll;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The key is the ScrollView added in instantiateItem, so the cast holds.
		container.removeView((View) object);
	}
}
