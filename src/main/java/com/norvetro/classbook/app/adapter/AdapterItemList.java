/*
 * Binds each shelf row to a ModelItem and reacts to taps on it. For each row it decides between a
 * download icon and an update badge by checking whether the item's file exists under
 * /sdcard/Classbook/<path>/ or its package is installed, loads a cover, and shows a progress bar
 * while the item is in the shared download queue. Row taps open the item, run the update prompt,
 * or show the purchase detail dialog. The delete and move buttons change the database, then
 * broadcast the app's action so other screens reload. Progress bars are kept in hmProgress by item
 * path for the inner receiver, which updates them on "put_notify" and "do_extract" and unregisters
 * itself on "onstart_shelf".
 */
package com.norvetro.classbook.app.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdf.InitDataActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvetro.classbook.app.ActivityBookShelf;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.component.DialogAddSheft;
import com.norvetro.classbook.app.component.DialogChooseShelf;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogConfirmUpdate;
import com.norvetro.classbook.app.component.DialogDetailPurchased;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelItem;
import com.norvetro.classbook.app.model.ModelShelf;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the items of one shelf page, or of search results. It also registers its own receiver for
 * "com.norvetro.classbook.app" broadcasts, so that download and extract progress can reach the row
 * bars.
 */
public class AdapterItemList extends BaseAdapter implements CommonDefine{
	private static final String TAG = "AdapterItemList";
	private LayoutInflater inflater;
	/**
	 * Same object as context, cast once. It is used to refresh the shelf menu and pager after a
	 * shelf is created from the move dialog.
	 */
	private ActivityBookShelf _activity;
	private DatabaseHelper db;
	private List<ModelItem> listItem;
	private ItemReveiver receiver;
	/**
	 * Maps an item path to the progress bar of the row that currently shows it. getView rebinds
	 * entries as rows are recycled, and ItemReveiver looks bars up by the broadcast code.
	 */
	private HashMap<String, ProgressBar> hmProgress;
	/**
	 * When true, showDialogChooseShelf offers every shelf; otherwise page picks the shelf to leave
	 * out.
	 */
	private boolean isSearch;
	private Context context;
	/**
	 * Index into CacheValueManager listShelfEnable of the shelf this list shows; it is read only
	 * when isSearch is false.
	 */
	private int page;
	/**
	 * Holds the "choose_update" and "confirm_update" flags, both true by default, which decide
	 * what tapping an item with an update does.
	 */
	private SharedPreferences _preferences;

