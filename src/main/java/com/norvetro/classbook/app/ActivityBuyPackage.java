/*
 * Screen for buying and downloading a whole book package. The package and its books come from
 * shared cache state in CacheValueManager, and the price is fetched from the server. The buy
 * button either sends the user to log in, runs the price check, payment and shelf creation tasks
 * in sequence, or starts or stops the package download when nothing is left to pay. All tasks
 * share the activity's price fields, the progress dialog and the static preferences. A broadcast
 * receiver restarts the flow after login and refreshes the cart badge. Each task that gets an
 * INVALID_TOKEN error runs AsyncTaskLogin, which re-runs the task that failed.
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
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.util.Log;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.devsmart.android.ui.HorizontalListView;
import com.norvetro.classbook.app.adapter.AdapterStoreItem;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelCategory;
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UI thread and the AsyncTask background threads both read and write the same instance fields,
 * so doInBackground writes must finish before onPostExecute reads them, as AsyncTask guarantees.
 */
public class ActivityBuyPackage extends Activity implements CommonDefine {
	
	private final static String TAG = "ActivityBuyPackage";
	/**
	 * Action tags passed to AsyncTaskLogin. GET_PAY re-runs the price check after a new login and
	 * BUY_PACKAGE re-runs the payment.
	 */
	private static final String GET_PAY = "get_pay";
	private static final String BUY_PACKAGE = "buy_package";
	private Context mContext;
	/**
	 * Static and public, so every instance shares it; onCreate reassigns it from the preferences
	 * file named after the app.
	 */
	public static SharedPreferences _preferences;
	private PackageReceiver receiver;
	private DatabaseHelper db;
	private ProgressDialog pDialog;
	
	private ImageView ivCover;
	private ProgressBar pbLoadInfo;
	
	private HorizontalListView hlvItem;
	private AdapterStoreItem adapterItem;
	private ModelCategory category;
	
	private List<ModelItemPurchased> listItem;
	private List<ModelItemPurchased> listNewItem;
	
	private RelativeLayout btnBuy;
	
	private TextView tvCoverPrice;
	private TextView tvTitle;
	private TextView tvBuy;
	private TextView tvTronBo;
	
	/**
	 * Filled from the server price responses and 0 until one arrives, so before any response the
	 * buy button follows the no-payment branch.
	 */
	private int total_price = 0;
	private int total_pay = 0;
	private int total_cover_price = 0;
	/**
	 * Set by AsyncTaskCreateShelf on its background thread and read in startDownload, which runs
	 * in that task's onPostExecute, after the value is written.
	 */
	private String shelfCode = "";
	
	RelativeLayout btnCartHeader;
	RelativeLayout cartBadge;
	TextView tvCountCart;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		
		setContentView(R.layout.t_activity_buy_package);
		mContext = this;
		
		_preferences = getSharedPreferences(this.getString(R.string.app_name), Activity.MODE_PRIVATE);
		db = new DatabaseHelper(mContext);
		
		listNewItem = new ArrayList<ModelItemPurchased>();
		
