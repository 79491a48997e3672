/*
 * Shows the items of one enabled shelf, picked by the "page" argument, in one of two layouts
 * chosen by the "show_shelf" preference. When the preference is false, a padded grid sits over a
 * list of row backdrops. When it is true, a plain grid shows only the stored items. onCreate
 * registers a broadcast receiver and builds both adapters through getListItem, and onCreateView
 * wires the views plus drag listeners for the whole layout, a move target and a recycle target.
 * Each drop finds the dragged entry through CacheValueManager.positionDrag, changes the database
 * and calls refreshListItem. Broadcasts carrying an "action" extra on the app's intent action show
 * or hide the action area, reload the data or rebuild the adapters; this fragment also sends such
 * broadcasts after moving an item.
 */
package com.norvetro.classbook.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.norvetro.classbook.app.Folio.FolioReader;
import com.norvetro.classbook.app.Folio.model.HighLight;
import com.norvetro.classbook.app.Folio.model.ReadPosition;
import com.norvetro.classbook.app.Folio.util.OnHighlightListener;
import com.norvetro.classbook.app.Folio.util.ReadPositionListener;
import com.norvetro.classbook.app.adapter.AdapterItem;
import com.norvetro.classbook.app.adapter.AdapterItemGrid;
import com.norvetro.classbook.app.adapter.AdapterShelfBase;
import com.norvetro.classbook.app.adapter.AdapterShelfInWidth;
import com.norvetro.classbook.app.component.DialogAddSheft;
import com.norvetro.classbook.app.component.DialogChooseShelf;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelItem;
import com.norvetro.classbook.app.model.ModelShelf;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the highlight, read-position and close listener on the FolioReader, but all
 * three callbacks at the end of the class do nothing.
 */
public class FragmentShelf extends Fragment implements CommonDefine, OnHighlightListener, ReadPositionListener, FolioReader.OnClosedListener{

	private static final String TAG = "FragmentShelf";
	/**
	 * Index into CacheValueManager.listShelfEnable; getListItem clamps it to the last enabled
	 * shelf, so with 3 enabled shelves a page of 5 becomes 2.
	 */
	private int page;
	private ModelShelf shelf;
	/**
	 * Padded list used by adapterItem: each stored item sits at the index equal to its order, and
	 * blank ModelItems fill the gaps and the tail up to max_item.
	 */
	private List<ModelItem> listItem;
	/**
	 * Stored items of the shelf without padding, used by adapterItemGrid and the thumbnail task,
	 * so its indexes differ from those of listItem.
	 */
	private List<ModelItem> listItemBase;
	private AdapterItem adapterItem;
	private AdapterItemGrid adapterItemGrid;
	private AdapterShelfInWidth adapterShelfInWidth;
	private GridView gvItemShelf, gvShelfList;
	private DatabaseHelper db;
	private DialogChooseShelf dialogChooseShelf;
    private DialogConfirm dialogConfirm;
	private ShelfReceiver receiver;
    private SharedPreferences _preferences;
	private ProgressBar pbLoading;
	private LinearLayout llMove, llRecycle;
	private ListView lvRowShelf;
	private ScrollView svShelf;
	private ActivityBookShelf _activity;
	/**
	 * max_item is the padded slot count: at least min_row_shelf full rows, otherwise the item
	 * count rounded down to whole rows.
	 */
	private int max_collum_shelf, min_row_shelf, max_item;
	private RelativeLayout rlAction, rlShelfContent, rlLayoutShelf, rlShelfList;
	/**
	 * Static volatile flags shared by every instance, read by the scroll threads and written on
	 * the UI thread; each scroll thread keeps running while its flag stays true.
	 */
	public static volatile boolean isScrollBottom = false, isScrollTop = false;
	/**
	 * Index into listItemBase read by AsyncTaskLoadThumb.doInBackground; it must point at a valid
	 * item before that task runs.
	 */
	private int posThumb = -1;
	private int loadAgain = 0;
    private FolioReader folioReader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_activity = (ActivityBookShelf) getActivity();
        // Preferences live in a private file named after the app_name string; a missing
        // "show_shelf" key counts as true, which selects the plain grid layout.
        _preferences = ((ActivityBookShelf) getActivity()).getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

