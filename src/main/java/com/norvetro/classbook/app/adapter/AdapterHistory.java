/*
 * Fills a list of purchased items, one row per entry, reusing row views through a holder stored in
 * each row's tag. Each bind loads the cover with Glide, sets the title, category and creator, and
 * then picks a status text. The status comes from a local download check and from two lists in the
 * shared CacheValueManager singleton: the history codes, and the download queue, whose first entry
 * counts as the active download. Tapping the cover opens the downloaded product or its detail
 * screen, and tapping the action icon always opens the detail screen.
 */
package com.norvetro.classbook.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.FunctionHelper;

import java.util.List;

public class AdapterHistory extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ModelItemPurchased> listItem;
	private Context mContext;

	private class Holder {
		ImageView ivCover, ivAction;
		TextView tvTile, tvCategory, tvCreator, tvStatus;
	}

	public AdapterHistory(Context context, List<ModelItemPurchased> listItem) {
		mContext = context;
		this.listItem = listItem;
		// The context must be an Activity, because its inflater is taken by a cast; any other
		// Context fails here with a ClassCastException.
		inflater = ((Activity) context).getLayoutInflater();
	}

	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ModelItemPurchased item = listItem.get(position);
		Log.v("", "trace getView "+item.getCode());
		// Views are inflated and looked up only for a new row; recycled rows reach the same holder
		// through the tag set below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.t_row_history, null);

			Holder holder = new Holder();
			holder.ivCover = (ImageView) convertView.findViewById(R.id.ivCover);
			holder.tvTile = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvCategory = (TextView) convertView.findViewById(R.id.tvCategory);
			holder.tvCreator = (TextView) convertView.findViewById(R.id.tvCreator);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
			holder.ivAction = (ImageView) convertView.findViewById(R.id.ivAction);

			convertView.setTag(holder);
		}

		Holder holder = (Holder) convertView.getTag();
		try {
			Glide.with(mContext).load(item.getCover())
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(R.drawable.nocover)
					.fallback(R.drawable.nocover).into(holder.ivCover);
		} catch (Exception e) {
		}
		holder.tvTile.setText(item.getTitle());
		holder.tvCategory.setText("Danh mục: " + item.getCategory());
		holder.tvCreator.setText("Tác giả: " + item.getCreator());
		boolean mCheckExist = FunctionHelper.checkProductDownloaded(item,
				mContext);
		Log.v("", "trace getView check exist "+item.getCode()+": "+mCheckExist);
		// Status is chosen in this order: a downloaded product shows the redownload text, a code
		// in the history list shows the download text, and anything else is blank. The queue
		// checks below may overwrite it.
		if (mCheckExist) {
			holder.tvStatus.setText(mContext.getString(R.string.redownload));
		} else if (CacheValueManager.getInstance().listHistory
				.contains(item.getCode())) {
			holder.tvStatus.setText(mContext.getString(R.string.download));
		} else {
			holder.tvStatus.setText("");
		}
		try {
			// Queue entry 0 is treated as the running download and matches either the plain code
			// or the code prefixed with Exer, so for code A7 a head code of ExerA7 also shows the
			// downloading text.
			if (CacheValueManager.getInstance().listPurchasedDownload.size() > 0) {
				if (item.getCode()
						.equals(CacheValueManager.getInstance().listPurchasedDownload
								.get(0).getCode())
						|| ("Exer" + item.getCode())
								.equals(CacheValueManager.getInstance().listPurchasedDownload
										.get(0).getCode())) {
					holder.tvStatus.setText(mContext
							.getString(R.string.downloading));
				}
				// Starting at index 1 keeps the running entry from being labelled waiting; later
				// entries match only the plain code.
				for (int i = 1; i < CacheValueManager.getInstance().listPurchasedDownload
						.size(); i++) {
					if (CacheValueManager.getInstance().listPurchasedDownload
							.get(i).getCode().equals(item.getCode())) {
						holder.tvStatus.setText(mContext
								.getString(R.string.waiting));
					}
				}
			}

		} catch (Exception e) {

		}

		// Listeners are set on every bind so a recycled row acts on the item it now shows; the
		// downloaded check is run again at tap time.
		holder.ivCover.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isExist = FunctionHelper.checkProductDownloaded(item,
						mContext);

				if (isExist) {

					FunctionHelper.openProduct(item, mContext);
				} else {
					FunctionHelper.openDetail(mContext, item.getId());
				}
			}
		});
		holder.ivAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				FunctionHelper.openDetail(mContext, item.getId());
			}
		});
		return convertView;
	}
}
