/*
 * Shows gift categories as collapsible sections, each with a header and a GridView of its items. A
 * header tap either asks ActivityChooseGift to fetch a category's children by position when none
 * are loaded yet, or toggles the category's isExpand flag and redraws. Every getView builds a
 * fresh AdapterGiftItem for that section's children and resizes the grid.
 */
package com.norvetro.classbook.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvetro.classbook.app.ActivityChooseGift;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.model.ModelGiftCategory;
import com.norvetro.classbook.app.util.FunctionHelper;

import java.util.List;

public class AdapterGiftCategory  extends BaseAdapter{
	private List<ModelGiftCategory> listCategory;
	private Context mContext;
	private LayoutInflater inflater;
	
	public AdapterGiftCategory(Context mContext, List<ModelGiftCategory> listCategory){
		this.mContext = mContext;
		this.listCategory = listCategory;
		this.inflater = ((Activity) mContext).getLayoutInflater();
	}
	
	@Override
	public int getCount() {
		return listCategory.size();
	}

	@Override
	public ModelGiftCategory getItem(int index) {
		return listCategory.get(index);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position,  View convertView, ViewGroup parent) {
		View vi = convertView;
		final Holder holder;
		
		if (vi == null) {
			vi = inflater.inflate(R.layout.t_row_category_gift, null);
			holder = new Holder();
			holder.tvCategory = (TextView) vi.findViewById(R.id.tvCategory);
			holder.gvItem = (GridView) vi.findViewById(R.id.gvItem);
			holder.rlHeader = (RelativeLayout) vi.findViewById(R.id.rlHeader);
			holder.ivIndicator = (ImageView) vi.findViewById(R.id.ivIndicator);
			vi.setTag(holder);
		} else {
			holder = (Holder) vi.getTag();
		}
		final ModelGiftCategory category = getItem(position);
		holder.tvCategory.setText(category.getName());
		
		// A new item adapter is made on every bind, so the grid always shows the children of the
		// category now at this position, even in a recycled row.
		AdapterGiftItem adapter = new AdapterGiftItem(mContext, category.getListChild());
		holder.gvItem.setAdapter(adapter);
		// The grid is resized from the item_store_row integer resource after its adapter is set,
		// so the height reflects the current child count.
		FunctionHelper.setGridViewHeightBasedOnChildren(holder.gvItem,mContext.getResources().getInteger(R.integer.item_store_row));
		
		holder.rlHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With no children loaded yet, the tap goes to ActivityChooseGift, and that cast
				// needs the hosting context to be one.
				if(category.getListChild().size()==0){
					((ActivityChooseGift) mContext).getChild(position);
				}else{
					// Expansion state lives on the model, not the row, so it survives recycling
					// and is re-read on the next getView.
					category.isExpand = !category.isExpand;
					notifyDataSetChanged();
				}
			}
		});
		
		// The expanded state shows the grid with the expand icon, and the collapsed state hides it
		// with GONE so it takes no space.
		if(category.isExpand){
			holder.ivIndicator.setImageResource(R.drawable.expand);
			holder.gvItem.setVisibility(View.VISIBLE);
		}else{
			holder.ivIndicator.setImageResource(R.drawable.collap);
			holder.gvItem.setVisibility(View.GONE);
		}
		return vi;
	}
	
	private class Holder{
		TextView tvCategory;
		GridView gvItem;
		RelativeLayout rlHeader;
		ImageView ivIndicator;
	}

}