		receiver = new PackageReceiver();
        // All screens in the app use this one action string and tell events apart by the "action"
        // extra that PackageReceiver reads.
        IntentFilter filter = new IntentFilter("com.norvetro.classbook.app");
        FunctionHelper.registerReceiver(this, receiver, filter);
        init();
	}

	/**
	 * Any exception from unregistering, for example when the receiver was never registered, is
	 * caught and ignored so teardown goes on.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reads the package and its books from the cache before initView uses them, then fetches the
	 * price in the background. The receiver also calls this again on a go_store event, which
	 * rebuilds the views and refetches the price.
	 */
	private void init() {
		listItem = CacheValueManager.getInstance().listItemPackage;
		category = CacheValueManager.getInstance().buyPackage;
		
		initView();
		new AsyncTaskPriceInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void initView() {
		pDialog = new ProgressDialog(mContext);
		pDialog.setCancelable(false);
		
		ImageView btnBack = (ImageView)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				actionBack();
			}
		});
		
		ivCover = (ImageView)findViewById(R.id.ivCover);
		try {
			// Loads the package cover by category id into ivCover and shows the nocover drawable
			// while loading or when there is no image. Any exception is caught so screen setup
			// goes on.
			Glide.with(mContext)
			.load("http://api.bookstore.example/static/package/" + category.getCategory_id() + ".png")
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.placeholder(R.drawable.nocover)
			.fallback(R.drawable.nocover)
			.into(ivCover);
		} catch (Exception ex) {}
		
		pbLoadInfo = (ProgressBar)findViewById(R.id.pbLoadInfo);
		pbLoadInfo.setVisibility(View.GONE);
		
		hlvItem = (HorizontalListView)findViewById(R.id.hlvItem);
		adapterItem = new AdapterStoreItem(mContext, listItem);
		hlvItem.setAdapter(adapterItem);
		hlvItem.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// pos indexes listItem directly because the adapter was built on that same list.
				FunctionHelper.viewDetailProduct(mContext, listItem.get(pos).getId());
			}
		});
		Log.d(TAG, "devlog size item: " + listItem.size());
		
		tvBuy = (TextView) findViewById(R.id.tvBuy);
		tvCoverPrice = (TextView) findViewById(R.id.tvCoverPrice);
		// Adds the strike-through flag to the existing paint flags, so the cover price shows
		// crossed out next to the price on the buy button.
		tvCoverPrice.setPaintFlags(tvCoverPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("Trọn bộ " + category.getCategory_name());
		tvTronBo = (TextView) findViewById(R.id.tvTronBo);
		tvTronBo.setText("Trọn bộ gồm " + listItem.size() + " sách:");
		
		btnBuy = (RelativeLayout) findViewById(R.id.btnBuy);
		btnBuy.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				// An empty stored token counts as logged out. The "after" extra comes back in the
				// login_success broadcast, and PackageReceiver uses it to run the price check.
				if (_preferences.getString("token", "").equals("")){
					Intent i = new Intent(mContext, ActivityLogin.class);
					i.putExtra("enableRegis", true);
					i.putExtra("after", BUY_PACKAGE);
					i.putExtra("action", BUY_PACKAGE);
					startActivity(i);
				} else {
					// A positive total_pay from the last price response means the user still owes
					// money, so the per-user price check runs before any payment.
					if (total_pay > 0) {
						new AsyncTaskPriceBuyUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						// The package code is in listPackageDownloading while startDownload's
						// queue is active, so the same button offers to stop the download rather
						// than start it.
						if (CacheValueManager.getInstance().listPackageDownloading.contains(category.getCategory_code())) {
	    					//Dialog confirm
							final DialogConfirm cfDownload = new DialogConfirm(mContext, "Bạn có muốn dừng tải bộ sách không?", "Dừng tải", false);
							cfDownload.btnYes.setOnClickListener(new OnClickListener() {
								 
							    @Override
							    public void onClick(View v) {
							    	cfDownload.dismiss();
							    	stopDownload();
							    }
							});
							cfDownload.show();
	    				} else {
		    				//Dialog confirm
							final DialogConfirm cfDownload = new DialogConfirm(mContext, "Bạn có muốn tải cả bộ sách về máy không?", "Tải", false);
							cfDownload.btnYes.setOnClickListener(new OnClickListener() {
								 
							    @Override
							    public void onClick(View v) {
							    	cfDownload.dismiss();
							    	new AsyncTaskCreateShelf().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							    }
							});
							cfDownload.show();
	    				}
					}
				}
			}
		});
		
		btnCartHeader = (RelativeLayout) findViewById(R.id.btnCartHeader);
		cartBadge = (RelativeLayout) findViewById(R.id.cart_badge);
		tvCountCart = (TextView) findViewById(R.id.tv_count_cart);
		btnCartHeader.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The cart screen opens only when the cart has items; otherwise a toast is shown.
				if (CacheValueManager.getInstance().listCart.size() > 0) {
					FunctionHelper.gotoCart(mContext);
				} else {
					Toast.makeText(mContext, "Chưa có ấn phẩm nào trong giỏ hàng", Toast.LENGTH_LONG).show();
				}
			}
		});
		checkCart();	
	}
	
	/**
	 * Shows the badge with the cart count when the cart is non-empty and hides it otherwise. It
	 * runs at setup and on each action_cart broadcast.
	 */
	private void checkCart(){
		try {
			if (CacheValueManager.getInstance().listCart.size() > 0) {
				cartBadge.setVisibility(View.VISIBLE);
				tvCountCart.setText(""+ CacheValueManager.getInstance().listCart.size());
			} else {
				cartBadge.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes this package's books from the shared download queue, restarts the queue if anything
	 * is left, and clears the package's downloading mark.
	 */
	private void stopDownload(){
		try {
			//Cancel task download
			for (int i = 0; i < CacheValueManager.getInstance().listPurchasedDownload.size(); i++) {
    			for (int j = 0; j < listItem.size(); j++) {
    				if (listItem.get(j).getCode().equals(CacheValueManager.getInstance().listPurchasedDownload.get(i).getCode())) {
    					// Only the entry at queue index 0 gets its download check flag cleared and
    					// its stored "_zip", "_pdf" and "_lenght" counters reset to 0.
    					if (i == 0) {
    						CacheValueManager.getInstance().hmDownloadCheck.put(listItem.get(j).getCode(), false);
    						_preferences.edit().putLong(listItem.get(j).getCode() + "_zip", 0).commit();
    						_preferences.edit().putLong(listItem.get(j).getCode() + "_pdf", 0).commit();
    						_preferences.edit().putLong(listItem.get(j).getCode() + "_lenght", 0).commit();
    					}
    					CacheValueManager.getInstance().listPurchasedDownload.remove(i);
    					i--;
    					break;
    				}
    			}
    		}
			
			// If books from other packages are still queued, downloading goes on with them,
			// passing true.
			if (CacheValueManager.getInstance().listPurchasedDownload.size() > 0) {
				FunctionHelper.continueDownload(mContext, true);
			}

			// Removes the entries equal to this package's code so the button and the price task no
			// longer show it as downloading.
			for (int j = 0; j < CacheValueManager.getInstance().listPackageDownloading.size(); j++) {
				if (CacheValueManager.getInstance().listPackageDownloading.get(j).equals(category.getCategory_code())) {
					CacheValueManager.getInstance().listPackageDownloading.remove(j);
				}
			}
			tvBuy.setText(getString(R.string.download));
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Queues every book of the package whose PDF is not yet on storage and tags each one with
	 * shelfCode. The queue size is read before any adds.
	 */
	private void startDownload(){
		int size = CacheValueManager.getInstance().listPurchasedDownload.size();
		int totalDownloaded = 0;
		for (int i = 0; i < listItem.size(); i++) {
			ModelItemPurchased item = listItem.get(i);
			// A book counts as downloaded only when this PDF path exists. For example, with 5
			// books and 2 PDFs present, 3 are queued and totalDownloaded ends at 3, counting books
			// queued rather than finished.
			File f = new File("/sdcard/Classbook/" + item.getCode() + "/" + item.getCode() + ".pdf");
			if (!f.exists()) {
				totalDownloaded++;
				CacheValueManager.getInstance().hmDownloadItem.put(item.getCode(), shelfCode);
		    	CacheValueManager.getInstance().hmDownloadCheck.put(item.getCode(), true);
				CacheValueManager.getInstance().hmDownloadPause.put(item.getCode(), true);
				// Each queued book gets pause and check flags and zeroed "_pdf" and "_zip" totals
				// before it joins listPurchasedDownload.
				CacheValueManager.getInstance().listPurchasedDownload.add(item);
				CacheValueManager.getInstance().hmDownloadTotal.put(item.getCode() + "_pdf", 0);
				CacheValueManager.getInstance().hmDownloadTotal.put(item.getCode() + "_zip", 0);
			}
		}
		// With no missing PDFs the package is not marked as downloading and no broadcast is sent.
		if (totalDownloaded == 0) {
			Toast.makeText(mContext, "Bộ sách đã sẵn sàng để sử dụng", Toast.LENGTH_LONG).show();
		} else {
	    	//Start
			Toast.makeText(mContext, "Bắt đầu tải", Toast.LENGTH_LONG).show();
			tvBuy.setText(getString(R.string.downloading));
			CacheValueManager.getInstance().listPackageDownloading.add(category.getCategory_code());
			
    		// Tells other screens, through the shared action string, to go back to the shelf. This
    		// screen's receiver ignores that action.
    		Intent inten = new Intent();
    		inten.setAction("com.norvetro.classbook.app");
    		inten.putExtra("action", "back_to_shelf");
    		sendBroadcast(inten);
		}
		
		// continueDownload is called with false only when the queue was empty before this call. A
		// queue that was already running just picks up the appended books.
		if (size == 0) {
			FunctionHelper.continueDownload(mContext, false);
		}
	}
	
	@Override
	public void onBackPressed() {
		actionBack();
	}
	
	private void actionBack() {
		FunctionHelper.backInStore(mContext);
	}
	
	/**
	 * Reacts to app-wide broadcasts by their "action" extra. Only login_success with after ==
	 * BUY_PACKAGE, action_cart and go_store cause any work here.
	 */
	private class PackageReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Assumes every broadcast on this action carries extras, since getExtras() is used
        	// without a null check.
        	if (intent.getExtras().containsKey("action")){
        		if (intent.getExtras().getString("action").equals("login_success")) {
        			if (intent.getExtras().containsKey("after") 
        					&& intent.getExtras().getString("after").equals(BUY_PACKAGE)){
        				new AsyncTaskPriceBuyUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        			}
	        	} else if (intent.getExtras().getString("action").equals("back_to_shelf")) {
	        		// nothing to do on this screen
	        	} else if (intent.getExtras().getString("action").equals("action_cart")) {
	        		checkCart();
	        	} else if (intent.getExtras().getString("action").equals("go_store")) {
	        		// Rebuilds the screen only when the stored store_context equals
	        		// StoreCtx.PACKAGE_DETAIL, with 0 as the default when the key is missing.
	        		if (_preferences.getInt("store_context", 0) == StoreCtx.PACKAGE_DETAIL) {
		        		init();
	        		}
	        	}
        	}
        }
    }
	
	/**
	 * Fetches the package prices for the current token and category, then sets the buy button
	 * label and the struck-through cover price.
	 */
	private class AsyncTaskPriceInfo extends AsyncTask<String, String, Boolean> {
	
		@Override
		protected Boolean doInBackground(String... params) {
			
			try {
				JSONParser jParser = new JSONParser();
				
				List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
				urlParams.add(new BasicNameValuePair("user_token", _preferences.getString("token", "")));
				urlParams.add(new BasicNameValuePair("category_id", category.getCategory_id()));
				
				String url = "http://api.bookstore.example/cbs20/package_product/check_price_package.json";
				
				String result = jParser.getJSONFromUrl(url, "post", urlParams);
				Log.v(TAG, "devlog: " + result);
				
				JSONObject json = new JSONObject(result);
				// All three keys must be present. If one is missing, getInt throws, the task
				// returns false and the labels stay unchanged.
				total_pay = json.getInt("total_pay");
				total_price = json.getInt("total_price");
				total_cover_price = json.getInt("total_cover_price");
				
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}
 
		@Override
	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
 
	        if (result) {
	        	pbLoadInfo.setVisibility(View.GONE);
	        	// The label shows total_price when anything is owed and the download text when
	        	// nothing is owed.
	        	if (total_pay > 0) {
	        		tvBuy.setText(FunctionHelper.price2str("" + total_price));	
	        	} else {
	        		tvBuy.setText(getString(R.string.download));
	        	}
	        	
	        	// An active download of this package overrides either label, so reopening the
	        	// screen still shows that it is downloading.
	        	if (CacheValueManager.getInstance().listPackageDownloading.contains(category.getCategory_code())) {
	        		tvBuy.setText(getString(R.string.downloading));
				}
	        	tvCoverPrice.setText(FunctionHelper.price2str("" + total_cover_price));
	        }
		}
	}
	
	/**
	 * Charges total_pay for the package. On success it records the bought product codes and goes
	 * on to create the shelf and download.
	 */
	private class AsyncTaskPayPackage extends AsyncTask<String, String, Boolean> {
		String mess = "";
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        pDialog.setMessage("Đang thanh toán ...");	
	        pDialog.show();
	    }
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			try {
				JSONParser jParser = new JSONParser();
				
				List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
				urlParams.add(new BasicNameValuePair("user_token", _preferences.getString("token", "")));
				urlParams.add(new BasicNameValuePair("category_id", category.getCategory_id()));
				// Sends the total_pay from the most recent price response, so this task has to
				// follow AsyncTaskPriceBuyUser or AsyncTaskPriceInfo.
				urlParams.add(new BasicNameValuePair("total_pay", "" + total_pay));
				
				String url = "http://api.bookstore.example/cbs20/package_product/user_buy_package.json";
				
				String result = jParser.getJSONFromUrl(url, "post", urlParams);
				Log.v(TAG, "devlog: " + result);
				
				JSONObject json = new JSONObject(result);
				// An "error" key in the response fails the task, and mess holds the code that
				// onPostExecute switches on.
				if (json.has("error")){
					mess = json.getString("error");
					return false;
				} else {
					JSONArray arrProduct = json.getJSONArray("products");
					for (int i=0; i<arrProduct.length(); i++) {
						JSONObject obj = arrProduct.getJSONObject(i);
						// Each bought product code is appended to both history lists in the shared
						// cache.
						CacheValueManager.getInstance().listHistory.add(obj.getString("product_code"));
						CacheValueManager.getInstance().listProductHistory.add(obj.getString("product_code"));
					}
					return true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}
 
		@Override
	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
 
	        if (result) {
	        	pDialog.dismiss();
	        	// Redraws the book strip from the same listItem after the history lists change.
	        	adapterItem.notifyDataSetChanged();
	        	
	        	Toast.makeText(mContext, "Thanh toán thành công", Toast.LENGTH_LONG).show();
	        	
	        	Intent intent = new Intent();
				intent.setAction("com.norvetro.classbook.app");
				intent.putExtra("action", "load_user_info");
				sendBroadcast(intent);
	        	// Asks other screens to reload user info, then goes straight into shelf creation
	        	// and download without another prompt.
	        	new AsyncTaskCreateShelf().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        } else {
	        	//Refresh token
	        	if (mess.equals("INVALID_TOKEN")) {
	        		// The progress dialog stays open while AsyncTaskLogin runs and is dismissed
	        		// either by a login failure or by the re-run payment task.
	        		new AsyncTaskLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BUY_PACKAGE);
	        	} else if (mess.equals("INVALID_FUND")) {
					// INVALID_FUND closes the dialog and offers to top up the account. Any other
					// error, including a failed request, shows the connection error report.
					pDialog.dismiss();
					
	        		final DialogConfirm cfNapTien = new DialogConfirm(mContext, "Tài khoản của bạn không đủ. Bạn có muốn nạp thêm không?", getString(R.string.report), false);
					cfNapTien.btnYes.setOnClickListener(new OnClickListener() {
						 
					    @Override
					    public void onClick(View v) {
					    	cfNapTien.dismiss();
					    	// Opens the top-up page in the browser with the stored username,
					    	// URL-encoded, and the stored token as query parameters.
					    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://api.bookstore.example/nganluong"
									+ "?username=" + Uri.encode(_preferences.getString("username", "")) 
									+ "&usertoken=" + _preferences.getString("token", "") + "&autologin=true"));
							startActivity(i);
					    }
					});
					cfNapTien.show();	
	        	} else {
	        		pDialog.dismiss();
	        		new DialogReport(mContext, ActivityBuyPackage.this.getString(R.string.err_connection), getString(R.string.report)).show();
	        	}
	        }
		}
 
	}
	
	/**
	 * Adds each package book missing from the local database, saves its cover, creates a shelf
	 * named after the package, and then starts the download.
	 */
	private class AsyncTaskCreateShelf extends AsyncTask<String, String, Boolean> {
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        pDialog.setMessage("Lấy thông tin bộ sách");
	        pDialog.show();
	    }
			
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The shelf code is the category name upper-cased and passed through
				// StringU.toUrlFriendly, and startDownload tags every queued book with it.
				shelfCode = StringU.toUrlFriendly(category.getCategory_name().toUpperCase());
				for (int i = 0; i < listItem.size(); i++) {
					ModelItemPurchased item = listItem.get(i);
					boolean isExist = db.checkItemInDB(item.getCode());
					// Books already in the database are skipped entirely, cover included. New ones
					// are stored with has_media and buy_media set to 1.
					if (!isExist) {
						item.setHas_media(1);
						item.setBuy_media(1);
						db.addNewItem(FunctionHelper.convertPurchasedToItem(item), shelfCode, mContext);
						
						URL myFileUrl =null;
						
						try {
							// The cover is downloaded only when this file is missing, and it is
							// decoded and written back as PNG at quality 100.
							File f = new File("/sdcard/Classbook/" + item.getCode() + "//book_config/cover.clsbi21");
							if (!f.exists()) {
								myFileUrl= new URL(item.getCover());
								HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
								InputStream is = null;
								OutputStream outstream = null;
								try {
								conn.connect();
								is = conn.getInputStream();
								
								if (!f.exists()) {
		    						try {
		    							File directory = new File(f.getParent());
		    						    directory.mkdirs();
		    							f.createNewFile();
		    						} catch(Exception ex) {
		    							ex.printStackTrace();
		    						}
		    					}
		    					
								// Parent folders and the empty file are created first so the
								// FileOutputStream can open the path. Any error for one book's
								// cover is swallowed and the loop moves on to the next book.
								outstream = new FileOutputStream(f);
								Bitmap bitmap = BitmapFactory.decodeStream(is);
								if (item.getType().equals("app")) {
				    				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
								} else {
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
								}
								outstream.flush();
								outstream.close();
								bitmap.recycle();
								} finally {
									FunctionHelper.closeQuietly(outstream);
									FunctionHelper.closeQuietly(is);
									conn.disconnect();
								}
							}
						} catch (Exception ex){}
					}
				}
				// The add_shelf broadcast goes out only when the database reports the shelf as
				// newly inserted, and it carries insert set to false.
				boolean insert = db.insertNewShelf(new ModelShelf(category.getCategory_name()));
				if (insert) {
					Intent i = new Intent();
					i.setAction("com.norvetro.classbook.app");
					i.putExtra("action", "add_shelf");
					i.putExtra("value", category.getCategory_name());
					i.putExtra("insert", false);
					mContext.sendBroadcast(i);
				}
				return true;
			} catch (Exception ex) {}
			return false;
		}
 
		@Override
	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
	        
	        // startDownload runs even when the background work failed, so books already in the
	        // database can still be queued.
	        pDialog.dismiss();
	        startDownload();
		}
	}
	
	/**
	 * Asks the server what this user still owes for the package, since books already bought are
	 * subtracted. It then asks the user to confirm payment, or to confirm download when the amount
	 * is 0.
	 */
	private class AsyncTaskPriceBuyUser extends AsyncTask<String, String, Boolean> {
		String mess = "";
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        pDialog.setMessage("Đang kiểm tra ...");	
	        pDialog.show();
	    }
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			try {
				JSONParser jParser = new JSONParser();
				
				List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
				urlParams.add(new BasicNameValuePair("user_token", _preferences.getString("token", "")));
				urlParams.add(new BasicNameValuePair("category_id", category.getCategory_id()));
				
				String url = "http://api.bookstore.example/cbs20/package_product/check_price_by_user.json";
				
				String result = jParser.getJSONFromUrl(url, "post", urlParams);
				Log.v(TAG, "devlog: " + result);
				
				JSONObject json = new JSONObject(result);
				// On success, this response overwrites all three price fields that
				// AsyncTaskPriceInfo set earlier.
				if (json.has("error")){
					mess = json.getString("error");
					return false;
				} else {
					total_pay = json.getInt("total_pay");
					total_price = json.getInt("total_price");
					total_cover_price = json.getInt("total_cover_price");
					return true;
				}	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}
 
		@Override
	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
 
	        if (result) {
	        	// A positive amount leads to a payment confirmation showing total_pay. Zero leads
	        	// to the same download confirmation the buy button shows.
	        	if (total_pay > 0) {
		        	pDialog.dismiss();
	        		final DialogConfirm cfbuy = new DialogConfirm(mContext, "Bạn cần trả " + FunctionHelper.price2str("" + total_pay) + " để mua bộ sách này (Đã trừ các sách đã mua). Bạn có muốn thanh toán không?", 
							getString(R.string.confirm), false);
	    			cfbuy.btnYes.setOnClickListener(new OnClickListener() {
	    				 
					    @Override
					    public void onClick(View v) {
					    	cfbuy.dismiss();
					    	new AsyncTaskPayPackage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					    }
					});
					cfbuy.show();	
	        	} else {
	        		pDialog.dismiss();
    				//Dialog confirm
					final DialogConfirm cfDownload = new DialogConfirm(mContext, "Bạn có muốn tải cả bộ sách về máy không?", "Tải", false);
					cfDownload.btnYes.setOnClickListener(new OnClickListener() {
						 
					    @Override
					    public void onClick(View v) {
					    	cfDownload.dismiss();
					    	new AsyncTaskCreateShelf().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					    }
					});
					cfDownload.show();
	        	}

	        } else { 
	        	//Refresh token
	        	if (mess.equals("INVALID_TOKEN")) {
	        		// Re-authenticates with GET_PAY so this price check runs again once a new
	        		// token is stored.
	        		new AsyncTaskLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, GET_PAY);
	        	} else {
	        		pDialog.dismiss();
	        		new DialogReport(mContext, ActivityBuyPackage.this.getString(R.string.err_connection), getString(R.string.report)).show();
	        	}
	        }
		}
 
	}
	
	/**
	 * Gets a new token with the stored login type and then re-runs the task named by the action
	 * argument.
	 */
	private class AsyncTaskLogin extends AsyncTask<String, String, Boolean> {
		
		String action = "";
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			// Callers always pass one action argument, and params[0] is read without a length
			// check.
			action = params[0];
			boolean login = false;
			
			JSONParser jParser = new JSONParser();	
			String loginType = _preferences.getString("login_type", "normal");
			try {
				JSONObject json;
				String result = ""; 
				// Normal login posts the stored username and password, while facebook and google
				// send their stored access token. Any other login_type leaves result empty.
				if (loginType.equals("normal")){
					List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
					urlParams.add(new BasicNameValuePair("username", _preferences.getString("username", "")));
					urlParams.add(new BasicNameValuePair("password", _preferences.getString("password", "")));
					result = jParser.getJSONFromUrl("http://api.bookstore.example/cbs/users/authentication.json", "post", urlParams);		
				} else if (loginType.equals("facebook")){
					result = jParser.getJSONFromUrl("http://api.bookstore.example/cbs20/users/authentication_fb.json?access_token=" + _preferences.getString("facebook_token", ""), "get", null);
				} else if (loginType.equals("google")){
					result = jParser.getJSONFromUrl("http://api.bookstore.example/cbs20/users/authentication_gg.json?access_token=" + _preferences.getString("google_token", ""), "get", null);
				}						
				Log.d("BOOKSHELF", "JSON Login "+ loginType);
				
				// An empty or null response is turned into a JSONException so it goes down the
				// same failure path as bad JSON.
				if (result == null || result.length() == 0)
					throw new JSONException("Can not connect to server!");
				else {
					json = new JSONObject(result);
					// A token counts as present if the raw text contains "token" in any case.
					// getString then throws if the exact key is missing, which fails the login.
					if (result.toLowerCase().contains("token")){
						_preferences.edit().putString("token", json.getString("token")).commit();
						CacheValueManager.getInstance().token = json.getString("token");
						login = true;
					}
				}				
			} catch (JSONException ex) {Log.d("BOOKSHELF", "JSON Error: "+ ex.getMessage());}
					
			return login;
		}
 
		@Override
	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
	        
	        // An action other than GET_PAY or BUY_PACKAGE finishes a successful login without
	        // starting any task.
	        if (result) {
	        	if (action.equals(GET_PAY)) {
	        		new AsyncTaskPriceBuyUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        	} else if (action.equals(BUY_PACKAGE)) {
	        		new AsyncTaskPayPackage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        	}
	        } else { 
        		// On failure the dialog the calling task left open is closed and a connection
        		// error report is shown.
        		pDialog.dismiss();
	        	new DialogReport(mContext, getString(R.string.err_connection), "Thông báo").show();
	        }
		}
 
	}
}
