/*
 * Shows the shared cart in a grid and runs checkout as a chain of background tasks: a fund check,
 * then one buy request per cart item, then adding new items and their covers to the local database
 * and default shelf, and finally queuing PDF downloads and clearing the cart. The cart is the list
 * held by the CacheValueManager singleton, so the adapter, the price total, every task and the
 * download queue all work on that same list. A broadcast receiver on the app's action string
 * resumes checkout after login and refreshes the grid when the cart changes. One ProgressDialog is
 * shared by the tasks: the fund check shows it, later tasks change its message, and the end of
 * each branch dismisses it.
 */
package com.norvetro.classbook.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.artifex.util.Log;
import com.norvetro.classbook.app.adapter.AdapterStoreItem;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.model.ModelShelf;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;
import com.norvetro.classbook.app.util.StringU;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActivityCart extends Activity implements CommonDefine{
	private static final String TAG = "ActivityCart";
	private SharedPreferences _preferences;
	private Context mContext;
	private List<ModelItemPurchased> listItems;
	private AdapterStoreItem adapterItem;
	private Toast toast;
	private GridView gvItem;
	private CartReceiver receiver;
	private RelativeLayout btnBuy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		setContentView(R.layout.t_activity_cart);
		mContext = this;
		// The preferences file is named after the app name string; an empty "token" here is
		// treated as not logged in.
		_preferences = getSharedPreferences(getString(R.string.app_name),
				MODE_PRIVATE);
		Log.d(TAG, "tiench onCreate");
		db = new DatabaseHelper(mContext);
		receiver = new CartReceiver();
		// Registered here and unregistered in onDestroy, where any exception from unregistering is
		// swallowed.
		FunctionHelper.registerReceiver(this, receiver, new IntentFilter(
				"com.norvetro.classbook.app"));
		// The adapter receives the cache's list object itself, so cart changes appear once
		// notifyDataSetChanged is called.
		listItems = CacheValueManager.getInstance().listCart;
		adapterItem = new AdapterStoreItem(mContext, listItems);
		pDialog = new ProgressDialog(mContext);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	private void initView() {
		((ImageView) findViewById(R.id.btnBack))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						actionBack();

					}
				});
		gvItem = (GridView) findViewById(R.id.gvItem);
		gvItem.setAdapter(adapterItem);
		gvItem.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				FunctionHelper.viewDetailProduct(mContext, adapterItem.getItem(
						arg2).getId());
			}
		});
		btnBuy = (RelativeLayout) findViewById(R.id.btnBuy);
		btnBuy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no token the login screen opens with after and action set to "pay_cart";
				// when login broadcasts login_success with that after value, the receiver clicks
				// this button again and checkout reaches the confirmation.
				if (_preferences.getString("token", "").equals("")) {
					Intent i = new Intent(mContext, ActivityLogin.class);
					i.putExtra("enableRegis", true);
					i.putExtra("after", "pay_cart");
					i.putExtra("action", "pay_cart");
					startActivity(i);
				} else {
					// The message shows the cart total formatted by price2str; Yes starts the fund
					// check on the thread pool executor.
					final DialogConfirm cfPay = new DialogConfirm(mContext,
							"Bạn cần phải trả "
									+ FunctionHelper.price2str(""
											+ caculatePrice())
									+ " để thanh toán giỏ hàng. Bạn có muốn thanh toán ngay không?",
							"Xác nhận", false);
					cfPay.btnYes.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							cfPay.dismiss();
							new AsyncTaskCheckFund().executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
						}
					});
					cfPay.show();
				}
			}
		});

	}

	private class AsyncTaskPay extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				JSONParser jsonParser = new JSONParser();
				// Each cart item is bought with its own GET carrying the item code and the user
				// token; the response is only logged, so this returns true unless an exception is
				// thrown.
				for (int i = 0; i < CacheValueManager.getInstance().listCart
						.size(); i++) {
					// buy each product in the cart
					String res = jsonParser
							.getJSONFromUrl(
									"http://api.shop.example/cbs20/"
											+ "product/buy_product_divide.json/"
											+ CacheValueManager.getInstance().listCart
													.get(i).getCode()
											+ "/WEB.MOBILE/"
											+ _preferences
													.getString("token", "")
											+ "/false", "get", null);
					Log.v(TAG, "tiench buy product: " + res);

				}
				return true;
			} catch (Exception e) {
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			showToast("Thanh toán thành công");
			// Asks every receiver of the app action to reload user info once payment finishes.
			Intent i = new Intent();
			i.setAction("com.norvetro.classbook.app");
			i.putExtra("action", "load_user_info");
			sendBroadcast(i);
			new AsyncTaskAddToShelf().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the message changes, because the dialog shown by the fund check is still open
			// on the success path.
			pDialog.setMessage("Đang thanh toán");
		}

	}

	private class AsyncTaskCheckFund extends AsyncTask<String, String, Boolean> {
		/**
		 * Set only when the server reports an invalid fund; it stays empty after an exception,
		 * which onPostExecute treats as a connection error.
		 */
		String errCode = "";

		@Override
		protected Boolean doInBackground(String... params) {
			JSONParser jsonParser = new JSONParser();
			try {
				// The path carries the token and then the cart total; the JSON reply must hold a
				// boolean "result" and, when that is false, a string "code".
				String res = jsonParser.getJSONFromUrl("http://api.shop.example/cbs20/"
						+ "users/check_valid_fund.json/"
						+ _preferences.getString("token", "") + "/"
						+ caculatePrice(), "get", null);
				JSONObject object = new JSONObject(res);
				boolean isValid = object.getBoolean("result");
				if (!isValid) {
					errCode = object.getString("code");
				}
				return isValid;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A true result moves on to payment, FUND_INVALID offers a top-up dialog, and an empty
			// code shows the connection error dialog.
			if (result) {
				new AsyncTaskPay().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (errCode.equals("FUND_INVALID")) {
				pDialog.dismiss();
				final DialogConfirm cfNapTien = new DialogConfirm(mContext,
						"Tài khoản của bạn không đủ. Bạn có muốn nạp thêm không?",
						getString(R.string.report), false);
				cfNapTien.btnYes.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						cfNapTien.dismiss();
						// The top-up address carries the URL-encoded username, the raw token and
						// autologin=true, and is handed to whatever app handles ACTION_VIEW.
						Uri uri = Uri.parse("http://api.shop.example/nganluong" + "?username="
								+ Uri.encode(_preferences.getString("username", ""))
								+ "&usertoken="
								+ _preferences.getString("token", "")
								+ "&autologin=true");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
				cfNapTien.show();
			} else if (errCode.equals("")) {
				pDialog.dismiss();
				new DialogReport(mContext,
						getString(R.string.err_connection), "Thông báo").show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog.setMessage("Kiểm tra tài khoản");
			pDialog.show();
		}

	}

	@Override
	public void onBackPressed() {
		actionBack();
	}

	private void actionBack() {
		// Both the back key and the back image go through backInStore instead of finishing this
		// activity.
		FunctionHelper.backInStore(mContext);
	}

	private class CartReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the "action" extra: login_success with after "pay_cart" replays the
			// buy button, action_cart reloads the grid from the cache, and back_to_shelf is
			// ignored here.
			if (intent.getExtras().containsKey("action")) {
				if (intent.getExtras().getString("action")
						.equals("login_success")) {
					if (intent.getExtras().containsKey("after")
							&& intent.getExtras().getString("after")
									.equals("pay_cart")) {
						btnBuy.performClick();
					}
				} else if (intent.getExtras().getString("action")
						.equals("back_to_shelf")) {
					// nothing to do here
				} else if (intent.getExtras().getString("action")
						.equals("action_cart")) {
					// The list is set again from the cache before refreshing, because
					// startDownload broadcasts action_cart right after clearing the cart.
					adapterItem.setListItem(CacheValueManager.getInstance().listCart);
					adapterItem.notifyDataSetChanged();
				}
			}

		}

	}

	/**
	 * Sums each item's price string parsed as an int; prices "20000" and "15000" give 35000, an
	 * empty cart gives 0, and a non-numeric price throws NumberFormatException on the calling
	 * thread.
	 */
	private int caculatePrice() {
		int total = 0;
		for (int i = 0; i < CacheValueManager.getInstance().listCart.size(); i++) {
			total += Integer
					.parseInt(CacheValueManager.getInstance().listCart.get(i).getProduct_price());
		}
		return total;
	}

	private class AsyncTaskAddToShelf extends
			AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The default shelf name, upper-cased and made URL-friendly, is stored in the
				// field so that startDownload files each queued item under it.
				shelfCode = StringU.toUrlFriendly(getString(
						R.string.shelf_default).toUpperCase());
				for (int i = 0; i < CacheValueManager.getInstance().listCart.size(); i++) {
					ModelItemPurchased item = CacheValueManager.getInstance().listCart
							.get(i);
					// Items already in the database are skipped entirely, cover included; new ones
					// get has_media and buy_media set to 0 before insertion.
					if (!db.checkItemInDB(item.getCode())) {
						item.setHas_media(0);
						item.setBuy_media(0);
						db.addNewItem(
								FunctionHelper.convertPurchasedToItem(item),
								shelfCode, mContext);
						// download cover
						try {
							// The cover is saved as
							// /sdcard/Classbook/<code>/book_config/cover.clsbi21 and only fetched
							// when that file is missing; any failure is swallowed so the loop goes
							// on with the next item.
							File fdir = new File("/sdcard/Classbook/"
									+ item.getCode() + "//book_config/");
							File fileName = new File(fdir + "/"
									+ "cover.clsbi21");
							boolean isExits = fileName.exists();
							if (!isExits) {
								URL url = new URL(item.getCover());
								HttpURLConnection con = (HttpURLConnection) url
										.openConnection();
								InputStream input = null;
								FileOutputStream fOut = null;
								try {
								con.connect();
								input = con
										.getInputStream();

								if (!fileName.exists()) {
									try {
										// Parent directories are created first so that
										// createNewFile and the output stream can open the path.
										new File(fileName.getParent())
												.mkdirs();
										fileName.createNewFile();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								fOut = new FileOutputStream(
										fileName);

								// If decoding returns null, compress throws and the outer catch
								// skips this cover.
								Bitmap b = BitmapFactory.decodeStream(input);
								b.compress(Bitmap.CompressFormat.PNG, 100, fOut);

								fOut.flush();
								fOut.close();
								b.recycle();
								} finally {
									// Runs on every path; the streams are closed quietly even
									// after the explicit close above, and the connection is always
									// disconnected.
									FunctionHelper.closeQuietly(fOut);
									FunctionHelper.closeQuietly(input);
									con.disconnect();
								}
							}
						} catch (Exception e) {

						}
					}
				}
				// The add_shelf broadcast, with insert set to false, goes out only when
				// insertNewShelf returns true.
				if (db.insertNewShelf(new ModelShelf(getString(R.string.shelf_default)))) {
					Intent i = new Intent();
					i.setAction("com.norvetro.classbook.app");
					i.putExtra("action", "add_shelf");
					i.putExtra("value", getString(R.string.shelf_default));
					i.putExtra("insert", false);
					mContext.sendBroadcast(i);
				}

				return true;
			} catch (Exception e) {
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			// startDownload runs on the main thread whatever doInBackground returned.
			startDownload();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog.setMessage("Lấy thông tin sản phẩm");
			pDialog.show();
		}

	}

	private void startDownload() {
		String shelf = shelfCode;
		int count = 0;
		// Queue size taken before adding anything; if it was 0, the download run is started
		// further down.
		int old = CacheValueManager.getInstance().listPurchasedDownload.size();
		List<ModelItemPurchased> temp = new ArrayList<ModelItemPurchased>();
		for (int i = 0; i < CacheValueManager.getInstance().listCart.size(); i++) {
			ModelItemPurchased item = CacheValueManager.getInstance().listCart
					.get(i);
			// Clears downMedia on each cart item while copying it into a separate list.
			item.downMedia = false;
			temp.add(item);
		}
		for (int i = 0; i < temp.size(); i++) {
			ModelItemPurchased item = temp.get(i);
			File temp_file = new File("/sdcard/Classbook/" + item.getCode()
					+ "/" + item.getCode() + ".pdf");
			// Only items whose PDF at /sdcard/Classbook/<code>/<code>.pdf is missing are queued,
			// each with its shelf, check and pause flags and zero totals under the _pdf and _zip
			// keys; two items with one PDF present give count 1.
			if (!temp_file.exists()) {
				count++;
				CacheValueManager.getInstance().hmDownloadItem.put(item.getCode(), shelf);
				CacheValueManager.getInstance().hmDownloadCheck.put(item.getCode(), true);
				CacheValueManager.getInstance().hmDownloadPause.put(item.getCode(), true);
				CacheValueManager.getInstance().listPurchasedDownload.add(item);
				CacheValueManager.getInstance().hmDownloadTotal.put(item.getCode() + "_pdf", 0);
				CacheValueManager.getInstance().hmDownloadTotal.put(item.getCode() + "_zip", 0);
			}
		}
		// tell the user whether any book still has to be downloaded
		if (count == 0) {
			showToast("Bộ sách đã sẵn sàng để sử dụng");
		} else {
			showToast("Bắt đầu tải");
			// The screen leaves for the store only when at least one item was queued.
			actionBack();
		}
		// start the download queue if it was idle
		if (old == 0) {
			FunctionHelper.continueDownload(mContext, false);
		}
		// Clearing the cart leaves the queued items reachable, because listPurchasedDownload holds
		// the same objects.
		CacheValueManager.getInstance().listCart.clear();
		// refresh cart and download list
		Intent i = new Intent();
		i.setAction("com.norvetro.classbook.app");
		i.putExtra("action", "action_cart");
		mContext.sendBroadcast(i);
	}

	private DatabaseHelper db;
	private ProgressDialog pDialog;
	/**
	 * Written by the shelf task on a background thread and read by startDownload on the main
	 * thread after that task's onPostExecute.
	 */
	String shelfCode = "";

	private void showToast(String message) {
		// Cancelling the previous toast lets a new message replace it instead of waiting behind
		// it.
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
		toast.show();
	}
}
