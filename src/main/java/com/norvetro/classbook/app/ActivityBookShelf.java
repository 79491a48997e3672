package com.norvetro.classbook.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.norvetro.classbook.app.adapter.AdapterShelfMenu;
import com.norvetro.classbook.app.adapter.AdapterShelfPage;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.SettingUtil;

/**
 * The shelf tab: a pager with one FragmentShelf page per enabled shelf, and the list of every
 * shelf (AdapterShelfMenu), shown under the header, to choose, enable, rename, set as default or
 * delete a shelf.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.t_activity_book_shelf);
		mContext = ActivityBookShelf.this;
		db = new DatabaseHelper(mContext);
		serial_no = Build.SERIAL;
		UniqueId = FunctionHelper.calcUniqueId(FunctionHelper.getAndroidID(mContext));
		SettingUtil.saveDeviceSetting(mContext);

		dialogLoading = new ProgressDialog(mContext);
		((ProgressDialog) dialogLoading).setMessage(getString(R.string.please_wait));
		dialogLoading.setCancelable(false);

		initView();
		initShelfMenu();
		// Fragments cached by an earlier shelf screen belong to its fragment manager.
		CacheValueManager.getInstance().hmFragmentShelf.clear();
		initPager();
	}

	private void initView() {
		tvShelfName = (TextView) findViewById(R.id.tvShelfName);
		llListShelf = (LinearLayout) findViewById(R.id.llListShelf);
		lvListShelf = (ListView) findViewById(R.id.lvListShelf);
		pager = (ViewPager) findViewById(R.id.pager);

		tvShelfName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (llListShelf.getVisibility() == View.VISIBLE)
					hideListShelf();
				else showListShelf();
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
		CacheValueManager.getInstance().listShelf = db.getAllShelf();
		adapterShelfMenu.listShelf = CacheValueManager.getInstance().listShelf;
		adapterShelfMenu.notifyDataSetChanged();
		llListShelf.setVisibility(View.VISIBLE);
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
		if (dialogLoading.isShowing())
			dialogLoading.dismiss();
	}
}
