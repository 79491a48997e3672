/*
 * Shows package categories as rows with a title and a cover image. Each cover is loaded with Glide
 * from an address built from the category id.
 */
package com.norvetro.classbook.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.model.ModelCategory;
import com.norvetro.classbook.app.util.CommonDefine;

import java.util.List;

public class AdapterPackage extends BaseAdapter implements CommonDefine {

	private LayoutInflater inflater;
	private Context mContext;
	private List<ModelCategory> listCategory;
	
	public AdapterPackage(Context context, List<ModelCategory> list) {
		mContext = context;
		listCategory = list;
		
		// The context must be an Activity, since its layout inflater is taken through a cast.
		inflater = ((Activity)context).getLayoutInflater();
	}

	@Override
	public int getCount() {
		return listCategory.size();
	}

	@Override
	public ModelCategory getItem(int position) {
		return listCategory.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View v, ViewGroup root) {
		if (v == null) {
			v = inflater.inflate(R.layout.t_row_package, null);
			
			Holder holder = new Holder();
			holder.ivCover = (ImageView) v.findViewById(R.id.ivCover);
			holder.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
			
			v.setTag(holder);
		}
		
		Holder holder = (Holder) v.getTag();
		ModelCategory item = listCategory.get(pos);
		
		holder.tvTitle.setText(item.getCategory_name());
		try {
			// The cover address is the category id plus ".png" under a fixed static path; for
			// example, id 12 gives ".../12.png". Glide caches both the original and the
			// transformed images on disk. It shows the nocover drawable while loading and when the
			// address is null. An exception while building the request is swallowed, and the image
			// view keeps whatever it showed before.
			String url_cover = "http://api.bookstore.example/static/package/" + item.getCategory_id() + ".png";
			Glide
		    .with(mContext)
		    .load(url_cover)
		    .diskCacheStrategy(DiskCacheStrategy.ALL)
		    .placeholder(R.drawable.nocover)
		    .fallback(R.drawable.nocover)
		    .into(holder.ivCover);
		} catch (Exception ex) {
			
		}
		
		return v;
	}

	private class Holder {
		ImageView ivCover;
		TextView tvTitle;
	}
}
