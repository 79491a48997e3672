/*
 * Lists purchased items with a per-row status text that comes from each item's flags and from
 * shared download state in CacheValueManager. The constructor registers a PurchasedReceiver for
 * the app's broadcast action. On download and extraction events the receiver updates item flags
 * and refreshes the list. The owner must call unregisterReceiver when finished. Tapping a row
 * opens a detail dialog, and only one can be open at a time.
 */
package com.norvetro.classbook.app.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artifex.util.Log;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.component.DialogDetailPurchased;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.HolderPurchased;

import java.util.List;

public class AdapterPurchased extends BaseAdapter {

	private Context context;
	private List<ModelItemPurchased> listPurchased;
	public PurchasedReceiver receiver;
	/**
	 * False while a detail dialog opened from this adapter is showing, so repeated taps open no
	 * second dialog; the dismiss listener sets it back to true.
	 */
	private boolean clickable = true;
	
	private LayoutInflater inflater = null;
	
	public AdapterPurchased(Context ct, List<ModelItemPurchased> list) {
		listPurchased = list;
		inflater = ((Activity)ct).getLayoutInflater();
		context = ct;
		
		receiver = new PurchasedReceiver();
		try {
			// A registration failure is only logged, leaving receiver created but not registered.
			FunctionHelper.registerReceiver(context, receiver, new IntentFilter("com.norvetro.classbook.app"));
		}catch (Exception ex) {
			Log.d("BOOKSHELF", "Error on pruchased: " + ex.getMessage());
		}
	}
	
	public void unregisterReceiver() {
		context.unregisterReceiver(receiver);
	}
	
	@Override
	public int getCount() {
		return listPurchased.size();
	}

