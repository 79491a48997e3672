package com.norvetro.classbook.app;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.norvetro.classbook.app.adapter.AdapterShelfMenu;
import com.norvetro.classbook.app.adapter.AdapterShelfPage;
import com.norvetro.classbook.app.component.DialogAddSheft;
import com.norvetro.classbook.app.component.DialogGCM;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.model.ModelShelf;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.SettingUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The shelf tab: a pager with one FragmentShelf page per enabled shelf, and the list of every
 * shelf (AdapterShelfMenu), shown under the header, to choose, enable, rename, set as default or
 * delete a shelf. Its receiver takes the broadcasts of the start (init_db, onstart_app, the
 * intro's choices) and of the shelves.
 */
public class ActivityBookShelf extends FragmentActivity implements CommonDefine {
	/** Own screens visible now; the device's settings come back when it falls to 0. */
	public static int COUNT_VISIBLE_ACTIVITY = 0;
	/** True between onStart and onStop; the item adapters show progress only then. */
	public static boolean ON_LIFE;
	public static String UniqueId;
	public static String serial_no;
	public static Context mContext;
	/** Shown before the reader opens, dismissed when the shelf comes back. */
	public static Dialog dialogLoading;
	/** Cleared when an own screen is opened from here, so that this stop keeps the app's settings. */
	public static boolean isSaveDeviceSetting = true;
	/** The next onStart does not save the device's settings (first start, back from the reader). */
	public boolean isOnCreat = true;
	public ViewPager pager;
	public AdapterShelfPage adapterShelfPager;
	public AdapterShelfMenu adapterShelfMenu;
	private DatabaseHelper db;
	private TextView tvShelfName;
	private LinearLayout llListShelf;
	private ListView lvListShelf;
	private ShelfHostReceiver receiver;
	private SharedPreferences _preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.t_activity_book_shelf);
		mContext = ActivityBookShelf.this;
		db = new DatabaseHelper(mContext);
		serial_no = Build.SERIAL;
		UniqueId = FunctionHelper.calcUniqueId(FunctionHelper.getAndroidID(mContext));

		dialogLoading = new ProgressDialog(mContext);
		((ProgressDialog) dialogLoading).setMessage(getString(R.string.please_wait));
		dialogLoading.setCancelable(false);

		_preferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
		// The download queue saved by the download tasks comes back after a restart.
		String queue = _preferences.getString("DOWNLOAD_DATA", "");
		if (!queue.equals("") && CacheValueManager.getInstance().listPurchasedDownload.isEmpty())
			CacheValueManager.getInstance().listPurchasedDownload = new Gson().fromJson(queue,
					new TypeToken<List<ModelItemPurchased>>() {}.getType());

		initView();
		// Fragments cached by an earlier shelf screen belong to its fragment manager.
		CacheValueManager.getInstance().hmFragmentShelf.clear();
		// Without storage the database can't open yet: init_db brings the shelves later.
		if (setupDB()) {
			initShelfMenu();
			initPager();
		}
		// kept in the setting table, whose rows the first start adds above
		SettingUtil.saveDeviceSetting(mContext);
		receiver = new ShelfHostReceiver();
		FunctionHelper.registerReceiver(mContext, receiver, new IntentFilter("com.norvetro.classbook.app"));
		// Opened from a notification (gcm_message): handled as the broadcast would be.
		if (getIntent().hasExtra("action"))
			receiver.onReceive(mContext, getIntent());
	}

	/**
	 * Adds the missing columns and, on the first start, the default shelf. False while the
	 * storage that holds the database may not be written.
	 */
	private boolean setupDB() {
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
			return false;
		db.initDB();
		ModelShelf shelf = new ModelShelf(getString(R.string.shelf_default));
		if (!db.checkTableShelfExist() && db.insertNewShelfCode(shelf, false))
			_preferences.edit().putString("default", shelf.getCode()).commit();
		return true;
	}

	private void initView() {
		tvShelfName = (TextView) findViewById(R.id.tvShelfName);
		llListShelf = (LinearLayout) findViewById(R.id.llListShelf);
		lvListShelf = (ListView) findViewById(R.id.lvListShelf);
		pager = (ViewPager) findViewById(R.id.pager);

		tvShelfName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapterShelfPager == null)
					return;
				if (llListShelf.getVisibility() == View.VISIBLE)
					hideListShelf();
				else showListShelf();
			}
		});
		findViewById(R.id.tvPurchased).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, ActivityPurchased.class));
			}
		});
		findViewById(R.id.tvAddShelf).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogAddShelf();
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setShelfName();
			}
		});
	}

	private void initShelfMenu() {
		CacheValueManager.getInstance().listShelf = db.getAllShelf();
		adapterShelfMenu = new AdapterShelfMenu(mContext, CacheValueManager.getInstance().listShelf, false);
		lvListShelf.setAdapter(adapterShelfMenu);
	}

	private void initPager() {
		CacheValueManager.getInstance().listShelfEnable = db.getAllShelfEnable();
		adapterShelfPager = new AdapterShelfPage(getSupportFragmentManager(),
				CacheValueManager.getInstance().listShelfEnable);
		pager.setAdapter(adapterShelfPager);
		setShelfName();
	}

	private void setShelfName() {
		int current = pager.getCurrentItem();
		if (current < adapterShelfPager.getCount())
			tvShelfName.setText(adapterShelfPager.listShelf.get(current).getName());
		else tvShelfName.setText("");
	}

	/**
	 * Rebuilds the pages from the enabled shelves in the database and stays on the shelf shown
	 * before, when it is still there. The shelf fragments are made again, since each keeps the
	 * page index that it was made for.
	 */
	public void refreshShelfPage() {
		CacheValueManager.getInstance().changeListShelf = false;
		String code = null;
		if (pager.getCurrentItem() < adapterShelfPager.getCount())
			code = adapterShelfPager.listShelf.get(pager.getCurrentItem()).getCode();

		pager.setAdapter(null);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (Fragment fragment : fm.getFragments())
			ft.remove(fragment);
		ft.commitNowAllowingStateLoss();
		CacheValueManager.getInstance().hmFragmentShelf.clear();

		initPager();
		for (int i = 0; i < adapterShelfPager.getCount(); i++) {
			if (adapterShelfPager.listShelf.get(i).getCode().equals(code)) {
				pager.setCurrentItem(i);
				break;
			}
		}
		setShelfName();
	}

	private void showListShelf() {
		reloadShelfMenu();
		llListShelf.setVisibility(View.VISIBLE);
	}

	private void reloadShelfMenu() {
		CacheValueManager.getInstance().listShelf = db.getAllShelf();
		adapterShelfMenu.listShelf = CacheValueManager.getInstance().listShelf;
		adapterShelfMenu.notifyDataSetChanged();
	}

	/** A new, enabled shelf; names are unique. */
	private void showDialogAddShelf() {
		final DialogAddSheft dialogAdd = new DialogAddSheft(mContext);
		dialogAdd.btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = dialogAdd.etAddShelf.getText().toString();
				if (name.equals("")) {
					Toast.makeText(mContext, "Vui lòng nhập tên giá sách", Toast.LENGTH_SHORT).show();
				} else if (db.insertNewShelf(new ModelShelf(name))) {
					dialogAdd.dismiss();
					Intent intent = new Intent();
					intent.setAction("com.norvetro.classbook.app");
					intent.putExtra("action", "add_shelf");
					intent.putExtra("value", name);
					intent.putExtra("insert", false);
					sendBroadcast(intent);
				} else {
					Toast.makeText(mContext, getString(R.string.shelf_name_existed), Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialogAdd.show();
	}

	/**
	 * Closes the shelf list; the pages are rebuilt when a shelf changed while it was open.
	 */
	private void hideListShelf() {
		hideListShelfNoRefresh();
		if (CacheValueManager.getInstance().changeListShelf)
			refreshShelfPage();
	}

	public void hideListShelfNoRefresh() {
		llListShelf.setVisibility(View.GONE);
	}

	/**
	 * Shows the page of the shelf at this position of the shelf list. A disabled shelf has no
	 * page, so nothing changes for it.
	 */
	public void changePageShelf(int position) {
		if (CacheValueManager.getInstance().changeListShelf)
			refreshShelfPage();
		String code = adapterShelfMenu.listShelf.get(position).getCode();
		for (int i = 0; i < adapterShelfPager.getCount(); i++) {
			if (adapterShelfPager.listShelf.get(i).getCode().equals(code)) {
				pager.setCurrentItem(i);
				break;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ON_LIFE = true;
		COUNT_VISIBLE_ACTIVITY++;
		if (!isOnCreat) {
			SettingUtil.saveDeviceSetting(mContext);
		} else {
			isOnCreat = false;
		}
		isSaveDeviceSetting = true;
		SettingUtil.restoreAppSetting(mContext);
		Intent intent = new Intent();
		intent.setAction("com.norvetro.classbook.app");
		intent.putExtra("action", "onstart_shelf");
		sendBroadcast(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (dialogLoading.isShowing())
			dialogLoading.dismiss();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ON_LIFE = false;
		COUNT_VISIBLE_ACTIVITY--;
		if (isSaveDeviceSetting && COUNT_VISIBLE_ACTIVITY == 0) {
			SettingUtil.restoreDeviceSetting(mContext);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		if (dialogLoading.isShowing())
			dialogLoading.dismiss();
	}

	private class ShelfHostReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			String action = extras == null ? "" : extras.getString("action", "");
			if (action.equals("init_db") || action.equals("onstart_app")) {
				if (adapterShelfPager == null && setupDB()) {
					initShelfMenu();
					initPager();
				}
				// The start is ready once the shelves show: the splash leads on from here.
				if (adapterShelfPager != null && ActivitySplash.context != null)
					((ActivitySplash) ActivitySplash.context).endSplash();
			} else if (action.equals("back_to_login") || action.equals("regis_success")) {
				// After registering, the login screen opens with the new account filled in.
				startActivity(new Intent(mContext, ActivityLogin.class).putExtra("action", extras.getString("after", "info")));
			} else if (action.equals("back_to_regis")) {
				startActivity(new Intent(mContext, ActivityRegister.class).putExtra("after", extras.getString("after", "info")));
			} else if (action.equals("action_finish")) {
				(getParent() != null ? getParent() : ActivityBookShelf.this).finish();
			} else if (action.equals("gcm_message")) {
				new DialogGCM(mContext, extras.getString("message"), extras.getString("link", "")).show();
			} else if (action.equals("open_new_book")) {
				// the reader opens over the shelf, as from a shelf item
				isOnCreat = true;
				isSaveDeviceSetting = false;
			} else if (adapterShelfPager == null) {
				return;
			} else if (action.equals("enable_shelf")) {
				db.setEnabaleShelf(adapterShelfMenu.listShelf.get(extras.getInt("pos")));
				refreshShelfPage();
			} else if (action.equals("add_shelf") || action.equals("reload_shelf")) {
				reloadShelfMenu();
				refreshShelfPage();
			}
		}
	}
}
