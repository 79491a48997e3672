/*
 * Shows a list of media entries in rows from the t_row_addition layout, each with a title, a page
 * number and an icon picked by the entry's numeric type. getView reuses a recycled row when the
 * list passes one in, finding its views through the Holder kept in the row's tag, and then rebinds
 * all three views for the new position.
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

import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.model.ModelMedia;

import java.util.List;

public class AdapterAddition extends BaseAdapter {
	LayoutInflater inflater;
	List<ModelMedia> listData;
    /**
     * Appended after every title in getView.
     */
    private final String DOT = " ..............................................................................................................................................................................................................";

	public AdapterAddition(Context mContext, List<ModelMedia> listData2) {
		this.listData = listData2;
		inflater = ((Activity) mContext).getLayoutInflater();
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public ModelMedia getItem(int index) {
		return listData.get(index);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int index, View convertview, ViewGroup parent) {
		// Holder pattern: the findViewById lookups run only when a new row is inflated, and
		// recycled rows get their views back from the tag.
		View itemView = convertview;
		final Holder holder;
		if(convertview==null){
			itemView = inflater.inflate(R.layout.t_row_addition, null);
			holder = new Holder();
			holder.ivType = (ImageView) itemView.findViewById(R.id.ivType);
			holder.tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			holder.tvPage = (TextView) itemView.findViewById(R.id.tvPage);
			itemView.setTag(holder);
		}else{
			holder = (Holder) itemView.getTag();
		}
		holder.tvTitle.setText(getItem(index).title + DOT);
		// The int page is concatenated with "" so that setText gets a String; setText(int) would
		// read the number as a string resource id.
		holder.tvPage.setText(getItem(index).page + "");
		// Icon by media type code
		switch (getItem(index).type) {
		// Codes 2, 3 and 109 share ico_wiki, and each other listed code has its own drawable.
		case 1:
			holder.ivType.setImageResource(R.drawable.ico_image);
			break;
		case 5:
			holder.ivType.setImageResource(R.drawable.img_sound);
			break;
		case 6:
			holder.ivType.setImageResource(R.drawable.ico_video);
			break;
		case 2:
			holder.ivType.setImageResource(R.drawable.ico_wiki);
			break;
		case 3:
			holder.ivType.setImageResource(R.drawable.ico_wiki);
			break;
		case 108:
			holder.ivType.setImageResource(R.drawable.ico_have_app);
			break;
		case 7:
			holder.ivType.setImageResource(R.drawable.ico_quiz);
			break;
		case 109:
			holder.ivType.setImageResource(R.drawable.ico_wiki);
			break;
		// Unlisted codes show no icon.
		default:
			// Setting null also clears an icon left on a recycled row from an earlier position.
			holder.ivType.setImageDrawable(null);
			break;
		}
		return itemView;
	}
	
	class Holder{
		TextView tvTitle,tvPage;
		ImageView ivType;
	}

}