	/**
	 * Both casts require context to be an ActivityBookShelf, otherwise a ClassCastException is
	 * thrown. The receiver registered here stays registered until an "onstart_shelf" broadcast
	 * arrives.
	 */
	public AdapterItemList(Context context, List<ModelItem> listItem2, boolean isSearch, int page) {
		this.listItem = listItem2;
		inflater = ((Activity) context).getLayoutInflater();
		db = new DatabaseHelper(context);
		this.context = context;
		this.isSearch = isSearch;
		_activity = (ActivityBookShelf) context;
		this.page = page;
		_preferences = ((Activity) context).getSharedPreferences(context.getString(R.string.app_name), 0);
		hmProgress = new HashMap<String, ProgressBar>();
		receiver = new ItemReveiver();
		FunctionHelper.registerReceiver(context, receiver, new IntentFilter("com.norvetro.classbook.app"));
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
		// Rows have no distinct id; every position returns 0.
		return 0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup paret) {
		// Any exception while binding is printed and swallowed, and the view is still returned in
		// whatever state binding reached.
		try {
			final ModelItem item = listItem.get(pos);
		// Views are inflated once and reused through the Holder tag, so a recycled row arrives
		// with the previous item's texts, icons, listeners and visibilities.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.t_row_item_list, null);
			Holder holder = new Holder();
			holder.llContent = (LinearLayout) convertView.findViewById(R.id.llContent);
			holder.ivCover = (ImageView) convertView.findViewById(R.id.ivCover);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvPurchasedTitle);
			holder.tvCategory = (TextView) convertView.findViewById(R.id.tvCategory);
			holder.tvCreater = (TextView) convertView.findViewById(R.id.tvCreater);
			holder.tvPublisher = (TextView) convertView.findViewById(R.id.tvPublisher);
			holder.ivDelete = (ImageView) convertView.findViewById(R.id.ivDelete);
			holder.ivMove = (ImageView) convertView.findViewById(R.id.ivMove);
			holder.ivDown = (ImageView) convertView.findViewById(R.id.ivDown);
			holder.ivUpdate = (ImageView) convertView.findViewById(R.id.ivHasUpdate);
			holder.pbDownload = (ProgressBar) convertView.findViewById(R.id.pbDownload);
			// Broadcast percents are applied directly, so the bar's range is 0 to 100.
			holder.pbDownload.setMax(100);
			convertView.setTag(holder);
		}
		
		
		final Holder holder = (Holder) convertView.getTag();
		// Bars are keyed by the path of the item the row shows. The receiver looks them up by the
		// broadcast "code".
		hmProgress.values().remove(holder.pbDownload);
		// The preceding remove unlinks this bar from the item the recycled row showed before, so a
		// late broadcast for that item cannot move this row's bar. This item's path then takes the
		// bar.
		hmProgress.put(item.getPath(), holder.pbDownload);
		// The expected file is <path>/<path> plus an extension looked up by item type in
		// EXTENSION_CONVERTING. For example, path "abc" gives /sdcard/Classbook/abc/abc followed
		// by that extension.
		final File pdf_file = new File("/sdcard/Classbook/" + item.getPath() + "/" + item.getPath() + FunctionHelper.EXTENSION_CONVERTING.get(item.getType()));
		// An item counts as present if that file exists or an installed package has its path as
		// name. Only present items can show the update badge.
		if(pdf_file.exists() || FunctionHelper.appInstalledOrNot(context, item.getPath())){
			holder.ivDown.setVisibility(View.GONE);
			// hasUpdate is set only when both versions are known, they differ and the new version
			// is non-empty. For example, version "1" with new version "2" sets it, while new
			// version "" clears it. The row click reads this flag.
			if(item.getNewVersion() != null && item.getVersion() != null){
				if(!item.getVersion().equals(item.getNewVersion()) && !("".equals(item.getNewVersion()))){
					item.hasUpdate = true;
					holder.ivUpdate.setVisibility(View.VISIBLE);
				}
				else{
					item.hasUpdate = false;
					holder.ivUpdate.setVisibility(View.GONE);
				}
			}else{
				item.hasUpdate = false;
				holder.ivUpdate.setVisibility(View.GONE);
			}
		}
		else{
			holder.ivDown.setVisibility(View.VISIBLE);
		}
		
		if(item.getName() != null)
			holder.tvTitle.setText(item.getName());
		else
			holder.tvTitle.setVisibility(View.INVISIBLE);
		
		if(item.getCategory() != null){
			holder.tvCategory.setText("Danh mục: " + item.getCategory());
		}
		else
			holder.tvCategory.setVisibility(View.INVISIBLE);
		
		if(item.getPublisher() != null){
			holder.tvPublisher.setText("NXB: " + item.getPublisher());
		}
		else
			holder.tvPublisher.setVisibility(View.INVISIBLE);
		
		
		if(item.getCreator() != null){
			holder.tvCreater.setText("Tác giả: " + item.getCreator());
		}
		else
			holder.tvCreater.setVisibility(View.INVISIBLE);
		