	@Override
	public ModelItemPurchased getItem(int pos) {
		return listPurchased.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(final int pos, View v, ViewGroup parent) {
		if (v == null) {
			v = inflater.inflate(R.layout.t_row_purchased, null);
			
			HolderPurchased holder = new HolderPurchased();
			holder.llContent = (LinearLayout) v.findViewById(R.id.llContent);
			holder.ivCover = (ImageView) v.findViewById(R.id.ivPurchasedCover);
			holder.tvTitle = (TextView) v.findViewById(R.id.tvPurchasedTitle);
			holder.tvCategory = (TextView) v.findViewById(R.id.tvCategory);
			holder.tvCreater = (TextView) v.findViewById(R.id.tvCreater);
			holder.tvPublisher = (TextView) v.findViewById(R.id.tvPublisher);
			
			v.setTag(holder);
		}
		
		// While CacheValueManager.isScollLoad is set, recycled rows are returned without
		// rebinding. They keep the content of the item they last showed until getView runs again
		// after the flag is cleared.
		if (!CacheValueManager.getInstance().isScollLoad) {
			HolderPurchased holder = (HolderPurchased) v.getTag();
			
			
			holder.tvTitle.setText(listPurchased.get(pos).getTitle());
			holder.tvCategory.setText("Danh mục: " + listPurchased.get(pos).getCategory());
			
			holder.tvPublisher.setText("NXB: " + listPurchased.get(pos).getPublisher());
			
			holder.tvCreater.setText("Tác giả: " + listPurchased.get(pos).getCreator());

			// Covers come only from the in-memory hmItemCover map keyed by item code; an item with
			// no entry shows the nocover drawable.
			if (CacheValueManager.getInstance().hmItemCover.containsKey(listPurchased.get(pos).getCode())) {
				holder.ivCover.setImageBitmap(CacheValueManager.getInstance().hmItemCover.get(listPurchased.get(pos).getCode()));
			} else {
				holder.ivCover.setImageResource(R.drawable.nocover);
			}

			// Later checks overwrite earlier ones, so statement order sets precedence. For
			// example, an item that is extracting and also sits at queue index 2 ends up showing
			// waiting in orange.
			if (listPurchased.get(pos).isExist) {
				holder.tvStatus.setVisibility(View.VISIBLE);
				holder.tvStatus.setText(context.getResources().getString(R.string.downloaded));
				holder.tvStatus.setTextColor(Color.BLACK);
				if (listPurchased.get(pos).isNewVersion) {
					holder.tvStatus.setTextColor(context.getResources().getColor(R.color.green_haevy));
					holder.tvStatus.setText(context.getResources().getString(R.string.notify_update));
				}
			} else {
				holder.tvStatus.setText("");
			}

			// Only index 0 of listPurchasedDownload is treated as the active download.
			if (CacheValueManager.getInstance().listPurchasedDownload.size() > 0) {
				if (listPurchased.get(pos).getCode().equals(CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode())) {
					holder.tvStatus.setTextColor(context.getResources().getColor(R.color.green_haevy));
					holder.tvStatus.setText(context.getResources().getString(R.string.downloading));
				}
			}

			// The text changes only when hmExtracting has an entry for the code and that entry is
			// true.
			if (CacheValueManager.getInstance().hmExtracting.containsKey(listPurchased.get(pos).getCode())) {
				if (CacheValueManager.getInstance().hmExtracting.get(listPurchased.get(pos).getCode())) {
					holder.tvStatus.setTextColor(context.getResources().getColor(R.color.green_haevy));
					holder.tvStatus.setText(context.getResources().getString(R.string.extracting));
				}
			}

			// entries after the first one in the download queue are waiting
			for (int i = 1; i < CacheValueManager.getInstance().listPurchasedDownload.size(); i++) {
				if (CacheValueManager.getInstance().listPurchasedDownload.get(i).getCode().equals(listPurchased.get(pos).getCode())) {
					holder.tvStatus.setTextColor(context.getResources().getColor(R.color.btn_color_orange));
					holder.tvStatus.setText(context.getResources().getString(R.string.waiting));
				}
			}
			
			// The listener is attached again on every bind and captures pos, so a recycled row
			// opens the item it currently shows.
			holder.llContent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					try {
						if (clickable) {
							clickable = false;
							
							DialogDetailPurchased dialog = new DialogDetailPurchased(context, listPurchased.get(pos), true, "");
							dialog.show();
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									clickable = true;
								}
							});

						}
					}catch (Exception ex) {
						ex.printStackTrace();
						// If building or showing the dialog throws, clickable is restored so later
						// taps still work.
						clickable = true;
					}
				}
			});
		}
		return v;
	}

	/**
	 * Dispatches on the intent's "action" extra. Only "download_complete" and "extracting" change
	 * item state, matching items by the "code" extra. The other listed actions just rebind rows so
	 * the status text follows the shared download state, and unlisted actions are ignored.
	 */
	public class PurchasedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ct, Intent intent) {
				
			if (intent.getExtras().containsKey("action")) {
			
				if (intent.getExtras().getString("action").equals("download_complete")) {

					String code = intent.getExtras().getString("code");
					for (int i = 0; i < listPurchased.size(); i++) {
						if (listPurchased.get(i).getCode().equals(code)) {
							// A finished download marks every item with that code as present and
							// clears its update flag, so the row shows the downloaded text.
							listPurchased.get(i).isExist = true;
							listPurchased.get(i).isNewVersion = false;
							notifyDataSetChanged();

						}
					}

					notifyDataSetChanged();

				} else if (intent.getExtras().getString("action").equals("download_fail")) {

					notifyDataSetChanged();

				} else if (intent.getExtras().getString("action").equals("download_stop")) {

					notifyDataSetChanged();

				} else if (intent.getExtras().getString("action").equals("extracting")) {

					String code = intent.getExtras().getString("code");

					for (int i = 0; i < listPurchased.size(); i++){
						if (listPurchased.get(i).getCode().equals(code)) {
							// Every item with the matching code gets isExtract set, followed by a
							// refresh.
							listPurchased.get(i).isExtract = true;
							notifyDataSetChanged();
						}
					}

				} else if (intent.getExtras().getString("action").equals("download_start")){
					notifyDataSetChanged();
				}
			}
		}
	}
}
