/*
 * Shows purchased items in a list where each item's row is built once and then reused for that
 * item. getView keys everything by item code. The first time it sees a code, it inflates a row,
 * adds a LayoutPurchased for the item and records the row and layout in the public maps. On later
 * calls it returns the stored row and ignores convertView.
 */
package com.norvetro.classbook.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.component.LayoutPurchased;
import com.norvetro.classbook.app.model.ModelItemPurchased;

import java.util.HashMap;
import java.util.List;

public class AdapterLayoutPurchased extends BaseAdapter {

	private List<ModelItemPurchased> listPurchased;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * hmLoad, hmView and hmLayout gain entries together for the same code, so other code can reach
	 * an item's row or LayoutPurchased by its code.
	 */
	public HashMap<String, Boolean> hmLoad;
	public HashMap<String, View> hmView;
	public HashMap<String, LayoutPurchased> hmLayout;

	public AdapterLayoutPurchased(Context context, List<ModelItemPurchased> listPurchased2) {
		this.context = context;
		this.listPurchased = listPurchased2;
		Log.v("ListLayout", "devlog size " + listPurchased2.size());
		inflater = ((Activity) context).getLayoutInflater();
		hmLoad = new HashMap<String, Boolean>();
		hmView = new HashMap<String, View>();
		hmLayout = new HashMap<String, LayoutPurchased>();
	}

	@Override
	public int getCount() {
		return listPurchased.size();
	}

	@Override
	public ModelItemPurchased getItem(int position) {
		return listPurchased.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ModelItemPurchased item = listPurchased.get(position);
		// Each item's view is built once and cached by code
		if(!hmLoad.containsKey(item.getCode())){
			convertView = inflater.inflate(R.layout.t_row_ll, null);
			Holder holder = new Holder();
			holder.llPurchased = (LinearLayout) convertView.findViewById(R.id.llPurchased);
			holder.layout = new LayoutPurchased(context, item);
			holder.llPurchased.addView(holder.layout);
			convertView.setTag(holder);
			hmLoad.put(item.getCode(), true);
			hmView.put(item.getCode(), convertView);
			hmLayout.put(item.getCode(), holder.layout);
		}
		return hmView.get(item.getCode());
	}
	
	private class Holder{
		LayoutPurchased layout;
		LinearLayout llPurchased;
	}

}
