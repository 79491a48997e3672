/*
 * Lists ModelDistrict entries by name, with each row inflated from the t_row_province layout. A
 * new row gets a Holder stored in its tag, and a recycled row has its TextView found through that
 * tag, so only the text changes per position.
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
import com.norvetro.classbook.app.model.ModelDistrict;

import java.util.List;

public class AdapterDistrict extends BaseAdapter {

	private List<ModelDistrict> listDistrict;
	/**
	 * Per instance, so each adapter uses the inflater from the Activity it was
	 * constructed with.
	 */
	private LayoutInflater inflater;

	@SuppressWarnings("static-access")
	public AdapterDistrict(Context context, List<ModelDistrict> list) {
		// The context must be an Activity, or the cast throws a ClassCastException during
		// construction.
		this.listDistrict = list;
		this.inflater = ((Activity) context).getLayoutInflater();
	}

	@Override
	public int getCount() {
		return listDistrict.size();
	}

	@Override
	public ModelDistrict getItem(int position) {
		return listDistrict.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int index, View view, ViewGroup arg2) {
		View vi = view;
		final Holder holder;

		// A new row is inflated and tagged only when there is no recycled view to reuse.
		if (vi == null) {
			vi = inflater.inflate(R.layout.t_row_province, null);
			holder = new Holder();
			holder.tvProvince = (TextView) vi.findViewById(R.id.tvProvince);
			vi.setTag(holder);
		} else {
			holder = (Holder) vi.getTag();
		}

		// The name is read from the list on every call, so a recycled row always shows the name
		// for its current index.
		holder.tvProvince.setText(listDistrict.get(index).getName());
		return vi;
	}

	public class Holder {
		TextView tvProvince;
	}

}
