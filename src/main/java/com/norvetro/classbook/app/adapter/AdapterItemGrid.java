/*
 * Drives a grid of shelf items. getView picks each cell's cover from a Glide-loaded file under
 * /sdcard/Classbook, an installed app's icon, or a shared bitmap cache, and sets the download,
 * update and progress markers from file presence, version strings and the shared download queue.
 * Taps open the item, an update prompt or a detail dialog, while a long press starts a platform
 * drag whose row listeners swap list entries live and save the swap to the database on drop. Drag
 * state lives in the CacheValueManager singleton, and drag start and drop are announced by
 * broadcasts on "com.norvetro.classbook.app". An inner receiver on that same action moves each
 * row's ProgressBar for download and extract progress.
 */
package com.norvetro.classbook.app.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvetro.classbook.app.ActivityBookShelf;
import com.norvetro.classbook.app.Folio.FolioReader;
import com.norvetro.classbook.app.FragmentShelf;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.component.DialogConfirmUpdate;
import com.norvetro.classbook.app.component.DialogDetailPurchased;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelItem;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class AdapterItemGrid extends BaseAdapter implements CommonDefine {
	private FolioReader folioReader;
	private List<ModelItem> listItem;
	private LayoutInflater inflater = null;
	private DatabaseHelper db;
	private Context context;
	private boolean isSearch;
	private SharedPreferences _preferences;
	private ItemReveiver receiver;
	/**
	 * Maps an item path to the ProgressBar currently showing that item; only getView writes it,
	 * and the receiver reads it by the broadcast "code".
	 */
	private HashMap<String, ProgressBar> hmProgress;
	private static final String TAG = "AdapterItem";
	/**
	 * The context must be an Activity, since it is cast for the inflater and preferences. Each
	 * instance registers its own receiver here, and it is unregistered only when an
	 * "onstart_shelf" broadcast arrives. The preferences file named after app_name holds the
	 * "choose_update" and "confirm_update" flags read on click.
	 */
	public AdapterItemGrid(Context _context, List<ModelItem> _listItem, boolean _isSearch, FolioReader _folioReader) {
		listItem = _listItem;
		Activity activity = (Activity) _context;
		inflater = (LayoutInflater) activity.getLayoutInflater();
		db = new DatabaseHelper(_context);
		context = _context;
		isSearch = _isSearch;
		_preferences = activity.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		hmProgress = new HashMap<String, ProgressBar>();
		receiver = new ItemReveiver();
		FunctionHelper.registerReceiver(_context, receiver, new IntentFilter("com.norvetro.classbook.app"));
		folioReader = _folioReader;
	}
	
	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public ModelItem getItem(int position) {
		return listItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Any exception while binding is only logged, and convertView is returned in whatever
		// state it reached.
		try{
			Holder holder;
			final ModelItem item = listItem.get(position);
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.t_row_item_grid, parent,
						false);
				holder = new Holder();
				holder.ivCover = (ImageView) convertView.findViewById(R.id.ivCover);
				holder.rlItem = (RelativeLayout) convertView.findViewById(R.id.layout_item);
				holder.rlBound = (RelativeLayout) convertView.findViewById(R.id.rlBound);
				holder.rlCover = (RelativeLayout) convertView.findViewById(R.id.rlCover);
				holder.ivDown = (ImageView) convertView.findViewById(R.id.ivDown);
				holder.ivUpdate = (ImageView) convertView.findViewById(R.id.ivHasUpdate);
				holder.pbDownload = (ProgressBar) convertView.findViewById(R.id.pbDownload);
				// A maximum of 100 lets the receiver pass its "percent" extra straight to
				// setProgress.
				holder.pbDownload.setMax(100);
				convertView.setTag(holder);
			} else
				holder = (Holder) convertView.getTag();
			// Bars are keyed by item path because the receiver finds them by the broadcast
			// "code". The entry is rebound each time a row shows an item.
			hmProgress.values().remove(holder.pbDownload);
			// With the removal above, each bar sits under at most one path. When a recycled row
			// moves from path A to path B, A's entry is dropped, so progress for A no longer moves
			// the bar now showing B.
			hmProgress.put(item.getPath(), holder.pbDownload);
			
			// Expected local file: folder and file both named after the path, plus the extension
			// mapped from the type. It decides both the download marker and whether a tap opens
			// the item or shows the purchase dialog.
			final File pdf_file = new File("/sdcard/Classbook/"+ item.getPath()+ "/"+ item.getPath()+ FunctionHelper.EXTENSION_CONVERTING.get(item.getType()));
			if(item.getPath().equals("")){//item giả
				holder.ivCover.setImageBitmap(null);
				holder.ivDown.setVisibility(View.GONE);
			}else if(item.getType().toLowerCase().equals("book") 
					|| item.getType().toLowerCase().equals("epub")
					|| item.getType().toLowerCase().equals("html")){
				try{
					// The cover file is read from the item's book_config folder, with nocover as
					// both placeholder and fallback; a failure while setting up the load is only
					// logged.
					Glide.with(context).load("/sdcard/Classbook/" + item.getPath() + "/book_config/cover.clsbi21").diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.nocover).fallback(R.drawable.nocover).into(holder.ivCover);
				}catch (Exception e){
					e.printStackTrace();
				}

			}else{
				// For other types the path is treated as an Android package name. An installed
				// app's icon is fetched once and kept on the item; otherwise a bitmap is used only
				// if the folder exists and the shared cache holds one under the path.
				if (FunctionHelper.appInstalledOrNot(context, item.getPath())){
					if(item.drawableCover==null){
						item.drawableCover = FunctionHelper.getIconFromPackageName(item.getPath(), context);
						Log.d("PAKAGE NAME APP", item.getPath());
					}
					holder.ivCover.setImageDrawable(item.drawableCover);
				}else{
					if(new File("/sdcard/Classbook/" + item.getPath()).exists()){
						if(CacheValueManager.getInstance().hmItemCover!=null && CacheValueManager.getInstance().hmItemCover.containsKey(item.getPath())){
							holder.ivCover.setImageBitmap(CacheValueManager.getInstance().hmItemCover.get(item.getPath()));
						}
					}
				}
			}
			
			// The download marker shows only for a real item with neither the local file nor an
			// installed package.
			if(!pdf_file.exists() && !FunctionHelper.appInstalledOrNot(context, item.getPath())&& !item.getPath().equals("")){
				holder.ivDown.setVisibility(View.VISIBLE);
			}else{
				holder.ivDown.setVisibility(View.GONE);
				// An update is flagged only when both versions are set, differ, and the new one is
				// not empty. Version "1.0" with new version "1.1" sets hasUpdate; "1.1" with
				// "1.1", or "" as the new version, clears it. While dragged the marker is hidden
				// and hasUpdate keeps its earlier value.
				if(item.getNewVersion()==null || item.getVersion()==null){
					item.hasUpdate = false;
					holder.ivUpdate.setVisibility(View.GONE);
				}else if(item.getVersion().equals(item.getNewVersion()) || "".equals(item.getNewVersion())){
					item.hasUpdate = false;
					holder.ivUpdate.setVisibility(View.GONE);
				}else{
					if(!item.isDrag){
						item.hasUpdate = true;
						holder.ivUpdate.setVisibility(View.VISIBLE);
					}else{
						holder.ivUpdate.setVisibility(View.GONE);
					}
				}
			}
			
			if(item.isDrag){
				// INVISIBLE rather than GONE keeps the cell's layout space, so the dragged slot
				// shows as an empty gap.
				holder.ivCover.setVisibility(View.INVISIBLE);
				holder.ivDown.setVisibility(View.INVISIBLE);
			}else{
				holder.ivCover.setVisibility(View.VISIBLE);
			}
			
			// Every queued item shows its bar, but only the head of the queue gets the download
			// drawable and isDownloading = true. isDownloading is what blocks a long-press drag.
			if (CacheValueManager.getInstance().listPurchasedDownload != null && CacheValueManager.getInstance().listPurchasedDownload.size() > 0 
					&& FunctionHelper.checkItemInDown(item.getPath())) {
				holder.ivDown.setVisibility(View.GONE);
				holder.pbDownload.setVisibility(View.VISIBLE);
				if(item.getPath().equals(CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode())){
					holder.pbDownload.setProgressDrawable(context.getResources()
							.getDrawable(R.drawable.progress_bar_download));
					item.isDownloading = true;
				}
			} else {
				item.isDownloading = false;
				holder.pbDownload.setVisibility(View.GONE);
			}

			final Holder hd = holder;
			holder.ivCover.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Placeholder items and search results never start a drag. Otherwise the
					// dragged position is stored in the singleton before the drag starts, because
					// every row's drop listener reads it from there. The "drag" broadcast follows.
					if(!item.getPath().equals("") && !isSearch){
						if(item.isDownloading){
							Toast.makeText(context, "Không thể di chuyển khi đang tải", Toast.LENGTH_LONG).show();
						}else{
							item.isDrag = true;
							AdapterItemGrid.this.notifyDataSetChanged();
							CacheValueManager.getInstance().positionDrag = position;
							hd.ivCover.startDrag(null, new View.DragShadowBuilder(v), null, 0);
							Intent intent = new Intent();
							intent.setAction("com.norvetro.classbook.app");
							intent.putExtra("action", "drag");
							context.sendBroadcast(intent);
						}
					}
					return false;
				}
			});
			
			holder.ivCover.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.v(TAG, "tiench onClick item: " + item.getType());
					// For a downloaded or installed item, the head of the download queue goes to
					// the detail dialog. An item with an update goes to the confirm prompt or the
					// detail dialog, depending on the two preference flags. Anything else opens
					// directly.
					if(pdf_file.exists() || FunctionHelper.appInstalledOrNot(context, item.getPath())){//đã tải rồi
						if(!item.getPath().equals("")){
							if(CacheValueManager.getInstance().listPurchasedDownload.size()>0 && item.getPath().equals(CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode())){
								showDialogDetail(item);
							}
							else if(item.hasUpdate && _preferences.getBoolean("choose_update", true)){
								if(_preferences.getBoolean("confirm_update", true)){
									final DialogConfirmUpdate confirmUpdate = new DialogConfirmUpdate(context);
									confirmUpdate.show();
									confirmUpdate.btnYes.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											confirmUpdate.dismiss();
											// confirm_update is saved as the inverse of the off
											// checkbox, so ticking it skips this prompt on later
											// taps and goes straight to the detail dialog.
											_preferences.edit().putBoolean("confirm_update", !confirmUpdate.cbOff.isChecked()).commit();
											_preferences.edit().putBoolean("choose_update", true).commit();
											showDialogDetail(item);
										}
									});
									confirmUpdate.btnNo.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											confirmUpdate.dismiss();
											_preferences.edit().putBoolean("confirm_update", !confirmUpdate.cbOff.isChecked()).commit();
											// Ticking the off checkbox on "No" also clears
											// choose_update, so later taps on updatable items open
											// them without any update dialog.
											if(confirmUpdate.cbOff.isChecked())
												_preferences.edit().putBoolean("choose_update", false).commit();
											openProduct(item);
										}
									});
								}else{
									if(_preferences.getBoolean("choose_update", true))
										showDialogDetail(item);
								}
							}
							else{
								openProduct(item);
							}
						}
					}else{//mới mua
						if(!item.getPath().equals("")){
							try {
								new DialogDetailPurchased(context, FunctionHelper.convertItemToPurchased(item), false, item.getShelfCode()).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			if(item.getPath().equals("")){
				holder.rlItem.setClickable(false);
			}
			// Entering a row swaps the dragged position with this row, and exiting swaps the same
			// pair back, so hovering previews the move and leaving undoes it. positionDrag is
			// never changed here, so every swap is relative to the original slot. Returning true
			// for every event keeps the row receiving events for the whole drag.
			holder.rlBound.setOnDragListener(new View.OnDragListener() {
				@Override
				public boolean onDrag(View v, DragEvent event) {
					switch (event.getAction()) {
					case DragEvent.ACTION_DRAG_ENTERED:
						CacheValueManager.getInstance().isDragItem = true;
						switchItem(CacheValueManager.getInstance().positionDrag, position);
						break;

					case DragEvent.ACTION_DRAG_EXITED:
						switchItem(CacheValueManager.getInstance().positionDrag, position);
						CacheValueManager.getInstance().isDragItem = false;
						Log.i("ACTION_DRAG_EXITED", position + "");
						break;
					
					case DragEvent.ACTION_DROP:
						// The database swap receives whichever items sit at the two positions when
						// the drop arrives; clearDrag then resets the drag flags and announces the
						// drop.
						switchItemInDB(CacheValueManager.getInstance().positionDrag, position);
						clearDrag();
						break;
					} 
					return true;
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}
	
	private class Holder {
		RelativeLayout rlItem, rlBound, rlCover;
		ImageView ivCover, ivDown, ivUpdate;
		ProgressBar pbDownload;
	}
	
	/**
	 * Clears the drag flag on every item so covers become visible again, and resets
	 * FragmentShelf's scroll flags. It then broadcasts "drop" to the same action used for "drag".
	 */
	public void clearDrag(){
		for(int i=0; i< listItem.size(); i++){
			listItem.get(i).isDrag = false;
		}
		notifyDataSetChanged();
		FragmentShelf.isScrollBottom = false;
		FragmentShelf.isScrollTop = false;
		Intent intent = new Intent();
		intent.setAction("com.norvetro.classbook.app");
		intent.putExtra("action", "drop");
		context.sendBroadcast(intent);
	}
	
	/**
	 * The order values are swapped first, so each order stays with its position. For example, A at
	 * 2 with order 5 and B at 4 with order 7 end as B at 2 with order 5 and A at 4 with order 7.
	 * Each remove is followed by an add at the same index, which keeps the size constant and both
	 * indexes valid.
	 */
	public void switchItem(int positionA, int positionB){
		Log.i("SWITCH ITEM", positionA+"/"+positionB);
		ModelItem itemA = listItem.get(positionA);
		ModelItem itemB = listItem.get(positionB);
		
		int temp = listItem.get(positionA).getOrder();
		listItem.get(positionA).setOrder(listItem.get(positionB).getOrder());
		listItem.get(positionB).setOrder(temp);
		
		listItem.remove(positionA);
		listItem.add(positionA, itemB);
		listItem.remove(positionB);
		listItem.add(positionB, itemA);
		
		notifyDataSetChanged();
	}
	
	public void switchItemInDB(int positionA, int positionB){
		db.switchItem(listItem.get(positionA), listItem.get(positionB));
	}
	/**
	 * Codes with no bar in the map are ignored, since that item is not bound to any row. Progress
	 * updates apply only while ActivityBookShelf.ON_LIFE is set. A download update also needs
	 * show_percent, while extract updates always show, each with its own drawable.
	 */
	private class ItemReveiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context _context, Intent intent) {
			if(intent.getExtras().containsKey("action")){
				if (intent.getExtras().getString("action").equals("put_notify") && ActivityBookShelf.ON_LIFE) {
					final int percent = intent.getExtras().getInt("percent");
					final String code = intent.getExtras().getString("code");
					try {
						if (hmProgress.containsKey(code)) {
							if (intent.getExtras().getBoolean("show_percent")) {
								Log.v(TAG, "tiench show downloading: " + percent);
								hmProgress.get(code).setProgressDrawable(_context.getResources().getDrawable(
										R.drawable.progress_bar_download));
								hmProgress.get(code).setVisibility(View.VISIBLE);
								hmProgress.get(code).setProgress(percent);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (intent.getExtras().getString("action").equals("do_extract") && ActivityBookShelf.ON_LIFE) {
					final int percent = intent.getExtras().getInt("percent");
					final String code = intent.getExtras().getString("code");
					try {
						if (hmProgress.containsKey(code)) {
							hmProgress.get(code).setProgressDrawable(
									_context.getResources().getDrawable(R.drawable.progress_bar_extract));
							hmProgress.get(code).setVisibility(View.VISIBLE);
							hmProgress.get(code).setProgress(percent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if(intent.getExtras().getString("action").equals("onstart_shelf")){
					try{
						// Unregistering from the delivered context can throw, for example when the
						// receiver is no longer registered; such exceptions are only logged.
						_context.unregisterReceiver(receiver);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	private void openProduct(ModelItem item) {
		FunctionHelper.openItem(item, context);
	}

	/**
	 * Shows the same purchase-detail dialog used for items not yet downloaded, passing false and
	 * the item's shelf code; failures are logged.
	 */
	private void showDialogDetail(ModelItem item) {
		try {
			new DialogDetailPurchased(context, FunctionHelper.convertItemToPurchased(item), false, item.getShelfCode()).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The file is only tested for existence; the helper opens the book by its code through the
	 * shared FolioReader.
	 */
	private void openEpubFile(File file,String code){
		if (file.exists()) {
			FunctionHelper.openEpubFile(folioReader,context,code);
		}
	}
	/**
	 * Opens a book bundled in the app assets through the shared FolioReader.
	 */
	private void openEpubFileFromAssets() {
		FunctionHelper.openEpubFileFromAssets(folioReader,context);
	}
}
