/*
 * Shows search results as single text rows, one per ModelSearch item's name. Rows are recycled
 * through a Holder kept in the view's tag.
 */
package com.norvetro.classbook.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.model.ModelSearch;

import java.util.List;

public class AdapterSearch extends BaseAdapter{

	private List<ModelSearch> listSearch;
	private LayoutInflater inflater;
	
	public AdapterSearch(Context context, List<ModelSearch> list) {
		listSearch = list;
		// The context must be an Activity; its inflater is reused for every row.
		inflater = ((Activity)context).getLayoutInflater();
	}
	
	@Override
	public int getCount() {
		return listSearch.size();
	}

	@Override
	public ModelSearch getItem(int position) {
		return listSearch.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		
		if (v == null) {
			v = inflater.inflate(R.layout.t_row_search, null);
			
			Holder holder = new Holder();
			holder.tvDisplay = (TextView) v.findViewById(R.id.tvDisplay);
			
			v.setTag(holder);
		}
		
		Holder holder = (Holder) v.getTag();
		// The adapter keeps the caller's list itself, so pos must be below getCount, and changes
		// to that list appear after notifyDataSetChanged.
		ModelSearch item = getItem(pos);
		holder.tvDisplay.setText(item.getName());
		
		return v;
	}

	private class Holder {
		TextView tvDisplay;
	}
}