		// Book, epub and html covers come from the cover cache when it has the path. Otherwise
		// Glide loads the cover file from the item's book_config folder, with nocover as
		// placeholder and fallback.
		if(item.getType().toLowerCase().equals("book") || item.getType().toLowerCase().equals("epub") || item.getType().toLowerCase().equals("html")){
			if(CacheValueManager.getInstance().hmItemCover.containsKey(item.getPath())){
				holder.ivCover.setImageBitmap(CacheValueManager.getInstance().hmItemCover.get(item.getPath()));
			}else{
				try {
					Glide.with(context).load("/sdcard/Classbook/" + item.getPath() + "/book_config/cover.clsbi21").diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.nocover).fallback(R.drawable.nocover).into(holder.ivCover);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else{
			// Installed apps show their launcher icon as cover
			if(FunctionHelper.appInstalledOrNot(context, item.getPath())){
				// The icon is looked up once and kept on the item, so later binds reuse it.
				if(item.drawableCover == null){
					item.drawableCover = FunctionHelper.getIconFromPackageName(item.getPath(), context);
					Log.d("PAKAGE NAME APP", item.getPath());
				}
				holder.ivCover.setImageDrawable(item.drawableCover);
			}else{
				// Other types that are not installed get a cover only from the cache, and only
				// when their folder exists.
				if(new File("/sdcard/Classbook/" + item.getPath()).exists()){
					if(CacheValueManager.getInstance().hmItemCover != null && CacheValueManager.getInstance().hmItemCover.containsKey(item.getPath())){
						holder.ivCover.setImageBitmap(CacheValueManager.getInstance().hmItemCover.get(item.getPath()));
					}
				}
			}
		}
		
		// An item that checkItemInDown finds in a non-empty download queue shows its bar instead
		// of the download icon. Of these, the queue head (index 0) is the one marked isDownloading
		// and given the download drawable here.
		if(CacheValueManager.getInstance().listPurchasedDownload != null && CacheValueManager.getInstance().listPurchasedDownload.size() > 0 && FunctionHelper.checkItemInDown(item.getPath())){
			holder.ivDown.setVisibility(View.GONE);
			holder.pbDownload.setVisibility(View.VISIBLE);
			if(item.getPath().equals(CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode())){
				holder.pbDownload.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_download));
				item.isDownloading = true;
			}
		}else{
			item.isDownloading = false;
			holder.pbDownload.setVisibility(View.GONE);
		}
		