		db = new DatabaseHelper(getActivity());
		receiver = new ShelfReceiver();
		// Paired with unregisterReceiver in onDestroy; the receiver lives from onCreate to
		// onDestroy, not only while the view exists.
		FunctionHelper.registerReceiver(getActivity(), receiver, new IntentFilter("com.norvetro.classbook.app"));
		max_collum_shelf = getResources().getInteger(R.integer.max_collum_shelf);
		min_row_shelf = getResources().getInteger(R.integer.min_row_shelf);
        // Assigned before getListItem, because getListItem passes folioReader into the
        // AdapterItemGrid constructor.
        folioReader = FolioReader.get(getActivity())
                .setOnHighlightListener(this)
                .setReadPositionListener(this)
                .setOnClosedListener(this);
		getListItem();
	}

	private void getListItem() {
		// Requires at least one enabled shelf: with an empty list the clamp sets page to -1 and
		// get(-1) throws.
		page = getArguments().getInt("page");

		CacheValueManager.getInstance().listShelfEnable = db.getAllShelfEnable();
		if(page >= CacheValueManager.getInstance().listShelfEnable.size())
			page = CacheValueManager.getInstance().listShelfEnable.size() - 1;
		shelf = CacheValueManager.getInstance().listShelfEnable.get(page);
		listItem = db.getListItemByShelf(shelf);

		// resize lai so hang cho giu nguyen
		if(listItem.size()/max_collum_shelf < min_row_shelf)
			max_item = min_row_shelf * max_collum_shelf;
		else 
			max_item = listItem.size()/max_collum_shelf * max_collum_shelf; 
			
		List<ModelItem> listItemTmp = new ArrayList<ModelItem>();	
		// vi tri tuy chinh trong list
		for(int i=0; i<listItem.size(); i++){
			for(int j=listItemTmp.size(); j<=listItem.get(i).getOrder(); j++){
				if(j == listItem.get(i).getOrder())
					listItemTmp.add(listItem.get(i));
				else {
					ModelItem itemTmp = new ModelItem();
					// Each blank slot gets its own index as its order, so slot positions and
					// orders stay equal across the padded list.
					itemTmp.setOrder(listItemTmp.size());
					listItemTmp.add(itemTmp);
				}
			}
		}
		
		for(int i=listItemTmp.size(); i<max_item; i++){
			ModelItem itemTmp = new ModelItem();
			itemTmp.setOrder(listItemTmp.size());
			listItemTmp.add(itemTmp);
		}
		
		listItem = listItemTmp;
		adapterItem = new AdapterItem(getActivity(), listItem, false);
		
		// de them cho dep
		if(listItem.size()/max_collum_shelf < min_row_shelf)
			adapterShelfInWidth = new AdapterShelfInWidth(getActivity(), min_row_shelf);
		else 
			adapterShelfInWidth = new AdapterShelfInWidth(getActivity(), listItem.size()/max_collum_shelf + 1);
		
		// A second query gives a fresh, unpadded list, so the grid mode never shows the blank
		// placeholders.
		listItemBase = db.getListItemByShelf(shelf);
		adapterItemGrid = new AdapterItemGrid(getActivity(), listItemBase, false, folioReader);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so root layout params from the XML are not applied against
		// the container.
		View v = inflater.inflate(R.layout.t_fragment_shelf, null);
		pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
		lvRowShelf = (ListView) v.findViewById(R.id.lv_row_shelf);
		gvItemShelf = (GridView) v.findViewById(R.id.gvShelfItem);
		rlShelfContent = (RelativeLayout) v.findViewById(R.id.rlShelfContent);
		rlLayoutShelf = (RelativeLayout) v.findViewById(R.id.rlLayoutShelf);
		rlShelfList = (RelativeLayout) v.findViewById(R.id.rlShelfList);
		gvShelfList = (GridView) v.findViewById(R.id.gvShelfList);
		rlAction = (RelativeLayout) v.findViewById(R.id.layout_action_drag);
		llMove = (LinearLayout) v.findViewById(R.id.layout_move);
		llRecycle = (LinearLayout) v.findViewById(R.id.layout_recycle);
		// Both grids start hidden; loadNextThum at the end of this method sets their visibility
		// for the active mode.
		gvItemShelf.setVisibility(View.GONE);
		gvShelfList.setVisibility(View.GONE);
		
		if(!_preferences.getBoolean("show_shelf", true)){
			rlShelfContent.setVisibility(View.VISIBLE);
			rlShelfList.setVisibility(View.GONE);
			lvRowShelf.setAdapter(adapterShelfInWidth);
			// Sizing errors are swallowed, leaving the list at its default height.
			try{ FunctionHelper.setListViewHeightBasedOnChildren(lvRowShelf); }catch(Exception e){}
			gvItemShelf.setAdapter(adapterItem);
			// Grid height is sized only when the adapter has slots; after padding it has at least
			// min_row_shelf rows whenever those settings are positive.
			if(adapterItem.getCount() > 0){
				try{ FunctionHelper.setGridViewHeightBasedOnChildren(gvItemShelf, max_collum_shelf); }catch(Exception e){}	
			}
		} else {
			rlShelfContent.setVisibility(View.GONE);
			rlShelfList.setVisibility(View.VISIBLE);
			gvShelfList.setAdapter(adapterItemGrid);
		}
		
		// Covers the whole shelf layout: it shows the action area while a drag is inside, scrolls
		// near the edges, and on drop or exit clears the drag mark, reloads, and stops both scroll
		// threads by clearing their flags.
		rlLayoutShelf.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				int action = event.getAction();
				switch (action) {
				case DragEvent.ACTION_DRAG_ENTERED:
					rlAction.setVisibility(View.VISIBLE);
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					rlAction.setVisibility(View.VISIBLE);
					// tu dong cuon khi keo gan mep duoi hoac mep tren
					if((int)event.getY() > (rlShelfContent.getHeight()-100)){
						// The flag check allows one scroller per direction; the thread posts a
						// 3-pixel smoothScrollTo to svShelf about every millisecond until leaving
						// the zone, a drop or an exit clears the flag.
						if(!isScrollBottom){
							isScrollBottom = true;
							new Thread(new Runnable() {
								@Override
								public void run() {
									while(isScrollBottom){
										try { Thread.sleep(1); } catch (InterruptedException e) {}
										svShelf.post(new Runnable() {
											@Override
											public void run() {
												svShelf.smoothScrollTo(0, svShelf.getScrollY() + 3);
											}
										});
									}
									Thread.interrupted();
								}
							}).start();
						} 
					} else {
						isScrollBottom = false;
					}
					// The top zone is the first 100 pixels; leaving either zone on a later
					// location event clears that direction's flag.
					if((int)event.getY() < 100){
						if(!isScrollTop){
							isScrollTop = true;
							new Thread(new Runnable() {
								@Override
								public void run() {
									while(isScrollTop){
										try { Thread.sleep(1); } catch (InterruptedException e) {}
										svShelf.post(new Runnable() {
											@Override
											public void run() {
												svShelf.smoothScrollTo(0, svShelf.getScrollY() - 3);
											}
										});
									}
									Thread.interrupted();
								}
							}).start();
						} 
					} else {
						isScrollTop = false;
					}
					break;
				case DragEvent.ACTION_DROP:
					if(_preferences.getBoolean("show_shelf", true))
						adapterItemGrid.clearDrag();
					else 
						adapterItem.clearDrag();
					refreshListItem();
					isScrollBottom = false;
					isScrollTop = false;
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					if(_preferences.getBoolean("show_shelf", true))
						adapterItemGrid.clearDrag();
					else 
						adapterItem.clearDrag();
					refreshListItem();
					isScrollBottom = false;
					isScrollTop = false;
					break;
				}
				// Returning true for every event, ACTION_DRAG_STARTED included, keeps this view
				// receiving the rest of the drag's events.
				return true;
			}
		});
		
		// Found after the drag listener is attached; the listener reads svShelf only during drag
		// events, which come after this method has returned.
		svShelf = (ScrollView) v.findViewById(R.id.svShelf);
		
		// A drop on the move target clears the drag mark and opens the shelf chooser, which later
		// reads positionDrag to find the item.
		llMove.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				int action = event.getAction();
				switch (action) {
				case DragEvent.ACTION_DRAG_ENTERED:
					llMove.setBackgroundColor(getActivity().getResources().getColor(R.color.cafe));
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					llMove.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
					break;
				case DragEvent.ACTION_DROP:
					if(_preferences.getBoolean("show_shelf", true))
						adapterItemGrid.clearDrag();
					else 
						adapterItem.clearDrag();
					llMove.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
					showDialogChooseShelf();
					break;
				}
				return true;
			}
		});
		
		llRecycle.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				int action = event.getAction();
				switch (action) {
				case DragEvent.ACTION_DRAG_ENTERED:
					llRecycle.setBackgroundColor(getActivity().getResources().getColor(R.color.cafe));
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					llRecycle.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
					break;
				case DragEvent.ACTION_DROP:
					llRecycle.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
					// The drag mark is cleared at drop time, while the delete itself waits for
					// confirmation.
					if(_preferences.getBoolean("show_shelf", true))
						adapterItemGrid.clearDrag();
					else 
						adapterItem.clearDrag();
					dialogConfirm = new DialogConfirm(getActivity(), "Bạn có chắc chắn muốn xóa?", "Xóa", false);
					dialogConfirm.btnYes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogConfirm.dismiss();
							// In grid mode positionDrag indexes the unpadded listItemBase through
							// adapterItemGrid, and otherwise the padded listItem through
							// adapterItem. For type "app" the item path is used as a package name
							// for the uninstall screen. startActivity returns at once, so the row
							// is deleted before the user answers that screen.
							if(_preferences.getBoolean("show_shelf", true)){
								if(adapterItemGrid.getItem(CacheValueManager.getInstance().positionDrag).getType().toLowerCase().equalsIgnoreCase("app".toLowerCase())){
									Uri packageURI = Uri.parse("package:" + adapterItemGrid.getItem(CacheValueManager.getInstance().positionDrag).getPath());     
									Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI); 
									startActivity(uninstallIntent);
									db.deleteItem(adapterItemGrid.getItem(CacheValueManager.getInstance().positionDrag), true);
								} else {
									db.deleteItem(adapterItemGrid.getItem(CacheValueManager.getInstance().positionDrag), true);
								}
							} else {
								if(adapterItem.getItem(CacheValueManager.getInstance().positionDrag).getType().toLowerCase().equalsIgnoreCase("app".toLowerCase())){
									Uri packageURI = Uri.parse("package:" + adapterItem.getItem(CacheValueManager.getInstance().positionDrag).getPath());     
									Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI); 
									startActivity(uninstallIntent);
									db.deleteItem(adapterItem.getItem(CacheValueManager.getInstance().positionDrag), true);
								} else {
									db.deleteItem(adapterItem.getItem(CacheValueManager.getInstance().positionDrag), true);
								}
							}
							// Reloads so the removed item disappears from the active grid.
							refreshListItem();
						}
					});
					dialogConfirm.show();
					break;
				}
				return true;
			}
		});
		
		// Reveals the grids and notifies the active adapter only if this fragment is the pager's
		// current page.
		loadNextThum();
		return v;
	}

	public void showDialogChooseShelf() {
		dialogChooseShelf = new DialogChooseShelf(getActivity(), false);
		dialogChooseShelf.tvTitle.setText("Chọn giá chuyển đến");
		// Removes this fragment's own shelf from the choices (the list holds every shelf, page
		// counts the enabled ones).
		for (int i = dialogChooseShelf.listShelf.size() - 1; i >= 0; i--)
			if (dialogChooseShelf.listShelf.get(i).getCode().equals(shelf.getCode())) dialogChooseShelf.listShelf.remove(i);
		
		// The adapter wraps the filtered list, so the pos received in the item click indexes that
		// same list.
		dialogChooseShelf.lvChooseShelf.setAdapter(new AdapterShelfBase(getActivity(), dialogChooseShelf.listShelf));
		dialogChooseShelf.btnAddNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dialog them gia sach
				final DialogAddSheft dialogAdd = new DialogAddSheft(getActivity());
				dialogAdd.show();
				dialogAdd.btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An empty name only shows a toast, and the dialog stays open.
						if(!dialogAdd.etAddShelf.getText().toString().equals("")){
							String shelfName = dialogAdd.etAddShelf.getText().toString();
							ModelShelf modelShelf = new ModelShelf(shelfName);
							// When insertNewShelf returns false, the shelf_name_existed toast is
							// shown and nothing is moved.
							if(db.insertNewShelf(modelShelf)){
								CacheValueManager.getInstance().listShelf = db.getAllShelf(); 
								if(_preferences.getBoolean("show_shelf", true)){
									// Takes the last entry of the reloaded shelf list as the
									// target and picks the source list that positionDrag indexes
									// in the current mode.
									db.moveItemToShelf(listItemBase.get(CacheValueManager.getInstance().positionDrag), CacheValueManager.getInstance().listShelf.get(CacheValueManager.getInstance().listShelf.size()-1));
								} else {
									db.moveItemToShelf(listItem.get(CacheValueManager.getInstance().positionDrag), CacheValueManager.getInstance().listShelf.get(CacheValueManager.getInstance().listShelf.size()-1));
								}
						        // The activity's shelf menu, cached flag and pager are refreshed
						        // before the pager jumps to its last page.
						        _activity.adapterShelfMenu.listShelf = CacheValueManager.getInstance().listShelf;
						        _activity.adapterShelfMenu.notifyDataSetChanged();
						        CacheValueManager.getInstance().changeListShelf = true;
						        _activity.refreshShelfPage();
								_activity.pager.setCurrentItem(_activity.adapterShelfPager.getCount()-1);
								dialogAdd.dismiss();
								refreshListItem();
								// This broadcast carries no shelf_code; every registered
								// FragmentShelf, this one included, refreshes on
								// "move_item_to_shelf".
								Intent intent = new Intent();
								intent.setAction("com.norvetro.classbook.app");
								intent.putExtra("action", "move_item_to_shelf");
								getActivity().sendBroadcast(intent);
								dialogChooseShelf.dismiss();
							} else{
								Toast.makeText(getActivity(), getResources().getString(R.string.shelf_name_existed), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getActivity(), "Vui lòng nhập tên giá sách", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		
		dialogChooseShelf.lvChooseShelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				if(_preferences.getBoolean("show_shelf", true)){
					db.moveItemToShelf(listItemBase.get(CacheValueManager.getInstance().positionDrag), dialogChooseShelf.listShelf.get(pos));
				} else {
					db.moveItemToShelf(listItem.get(CacheValueManager.getInstance().positionDrag), dialogChooseShelf.listShelf.get(pos));
				}
				// Reloads before broadcasting, so this fragment drops the item even though it
				// refreshes again when its own broadcast arrives.
				refreshListItem();
				Intent intent = new Intent();
				intent.setAction("com.norvetro.classbook.app");
				intent.putExtra("action", "move_item_to_shelf");
				intent.putExtra("shelf_code", dialogChooseShelf.listShelf.get(pos).getCode());
				getActivity().sendBroadcast(intent);
				dialogChooseShelf.dismiss();
			}
		});
		
		dialogChooseShelf.show();
	}

	/**
	 * Rebuilds both adapters through getListItem but attaches only the active mode's one; the
	 * other view keeps its old adapter, which the "change_view" branch detects by identity. The
	 * row backdrop and grid heights are not recomputed here. Any exception, including one from
	 * views not yet created, is dropped.
	 */
	public void refreshListItem(){
		try {
			getListItem();	
			if(!_preferences.getBoolean("show_shelf", true)){
				gvItemShelf.setAdapter(adapterItem);
			} else {
				gvShelfList.setAdapter(adapterItemGrid);
			}
		} catch (Exception e) {}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate; without it the receiver would keep a reference
		// to this fragment after destruction.
		getActivity().unregisterReceiver(receiver);
	}

	public class ShelfReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the "action" extra; unknown actions are ignored.
			if(intent.getExtras().containsKey("action")){
				if(intent.getExtras().getString("action").equals("drop")){
					// Visibility changes are posted through a Handler on the thread that runs
					// onReceive.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							rlAction.setVisibility(View.GONE);
						}
					});
				} else if(intent.getExtras().getString("action").equals("drag")){
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							rlAction.setVisibility(View.VISIBLE);
						}
					});
				} else if(intent.getExtras().getString("action").equals("move_item_to_shelf")){
					refreshListItem();
				} else if(intent.getExtras().getString("action").equals("insert_complete")){
					refreshListItem();
				} else if(intent.getExtras().getString("action").equals("onstart_shelf")){
					refreshListItem();
				} else if(intent.getExtras().getString("action").equals("change_view")){
					if(!_preferences.getBoolean("show_shelf", true)){
						rlShelfContent.setVisibility(View.VISIBLE);
						rlShelfList.setVisibility(View.GONE);
						// Views are rebuilt when the grid does not show the current adapter;
						// otherwise only visibility switches.
						if(gvItemShelf.getAdapter() != adapterItem){
							refreshListItem();
							// Sizes the backdrop at padded size divided by columns with no extra
							// row, and at least min_row_shelf rows: 16 slots in 4 columns give 4
							// rows.
							if(listItem.size()/max_collum_shelf < min_row_shelf)
								lvRowShelf.setAdapter(new AdapterShelfInWidth(getActivity(), min_row_shelf));
							else 
								lvRowShelf.setAdapter(new AdapterShelfInWidth(getActivity(), listItem.size()/max_collum_shelf));
							FunctionHelper.setListViewHeightBasedOnChildren(lvRowShelf);
							gvItemShelf.setAdapter(adapterItem);
							if(adapterItem.getCount() > 0){
								FunctionHelper.setGridViewHeightBasedOnChildren(gvItemShelf, max_collum_shelf);
							}
						}
					} else {
						rlShelfContent.setVisibility(View.GONE);
						rlShelfList.setVisibility(View.VISIBLE);
						if(gvShelfList.getAdapter() != adapterItemGrid){
							refreshListItem();
						}
					}
				} else if(intent.getExtras().getString("action").equals("download_complete")){
					// In list mode the existing adapter is notified; in grid mode a new adapter is
					// built over the same listItemBase without a database reload, so only per-item
					// state that the adapter reads itself can change.
					try {
						if(!_preferences.getBoolean("show_shelf", true)){
							adapterItem.notifyDataSetChanged();
						} else {
							adapterItemGrid = new AdapterItemGrid(getActivity(), listItemBase, false, folioReader);
							gvShelfList.setAdapter(adapterItemGrid);
						}
					} catch (Exception e) {}
				} else if(intent.getExtras().getString("action").equals("download_fail")){
					if(!_preferences.getBoolean("show_shelf", true)){
						adapterItem.notifyDataSetChanged();
					} else {
						adapterItemGrid = new AdapterItemGrid(getActivity(), listItemBase, false, folioReader);
						gvShelfList.setAdapter(adapterItemGrid);
					}
				} else if(intent.getExtras().getString("action").equals("download_stop")){
					if(!_preferences.getBoolean("show_shelf", true)){
						adapterItem.notifyDataSetChanged();
					} else {
						adapterItemGrid = new AdapterItemGrid(getActivity(), listItemBase, false, folioReader);
						gvShelfList.setAdapter(adapterItemGrid);
					}
				} else if(intent.getExtras().getString("action").equals("download_start")){
					if(!_preferences.getBoolean("show_shelf", true)){
						adapterItem.notifyDataSetChanged();
					} else {
						adapterItemGrid = new AdapterItemGrid(getActivity(), listItemBase, false, folioReader);
						gvShelfList.setAdapter(adapterItemGrid);
					}
				} else if(intent.getExtras().getString("action").equals("sort_shelf")){
					// Refreshes only when the broadcast's "code" matches this fragment's shelf, so
					// other pages ignore the sort.
					if(intent.getExtras().getString("code").equals(shelf.getCode())){
						refreshListItem();
					}
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Also called from AsyncTaskLoadThumb.onPostExecute on the UI thread, so each finished
	 * thumbnail is followed by an adapter notify. Any error is swallowed.
	 */
	public void loadNextThum() {
		pbLoading.setVisibility(View.GONE);
		try{ 
			if(!_preferences.getBoolean("show_shelf", true)){
				gvItemShelf.setVisibility(View.VISIBLE); 
				gvShelfList.setVisibility(View.GONE);
				// Notifies only the fragment whose page is on screen in the pager; other pages
				// pick up cached covers when they are next bound.
				if(((ActivityBookShelf) getActivity()).pager.getCurrentItem() == page)
					adapterItem.notifyDataSetChanged(); 
			} else {
				// gvItemShelf is shown in both modes, but in grid mode its parent rlShelfContent
				// is hidden, so only gvShelfList appears.
				gvItemShelf.setVisibility(View.VISIBLE); 
				gvShelfList.setVisibility(View.VISIBLE);
				if(((ActivityBookShelf) getActivity()).pager.getCurrentItem() == page)
					adapterItemGrid.notifyDataSetChanged(); 
			}
		} catch(Exception e){}
	}

	/**
	 * Decodes a cover for listItemBase[posThumb] off the UI thread into the shared hmItemCover map
	 * keyed by item path; paths already in the map are skipped. The Boolean result is always null
	 * and is not used.
	 */
	private class AsyncTaskLoadThumb extends AsyncTask<String, String , Boolean>{
		@Override
		protected Boolean doInBackground(String... params) {
			ModelItem item = listItemBase.get(posThumb);
            Bitmap bitmap = null;
            // Types "book", "epub" and "html", in any case, use THUMB_W by THUMB_H; every other
            // type is treated as an app.
            if(item.getType().toLowerCase().equals("book") || item.getType().toLowerCase().equals("epub")
                    || item.getType().toLowerCase().equals("html")){  //book
                if(!CacheValueManager.getInstance().hmItemCover.containsKey(item.getPath())){
                    bitmap = BitmapFactory.decodeFile("/sdcard/Classbook/"+item.getPath()+"/book_config/cover.clsbi21");
                    if(bitmap != null){
                        CacheValueManager.getInstance().hmItemCover.put(item.getPath(), Bitmap.createScaledBitmap(bitmap, THUMB_W, THUMB_H, true));
                        bitmap.recycle();
                    }
                }
            } else {  //app
                // An app gets a cover only when its package is not installed and its folder
                // exists; it is scaled to 240 by 240.
                if(!FunctionHelper.appInstalledOrNot(getActivity(), item.getPath())){
                    if(new File("/sdcard/Classbook/" + item.getPath()).exists()){
                        if(!CacheValueManager.getInstance().hmItemCover.containsKey(item.getPath())){
                            bitmap = BitmapFactory.decodeFile("/sdcard/Classbook/"+item.getPath()+"/book_config/cover.clsbi21");
                            if(bitmap != null){
                                CacheValueManager.getInstance().hmItemCover.put(item.getPath(), Bitmap.createScaledBitmap(bitmap, 240, 240, true));
                                bitmap.recycle();
                            }
                        }
                    }
                }
            }
            return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loadNextThum();
		}
	}

	/**
	 * The three listener callbacks take no action in this class.
	 */
	@Override
	public void onFolioReaderClosed() {

	}

	@Override
	public void onHighlight(HighLight highLight, HighLight.HighLightAction type) {

	}

	@Override
	public void saveReadPosition(ReadPosition position) {

	}
}
