/*
 * Shows gift items in a grid, each with a cover and a pick button, and tracks picks in the shared
 * CacheValueManager.listPickGift. Covers are looked up in CacheValueManager.hmItemCover first. On
 * a miss, a placeholder is shown and AsyntaskLoadCover is started, unless hmLoadCover already
 * marks that item code as loading. The task reads a local cover file or downloads one. On the UI
 * thread it then clears the loading mark, caches the bitmap and puts it on the row last bound to
 * that code. Pick taps toggle membership up to MAX_GIFT and tell ActivityChooseGift to refresh.
 */
package com.norvetro.classbook.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvetro.classbook.app.ActivityChooseGift;
import com.norvetro.classbook.app.ActivityItemGift;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class AdapterGiftItem extends BaseAdapter implements CommonDefine{
	private final String TAG = "AdapterStoreItem";
	private List<ModelItemPurchased> listItem;
	private Context mContext;
	private LayoutInflater inflater;
	private SharedPreferences _preferences;
	/**
	 * Item code to the holder most recently bound for it. onPostExecute uses it to put a finished
	 * cover on screen right away.
	 */
	private HashMap<String, Holder> hmHolder;
	
	public AdapterGiftItem(Context mContext, List<ModelItemPurchased> listItem){
		this.mContext = mContext;
		this.listItem = listItem;
		this.inflater = ((Activity) mContext).getLayoutInflater();
		this.hmHolder = new HashMap<>();
		this._preferences = this.mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE);
	}
	
	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public ModelItemPurchased getItem(int index) {
		return listItem.get(index);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		final Holder holder;
		final ModelItemPurchased item = getItem(position);
				
		if (vi == null) {
			vi = inflater.inflate(R.layout.t_row_item_gift, null);
			holder = new Holder();
			holder.ivCover = (ImageView) vi.findViewById(R.id.ivCover);
			holder.tvTitle = (TextView) vi.findViewById(R.id.tvTitle);
			holder.tvPrice = (TextView) vi.findViewById(R.id.tvPrice);
			holder.rlPick = (RelativeLayout) vi.findViewById(R.id.rlPick);
			holder.tvPick = (TextView) vi.findViewById(R.id.tvPick);
			vi.setTag(holder);
		} else {
			holder = (Holder) vi.getTag();
		}

		// Recorded before the cover lookup, so a load that finishes later can find this row.
		hmHolder.put(item.getCode(), holder);
		// Price and title are hidden here, though their text is still set further down.
		holder.tvPrice.setVisibility(View.GONE);
		holder.tvTitle.setVisibility(View.GONE);
		// Covers are shared through CacheValueManager, so a bitmap loaded by one adapter instance
		// is reused by the others.
		if(CacheValueManager.getInstance().hmItemCover.containsKey(item.getCode())){
			holder.ivCover.setImageBitmap(CacheValueManager.getInstance().hmItemCover.get(item.getCode()));
		}else{
			holder.ivCover.setImageResource(R.drawable.nocover);
			// The hmLoadCover flag stops repeated binds of the same code from starting more than
			// one download at a time.
			if(!CacheValueManager.getInstance().hmLoadCover.containsKey(item.getCode())){
				CacheValueManager.getInstance().hmLoadCover.put(item.getCode(), true);
				// The thread-pool executor lets several covers load in parallel instead of one
				// after another.
				new AsyntaskLoadCover().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,item);
			}
		}
		
		// Opens the item screen with the item id as the "id" extra, then plays a slide animation
		// on the hosting Activity.
		holder.ivCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ActivityItemGift.class);
				intent.putExtra("id", getItem(position).getId());
				mContext.startActivity(intent);
				((Activity) mContext).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});

		// The price is turned into a string before formatting because price2str takes a String.
		holder.tvPrice.setText(FunctionHelper.price2str(item.getProduct_price()+""));
		holder.tvTitle.setText(item.getTitle());
		
		// The label follows the same order as the click handler: bought first, then already
		// picked, then pick.
		if(item.bought){
			holder.tvPick.setText(mContext.getString(R.string.bought));
		}else if(FunctionHelper.checkIDInListPurchased(item.getId(), CacheValueManager.getInstance().listPickGift)){
			holder.tvPick.setText(mContext.getString(R.string.unpick));
		}else{
			holder.tvPick.setText(mContext.getString(R.string.pick));
		}
		
		holder.rlPick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Bought items can never be picked. Removing a picked item uses
				// findIDInListPurchased, because the list may hold a different object with the
				// same id.
				if(item.bought){
					Toast.makeText(mContext, "Bạn đã mua sản phẩm này rồi!", Toast.LENGTH_SHORT).show();
				}else if(FunctionHelper.checkIDInListPurchased(item.getId(), CacheValueManager.getInstance().listPickGift)){
					CacheValueManager.getInstance().listPickGift.remove(FunctionHelper.findIDInListPurchased(item.getId(), CacheValueManager.getInstance().listPickGift));
					((ActivityChooseGift) mContext).updatePicked();
					notifyDataSetChanged();
				}else if(CacheValueManager.getInstance().listPickGift.size()<CacheValueManager.getInstance().MAX_GIFT){
					CacheValueManager.getInstance().listPickGift.add(item);
					((ActivityChooseGift) mContext).updatePicked();
					notifyDataSetChanged();
				}else{
					Toast.makeText(mContext, "Bạn đã chọn đủ!", Toast.LENGTH_LONG).show();
				}
				
			}
		});
		return vi;
	}
	
	private class Holder{
		TextView tvTitle,tvPrice,tvPick;
		ImageView ivCover;
		RelativeLayout rlPick;
	}
	
	/**
	 * Runs off the UI thread to produce a cover thumbnail of THUMB_W by THUMB_H, returning null on
	 * any failure.
	 */
	private class AsyntaskLoadCover extends AsyncTask<ModelItemPurchased, String, Bitmap>{
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
		 * UI thread.
		 */
		private ModelItemPurchased p = null;
		@Override
		protected Bitmap doInBackground(ModelItemPurchased... params) {
			p = params[0];
			Bitmap bitmap = null;
			try {
				File m = new File("/sdcard/Classbook/" + p.getCode() + "//book_config/cover.clsbi21");
				// A cover already on external storage for this code is used instead of a download.
				if (m.exists()) {
					Bitmap bitmap_tmp = BitmapFactory.decodeFile(m.getPath());
					// The full-size bitmap is recycled once the scaled copy exists, keeping only
					// the thumbnail in memory.
					bitmap = Bitmap.createScaledBitmap(bitmap_tmp, THUMB_W, THUMB_H, true);
					bitmap_tmp.recycle();
					bitmap_tmp = null;
				} else {
					Log.v(TAG, "dev load cover: " + p.getCover());
					// Otherwise the cover is fetched from the item's cover address.
					URL url = new URL(p.getCover());
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					InputStream input = null;
					FileOutputStream fos = null;
					try {
					connection.connect();
					input = connection.getInputStream();
					File outputDir = mContext.getCacheDir(); // context being the
																// Activity
																// pointer
					File outputFile = new File(outputDir.getPath() + "/wpta_" + p.getCode() + ".png");

					fos = new FileOutputStream(outputFile);
					Bitmap bitmap_tmp = BitmapFactory.decodeStream(input);
					// The full-size image is written to the app cache dir as a PNG at quality 100
					// before being scaled for display.
					bitmap_tmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					bitmap = Bitmap.createScaledBitmap(bitmap_tmp, THUMB_W, THUMB_H, true);
					fos.flush();
					fos.close();
					bitmap_tmp.recycle();
					bitmap_tmp = null;
					} finally {
						FunctionHelper.closeQuietly(fos);
						FunctionHelper.closeQuietly(input);
						connection.disconnect();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			try{
				// The loading mark is cleared whether or not the load worked, so a failed cover is
				// tried again on the next bind.
				CacheValueManager.getInstance().hmLoadCover.remove(p.getCode());
			}catch(Exception e){
			}
			if(result!=null){
				CacheValueManager.getInstance().hmItemCover.put(p.getCode(), result);
				// The holder is updated directly, and notifyDataSetChanged then redraws any other
				// row showing this code from the cache.
				if(hmHolder.containsKey(p.getCode())){
					hmHolder.get(p.getCode()).ivCover.setImageBitmap(result);
				}
				notifyDataSetChanged();
			}
		}
	}

}
