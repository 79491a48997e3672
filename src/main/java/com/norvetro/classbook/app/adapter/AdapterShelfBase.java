/*
 * Lists shelves by name and highlights one row, chosen by the public posHightlight index, with a
 * drawable background; every other row gets white.
 */
package com.norvetro.classbook.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.model.ModelShelf;

import java.util.List;

public class AdapterShelfBase extends BaseAdapter{

	public List<ModelShelf> listShelf;
	/**
	 * Defaults to row 0. getView reads it only while binding, so callers must call
	 * notifyDataSetChanged after changing it for the highlight to move. A value outside 0 to count
	 * minus 1 highlights no row.
	 */
	public int posHightlight = 0;
	private LayoutInflater inflater = null;
	
	public AdapterShelfBase(Context ct, List<ModelShelf> list) {
		listShelf = list;
		inflater = ((Activity)ct).getLayoutInflater();
	}
	
	@Override
	public int getCount() {
		return listShelf.size();
	}

	@Override
	public ModelShelf getItem(int i) {
		return listShelf.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	public class Holder {
		RelativeLayout rlContent;
		TextView tvShelfName;
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		
		if (v == null) {
			v = inflater.inflate(R.layout.t_row_base_shelf, null);
			
			Holder holder = new Holder();
			
			holder.tvShelfName = (TextView) v.findViewById(R.id.tv_shelf_name);
			holder.rlContent = (RelativeLayout) v.findViewById(R.id.rlShelfMenu);
			
			v.setTag(holder);
		}
		
		Holder holder = (Holder) v.getTag();
		// Both branches set the background, so a recycled row that was highlighted is reset to
		// white.
		if (position == posHightlight) {
			holder.rlContent.setBackgroundResource(R.drawable.btn_high_light);
		}
		else
			holder.rlContent.setBackgroundColor(Color.WHITE);
		holder.tvShelfName.setText(listShelf.get(position).getName());
		
		return v;
	}
}
