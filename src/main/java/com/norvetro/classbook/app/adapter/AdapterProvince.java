package com.norvetro.classbook.app.adapter;

import android.content.Context;

import com.norvetro.classbook.app.model.ModelDistrict;
import com.norvetro.classbook.app.model.ModelProvince;

import java.util.ArrayList;
import java.util.List;

/**
 * Province names, in the row that AdapterDistrict shows district names in.
 */
public class AdapterProvince extends AdapterDistrict {

	public AdapterProvince(Context context, List<ModelProvince> list) {
		super(context, new ArrayList<ModelDistrict>(list));
	}
}
