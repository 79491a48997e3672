/*
 * Binds shelf items into grid cells and lets the user reorder them by dragging. Each bind picks a
 * cover from the shared bitmap cache, a local cover file or an installed app's icon. It then shows
 * a download arrow, an update badge or a progress bar, based on local files, the version fields
 * and the shared download queue. A map from item path to progress bar links each cell's bar to the
 * item it shows, and a broadcast receiver registered in the constructor uses that map to draw
 * download and extract progress. A long press starts a drag and records the start position in
 * CacheValueManager; drag events on other cells swap list entries, and a drop saves the swap and
 * broadcasts the end.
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

/**
 * Adapter for items in Fragment Shelf
 * 
 */
public class AdapterItem extends BaseAdapter implements CommonDefine {
	private LayoutInflater inflater;
	private static final String TAG = "AdapterItem";
	private List<ModelItem> listItem = null;
	private DatabaseHelper db;
	/**
	 * When true, a long press does nothing, so items shown as search results cannot be dragged.
	 */
	private boolean isSearch = false;
	private Context context;
	private ItemReveiver receiver;
	private SharedPreferences _preferences;
	/**
	 * Maps an item path to the progress bar in its row, so broadcast updates keyed by "code" reach
	 * the right bar. Each bind re-keys the row's bar to the item shown at that moment.
	 */
	private HashMap<String, ProgressBar> hmProgress = null;

	/**
	 * The context must be an Activity for the inflater and the preferences. The receiver is
	 * registered here, once per adapter, for broadcasts with action com.norvetro.classbook.app,
	 * and its own onReceive unregisters it on an onstart_shelf broadcast.
	 */
	public AdapterItem(Context context, List<ModelItem> listItem,
			boolean isSearch) {
		this.listItem = listItem;
		Activity activity = (Activity) context;
		inflater = activity.getLayoutInflater();
		db = new DatabaseHelper(context);
		this.context = context;
		this.isSearch = isSearch;
		// Preferences come from the file named by the app_name string, opened in private mode (0);
		// they hold the choose_update and confirm_update flags read by the click handler.
		_preferences = activity.getSharedPreferences(
				context.getString(R.string.app_name), 0);
		hmProgress = new HashMap<String, ProgressBar>();
		receiver = new ItemReveiver();
		FunctionHelper.registerReceiver(context, receiver, new IntentFilter(
				"com.norvetro.classbook.app"));
	}

	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public ModelItem getItem(int i) {
		return listItem.get(i);
	}

	private class Holder {
		ImageView ivCover, ivDown, ivUpdate;
		RelativeLayout rlItem, rlBound, rlCover;
		ProgressBar pbDownload;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Any exception during binding is printed, and the view is returned as it stands.
		try {
			if (position < listItem.size()) {

				final ModelItem item = listItem.get(position);
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.t_row_item, null);

					Holder holder = new Holder();
					holder.ivCover = (ImageView) convertView
							.findViewById(R.id.ivCover);
					holder.rlItem = (RelativeLayout) convertView
							.findViewById(R.id.layout_item);
					holder.rlBound = (RelativeLayout) convertView
							.findViewById(R.id.rlBound);
					holder.rlCover = (RelativeLayout) convertView
							.findViewById(R.id.rlCover);
					holder.ivDown = (ImageView) convertView
							.findViewById(R.id.ivDown);
					holder.ivUpdate = (ImageView) convertView
							.findViewById(R.id.ivHasUpdate);
					holder.pbDownload = (ProgressBar) convertView
							.findViewById(R.id.pbDownload);
					// Broadcast progress values are percentages, so the bar range is fixed at 0 to
					// 100.
					holder.pbDownload.setMax(100);
					convertView.setTag(holder);
				}

