/*
 * Shows one product as a gift candidate and lets the user pick or unpick it. onCreate reads the
 * "id" extra into the shared `item`, builds the views, then starts AsyncTaskGetInfo, which fills
 * `item` from the product JSON off the UI thread and hands off to setViewInfo on success. The pick
 * button adds or removes `item` in the shared CacheValueManager listPickGift, capped at MAX_GIFT.
 * The additions link loads the media list once through AsyncTaskMedia and then reuses it for later
 * dialogs. Download state comes from listPurchasedDownload, where entry 0 is treated differently
 * from the entries after it.
 */
package com.norvetro.classbook.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvetro.classbook.app.adapter.AdapterAddition;
import com.norvetro.classbook.app.adapter.AdapterShelfBase;
import com.norvetro.classbook.app.component.DialogChooseShelf;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.model.ModelMedia;
import com.norvetro.classbook.app.model.ModelShelf;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityItemGift extends Activity implements CommonDefine {
	private final String TAG = "ActivityItemGift";
	public Context mContext;

	private ImageView btnBack, ivCover, ivDownload;
	private RelativeLayout btnBuy, layoutAddition, layoutQuiz;
	private TextView tvCategory, tvSeller, tvVersion, tvTimePublish, tvDescription, tvCoverPrice, tvRealPrice, tvPublisher, tvCreator, tvTitle, tvBuy, tvAdditionPrice, tvQuizPrice,
			tvQuiz, tvLenght;
	private TextView tvAddition, tvItemDown, tvDownloadItem, tvPercnetItem;
	private ScrollView svContent;
	private LinearLayout layoutBuyMore, llDownloadItem;
	/**
	 * Written by AsyncTaskGetInfo on a worker thread and read by setViewInfo and the click
	 * handlers on the UI thread; only the id is set before the info task starts.
	 */
	private ModelItemPurchased item;
	private ProgressDialog pDialog;
	private DialogChooseShelf dialogChoose;
	private List<ModelItemPurchased> listRelation;
	private Dialog dlAddition;
	private ListView lvAddition;
	private AdapterShelfBase adapterShelf;
	private ProgressBar pbLoadInfo, pbDownloadItem;
	private boolean isBuy = false;
	/**
	 * Set only after a successful media fetch, so later taps reopen the dialog from listMedia
	 * instead of requesting again and appending the same entries a second time.
	 */
	private boolean getMedia = false;
	private List<ModelMedia> listMedia;
	private DialogConfirm dialogConfirm;

	private DatabaseHelper db;
	private SharedPreferences _preferences;
	/**
	 * Shelf that already holds this item's code in the database, or a new shelf with the default
	 * name when none is found.
	 */
	private ModelShelf defaultShelf;
	private int allPrice = 0;
	private int currentPer = 0;
	private String shelfCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		setContentView(R.layout.t_activity_item_gift);
		mContext = this;
		db = new DatabaseHelper(mContext);
		_preferences = getSharedPreferences(getString(R.string.app_name), 0);
		item = new ModelItemPurchased();
		listRelation = new ArrayList<ModelItemPurchased>();
		listMedia = new ArrayList<ModelMedia>();
		pDialog = new ProgressDialog(mContext);
		// Without extras the id is never set, and the info request is still built from it.
		if (getIntent().getExtras() != null) {
			item.setId(getIntent().getExtras().getString("id"));
		}
		// initView must run before the task starts, because onPreExecute uses svContent and
		// pbLoadInfo, which stay null until initView assigns them.
		initView();
		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
		// the default serial queue.
		new AsyncTaskGetInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void initView() {
		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				actionBack();
			}
		});
		svContent = (ScrollView) findViewById(R.id.svContent);
		ivCover = (ImageView) findViewById(R.id.ivCover);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvCategory = (TextView) findViewById(R.id.tvCategory);
		tvPublisher = (TextView) findViewById(R.id.tvPublisher);
		tvCreator = (TextView) findViewById(R.id.tvCreator);
		tvSeller = (TextView) findViewById(R.id.tvSeller);
		tvTimePublish = (TextView) findViewById(R.id.tvTimePublish);
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		tvDescription = (TextView) findViewById(R.id.tvDescription);

		tvBuy = (TextView) findViewById(R.id.tvBuy);
		btnBuy = (RelativeLayout) findViewById(R.id.btnBuy);
		tvCoverPrice = (TextView) findViewById(R.id.tvCoverPrice);
		// OR-ing in the flag adds the strike-through and keeps the flags the view already has.
		tvCoverPrice.setPaintFlags(tvCoverPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		tvRealPrice = (TextView) findViewById(R.id.tvRealPrice);
		// At this point only the id is known, so the first label is chosen by matching the id
		// against the picks already stored in the shared list.
		if (FunctionHelper.checkIDInListPurchased(item.getId(), CacheValueManager.getInstance().listPickGift)) {
			tvBuy.setText(mContext.getString(R.string.unpick));
		} else {
			tvBuy.setText(mContext.getString(R.string.pick));
		}
		btnBuy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap re-checks the shared list, so the label stays correct even if another
				// screen changed the picks in the meantime.
				if (FunctionHelper.checkIDInListPurchased(item.getId(), CacheValueManager.getInstance().listPickGift)) {
					CacheValueManager.getInstance().listPickGift.remove(FunctionHelper.findIDInListPurchased(item.getId(), CacheValueManager.getInstance().listPickGift));
					tvBuy.setText(mContext.getString(R.string.pick));
				} else {
					// The cap is applied only when adding, so unpicking always works. For example,
					// with MAX_GIFT of 3 and three picks stored, a fourth item shows a toast and
					// its label stays unchanged.
					if (CacheValueManager.getInstance().listPickGift.size() < CacheValueManager.getInstance().MAX_GIFT) {
						tvBuy.setText(mContext.getString(R.string.unpick));
						// The list stores this activity's `item` instance itself, including
						// whatever fields the info task has filled in.
						CacheValueManager.getInstance().listPickGift.add(item);
					} else {
						Toast.makeText(mContext, "Bạn đã chọn đủ!", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		layoutBuyMore = (LinearLayout) findViewById(R.id.layoutBuyMore);
		layoutAddition = (RelativeLayout) findViewById(R.id.layoutAddition);
		layoutQuiz = (RelativeLayout) findViewById(R.id.layoutQuiz);
		tvQuiz = (TextView) findViewById(R.id.tvQuiz);
		tvAddition = (TextView) findViewById(R.id.tvAddition);
		tvAddition.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showMedia();
			}
		});
		tvAdditionPrice = (TextView) findViewById(R.id.tvAdditionPrice);
		tvQuizPrice = (TextView) findViewById(R.id.tvQuizPrice);
		pbLoadInfo = (ProgressBar) findViewById(R.id.pbLoadInfo);
		ivDownload = (ImageView) findViewById(R.id.ivDownload);
		tvDownloadItem = (TextView) findViewById(R.id.tvDownloadItem);

		llDownloadItem = (LinearLayout) findViewById(R.id.llDownloadItem);
		pbDownloadItem = (ProgressBar) findViewById(R.id.pbDownloadItem);
		tvPercnetItem = (TextView) findViewById(R.id.tvPercentItem);
		tvLenght = (TextView) findViewById(R.id.tvLenght);
		// The bar runs from 0 to 100, so progress can be set directly as a percentage.
		pbDownloadItem.setMax(100);
		tvItemDown = (TextView) findViewById(R.id.tvItemDown);
	}

	/**
	 * Called only from AsyncTaskGetInfo.onPostExecute after a successful parse, so code, title,
	 * prices and flags are already filled in.
	 */
	private void setViewInfo() {
		defaultShelf = db.findShelfByItem(item.getCode());
		if (defaultShelf == null) {
			defaultShelf = new ModelShelf(getString(R.string.shelf_default));
		}
		// The cover is taken only from the in-memory cache keyed by code. On a cache miss, ivCover
		// keeps whatever image the layout gives it.
		if (CacheValueManager.getInstance().hmItemCover.containsKey(item.getCode()))
			ivCover.setImageBitmap(CacheValueManager.getInstance().hmItemCover.get(item.getCode()));
		tvTitle.setText(item.getTitle());
		tvCategory.setText("Danh mục: " + item.getCategory());
		tvCreator.setText("Tác giả: " + item.getCreator());
		tvPublisher.setText("Nhà xuất bản: " + item.getPublisher());
		tvSeller.setText("Nhà cung cấp: " + item.getSeller());
		tvTimePublish.setText("Thời gian xuất bản: " + item.getPublishedTime());
		tvVersion.setText("Phiên bản: " + item.getVersion());
		tvCoverPrice.setText(FunctionHelper.price2str("" + item.getCover_price()));
		tvRealPrice.setText(FunctionHelper.price2str("" + item.getProduct_price()) + "/");

		// Only an exact match of this fixed HTML heading is removed. If nothing is left
		// afterwards, placeholder text is shown instead of rendering empty HTML.
		item.setDescription(item.getDescription().replace("<h3 style='color: red;'>Bạn phải trả phí cho sản phẩm này cho lần tải đầu tiên, các lần tải lại khi bị lỗi hoặc tải thêm là miễn phí</h3><br/>", ""));
		if (item.getDescription().equals("")) {
			tvDescription.setText("Đang cập nhật ...");
		} else {
			tvDescription.setText(Html.fromHtml(item.getDescription()));
		}
		// When both flags are 0, the whole extras section is hidden. Otherwise each row is hidden
		// on its own, or it shows its price, with a price of 0 replaced by fixed text.
		if (item.getHas_media() == 0 && item.getHas_quiz() == 0) {
			layoutBuyMore.setVisibility(View.GONE);
		} else {
			if (item.getHas_media() == 0) {
				layoutAddition.setVisibility(View.GONE);
			} else {
				if (item.getPrice_media() == 0) {
					tvAdditionPrice.setText("Không thu phí");
				} else
					tvAdditionPrice.setText(FunctionHelper.price2str("" + item.getPrice_media()));
			}
			if (item.getHas_quiz() == 0) {
				layoutQuiz.setVisibility(View.GONE);
			} else {
				if (item.getPrice_quiz() == 0) {
					tvQuizPrice.setText("Không thu phí");
				} else
					tvQuizPrice.setText(FunctionHelper.price2str("" + item.getPrice_quiz()));
			}

		}

		ivCover.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FunctionHelper.openProduct(item, mContext);
			}
		});
		// Clears both buy flags on `item` each time the view is filled.
		checkBuy();
		try {
			// Entry 0 of the download list is compared with both the plain code and the
			// "Exer"-prefixed code. A match hides the buy controls and shows the download row. Any
			// exception here is swallowed, so the rest of the method still runs.
			if (CacheValueManager.getInstance().listPurchasedDownload.size() > 0) {
				if (item.getCode().equals(CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode()) || ("Exer" + item.getCode()).equals(CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode())) {
					btnBuy.setVisibility(View.INVISIBLE);
					tvCoverPrice.setVisibility(View.INVISIBLE);
					llDownloadItem.setVisibility(View.VISIBLE);
				}
			}
			// Entries after index 0 hide the buy controls only when the plain code matches.
			for (int i = 1; i < CacheValueManager.getInstance().listPurchasedDownload.size(); i++) {
				if (CacheValueManager.getInstance().listPurchasedDownload.get(i).getCode().equals(item.getCode())) {
					btnBuy.setVisibility(View.INVISIBLE);
					tvCoverPrice.setVisibility(View.INVISIBLE);

				}
			}
		} catch (Exception e) {
		}

		// Queued entries, at index 1 and above, also show the download row with the waiting text.
		// For example, with list [A, B] and item code B, the loop above hides the buy button and
		// this loop shows "waiting".
		for (int i = 1; i < CacheValueManager.getInstance().listPurchasedDownload.size(); i++) {
			if (CacheValueManager.getInstance().listPurchasedDownload.get(i).getCode().equals(item.getCode())) {
				tvDownloadItem.setText(getResources().getString(R.string.waiting));
				tvItemDown.setText("");
				llDownloadItem.setVisibility(View.VISIBLE);
			}
		}
	}

	private void checkBuy() {
		item.setBuy_media(0);
		item.setBuy_quiz(0);
	}

	@Override
	public void onBackPressed() {
		actionBack();
	}

	/**
	 * overridePendingTransition has to follow finish directly so the slide-out animation applies
	 * to this exit.
	 */
	private void actionBack() {
		this.finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	private void showMedia() {
		if (getMedia) {
			showDialogMedia();
		} else
			new AsyncTaskMedia().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Builds a new dialog on every call from the current listMedia. The list height is set from
	 * its children so the whole list fits inside the dialog layout.
	 */
	private void showDialogMedia() {
		dlAddition = new Dialog(mContext);
		dlAddition.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dlAddition.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlAddition.setContentView(R.layout.t_dialog_addition);
		TextView tvNote = (TextView) dlAddition.findViewById(R.id.tvNote);
		// An empty result, which is a successful fetch with no media, shows the note instead of
		// the list.
		if (listMedia.size() == 0) {
			tvNote.setVisibility(View.VISIBLE);
		} else {
			tvNote.setVisibility(View.GONE);
			lvAddition = (ListView) dlAddition.findViewById(R.id.lvAddition);
			AdapterAddition adapter = new AdapterAddition(mContext, listMedia);
			lvAddition.setAdapter(adapter);
			FunctionHelper.setListViewHeightBasedOnChildren(lvAddition);
		}
		CheckBox cbAutoOpen = (CheckBox) dlAddition.findViewById(R.id.cbAutoOpen);
		cbAutoOpen.setVisibility(View.GONE);
		LinearLayout llClickable = (LinearLayout) dlAddition.findViewById(R.id.llClickable);
		llClickable.setVisibility(View.GONE);
		ImageView ivExit = (ImageView) dlAddition.findViewById(R.id.ivExit);
		ivExit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlAddition.dismiss();
			}
		});
		dlAddition.show();
	}

	private void initStatus() {
	}

	/**
	 * Fetches the media list for the item's code. Success sets getMedia and opens the dialog;
	 * failure shows an error report.
	 */
	private class AsyncTaskMedia extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog.setMessage("Đang lấy dữ liệu ...");
			pDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			JSONParser jsonParser = new JSONParser();
			try {
				JSONObject json = null;
				// The request uses the item code, which is known only after AsyncTaskGetInfo has
				// succeeded.
				String url = "http://app.shop.example/cbs20/product/get_list_media.json/" + item.getCode();
				String jsonData = jsonParser.getJSONFromUrl(url, "get", null);
				json = new JSONObject(jsonData);
				JSONArray array = json.getJSONArray("media");
				for (int i = 0; i < array.length(); i++) {
					ModelMedia price = new ModelMedia();
					price.title = array.getJSONObject(i).getString("title");
					price.page = array.getJSONObject(i).getString("page");
					String type = array.getJSONObject(i).getString("type");
					// media type codes: 1 default, 2 wiki, 5 sound, 6 video
					int type2 = 1;
					// Any type other than sound, video or wiki keeps the value 1. For example,
					// "pdf" maps to 1.
					if (type.equals("sound")) {
						type2 = 5;
					} else if (type.equals("video")) {
						type2 = 6;
					}
					if (type.equals("wiki")) {
						type2 = 2;
					}
					price.type = type2;
					// Entries go straight into the shared list from the worker thread. If parsing
					// fails partway, the entries added before the failure remain in the list.
					listMedia.add(price);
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
			// The progress dialog is dismissed before the finishing check, so it is closed even
			// when the activity is going away.
			pDialog.dismiss();
			if (isFinishing())
				return;
			if (result) {
				getMedia = true;
				showDialogMedia();
			} else
				new DialogReport(mContext, getString(R.string.err_connection), getString(R.string.report)).show();
		}
	}

	/**
	 * Loads product details by id into `item`, hiding the content and showing a spinner while it
	 * runs.
	 */
	private class AsyncTaskGetInfo extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			svContent.setVisibility(View.GONE);
			pbLoadInfo.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			JSONParser jsonParser = new JSONParser();
			try {
				JSONObject json = null;
				String url = "http://app.shop.example/cbs20/product/getinfo.json/" + item.getId();
				String jsonData = jsonParser.getJSONFromUrl(url, "get", null);
				json = new JSONObject(jsonData);
				JSONObject product = json.getJSONObject("product");
				item.setCode(product.getString("product_code"));
				item.setPublisher(product.getString("publisher_name"));
				item.setCover(product.getString("product_thumb"));
				// The category check ignores case, so "EPUB" becomes "epub". Any value other than
				// book, epub or html becomes "app".
				if (product.getString("category_type").toLowerCase().equals("book")) {
					item.setType("book");
				} else {
					if (product.getString("category_type").toLowerCase().equals("epub")) {
						item.setType("epub");
					} else {
						if (product.getString("category_type").toLowerCase().equals("html")) {
							item.setType("html");
						} else {
							item.setType("app");
						}
					}
				}
				item.setSeller(product.getString("seller"));
				item.setProduct_price(product.getString("product_price"));
				item.setCategory(product.getString("category_name"));
				item.setTitle(product.getString("product_title"));
				// getInt throws if cover_price is missing or not numeric, which fails the whole
				// load.
				item.setCover_price(product.getInt("cover_price"));
				// Joins the creator names with ", ". For example, ["A","B"] gives "A, B", and an
				// empty array gives "".
				JSONArray creator = product.getJSONArray("creator_name");
				String creatorName = "";
				for (int i = 0; i < creator.length(); i++) {
					if (i != 0)
						creatorName += ", ";
					creatorName += creator.getString(i);
				}
				item.setCreator(creatorName);
				item.setDescription(product.getString("product_description"));
				item.setPublishedTime(product.getString("product_time"));
				item.setVersion(product.getString("version"));
				if (product.has("has_media")) {
					if (product.getBoolean("has_media")) {
						item.setHas_media(1);
					} else
						item.setHas_media(0);
				}
				if (product.has("has_quiz")) {
					if (product.getBoolean("has_quiz")) {
						item.setHas_quiz(1);
					} else
						item.setHas_quiz(0);
				}
				if (product.has("media_price")) {
					item.setPrice_media(product.getInt("media_price"));
				}
				if (product.has("quiz_price")) {
					item.setPrice_quiz(product.getInt("quiz_price"));
				}
				return true;
			} catch (Exception e) {
				// Any failure returns false without logging, whether it comes from the network,
				// malformed JSON or a missing required key.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success, the content is shown and filled. On failure, the spinner is hidden and
			// an error dialog appears, but only while the activity is not finishing.
			if (result) {
				pbLoadInfo.setVisibility(View.GONE);
				svContent.setVisibility(View.VISIBLE);
				setViewInfo();
			} else if (!isFinishing()) {
				pbLoadInfo.setVisibility(View.GONE);
				new DialogReport(mContext, getString(R.string.err_connection), getString(R.string.report)).show();
			}
		}
	}
}
