/*
 * Shows the user's purchased items in a ViewPager of pages built by AdapterPurchasedPage, plus a
 * search panel. The search panel posts the typed keyword and the stored token to a server. The
 * JSON reply is parsed into ModelItemPurchased objects on a background thread, and one
 * LayoutPurchased row is added per result. Lifecycle callbacks share a visible-activity counter
 * with ActivityBookShelf to decide when device settings are saved and restored. Broadcast intents
 * tell the page fragments to reload the store or switch page.
 */
package com.norvetro.classbook.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.norvetro.classbook.app.adapter.AdapterPurchasedPage;
import com.norvetro.classbook.app.component.LayoutPurchased;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.CommonUtil;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;
import com.norvetro.classbook.app.util.SettingUtil;
import com.norvetro.classbook.app.util.StringU;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPurchased extends FragmentActivity implements CommonDefine {
	private final static String TAG = "ActivityPurchased";
	/**
	 * Static, so it holds whichever instance ran onCreate last; the search task builds its
	 * progress dialog from it.
	 */
	public static Context context;
	public DatabaseHelper db;
	private ImageView btnBack, btnSearch;
	/**
	 * When isLoadAgain is true, onStart broadcasts a reload and closes the search panel; setting
	 * it to false skips exactly one reload, after which onStart sets it back to true. ON_LIFE is
	 * true only between onStart and onStop.
	 */
	public static boolean isLoadAgain = true, ON_LIFE;
	// ---- List Items
	private List<ModelItemPurchased> listSearch;
	/**
	 * Collects every row created by searches; rows are appended here as they are added to
	 * llListPurchased.
	 */
	private List<LayoutPurchased> listLayoutPurchased;
	// ---- Views
	private LinearLayout llListPurchased;
	private RelativeLayout rlSearch;
	private RelativeLayout rlNoProduct;
	private EditText etSearch;
	private ProgressDialog pDialog;
	private ProgressDialog exitDialog;
	/**
	 * isSearching is true while the search panel is open and decides what the search button and
	 * back key do.
	 */
	private boolean isSearching = false;
	/**
	 * Set to false while a search task runs, so repeated Enter presses start only one request;
	 * onPostExecute sets it back.
	 */
	private boolean clickSearchable = true;
	/**
	 * Makes the first onStart skip saving device settings; later starts save them.
	 */
	private boolean isOnCreat = true;
	private SharedPreferences _preferences;
	private TextView tvHeader;
	/**
	 * Counts result rows added since the last reset; a new search and closeSearchForm both set it
	 * back to 0.
	 */
	private int positionLayout = 0;
	private ViewPager mPager;
	private AdapterPurchasedPage adapterPurchasedPage = null;
	/**
	 * Passed to the page adapter; nothing in this class changes it from "book".
	 */
	private String current_type = "book";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = ActivityPurchased.this;
		// Preferences named after the app name string; username and token are read from here for
		// the login link and the search request.
		_preferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		Log.i(TAG, "dev1 onCreat");
		// Only the first activity to run sets the shared app context.
		if (CacheValueManager.getInstance().appContext == null) {
			CacheValueManager.getInstance().appContext = context;
		}
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.t_activity_purchased);
		db = new DatabaseHelper(context);
		listSearch = new ArrayList<ModelItemPurchased>();
		listLayoutPurchased = new ArrayList<LayoutPurchased>();
		exitDialog = new ProgressDialog(context);
		exitDialog.setMessage(getResources().getString(R.string.please_wait));
		exitDialog.setCancelable(false);
		// initSearch runs before initPager; both look up views from the layout just set.
		initSearch();
		initPager();
	}

	private void initSearch() {
		tvHeader = (TextView) findViewById(R.id.tvHeader);
		btnSearch = (ImageView) findViewById(R.id.btnSearch);
		etSearch = (EditText) findViewById(R.id.edtSearch);
		llListPurchased = (LinearLayout) findViewById(R.id.llListPurchased);
		rlNoProduct = (RelativeLayout) findViewById(R.id.rlNoProduct);
		rlSearch = (RelativeLayout) findViewById(R.id.rlSearch);

		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The same button toggles: the first tap opens the panel and swaps its icon to a
				// close image, the next tap closes it.
				if (!isSearching) {
					isSearching = true;
					etSearch.setVisibility(View.VISIBLE);
					etSearch.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_in));
					rlSearch.setVisibility(View.VISIBLE);
					rlSearch.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_up_in));
					// The keyboard is requested 500 ms after the panel starts animating in and
					// focus is requested.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							CommonUtil.showSoftWareInput(context, etSearch);
						}
					}, 500);

					btnSearch.setImageResource(R.drawable.btn_close);
					etSearch.requestFocus();
				} else {
					closeSearchForm();
				}
			}
		});

		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts either the IME search action or a hardware Enter key; event is null for
				// IME actions, hence the null check.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// Only an exactly empty keyword is rejected with a toast; a keyword made of
					// spaces still starts a search.
					if (etSearch.getText().toString().equals("")) {
						Toast.makeText(context, "Bạn chưa nhập từ khóa tìm kiếm", Toast.LENGTH_SHORT).show();
					} else {
						if (clickSearchable) {
							clickSearchable = false;
							CommonUtil.showSoftWareInput(context, etSearch);
							// Old result rows are cleared and the header shows the keyword in
							// quotes before the new request starts.
							llListPurchased.removeAllViews();
							tvHeader.setText("Tìm kiếm \"" + etSearch.getText().toString() + "\"");
							positionLayout = 0;
							new AsyntaskSearch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}

				// Returning false leaves the event unconsumed, so default editor handling still
				// runs.
				return false;
			}
		});
	}

	/**
	 * Called from the search button's second tap, from the back key while searching, and from
	 * onStart when a reload is due.
	 */
	private void closeSearchForm() {
		isSearching = false;
		// ---- Close key-board
		CommonUtil.hideSoftWareInput(ActivityPurchased.this);
		etSearch.setVisibility(View.INVISIBLE);
		etSearch.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_out));
		rlSearch.setVisibility(View.GONE);
		rlSearch.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_up_out));
		btnSearch.setImageResource(R.drawable.btn_search);
		// Clearing the text means the next opening starts with an empty field.
		etSearch.setText("");
		llListPurchased.removeAllViews();
		positionLayout = 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();

		ON_LIFE = true;
		// Incremented here and decremented in onStop; ActivityBookShelf owns the counter, so every
		// activity counted there shares it.
		ActivityBookShelf.COUNT_VISIBLE_ACTIVITY++;
		Log.i(TAG, "dev2 onStart " + ActivityBookShelf.COUNT_VISIBLE_ACTIVITY);
		if (!isOnCreat) {
			SettingUtil.saveDeviceSetting(ActivityPurchased.this);
		} else {
			isOnCreat = false;
		}
		// Runs on every start, after the device settings were saved on starts other than the
		// first.
		SettingUtil.restoreAppSetting(ActivityPurchased.this);
		Log.i("START LOAD PURCHASED", "dev1 load" + isLoadAgain);
		// The back button listener is bound again on each start.
		initView();

		// Load lai trang mua hang
		if (isLoadAgain) {
			Intent intent = new Intent();
			intent.setAction("com.norvetro.classbook.app");
			intent.putExtra("action", "reload_store");
			// Receivers registered for this action reload the store page; the search panel is then
			// closed so stale results disappear.
			sendBroadcast(intent);

			// Thoat form tim kiem
			closeSearchForm();
		} else {
			isLoadAgain = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		ON_LIFE = false;
		ActivityBookShelf.COUNT_VISIBLE_ACTIVITY--;
		Log.i(TAG, "dev2 onStop " + ActivityBookShelf.COUNT_VISIBLE_ACTIVITY);
		// Device settings are restored only when the last counted activity stops, e.g. the counter
		// goes from 1 to 0.
		if (ActivityBookShelf.COUNT_VISIBLE_ACTIVITY == 0) {
			SettingUtil.restoreDeviceSetting(ActivityPurchased.this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionBack();
			}
		});
	}

	/**
	 * Builds a login URL from the stored username and token (empty strings when absent) and the
	 * device serial, then hands it to whichever app handles ACTION_VIEW for it.
	 */
	public void linkCBM() {
		String _username = _preferences.getString("username", "");
		String _token = _preferences.getString("token", "");
		String url = "https://app.readerstore.example/cbm/login?username=" + _username
				+ "&token=" + _token + "&device_serial="
				+ FunctionHelper.getSerial() + "&app_ver=ANDROID";
		// The URL carries the session token, so it is not logged
		Log.v(TAG, "dev1 link cbm for: " + _username);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Broadcasts the selected page index under the extra "pos" so the purchased-page fragments can
	 * update.
	 */
	private void notifyChangePager(int pos) {
		// Notify Fragment Update UI
		Intent intent = new Intent();
		intent.setAction("com.norvetro.classbook.app");
		intent.putExtra("action", "change_fragment_purchased");
		intent.putExtra("pos", pos);
		sendBroadcast(intent);
	}

	private void initPager() {
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setPageMargin(0);
		adapterPurchasedPage = new AdapterPurchasedPage(getSupportFragmentManager(), current_type);
		mPager.setAdapter(adapterPurchasedPage);

		// ViewPager does not call onPageSelected for the initial page, so page 0 is announced here
		// by hand.
		notifyChangePager(0);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				notifyChangePager(pos);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public void onBackPressed() {
		// While searching, back only closes the panel; otherwise it leaves through
		// FunctionHelper.backInStore.
		if (!isSearching) {
			actionBack();
		} else {
			closeSearchForm();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "dev2 onKeyDown");
		// Only logs; the key still goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Log.i(TAG, "dev2 Home button pressed!");
		}
		return super.onKeyDown(keyCode, event);
	}

	private void actionBack() {
		FunctionHelper.backInStore(context);
	}

	// Tìm kiếm
	private class AsyntaskSearch extends AsyncTask<String, String, Boolean> {
		/**
		 * Filled in doInBackground and read in onPostExecute; each search creates a new task, so
		 * results never mix between searches.
		 */
		List<ModelItemPurchased> listTemp = new ArrayList<ModelItemPurchased>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Đang tìm kiếm ...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			JSONParser jParser = new JSONParser();
			boolean result = true;
			try {
				// Building Parameters
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				// Sends the app version, the URL-friendly form of the keyword and the stored
				// token.
				param.add(new BasicNameValuePair("ver", FunctionHelper.getAppVersion(context)));
				param.add(new BasicNameValuePair("key", StringU.toUrlFriendly(etSearch.getText().toString())));
				param.add(new BasicNameValuePair("token", _preferences.getString("token", "")));
				// getting JSON string from URL
				final String url_or_data = "https://app.readerstore.example/cbs20/product/search_in_product_history.json?";
				Log.v("URL GET PRODUCE", url_or_data);
				// The request is sent as a POST with the parameters above.
				String json = jParser.getJSONFromUrl(url_or_data, "post", param);

				Log.i("JSON Search", json);
				JSONObject jsonObject = new JSONObject(json);
				// device_support applies to every item in the reply; it is true when absent and
				// otherwise true only for the value "mobile".
				boolean supportMobile = true;
				if (jsonObject.has("device_support")) {
					supportMobile = jsonObject.getString("device_support").equals("mobile") ? true : false;
				}
				// A reply without "products" throws here, so the task reports failure.
				JSONArray jArr = jsonObject.getJSONArray("products");
				for (int i = 0, l = jArr.length(); i < l; i++) {
					JSONObject obj = jArr.getJSONObject(i);
					ModelItemPurchased item = new ModelItemPurchased();
					item.supportMobile = supportMobile;
					item.setId(obj.getString("id"));
					item.setCode(obj.getString("product_code"));
					item.setTitle(obj.getString("product_title"));
					// Compared case-insensitively: "Book" becomes "book", "EXERCISE" becomes
					// "exercise", any other value becomes "app".
					String type = obj.getString("category_type");
					if (type.toLowerCase().equals("book")) {
						item.setType("book");
					} else if (type.toLowerCase().equals("exercise")) {
						item.setType("exercise");
					} else {
						item.setType("app");
					}
					item.setCover(obj.getString("product_cover"));
					item.setCreator(obj.getString("creator_name"));
					item.setBuyTime(obj.getString("buy_time"));
					item.setCategory(obj.getString("category_name"));
					item.setPublisher(obj.getString("publisher_name"));
					item.setVersion(obj.getString("version"));
					item.setDescription(obj.getString("product_description"));
					// Each flag becomes 1 or 0 only when the field is present; an absent field
					// leaves the model's default.
					if (obj.has("buy_media")) {
						if (obj.getBoolean("buy_media")) {
							item.setBuy_media(1);
						} else {
							item.setBuy_media(0);
						}
					}
					if (obj.has("has_media")) {
						if (obj.getBoolean("has_media")) {
							item.setHas_media(1);
						} else {
							item.setHas_media(0);
						}
					}
					if (obj.has("buy_quiz")) {
						if (obj.getBoolean("buy_quiz")) {
							item.setBuy_quiz(1);
						} else {
							item.setBuy_quiz(0);
						}
					}
					if (obj.has("has_quiz")) {
						if (obj.getBoolean("has_quiz")) {
							item.setHas_quiz(1);
						} else {
							item.setHas_quiz(0);
						}
					}
					// Runs after the buy flags, so a media_price of 0 marks media as bought even
					// if buy_media was false. The same holds for quiz_price and buy_quiz.
					if (obj.has("media_price")) {
						item.setPrice_media(obj.getInt("media_price"));
						if (item.getPrice_media() == 0) {
							item.setBuy_media(1);
						}
					}
					if (obj.has("quiz_price")) {
						item.setPrice_quiz(obj.getInt("quiz_price"));
						if (item.getPrice_quiz() == 0) {
							item.setBuy_quiz(1);
						}
					}
					if (obj.has("product_size")) {
						item.setProductSize(Long.parseLong(obj.getString("product_size")));
					}
					// Check item exist
					if (type.toLowerCase().equals("exercise")) {
						item.isExist = db.checkItemInDB(item.getCode());
					} else {
						item.isExist = new File("/sdcard/Classbook/" + item.getCode() + "/" + item.getCode() + ".pdf").exists();
					}
					// The new-version check runs only for items already on the device.
					if (item.isExist) {
						// Check new Version of item
						item.isNewVersion = db.checkNewVersion(item);
					}
					listTemp.add(item);
				}
			} catch (JSONException e) {
				// Items parsed before the error stay in listTemp, but the false result keeps them
				// from being shown.
				result = false;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			super.onPostExecute(status);
			// Searching is allowed again whether or not the request succeeded.
			clickSearchable = true;
			// On failure neither rows nor the no-product panel are shown; only the dialog is
			// dismissed.
			if (status) {
				if (listTemp.size() > 0) {
					rlSearch.setVisibility(View.VISIBLE);
					listSearch = listTemp;
					rlNoProduct.setVisibility(View.GONE);
					for (int i = 0; i < listSearch.size(); i++) {
						// After three results, positionLayout is 3 more than before the loop.
						positionLayout++;
						ModelItemPurchased item = listSearch.get(i);
						LayoutPurchased layoutPurchased = new LayoutPurchased(ActivityPurchased.this, item);
						listLayoutPurchased.add(layoutPurchased);
						llListPurchased.addView(layoutPurchased);
					}
				} else {
					rlNoProduct.setVisibility(View.VISIBLE);
				}
			}
			pDialog.dismiss();
		}
	}
}