				if (position < listItem.size()) {
					final Holder holder = (Holder) convertView.getTag();
					// A recycled bar may still be keyed by the item it showed before. Removing
					// that entry first keeps one key per bar, so progress for the old item no
					// longer reaches this cell. If two items share a path, the later bind wins.
					hmProgress.values().remove(holder.pbDownload);
					hmProgress.put(item.getPath(), holder.pbDownload);
					// The expected local file is /sdcard/Classbook/<path>/<path> plus the
					// extension mapped from the item type; whether it exists decides the download
					// arrow and the click action.
					final File pdf_file = new File(
							"/sdcard/Classbook/"
									+ item.getPath()
									+ "/"
									+ item.getPath()
									+ FunctionHelper.EXTENSION_CONVERTING.get(item.getType()));

					// An empty path marks a placeholder cell: it gets no cover and no arrow, and
					// the click and long-press handlers ignore it.
					if (item.getPath().equals("")) {
						holder.ivCover.setImageBitmap(null);
						holder.ivDown.setVisibility(View.GONE);
					} else if (item.getType().toLowerCase().equals("book")
							|| 
							item.getType().toLowerCase().equals("epub")||item.getType().toLowerCase().equals("html")) {
						// Book, epub and html items use the cached bitmap for their path when
						// there is one. Otherwise Glide loads cover.clsbi21 from the item's
						// book_config folder, with the nocover image as placeholder and fallback.
						if (CacheValueManager.getInstance().hmItemCover
								.containsKey(item.getPath())) {
							holder.ivCover
									.setImageBitmap(CacheValueManager
											.getInstance().hmItemCover
											.get(item.getPath()));
						} else {
							try {
								Glide.with(context)
										.load("/sdcard/Classbook/"
												+ item.getPath()
												+ "/book_config/cover.clsbi21")
										.diskCacheStrategy(
												DiskCacheStrategy.ALL)
										.placeholder(R.drawable.nocover)
										.fallback(R.drawable.nocover)
										.into(holder.ivCover);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					} else {
						// Other types treat the path as an app package name. An installed app's
						// icon is fetched once and kept on the item in drawableCover. For an app
						// that is not installed, the cached bitmap is used only if its folder
						// exists.
						if (FunctionHelper.appInstalledOrNot(this.context,
								item.getPath())) {

							if (item.drawableCover == null) {
								item.drawableCover = FunctionHelper
										.getIconFromPackageName(item.getPath(),
												this.context);
								Log.d("PAKAGE NAME APP", item.getPath());
							}
							holder.ivCover
									.setImageDrawable(item.drawableCover);
							
						} else {
							if (new File("/sdcard/Classbook/" + item.getPath())
									.exists()) {
								if (CacheValueManager.getInstance().hmItemCover != null) {
									if (CacheValueManager.getInstance().hmItemCover
											.containsKey(item.getPath())) {
										holder.ivCover
												.setImageBitmap(CacheValueManager
														.getInstance().hmItemCover
														.get(item.getPath()));
									}
								}
							}
						}
					}

					// The arrow shows only when the file is missing, no app with that package is
					// installed and the path is not empty.
					if (!pdf_file.exists()
							&& !FunctionHelper.appInstalledOrNot(this.context,
									item.getPath()) && !item.getPath().equals("")) {
						holder.ivDown.setVisibility(View.VISIBLE);
					} else {
						holder.ivDown.setVisibility(View.GONE);
						// The badge needs both versions set, a non-empty new version that differs
						// from the current one, and an item that is not being dragged. For version
						// 1.0 and new version 1.1, hasUpdate becomes true and the badge shows; a
						// new version of 1.0, or an empty one, clears it.
						if (item.getNewVersion() != null && item.getVersion() != null) {
							if (item.getVersion().equals(item.getNewVersion())||"".equals(item.getNewVersion())) {
								item.hasUpdate = false;
								holder.ivUpdate.setVisibility(View.GONE);
							} else {
								if (!item.isDrag) {
									item.hasUpdate = true;
									holder.ivUpdate
											.setVisibility(View.VISIBLE);
								} else {
									holder.ivUpdate.setVisibility(View.GONE);

								}
							}
						} else {
							item.hasUpdate = false;
							holder.ivUpdate.setVisibility(View.GONE);
						}

					}

					// The dragged item's cover and arrow are hidden so its cell looks empty while
					// the shadow moves.
					if (item.isDrag) {
						holder.ivCover.setVisibility(View.INVISIBLE);
						holder.ivDown.setVisibility(View.INVISIBLE);
						
					} else {
						holder.ivCover.setVisibility(View.VISIBLE);

					}
					// A queued item swaps its arrow for the progress bar. Only queue entry 0,
					// whose code equals the path, gets the download drawable and sets
					// isDownloading, which blocks dragging it.
					if (CacheValueManager.getInstance().listPurchasedDownload != null
							&& CacheValueManager.getInstance().listPurchasedDownload
									.size() > 0) {
						if (FunctionHelper.checkItemInDown(item.getPath())) {
							holder.ivDown.setVisibility(View.GONE);
							holder.pbDownload.setVisibility(View.VISIBLE);
							if (item.getPath().equals(
									CacheValueManager.getInstance().listPurchasedDownload
											.get(0).getCode())) {
								holder.pbDownload
										.setProgressDrawable(context
												.getResources()
												.getDrawable(
														R.drawable.progress_bar_download));
								item.isDownloading = true;
							}
						} else {
							item.isDownloading = false;
							holder.pbDownload.setVisibility(View.GONE);
						}

					} else {
						item.isDownloading = false;
						holder.pbDownload.setVisibility(View.GONE);
					}
					holder.ivCover
							.setOnLongClickListener(new View.OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									// Placeholders and search results cannot be dragged, and a
									// downloading item shows a toast instead. Otherwise isDrag
									// hides the cover on the next bind, the start index goes into
									// positionDrag for the drop listeners, and a drag broadcast is
									// sent.
									if (!item.getPath().equals("")&&!isSearch) {
										if (item.isDownloading) {
											Toast.makeText(
													context,
													"Không thể di chuyển khi đang tải",
													Toast.LENGTH_LONG).show();

										} else {
											item.isDrag = true;
											notifyDataSetChanged();
											CacheValueManager.getInstance().positionDrag = position;
											View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
													v);
											holder.ivCover.startDrag(null,
													shadowBuilder, null, 0);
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
							Log.v(TAG, "trace onClick item: "+item.getType());
							// If the content is missing, the purchase detail dialog opens. If the
							// content is present, the detail dialog opens while the item is the
							// running download, the update flow runs when the item has an update,
							// and otherwise the item opens.
							if (!pdf_file.exists()&&!FunctionHelper.appInstalledOrNot(context, item.getPath())) {
								if (!item.getPath().equals("")) {
									try {
										new DialogDetailPurchased(
												AdapterItem.this.context, FunctionHelper.convertItemToPurchased(item),false,item.getShelfCode()).show();
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							} else {
								if (!item.getPath().equals("")) {

									if ((CacheValueManager.getInstance().listPurchasedDownload
											.size() > 0)
											&& (item.getPath()
													.equals(CacheValueManager
															.getInstance().listPurchasedDownload
															.get(0).getCode()))) {
										showDialogDetail(item);
									} else {
										// Items with an update are handled here while choose_update
										// is true; the confirm dialog shows while confirm_update is
										// true. Both default to true.
										if (item.hasUpdate
												&& _preferences.getBoolean(
														"choose_update", true)) {
											if (_preferences.getBoolean(
													"confirm_update", true)) {
												final DialogConfirmUpdate confirmUpdate = new DialogConfirmUpdate(
														AdapterItem.this.context);
												confirmUpdate.show();
												// Yes stores confirm_update as the inverse of the
												// cbOff checkbox, so ticking the box stops future
												// prompts. It also keeps choose_update true and
												// opens the detail dialog for the update.
												confirmUpdate.btnYes
														.setOnClickListener(new View.OnClickListener() {
															@Override
															public void onClick(
																	View v) {
																confirmUpdate
																		.dismiss();
																AdapterItem.this._preferences
																		.edit()
																		.putBoolean(
																				"confirm_update",
																				!confirmUpdate.cbOff
																						.isChecked())
																		.commit();
																AdapterItem.this._preferences
																		.edit()
																		.putBoolean(
																				"choose_update",
																				true)
																		.commit();
																showDialogDetail(item);
															}
														});
												// No also stores confirm_update from the checkbox.
												// With the box ticked, choose_update becomes false
												// too, so later taps on items with updates open them
												// directly; the item then opens as it is.
												confirmUpdate.btnNo
														.setOnClickListener(new View.OnClickListener() {
															@Override
															public void onClick(
																	View v) {
																confirmUpdate
																		.dismiss();
																AdapterItem.this._preferences
																		.edit()
																		.putBoolean(
																				"confirm_update",
																				!confirmUpdate.cbOff
																						.isChecked())
																		.commit();
																if (confirmUpdate.cbOff
																		.isChecked()) {
																	AdapterItem.this._preferences
																			.edit()
																			.putBoolean(
																					"choose_update",
																					false)
																			.commit();
																}
																openProduct(item);
															}
														});
											} else {
												// With prompts turned off, the detail dialog opens
												// without asking.
												if (_preferences.getBoolean(
														"choose_update", true)) {
													showDialogDetail(item);
												}
											}
										} else {
											openProduct(item);
										}
									}
								}
							}
						}
					});
					if (item.getPath().equals("")) {
						holder.rlItem.setClickable(false);
					}

					// Drag events use the positionDrag index set at the long press. Entering a
					// cell swaps the dragged entry with this cell's entry, and leaving swaps them
					// back, so dragging from index 1 over index 4 shows the dragged item at 4
					// until the shadow leaves. A drop passes the two positions to the database and
					// ends the drag.
					holder.rlBound.setOnDragListener(new View.OnDragListener() {
						@Override
						public boolean onDrag(View v, DragEvent event) {
							switch (event.getAction()) {
							case DragEvent.ACTION_DRAG_ENTERED:
								CacheValueManager.getInstance().isDragItem = true;
								switchItem(
										CacheValueManager.getInstance().positionDrag,
										position);
								break;
							case DragEvent.ACTION_DROP:
								switchItemInDB(
										CacheValueManager.getInstance().positionDrag,
										position);
								clearDrag();
								break;
							case DragEvent.ACTION_DRAG_EXITED:
								switchItem(
										CacheValueManager.getInstance().positionDrag,
										position);
								CacheValueManager.getInstance().isDragItem = false;
								Log.i("ACTION_DRAG_EXITED", position + "");
								break;
							}
							return true;
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Ends a drag: it clears isDrag on every item so covers reappear on redraw, resets the shelf
	 * fragment's scroll flags and broadcasts a drop action.
	 */
	public void clearDrag() {
		for (int i = 0; i < listItem.size(); i++) {
			listItem.get(i).isDrag = false;
		}
		notifyDataSetChanged();
		FragmentShelf.isScrollBottom = false;
		FragmentShelf.isScrollTop  = false;
		Intent intent  = new Intent();
		intent.setAction("com.norvetro.classbook.app");
		intent.putExtra("action","drop");
		context.sendBroadcast(intent);
	}

	/**
	 * Swaps both the order values and the list positions of entries s and p, then redraws. With
	 * s=1 holding order 10 and p=3 holding order 30, the item from index 1 ends at index 3 with
	 * order 30. Removing and re-adding at the same index keeps the other indices in place. Both
	 * indices must be valid list positions.
	 */
	public void switchItem(final int s, final int p) {
		Log.i("SWITCH ITEM", s + "/" + p);
		ModelItem itemTarget = listItem.get(s);
		ModelItem itemSource = listItem.get(p);
		int temp = listItem.get(s).getOrder();
		listItem.get(s).setOrder(listItem.get(p).getOrder());
		listItem.get(p).setOrder(temp);
		listItem.remove(s);
		listItem.add(s, itemSource);
		listItem.remove(p);
		listItem.add(p, itemTarget);
		notifyDataSetChanged();
	}

	/**
	 * Passes the items now at positions s and p to DatabaseHelper.switchItem; during a drag, the
	 * enter event has already swapped them in memory.
	 */
	public void switchItemInDB(final int s, final int p) {
		db.switchItem(listItem.get(s), listItem.get(p));
	}

	private void openProduct(final ModelItem item) {

		FunctionHelper.openItem(item, context);
	}

	/**
	 * Opens the purchase detail dialog for the item, converted to a purchased model, with its
	 * shelf code; any failure is printed.
	 */
	private void showDialogDetail(ModelItem item) {
		try {
			new DialogDetailPurchased(AdapterItem.this.context, FunctionHelper.convertItemToPurchased(item),false,item.getShelfCode()).show();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Broadcast Receiver for download and extract progress events.
	 */
	private class ItemReveiver extends BroadcastReceiver {

		/**
		 * Progress broadcasts carry a code that is matched against the path keys of hmProgress.
		 * put_notify draws download progress only while ActivityBookShelf.ON_LIFE is set and
		 * show_percent is true. do_extract needs only ON_LIFE and switches to the extract
		 * drawable. onstart_shelf unregisters this receiver from the context it arrives on, and
		 * intents without an action extra are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras().containsKey("action")) {
				if (intent.getExtras().getString("action").equals("put_notify")
						&& ActivityBookShelf.ON_LIFE) {
					final int percent = intent.getExtras().getInt("percent");
					final String code = intent.getExtras().getString("code");
					try {
						if (hmProgress.containsKey(code)
								&& intent.getExtras().getBoolean("show_percent")) {
							Log.v(TAG, "trace show downloading: "+percent);
							hmProgress
									.get(code)
									.setProgressDrawable(
											AdapterItem.this.context.getResources()
													.getDrawable(
															R.drawable.progress_bar_download));
							hmProgress.get(code).setVisibility(View.VISIBLE);
							hmProgress.get(code).setProgress(percent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (intent.getExtras().getString("action")
						.equals("do_extract") && ActivityBookShelf.ON_LIFE) {
					final int percent = intent.getExtras().getInt("percent");
					final String code = intent.getExtras().getString("code");
					try {
						if (hmProgress.containsKey(code)) {
							hmProgress
									.get(code)
									.setProgressDrawable(
											AdapterItem.this.context.getResources()
													.getDrawable(
															R.drawable.progress_bar_extract));
							hmProgress.get(code).setVisibility(View.VISIBLE);
							hmProgress.get(code).setProgress(percent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (intent.getExtras().getString("action")
						.equals("onstart_shelf")) {
					try {
						context.unregisterReceiver(receiver);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
