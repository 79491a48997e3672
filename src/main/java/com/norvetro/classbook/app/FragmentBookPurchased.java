/*
 * Shows the signed-in user's purchased products as a scrolling column of LayoutPurchased rows
 * built from a JSON purchase history fetched from the server. reloadFragment starts
 * AsyntaskGetProduce, which parses items off the UI thread. Its onPostExecute either rebuilds the
 * column from scratch on the first load or, on later loads, prepends rows for product codes
 * missing from listCache. A failed fetch runs AsyntaskLogin, which stores a fresh token and
 * fetches again. Rows appear ten at a time as the ScrollView reaches its bottom, and a broadcast
 * receiver registered in onCreate redraws rows by product code as download events arrive.
 */
package com.norvetro.classbook.app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.norvetro.classbook.app.adapter.AdapterLayoutPurchased;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.component.LayoutPurchased;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page size PURCHASED_PER_PAGE used in the history request comes through the implemented
 * CommonDefine interface; of the XListView callbacks, only onLoadMore does any work.
 */
public class FragmentBookPurchased extends Fragment implements XListView.IXListViewListener, CommonDefine {
	private final String TAG = "FragmentBookPurchased";
	/**
	 * Batch size for appending rows; with 25 items the first batch lays out items 0-9, the next
	 * 10-19 and the last 20-24.
	 */
	private final int ITEM_PER_LOAD = 10;
	public int positionCover = 0;
	/**
	 * Count of rows already added to llListPurchased, which is also the index of the next item to
	 * lay out; rows prepended for new items increase it too.
	 */
	private int positionLayout = 0;
	private AdapterLayoutPurchased adapterLayout;
	private ListView lvPurchased;
	private SharedPreferences _preferences;
	private TextView tvMore, tvLinkCBM;
	private RelativeLayout rlNoProduct, rlMore;
	private ProgressDialog pDialog;
	private int perLoad = 1;
	/**
	 * Sent as the offset segment of the history request; setViewAfterGet resets it to 0.
	 */
	private int currentLenght = 0;
	/**
	 * isFirstLoad selects a full rebuild over a merge in AsyntaskGetProduce.onPostExecute and is
	 * cleared after the first successful fetch.
	 */
	private boolean isLoadMore = false, isFirstLoad = true;
	private LinearLayout llListPurchased, llScroll;
	private ScrollView svListPurchased;
	/**
	 * Gate for scroll-triggered loading. It is cleared right after the posted click and set back
	 * one second later by the click handler, so one arrival at the bottom yields one batch.
	 */
	private boolean enableLoadMore = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "hoangld oncreat fragment book purchased");
		receiver = new PurchasedReceiver();
		// Registered before any view exists and unregistered in onDestroy, so broadcasts can
		// arrive while listLayoutPurchased is still empty; the lists below are created here so the
		// receiver and tasks never find them null.
		FunctionHelper.registerReceiver(getActivity(), receiver, new IntentFilter("com.norvetro.classbook.app"));
		db = new DatabaseHelper(getActivity());
		listPurchased = new ArrayList<ModelItemPurchased>();
		listLayoutPurchased = new ArrayList<LayoutPurchased>();
		listCache = new ArrayList<ModelItemPurchased>();
		// Preferences file named after the app name; it holds the token, login type and
		// credentials that both network tasks read.
		_preferences = getActivity().getSharedPreferences(
				getActivity().getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v(TAG, "hoangld onCreatView");
		View rootView = inflater.inflate(R.layout.t_fragment_purchased, null);
		lvPurchased = (ListView) rootView.findViewById(R.id.lvPurchased);
		llListPurchased = (LinearLayout) rootView.findViewById(R.id.llListPurchased);
		svListPurchased = (ScrollView) rootView.findViewById(R.id.svListPurchased);
		llScroll = (LinearLayout) rootView.findViewById(R.id.llScroll);
		rlMore = (RelativeLayout) rootView.findViewById(R.id.rlMore);
		// The more panel stays hidden, and tvMore serves as the target of performClick from the
		// scroll listener.
		rlMore.setVisibility(View.GONE);
		tvMore = (TextView) rootView.findViewById(R.id.tvMore);
		SpannableString content = new SpannableString("Xem thêm");
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		tvMore.setText(content);
		tvMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "hoangld click more");
				rlMore.setVisibility(View.GONE);

				try {
					// add the next page of items
					int endPosition = positionLayout + ITEM_PER_LOAD;
					for (int i = positionLayout; i < endPosition
							&& i < listPurchased.size(); i++) {
						positionLayout++;
						ModelItemPurchased purchased = listPurchased.get(i);
						LayoutPurchased layPurchased = new LayoutPurchased(getActivity(), purchased);
						listLayoutPurchased.add(layPurchased);
						llListPurchased.addView(layPurchased);
					}
					// Waits one second before dismissing the dialog and reopening the gate, giving
					// the new rows time to lay out so the scroll position no longer sits at the
					// bottom.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							pDialog.dismiss();
							enableLoadMore = true;
						}
					}, 1000);
				} catch (Exception ex) {
				}
			}
		});
		rlNoProduct = (RelativeLayout) rootView.findViewById(R.id.rlNoProduct);
		tvLinkCBM = (TextView) rootView.findViewById(R.id.tvLinkCBM);
		tvLinkCBM.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FunctionHelper.backInStore(getActivity());
			}
		});
		// The first fetch starts here, and its onPreExecute creates pDialog, which the scroll and
		// click handlers later use.
		reloadFragment();

		// load more items when the scroll view reaches its bottom
		svListPurchased.getViewTreeObserver().addOnScrollChangedListener(
				new ViewTreeObserver.OnScrollChangedListener() {

					@Override
					public void onScrollChanged() {
						int scrollY = svListPurchased.getScrollY();
						// Largest possible scroll offset: content height minus viewport height;
						// with content 3000 px and viewport 1200 px the limit is 1800, and loading
						// triggers once scrollY passes 1790.
						int limitScroll = llScroll.getHeight() - svListPurchased.getHeight();
						// A scroll offset of 0 is ignored, so a list too short to scroll does not
						// trigger loading at rest.
						if (scrollY != 0) {
							if (enableLoadMore) {
								if (scrollY > limitScroll - 10) {
									// Loads only while at least two items lie beyond the shown
									// rows; with 25 items and 20 rows shown, 20 < 24 passes.
									if (positionLayout < listPurchased.size() - 1) {
										pDialog.setMessage("Đang tải thêm ...");
										pDialog.show();
										// The click is posted 100 ms later so the progress dialog
										// can appear before row building blocks the main thread.
										new Handler().postDelayed(new Runnable() {
											
											@Override
											public void run() {
												tvMore.performClick();
												enableLoadMore = false;
											}
										}, 100);
										
									}

								}
							}
						}
					}
				});
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate and runs before super.onDestroy while
		// getActivity still returns the host.
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void reloadFragment() {
		Log.v(TAG, "hoangld reload ");
		// Uses the thread-pool executor so the fetch is not queued behind other AsyncTasks on the
		// default serial executor.
		new AsyntaskGetProduce().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Ignores intents without an action extra, and all intents while ActivityPurchased.ON_LIFE is
	 * false. For each download event it redraws every row whose item code matches; only
	 * download_complete also marks the item as present, and reload_store fetches the list again.
	 */
	private class PurchasedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getExtras().containsKey("action") && ActivityPurchased.ON_LIFE) {
				if (intent.getExtras().getString("action").equals("download_complete")) {
					String strCode = intent.getExtras().getString("code");
					Log.v(TAG, "hoangld complete: " + strCode);
					for (int ii = 0; ii < listLayoutPurchased.size(); ii++) {
						// The loop continues after a match, so duplicate codes all get redrawn.
						if (listLayoutPurchased.get(ii).purchased.getCode().equals(strCode)) {
							listLayoutPurchased.get(ii).purchased.isExist = true;
							listLayoutPurchased.get(ii).setView();
						}
					}
				} else if (intent.getExtras().getString("action").equals("download_fail")) {
					String strCode = intent.getExtras().getString("code");
					for (int ii = 0; ii < listLayoutPurchased.size(); ii++) {
						if (listLayoutPurchased.get(ii).purchased.getCode().equals(strCode)) {
							listLayoutPurchased.get(ii).setView();
						}
					}
				} else if (intent.getExtras().getString("action").equals("download_stop")) {
					String strCode = intent.getExtras().getString("code");
					for (int ii = 0; ii < listLayoutPurchased.size(); ii++) {
						if (listLayoutPurchased.get(ii).purchased.getCode().equals(strCode)) {
							listLayoutPurchased.get(ii).setView();
						}
					}
				} else if (intent.getExtras().getString("action").equals("extracting")) {
					String strCode = intent.getExtras().getString("code");
					for (int ii = 0; ii < listLayoutPurchased.size(); ii++) {
						if (listLayoutPurchased.get(ii).purchased.getCode().equals(strCode)) {
							listLayoutPurchased.get(ii).setView();
						}
					}
				} else if (intent.getExtras().getString("action").equals("download_start")) {
					String strCode = intent.getExtras().getString("code");
					for (int ii = 0; ii < listLayoutPurchased.size(); ii++) {
						if (listLayoutPurchased.get(ii).purchased.getCode().equals(strCode)) {
							listLayoutPurchased.get(ii).setView();
						}
					}
				} else if (intent.getExtras().getString("action").equals("insert_complete")) {
					String strCode = intent.getExtras().getString("code");
					for (int ii = 0; ii < listLayoutPurchased.size(); ii++) {
						if (listLayoutPurchased.get(ii).purchased.getCode().equals(strCode)) {
							listLayoutPurchased.get(ii).setView();
						}
					}
				} else if (intent.getExtras().getString("action").equals("reload_store")) {
					reloadFragment();
				}
			}
		}
	}

	/**
	 * Full rebuild: clears the container, resets the paging counters, replaces the row list and
	 * lays out the first batch. An empty result shows the no-product panel instead.
	 */
	private void setViewAfterGet() {
		try {
			rlMore.setVisibility(View.GONE);
			llListPurchased.removeAllViews();
			// A new list replaces the old one, so rows removed above no longer receive redraws
			// from the receiver.
			listLayoutPurchased = new ArrayList<LayoutPurchased>();
			positionLayout = 0;
			perLoad = 1;
			positionCover = 0;
			currentLenght = 0;
			if (listPurchased.size() > 0) {

				rlNoProduct.setVisibility(View.GONE);

				// positionLayout was just reset, so this lays out items 0 through min(10, size) -
				// 1.
				for (int ii = positionLayout; ii < ITEM_PER_LOAD && ii < listPurchased.size(); ii++) {
					positionLayout++;
					ModelItemPurchased purchased = listPurchased.get(ii);
					LayoutPurchased layPurchased = new LayoutPurchased(getActivity(), purchased);
					listLayoutPurchased.add(layPurchased);
					llListPurchased.addView(layPurchased);
				}
			}
			else
				rlNoProduct.setVisibility(View.VISIBLE);
		} catch (Exception ex) {

		}
	}

	private class AsyntaskGetProduce extends AsyncTask<String, String, Boolean> {

		/**
		 * Each task fills its own list, which reaches listPurchased only on success, so a failed
		 * fetch keeps the shown data.
		 */
		List<ModelItemPurchased> listTemp = new ArrayList<ModelItemPurchased>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created only on the first load, so pDialog stays null until the first
			// fetch starts.
			if (isFirstLoad) {
				try {
					pDialog = new ProgressDialog(getActivity());
					pDialog.setMessage("Đang lấy thông tin sản phẩm ...");
					pDialog.setIndeterminate(false);
					pDialog.setCancelable(true);
					pDialog.show();
				} catch (Exception ex) {

				}
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			JSONParser jsonParser = new JSONParser();
			try {
				String temp = "http://app.library.example/cbs20/product/get_product_history.json/"
						+ FunctionHelper.getAppVersion(getActivity()) + "/"
						+ FunctionHelper.getSerial() + "/"
						+ _preferences.getString("token", "") + "/" + currentLenght + "/" + PURCHASED_PER_PAGE;
				Log.v("URL GET PRODUCE", "product/get_product_history.json offset " + currentLenght);
				String jsonStr = jsonParser.getJSONFromUrl(temp, "get", null);
				Log.i("JSON Produce", jsonStr);
				JSONObject jsonObj = new JSONObject(jsonStr);

				if (jsonObj.has("total_pages")) {
					// The page count is kept in the CacheValueManager singleton.
					CacheValueManager.getInstance().numberPagerBook = jsonObj.getInt("total_pages");
				}

				// device_support applies to every item in the response: support defaults to true
				// when the key is absent, and any value other than mobile marks all items
				// unsupported.
				String deviceSupport = "mobile";
				boolean mobileSupport = true;
				if (jsonObj.has("device_support")) {
					deviceSupport = jsonObj.getString("device_support");
					if (deviceSupport.equals("mobile")) mobileSupport = true;
					else mobileSupport = false;
				}

				// A response without products throws here and the task returns false.
				JSONArray jsonArray = jsonObj.getJSONArray("products");
				for (int ii = 0; ii < jsonArray.length(); ii++) {
					JSONObject jsonItem = jsonArray.getJSONObject(ii);
					ModelItemPurchased item = new ModelItemPurchased();
					item.supportMobile = mobileSupport;
					item.setId(jsonItem.getString("id"));
					item.setCode(jsonItem.getString("product_code"));
					item.setTitle(jsonItem.getString("product_title"));
					String typeTemp = jsonItem.getString("category_type");
					// category_type is lower-cased and trimmed, so " EPUB " becomes epub; any
					// value other than book, epub or html becomes app.
					if (typeTemp.toLowerCase().trim().equals("book")) {
						item.setType("book");
					} else if (typeTemp.toLowerCase().trim().equals("epub")) {
						item.setType("epub");
					} else if (typeTemp.toLowerCase().trim().equals("html")) {
						item.setType("html");
					} else
						item.setType("app");
					item.setCover(jsonItem.getString("product_cover"));
					item.setCreator(jsonItem.getString("creator_name"));
					item.setBuyTime(jsonItem.getString("buy_time"));
					item.setCategory(jsonItem.getString("category_name"));
					item.setPublisher(jsonItem.getString("publisher_name"));
					item.setVersion(jsonItem.getString("version"));
					item.setDescription(jsonItem.getString("product_description"));
					// Each flag is set to 1 or 0 only when its key is present; an absent key
					// leaves the model's setter uncalled.
					if (jsonItem.has("buy_media")) {
						if (jsonItem.getBoolean("buy_media")) {
							item.setBuy_media(1);
						} else
							item.setBuy_media(0);
					}
					if (jsonItem.has("has_media")) {
						if (jsonItem.getBoolean("has_media")) {
							item.setHas_media(1);
						} else
							item.setHas_media(0);
					}
					if (jsonItem.has("buy_quiz")) {
						if (jsonItem.getBoolean("buy_quiz")) {
							item.setBuy_quiz(1);
						} else
							item.setBuy_quiz(0);
					}
					if (jsonItem.has("has_quiz")) {
						if (jsonItem.getBoolean("has_quiz")) {
							item.setHas_quiz(1);
						} else
							item.setHas_quiz(0);
					}
					if (jsonItem.has("media_price")) {
						item.setPrice_media(jsonItem.getInt("media_price"));
						// A zero price counts as bought: media_price 0 sets buy_media to 1 even
						// when buy_media was false.
						if (item.getPrice_media() == 0)
							item.setBuy_media(1);
					}
					if (jsonItem.has("quiz_price")) {
						item.setPrice_quiz(jsonItem.getInt("quiz_price"));
						if (item.getPrice_quiz() == 0)
							item.setBuy_quiz(1);
					}
					if (jsonItem.has("product_size")) {
						item.setProductSize(Long.parseLong(jsonItem.getString("product_size")));
					}
					// Exercises are looked up in the database. Other types count as present when a
					// PDF named after the code exists in a folder of the same name on external
					// storage.
					if (typeTemp.toLowerCase().equals("exercise")) {
						item.isExist = db.checkItemInDB(item.getCode());
					} else {
						item.isExist = new File("/sdcard/Classbook/" + item.getCode() + "/"
								+ item.getCode() + ".pdf").exists();
					}
					if (item.isExist)
						item.isNewVersion = db.checkNewVersion(item);
					listTemp.add(item);
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Clears the shared scroll-load flag before anything else, on success and on failure.
			CacheValueManager.getInstance().isScollLoad = false;
			try {
				// The dialog is dismissed after half a second on every completion, whether or not
				// this fetch showed it.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						pDialog.dismiss();
					}
				}, 500);
			} catch (Exception ex) {

			}
			try {
				if (result) {
					listPurchased = listTemp;
					if (isFirstLoad) {
						setViewAfterGet();
					} else {
						// Merge path: for each fetched item whose code was in the previous list,
						// the row at the same index gets the new model and refreshes its status;
						// any other item gets a new row at the top. The toast and reload_shelf
						// broadcast happen once per fetch through isAdd.
						boolean isAdd = false;
						for (int ii = 0; ii < listPurchased.size(); ii++) {
							boolean checkListCache = checkItemInList(listPurchased.get(ii),
									listCache);
							if (checkListCache) {
								listLayoutPurchased.get(ii).purchased = listPurchased.get(ii);
								listLayoutPurchased.get(ii).setStatusAddition();
							} else {
								Log.v(TAG, "hoangld change");
								if (!isAdd) {
									Toast.makeText(getActivity(),
											"Có ấn phẩm mới trong kho của bạn", Toast.LENGTH_LONG)
											.show();
									Intent intent = new Intent();
									intent.setAction("com.norvetro.classbook.app");
									intent.putExtra("action", "reload_shelf");
									getActivity().sendBroadcast(intent);
								}
								isAdd = true;
								rlNoProduct.setVisibility(View.GONE);
								ModelItemPurchased purchased = listPurchased.get(ii);
								LayoutPurchased layPurchased = new LayoutPurchased(
										getActivity(), purchased);
								listLayoutPurchased.add(0, layPurchased);
								llListPurchased.addView(layPurchased, 0);
								// Prepending shifts every row down, so the laid-out count grows by
								// one to keep later batches from repeating items.
								positionLayout++;
							}
						}
					}
					// The fetched list becomes the baseline for the next merge; both fields now
					// refer to the same list.
					listCache = listPurchased;
					isFirstLoad = false;
					Intent intent = new Intent();
					intent.setAction("com.norvetro.classbook.app");
					// Asks listeners to refresh user info after each successful fetch.
					intent.putExtra("action", "load_user_info");
					getActivity().sendBroadcast(intent);
				}
				else {
					// A failed fetch retries through login, which fetches again only if a token is
					// obtained.
					new AsyntaskLogin()
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} catch (Exception ex) {

			}
		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		Log.d(TAG, "LOAD MORE");
		isLoadMore = true;
		new AsyntaskGetProduce()
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Adds rows one task at a time in a chain. Each task builds the row for positionLayout, and
	 * onPostExecute appends it, then advances and starts the next task while below perLoad *
	 * ITEM_PER_LOAD - 1 and before the last item. With perLoad 1 and 30 items this adds rows 0-9
	 * and stops with positionLayout at 9.
	 */
	private class AsynctaskAddView extends AsyncTask<String, String, String> {
		private LayoutPurchased layPurchased;
		private ModelItemPurchased purchased;

		@Override
		protected String doInBackground(String... params) {
			// Returns early once the fragment is detached, since row construction needs a Context.
			if (getActivity() == null)
				return null;
			purchased = listPurchased.get(positionLayout);
			long timeStart = System.currentTimeMillis();
			layPurchased = new LayoutPurchased(getActivity(), purchased);
			long test1 = System.currentTimeMillis();
			Log.d(TAG, "sonpt addlayout " + (test1 - timeStart));
			long test2 = System.currentTimeMillis();
			listLayoutPurchased.add(layPurchased);
			long test3 = System.currentTimeMillis();
			Log.d(TAG, "sonpt addlayout 2 " + (test3 - test2));
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			llListPurchased.addView(layPurchased);
			if (positionLayout < perLoad * ITEM_PER_LOAD - 1) {
				if (positionLayout < listPurchased.size() - 1) {
					positionLayout++;
					new AsynctaskAddView()
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	}

	/**
	 * Chooses the endpoint from login_type: normal posts the stored username and password, while
	 * facebook and google send the stored provider token as a query parameter. Any other type
	 * leaves the response empty and the task returns false.
	 */
	private class AsyntaskLogin extends AsyncTask<String, String, Boolean> {

		private String err = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			JSONParser jsonParser = new JSONParser();
			boolean mailType = false;
			try {
				String jsonStr = "";
				String URL = "";
				String methodRequest = "";
				String loginType = _preferences.getString("login_type", "normal");
				if (loginType.equals("normal")) {
					methodRequest = "post";
					URL = "http://app.library.example/cbs/users/authentication.json";
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("username", _preferences.getString(
							"username", "")));
					nameValuePairs.add(new BasicNameValuePair("password", _preferences.getString(
							"password", "")));
					jsonStr = jsonParser.getJSONFromUrl(URL, methodRequest, nameValuePairs);
				} else if (loginType.equals("facebook")) {
					methodRequest = "get";
					URL = "http://app.library.example/cbs20/users/authentication_fb.json?access_token="+_preferences.getString("facebook_token", "");
					jsonStr = jsonParser.getJSONFromUrl(URL, methodRequest,null);
				} else if (loginType.equals("google")) {
					methodRequest = "get";
					URL = "http://app.library.example/cbs20/users/authentication_gg.json?access_token="+_preferences.getString("google_token", "");
					jsonStr = jsonParser.getJSONFromUrl(URL, methodRequest,null);
				}

				Log.d("BOOKSHELF", "JSON Login "+loginType);
				// An empty or null response is turned into a JSONException so that it takes the
				// same false path as a parse error.
				if (jsonStr != null && jsonStr.length() != 0) {
					JSONObject jsonObject = new JSONObject(jsonStr);
					// The text is scanned case-insensitively for token, but getString reads the
					// exact key token; a mismatch throws and the task returns false.
					if (jsonStr.toLowerCase().contains("token")) {
						// commit writes synchronously, so the fetch started in onPostExecute reads
						// the new token.
						_preferences.edit()
								.putString("token", jsonObject.getString("token"))
								.commit();

						mailType = true;
					}
				} else {
					throw new JSONException("Can not connect to server!");
				}

			} catch (JSONException e) {
				Log.d("BOOKSHELF", "JSON Error: " + e.getMessage());
			}
			return mailType;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// Success fetches the product list again; failure shows a connection dialog whose
				// OK button closes the activity if nothing has been loaded yet.
				if (result) {
					new AsyntaskGetProduce()
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					final DialogReport errDialog = new DialogReport(getActivity(),
							"Không thể kết nối đến máy chủ", "Mất kết nối");
					errDialog.btnOK.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							errDialog.dismiss();
							if (listPurchased.size() == 0)
								getActivity().finish();
						}
					});
					errDialog.show();
				}
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Linear scan comparing product codes, continuing past the first match; with [A, B] as the
	 * list, item B returns true and item C returns false.
	 */
	private boolean checkItemInList(ModelItemPurchased item,
			List<ModelItemPurchased> listRespone) {
		boolean isAdded = false;
		for (int ii = 0; ii < listRespone.size(); ii++) {
			if (item.getCode().equals(listRespone.get(ii).getCode()))
				isAdded = true;
		}
		return isAdded;
	}

	/**
	 * These fields are declared last but set in onCreate before any view or task uses them.
	 */
	private PurchasedReceiver receiver;
	private DatabaseHelper db;
	private List<ModelItemPurchased> listPurchased, listCache;
	private List<LayoutPurchased> listLayoutPurchased;
}
