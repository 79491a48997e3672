/*
 * Loads the user's purchase history from the server on a background task and shows it in a list,
 * reloading on pull-to-refresh. A broadcast receiver for "com.norvetro.classbook.app" redraws the
 * current list when a download starts, stops, completes or fails. Back navigation, from the button
 * or the system key, goes through FunctionHelper.backInStore instead of the default finish.
 * onDestroy cancels the latest load, closes the progress dialog and unregisters the receiver.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.artifex.util.Log;
import com.norvetro.classbook.app.adapter.AdapterHistory;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityHistory extends Activity implements CommonDefine {

	private static final String TAG = "ActivityHistory";
	private List<ModelItemPurchased> listItems;
	private AdapterHistory adapterHistory;
	private ListView lvHistory;
	private ImageView btnBack;
	private ProgressDialog pDialog;
	private Context mContext;
	private SharedPreferences _preferences;
	private RefreshReceiver receiver;
	private SwipeRefreshLayout srl;
	private AsyncTaskHistory asyncHistory;
	boolean doubleBackToExitPressedOnce = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		setContentView(R.layout.t_activity_history);
		Log.d(TAG, "devb onCreate");
		mContext = this;
		// Preferences named after the app; the stored "token" is read into the history URL.
		_preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
		receiver = new RefreshReceiver();
		// Registered before the first load, so download broadcasts can arrive while the list is
		// still empty.
		FunctionHelper.registerReceiver(this, receiver, new IntentFilter("com.norvetro.classbook.app"));
		
		initView();
		getContent();
	}

	private void initView() {
		pDialog = new ProgressDialog(mContext);
		srl = (SwipeRefreshLayout) findViewById(R.id.srl);
		lvHistory = (ListView) findViewById(R.id.lv_history);

		srl.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				Log.d(TAG, "devb refresh history");
				// Each pull starts a new task; onPreExecute stops the swipe spinner because the
				// progress dialog takes over.
				getContent();
				
			}
		});
		
		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FunctionHelper.backInStore(mContext);
			}
		});

	}

	private void getContent() {
	
		// Only the most recent task is kept in asyncHistory, and that is the one onDestroy
		// cancels.
		asyncHistory = new AsyncTaskHistory();
		asyncHistory.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		
	}

	private class AsyncTaskHistory extends
			AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			srl.setRefreshing(false);
			pDialog.setMessage("Đang tải ...");
			pDialog.show();
			// A fresh list is created on the main thread before the background fill, so each load
			// starts empty.
			listItems = new ArrayList<ModelItemPurchased>();
		}

		@Override
		protected Boolean doInBackground(String... arg0) {

			try {
				JSONParser jsonParser = new JSONParser();
				// The path carries the app version, device serial and stored token, with an empty
				// token when none is saved.
				String url = "http://app.bookshelf.example/cbs20/product/get_history_detail.json/" + FunctionHelper.getAppVersion(mContext) + "/" 
						+ FunctionHelper.getSerial() + "/" + _preferences.getString("token", "") + "/0/2000";
				Log.v("ActivityHistory", "devb get history");
				String json = jsonParser.getJSONFromUrl(url, "get", null);
				JSONObject js = new JSONObject(json);
				JSONArray jsonArray = js.getJSONArray("items");
				// Every item must have all seven keys. A missing key throws, so the task returns
				// false and the partly filled list is never bound.
				for (int i = 0; i < jsonArray.length(); i++) {

					ModelItemPurchased modelItemPurchased = new ModelItemPurchased();
					modelItemPurchased.setId(jsonArray.getJSONObject(i).getString("id"));
					modelItemPurchased.setTitle(jsonArray.getJSONObject(i).getString("product_title"));
					modelItemPurchased.setCategory(jsonArray.getJSONObject(i).getString("category_name"));
					modelItemPurchased.setCode(jsonArray.getJSONObject(i).getString("product_code"));
					modelItemPurchased.setCreator(jsonArray.getJSONObject(i).getString("creator_name"));
					modelItemPurchased.setCover(jsonArray.getJSONObject(i).getString("product_cover"));
					modelItemPurchased.setType(jsonArray.getJSONObject(i).getString("product_type"));
					listItems.add(modelItemPurchased);

				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Guarded because dismissing or showing a dialog can throw once the activity has
			// finished.
			try {
				pDialog.dismiss();
				if (result) {
					// A new adapter wraps the new list on each successful load, replacing the
					// previous one.
					adapterHistory = new AdapterHistory(mContext, listItems);
					lvHistory.setAdapter(adapterHistory);
				} else {
					new DialogReport(mContext,
							getString(R.string.err_connection),
							getString(R.string.report)).show();
				}
			} catch (Exception e) {
			}
			

		}

	}
	
	@Override
	public void onBackPressed() {
		// Does not call super, so the default finish happens only if backInStore does it.
		FunctionHelper.backInStore(mContext);
	}
	
	private void refreshAdapter() {
		try {
			// Before the first successful load adapterHistory is null; the exception is swallowed
			// and nothing is redrawn.
			adapterHistory.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "devb destroy");
		if (asyncHistory != null) {
			// cancel(true) may interrupt the running download; onPostExecute is then skipped, so
			// the dialog is closed here.
			asyncHistory.cancel(true);
		}
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		try {	
			// unregisterReceiver throws if the receiver is not registered, so the failure is
			// ignored.
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}
	
	private class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// All four download actions trigger the same redraw; other actions are ignored.
			if (intent.getExtras().containsKey("action")) {
				if (intent.getExtras().getString("action")
						.equals("download_complete")) {
					refreshAdapter();
				}else if (intent.getExtras().getString("action").equals("download_fail")) {
					refreshAdapter();
				}else if (intent.getExtras().getString("action").equals("download_start")) {
					refreshAdapter();
				}else if (intent.getExtras().getString("action").equals("download_stop")) {
					refreshAdapter();
				}
			}

		}
	}

}
