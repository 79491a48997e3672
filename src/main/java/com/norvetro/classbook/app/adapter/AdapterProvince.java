package com.norvetro.classbook.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.model.ModelProvince;

import java.util.List;

/**
 * List adapter showing province names in the province row layout.
 */
public class AdapterProvince extends BaseAdapter {

	private List<ModelProvince> listProvince;
	private LayoutInflater inflater;

	public AdapterProvince(Context context, List<ModelProvince> list) {
		this.listProvince = list;
		this.inflater = ((Activity) context).getLayoutInflater();
	}

	@Override
	public int getCount() {
		return listProvince.size();
	}

	@Override
	public ModelProvince getItem(int position) {
		return listProvince.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int index, View view, ViewGroup arg2) {
		View vi = view;
		final Holder holder;

		if (vi == null) {
			vi = inflater.inflate(R.layout.t_row_province, null);
			holder = new Holder();
			holder.tvProvince = (TextView) vi.findViewById(R.id.tvProvince);
			vi.setTag(holder);
		} else {
			holder = (Holder) vi.getTag();
		}

		holder.tvProvince.setText(listProvince.get(index).getName());
		return vi;
	}

	public class Holder {
		TextView tvProvince;
	}

}