		// For a present item: the queue head opens the detail dialog, an item with an update goes
		// through the update prompt when "choose_update" allows it, and anything else opens
		// directly. An item that is not present opens the purchase detail dialog.
		holder.llContent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(pdf_file.exists() || FunctionHelper.appInstalledOrNot(context, item.getPath())){
					if(!item.getPath().equals("")){
						if(CacheValueManager.getInstance().listPurchasedDownload.size() >0 && item.getPath().equals(CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode())){
							showDialogDetail(item);
						}
						else{
							// With both flags at their default true, the confirm dialog is shown.
							// Once the user ticks cbOff, "confirm_update" becomes false, and later
							// taps skip the dialog.
							if(item.hasUpdate && _preferences.getBoolean("choose_update", true)){
								if(_preferences.getBoolean("confirm_update", true)){
									final DialogConfirmUpdate confirmUpdate = new DialogConfirmUpdate(context);
									confirmUpdate.show();
									confirmUpdate.btnYes.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											confirmUpdate.dismiss();
											// Both buttons store the inverse of cbOff, so ticking
											// it stops this dialog from appearing again.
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
											// Declining with cbOff ticked also clears
											// "choose_update". After that, items with updates open
											// directly, like items without one.
											if(confirmUpdate.cbOff.isChecked())
												_preferences.edit().putBoolean("choose_update", false).commit();
											openProduct(item);
										}
									});
								}else{
									// Reached only after "choose_update" was true in the outer
									// check, so this test passes and the detail dialog opens
									// without asking.
									if(_preferences.getBoolean("choose_update", true))
										showDialogDetail(item);	
								}
							}	
							else{
								openProduct(item);
							}
						}
					}
				}
				else{
					try {
						new DialogDetailPurchased(context, FunctionHelper.convertItemToPurchased(item), false, item.getShelfCode()).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		
		// setOnClickListener above makes the view clickable again, so a recycled row becomes
		// clickable again for the next item that has a path.
		if(item.getPath().equals("")){
			holder.llContent.setClickable(false);
		}
		
		holder.ivDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isDownloading is updated only while binding, so this check reflects the queue
				// state at the row's last bind.
				if(item.isDownloading){
					Toast.makeText(context, "Vui lòng đợi tải hoàn tất", Toast.LENGTH_LONG).show();
				}else{
					final DialogConfirm dialogConfirm = new DialogConfirm(context, "Bạn có chắc chắn muốn xóa?", "Xóa", false);
					dialogConfirm.btnYes.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialogConfirm.dismiss();
							// A book, epub or html only loses its database record. An "app" also
							// starts the system uninstall, and the record is removed without
							// waiting for its result.
							if(!listItem.get(pos).getType().toLowerCase().equalsIgnoreCase("app".toLowerCase())){
								db.deleteItem(item, true);
							}
							else if(listItem.get(pos).getType().toLowerCase().equalsIgnoreCase("app".toLowerCase())){
								Uri packageUri = Uri.parse("package:" + item.getPath());
								Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
								context.startActivity(uninstallIntent); 
								db.deleteItem(item, true);
							}
							// "onstart_shelf" also makes this adapter's own receiver unregister
							// itself.
							Intent intent = new Intent();
							intent.setAction("com.norvetro.classbook.app");
							intent.putExtra("action", "onstart_shelf");
							context.sendBroadcast(intent);
						}
					});
					dialogConfirm.show();
				}
			}
		});
		
		holder.ivMove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(item.isDownloading){
					Toast.makeText(context, "Vui lòng đợi tải hoàn tất", Toast.LENGTH_LONG).show();
				}else{
					showDialogChooseShelf(pos);
				}
			}
		});
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}
	
	private class Holder{
		public LinearLayout llContent;
		public ImageView ivCover;
		public TextView tvTitle;
		public TextView tvCategory;
		public TextView tvCreater;
		public TextView tvPublisher;
		ImageView ivDelete;
		ImageView ivMove;
		ImageView ivDown;
		ProgressBar pbDownload;
		ImageView ivUpdate;
	}
	
	
	/**
	 * Shows the shared loading dialog and starts InitDataActivity with the file path as data and
	 * "isTeacher" set to 0. It also sets isOnCreat on the shelf activity and clears the static
	 * isSaveDeviceSetting.
	 */
	private synchronized void openFile(File file){
		ActivityBookShelf.dialogLoading.show();
		Intent intent = new Intent(context, InitDataActivity.class);
		intent.setData(Uri.parse(file.getAbsolutePath()));
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("isTeacher", 0);
		context.startActivity(intent);
		((ActivityBookShelf)context).isOnCreat = true;
		ActivityBookShelf.isSaveDeviceSetting = false;
		if(context!=null){
			intent.putExtra("isTeacher", 0);
			context.startActivity(intent);
		}
	}
	
	/**
	 * positionItem indexes listItem. Picking a listed shelf moves the item there and broadcasts
	 * "move_item_to_shelf" with the target shelf code. Adding a new shelf inserts it, moves the
	 * item into it and sends the same action without a code.
	 */
	public void showDialogChooseShelf(final int positionItem){
		final DialogChooseShelf dialogChooseShelf = new DialogChooseShelf(context, false);
		// Outside search, the shelf of page (an index of the enabled shelves) is dropped from the choices.
		if(!isSearch){
			// Walking backwards keeps the indexes of entries not yet checked valid as matches are
			// removed.
			for (int i = dialogChooseShelf.listShelf.size() - 1; i >= 0; i--)
				if (dialogChooseShelf.listShelf.get(i).getCode().equals(CacheValueManager.getInstance().listShelfEnable.get(page).getCode())) dialogChooseShelf.listShelf.remove(i);
		}
		dialogChooseShelf.tvTitle.setText("Chọn giá chuyển đến");
		dialogChooseShelf.lvChooseShelf.setAdapter(new AdapterShelfBase(context, dialogChooseShelf.listShelf));
		
		dialogChooseShelf.btnAddNew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final DialogAddSheft dialogAdd = new DialogAddSheft(context);
				dialogAdd.show();
				dialogAdd.btnOk.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// An empty name only gets a toast. A name that insertNewShelf rejects
						// (returns false for) is reported as an existing shelf name, and the
						// choose dialog stays open.
						if(!dialogAdd.etAddShelf.getText().toString().equals("")){
							String name = dialogAdd.etAddShelf.getText().toString();
							boolean isInsert = db.insertNewShelf(new ModelShelf(name));
							if(isInsert){
								dialogChooseShelf.dismiss();
								CacheValueManager.getInstance().listShelf = db.getAllShelf();
								// The new shelf is taken as the last one returned by getAllShelf.
								// The pager then jumps to the last page.
								db.moveItemToShelf(listItem.get(positionItem), CacheValueManager.getInstance().listShelf.get(CacheValueManager.getInstance().listShelf.size()-1));
								// The shelf menu and pager are refreshed from the reloaded list
								// before the jump, so getCount already includes the new shelf's
								// page.
								_activity.adapterShelfMenu.listShelf = CacheValueManager.getInstance().listShelf;
								_activity.adapterShelfMenu.notifyDataSetChanged();
								CacheValueManager.getInstance().changeListShelf = true;
								_activity.refreshShelfPage();
								_activity.pager.setCurrentItem(_activity.adapterShelfPager.getCount() - 1);
								dialogAdd.dismiss();
								Intent intent = new Intent();
								intent.setAction("com.norvetro.classbook.app");
								intent.putExtra("action", "move_item_to_shelf");
								context.sendBroadcast(intent);
							}else{
								Toast.makeText(context, context.getResources().getString(R.string.shelf_name_existed), Toast.LENGTH_SHORT).show();
							}
						}
						else{
							Toast.makeText(context, "Vui lòng nhập tên giá sách", Toast.LENGTH_SHORT).show();
						}
					}
				});
				
			}
		});
		
		dialogChooseShelf.lvChooseShelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int positionShelf, long id) {
				db.moveItemToShelf(listItem.get(positionItem), dialogChooseShelf.listShelf.get(positionShelf));
				Intent intent = new Intent();
				intent.setAction("com.norvetro.classbook.app");
				intent.putExtra("action", "move_item_to_shelf");
				intent.putExtra("shelf_code", dialogChooseShelf.listShelf.get(positionShelf).getCode());
				context.sendBroadcast(intent);
				dialogChooseShelf.dismiss();
			}
		});

		dialogChooseShelf.show();
	}
	
	private void openProduct(ModelItem item){
		FunctionHelper.openItem(item, context);
	}
	
	private void showDialogDetail(ModelItem item){
		try {
			new DialogDetailPurchased(context, FunctionHelper.convertItemToPurchased(item), false, item.getShelfCode()).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles only intents that carry an "action" extra. Progress updates are applied only while
	 * ActivityBookShelf.ON_LIFE is true and only to paths currently in hmProgress.
	 */
	private class ItemReveiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getExtras().containsKey("action")){
				if(intent.getExtras().getString("action").equals("put_notify") && ActivityBookShelf.ON_LIFE){
					String code = "";
					int percent = intent.getExtras().getInt("percent");
					code = intent.getExtras().getString("code");
					try {
						// Download progress also needs "show_percent" to be true. The bar then
						// switches to the download drawable and shows the percent; for example, 40
						// fills 40 of the 100 maximum.
						if(hmProgress.containsKey(code) && intent.getExtras().getBoolean("show_percent")){
							Log.v(TAG, "devlog show downloading: " + percent);
							hmProgress.get(code).setProgressDrawable(AdapterItemList.this.context.getResources().getDrawable(R.drawable.progress_bar_download));
							hmProgress.get(code).setVisibility(View.VISIBLE);
							hmProgress.get(code).setProgress(percent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if(intent.getExtras().getString("action").equals("do_extract") && ActivityBookShelf.ON_LIFE){
					String code = "";
					int percent = intent.getExtras().getInt("percent");
					code = intent.getExtras().getString("code");
					try {
						// Extract progress uses the extract drawable and does not check
						// "show_percent".
						if(hmProgress.containsKey(code)){
							hmProgress.get(code).setProgressDrawable(AdapterItemList.this.context.getResources().getDrawable(R.drawable.progress_bar_extract));
							hmProgress.get(code).setVisibility(View.VISIBLE);
							hmProgress.get(code).setProgress(percent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if(intent.getExtras().getString("action").equals("onstart_shelf")){
					try {
						// Unregisters through the context passed to onReceive and prints any
						// exception. After this, bars in this adapter get no further progress.
						context.unregisterReceiver(receiver);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
}
