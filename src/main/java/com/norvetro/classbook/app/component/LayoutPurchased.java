/*
 * Renders one purchased item as a list row and runs the row's download workflow: showing its cover
 * and title, telling whether its media and quiz add-ons exist, are bought or are on disk, and
 * starting or cancelling downloads. For a book with add-ons, a download goes through an option
 * dialog, then a chain of add-on purchase requests run one at a time, then a shelf choice, and
 * last downloadProduct, which queues the item. Download state lives in the CacheValueManager
 * singleton: the head of listPurchasedDownload is the active transfer, and hashmaps keyed by
 * product code hold the flags. Progress arrives as broadcasts on one action string, and the inner
 * receiver turns them into this row's status field and progress views. The constructor casts its
 * context to both Activity and ActivityPurchased.
 */
package com.norvetro.classbook.app.component;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdf.InitDataActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvetro.classbook.app.ActivityBookShelf;
import com.norvetro.classbook.app.ActivityPurchased;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.adapter.AdapterShelfBase;
import com.norvetro.classbook.app.asynctask.AsynctaskDownloadApp;
import com.norvetro.classbook.app.asynctask.AsynctaskDownloadBook;
import com.norvetro.classbook.app.asynctask.AsynctaskDownloadQuiz;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.model.ModelShelf;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.ConnectionDetector;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;
import com.norvetro.classbook.app.util.StringU;
import com.norvetro.classbook.app.util.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing CommonDefine is what supplies THUMB_W and THUMB_H to the cover loader, since
 * neither is declared in this class.
 */
public class LayoutPurchased extends LinearLayout implements CommonDefine {
	private final String TAG = "LayoutPurchased";
	/**
	 * Labels that setStatusAddition puts before each add-on's status text.
	 */
	private final String ADDITON = "Dữ liệu multimedia";
	private final String QUIZ = "Bài tập trắc nghiệm";
	/**
	 * The shelf the database already holds this item on, or a new shelf with the default name when
	 * the lookup returns null. The default-shelf button uses it.
	 */
	private ModelShelf defaultShelf;
	
	/**
	 * Line that names what is being fetched (book, app or quiz); the receiver sets it for both
	 * download and extract events.
	 */
	private TextView tvItemDown;
	/**
	 * Stays false while a detail dialog is open, so a second tap can't open another one. The
	 * dialog's dismiss listener sets it back to true.
	 */
	private boolean clickable = true;

	/**
	 * These three boxes belong to the download-option dialog, not to the row layout, so they are
	 * null until initDialogOption runs.
	 */
	private CheckBox cbMedia;
	private CheckBox cbQuiz;
	private CheckBox cbPdf;
	private Dialog dlOptionDown;
	private RelativeLayout optionBtnCancel;
	private RelativeLayout optionBtnDown;
	public LinearLayout llContent;
	public ImageView ivCover;
	public TextView tvTitle;
	public TextView tvAddition;
	public TextView tvQuiz;
	private ImageView ivDownload;
	private LinearLayout llDownloadItem;
	private ProgressBar pbDownloadItem;
	public ModelItemPurchased purchased;
	private TextView tvPercnetItem;
	private TextView tvLenght;
	private TextView tvDownloadItem;
	/**
	 * The status field holds one of these four strings. Only NO_ACTION makes the download button
	 * start a download; any other value makes it call stopDownLoad.
	 */
	private final String DOWNLOADING = "downloading";
	private final String EXTRACTING = "extracting";
	private final String WAITING = "waiting";
	private final String NO_ACTION = "no_action";
	public String status = NO_ACTION;
	private DialogConfirm dialogConfirm;
	/**
	 * One receiver per row, registered in the constructor, so every row hears every broadcast and
	 * filters by product code.
	 */
	private PurchasedReceiver receiver;
	private EditText etPassConfirm;
	private RelativeLayout confirmBtnAccept;
	private RelativeLayout confirmBtnCancel;
	private TextView tvConfirm;
	/**
	 * Target shelf code, set by each shelf-dialog handler before downloadProduct runs;
	 * downloadProduct stores it in hmDownloadItem under the product code.
	 */
	String shelfCode = "";
	private AdapterShelfBase adapterShelf;
	private DialogChooseShelf dialogChoose;

	/**
	 * Queue of pending add-on purchases, each a map with "type" (media or quiz) and "url".
	 * checkPay appends to it and requestBuyAddition takes entries off the front.
	 */
	private List<HashMap<String, String>> listUrlBuy = new ArrayList<HashMap<String, String>>();
	/**
	 * Sum of prices of the add-ons queued by the last checkPay; AsyncTaskBuyAddition sends it as
	 * the "pay" extra of reload_fund.
	 */
	private int allPay = 0;
	private DatabaseHelper db;
	private Context context;

	private View vi;
	private SharedPreferences _preferences;
	/**
	 * Companion quiz item built on the worker thread of AsyncTaskGetQuiz and read back in its
	 * onPostExecute.
	 */
	private ModelItemPurchased quiz = new ModelItemPurchased();

	/**
	 * Sets only the clickable flag; context, purchased, db and the preferences stay null, unlike
	 * the two-argument constructor.
	 */
	public LayoutPurchased(Context context) {
		super(context);
		this.setClickable(true);
	}

	/**
	 * Binds the row to one item. The context must be an ActivityPurchased because the database
	 * helper is taken from that activity's db field.
	 */
	public LayoutPurchased(Context context, ModelItemPurchased purchased) {
		super(context);
		this.setClickable(true);
		this.context = context;
		this.purchased = purchased;
		// Preferences file named after the app; it supplies the login token for store requests and
		// keeps per-code progress counters that stopDownLoad zeroes.
		_preferences = ((Activity) context).getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		receiver = new PurchasedReceiver();
		// Every broadcast this class sends or handles uses this single action; the "action" extra
		// tells the events apart.
		FunctionHelper.registerReceiver(context, receiver,
				new IntentFilter("com.norvetro.classbook.app"));
		db = ((ActivityPurchased) context).db;
		defaultShelf = db.findShelfByItem(purchased.getCode());
		if (defaultShelf == null) {
			defaultShelf = new ModelShelf(
					context.getString(R.string.shelf_default));
		}
		// Runs last because setView and setStatusAddition need purchased, db and context already
		// set.
		init();
	}

	/**
	 * Inflates and wires the row once; the vi null check makes later calls do nothing. Any
	 * exception is printed and swallowed, which can leave the row partly built.
	 */
	public void init() {
		try {
			if (vi == null) {
				vi = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.t_row_purchased, null);
				llContent = (LinearLayout) vi.findViewById(R.id.llContent);
				ivCover = (ImageView) vi.findViewById(R.id.ivPurchasedCover);
				tvTitle = (TextView) vi.findViewById(R.id.tvPurchasedTitle);
				tvAddition = (TextView) vi.findViewById(R.id.tvAddition);
				tvQuiz = (TextView) vi.findViewById(R.id.tvQuiz);
				ivDownload = (ImageView) vi.findViewById(R.id.ivDownload);
				tvDownloadItem = (TextView) vi
						.findViewById(R.id.tvDownloadItem);
				llDownloadItem = (LinearLayout) vi
						.findViewById(R.id.llDownloadItem);
				pbDownloadItem = (ProgressBar) vi
						.findViewById(R.id.pbDownloadItem);
				tvPercnetItem = (TextView) vi.findViewById(R.id.tvPercentItem);
				tvLenght = (TextView) vi.findViewById(R.id.tvLenght);
				// INVISIBLE rather than GONE keeps the progress area's space, so the row height
				// doesn't jump when a download starts.
				llDownloadItem.setVisibility(View.INVISIBLE);
				// The bar is driven by percentages from 0 to 100 (put_notify and do_extract
				// extras).
				pbDownloadItem.setMax(100);
				tvItemDown = (TextView) vi.findViewById(R.id.tvItemDown);

				addView(vi, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				// Views must be bound before setView fills them. The option dialog is built before
				// initDownloadItem so that the download button's handler, via startDownload, finds
				// dlOptionDown and cbQuiz ready.
				setView();
				initDialogOption();
				initDownloadItem();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each add-on that is ticked but not yet bought, queues a purchase request and adds its
	 * price. Example: media ticked, unbought, price 20000, and quiz ticked, unbought, price 15000,
	 * gives two queue entries and allPay 35000. It resets allPay but appends to listUrlBuy without
	 * clearing it.
	 */
	public void checkPay() {
		allPay = 0;
		String text = "";
		if (cbMedia.isChecked() && purchased.getBuy_media() == 0) {
			HashMap<String, String> url = new HashMap<String, String>();
			url.put("type", "media");
			// The media request uses the item's own code and a final segment of true. The quiz
			// request below uses the code with an "Exer" prefix and false. Both embed the stored
			// token, which is empty when no token is saved.
			url.put("url", "http://api.store.example/cbs20/"
					+ "product/buy_product_divide.json/" + purchased.getCode()
					+ "/WEB.MOBILE/" + _preferences.getString("token", "")
					+ "/true");
			listUrlBuy.add(url);
			allPay += purchased.getPrice_media();
			text += "" + " dữ liệu multimedia";
		}
		if (cbQuiz.isChecked() && purchased.getBuy_quiz() == 0) {
			HashMap<String, String> url = new HashMap<String, String>();
			url.put("type", "quiz");
			url.put(
					"url",
					"http://api.store.example/cbs20/"
							+ "product/buy_product_divide.json/Exer"
							+ purchased.getCode()
							+ "/WEB.MOBILE/"
							+ _preferences.getString("token", "")
							+ "/false");
			listUrlBuy.add(url);
			allPay += purchased.getPrice_quiz();
			if (text.equals("")) {
				text += " bài tập trắc nghiệm";
			} else {
				text += " và bài tập trắc nghiệm";
			}
		}
	}

	/**
	 * Sends one queued purchase at a time. AsyncTaskBuyAddition calls back here after each
	 * success, so the queue drains in order and the flow then moves on to the shelf choice. After
	 * a failure the chain stops, and any entries not yet sent stay queued.
	 */
	private void requestBuyAddition() {
		if (listUrlBuy.size() == 0) {
			purchased.downMedia = cbMedia.isChecked();
			showDialogChooseShelf();
		} else {
			new AsyncTaskBuyAddition().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					listUrlBuy.get(0).get("url"),
					listUrlBuy.get(0).get("type"));
			// The head is removed only after its url and type have been handed to the task, so the
			// next call sees the following entry.
			listUrlBuy.remove(0);
		}
	}

	/**
	 * Builds the download-option dialog and its handlers; setViewDialogOption sets the initial
	 * state of the check boxes.
	 */
	public void initDialogOption() {
		dlOptionDown = new Dialog(context);
		dlOptionDown.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlOptionDown.setContentView(R.layout.t_dialog_choose_down);
		cbPdf = (CheckBox) dlOptionDown.findViewById(R.id.cbPdf);
		cbMedia = (CheckBox) dlOptionDown.findViewById(R.id.cbMedia);
		cbQuiz = (CheckBox) dlOptionDown.findViewById(R.id.cbQuiz);

		optionBtnCancel = (RelativeLayout) dlOptionDown
				.findViewById(R.id.btnCancel);
		optionBtnDown = (RelativeLayout) dlOptionDown.findViewById(R.id.btnDown);
		setViewDialogOption();
		optionBtnCancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dlOptionDown.dismiss();
			}
		});
		optionBtnDown.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Dismisses first, records whether media is wanted, and builds the purchase queue.
				// With nothing to buy it goes straight to shelf selection; otherwise the purchase
				// chain runs first and reaches shelf selection when the queue empties.
				dlOptionDown.dismiss();
				purchased.downMedia = cbMedia.isChecked();
				checkPay();
				if (listUrlBuy.size() == 0) {
					showDialogChooseShelf();
				} else {
					requestBuyAddition();
				}
			}
		});
		// On a phone, ticking the quiz box is undone and a notice shown unless the item has
		// supportMobile set; tablets accept it as is.
		cbQuiz.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					if (!FunctionHelper.isTablet(context)
							&& !purchased.supportMobile) {
						cbQuiz.setChecked(false);
						new DialogReport(
								context,
								"Bài tập trắc nghiệm hiện chỉ hỗ trợ trên máy tính bảng",
								"Lưu ý").show();
					}
				}
			}
		});
	}

	/**
	 * Sets the option boxes from the item: PDF is disabled when the product isn't downloaded, a
	 * missing add-on is hidden, an unbought add-on starts unchecked with its formatted price, and
	 * a bought one starts checked. A bought quiz is pre-checked only on tablets or
	 * mobile-supported items. It runs again after each purchase to drop the price label.
	 */
	private void setViewDialogOption() {
		if (!FunctionHelper.checkProductDownloaded(purchased, context))
			cbPdf.setEnabled(false);
		if (purchased.getHas_media() == 0) {
			cbMedia.setVisibility(View.GONE);
		} else {
			if (purchased.getBuy_media() == 0) {
				cbMedia.setChecked(false);
				cbMedia.setText("Dữ liệu multimedia ("
						+ FunctionHelper
								.formatCurrency(purchased.getPrice_media()
										+ "") + " ₫)");
			} else {
				cbMedia.setChecked(true);
				cbMedia.setText("Dữ liệu multimedia");
			}
		}
		if (purchased.getHas_quiz() == 0) {
			cbQuiz.setVisibility(View.GONE);
		} else {
			if (purchased.getBuy_quiz() == 0) {
				cbQuiz.setChecked(false);
				cbQuiz.setText("Bài tập trắc nghiệm ("
						+ FunctionHelper.formatCurrency(purchased
								.getPrice_quiz() + "") + " ₫)");
			} else {
				if (FunctionHelper.isTablet(context)
						|| purchased.supportMobile) {
					cbQuiz.setChecked(true);
				}
				cbQuiz.setText("Bài tập trắc nghiệm");
			}
		}
	}

	/**
	 * Titles whose code starts with "Exer" get the quiz prefix. Glide shows a placeholder while
	 * loading and the same drawable when the cover URL is null; exceptions from the load are
	 * ignored.
	 */
	public void setView() {
		if (purchased.getCode().startsWith("Exer")) {
			tvTitle.setText("Bài tập " + purchased.getTitle());
		} else {
			tvTitle.setText(purchased.getTitle());
		}
		try {
			Glide.with(context).load(purchased.getCover())
					.diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.nocover).fallback(R.drawable.nocover).into(ivCover);
		} catch (Exception e) {

		}
		// Tapping the cover opens the content itself, while tapping the rest of the row opens the
		// detail dialog.
		ivCover.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openProduct(purchased);
			}
		});

		llContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openDialogDetail();
			}
		});
		// Fills the add-on status lines after the title and cover so they match the item's current
		// buy flags.
		setStatusAddition();
	}

	/**
	 * Books open from <code>/<code>.pdf in the item's folder on external storage and fall back to
	 * the detail dialog when that file is absent. Apps launch when their package code is
	 * installed, otherwise the APK in the same folder is handed to the installer. Other types,
	 * such as exercise, do nothing here.
	 */
	private void openProduct(ModelItemPurchased purchased) {
		File file = new File("/sdcard/Classbook/" + purchased.getCode() + "/" + purchased.getCode() + ".pdf");
		if(purchased.getType().toLowerCase().equals("book")){
			try {
				if(file.exists()){
					Log.i(TAG, file.getAbsolutePath());
					openFile(file);
				}else{
					openDialogDetail();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(purchased.getType().toLowerCase().equals("app")){
			if(FunctionHelper.appInstalledOrNot(context, purchased.getCode())){
				FunctionHelper.openApp(context, purchased.getCode());
			}else{
				FunctionHelper.installAPK(context, "/sdcard/Classbook/" + purchased.getCode()
						+ "/" + purchased.getCode() + ".apk");
			}
		}
	}
	/**
	 * Shows the shared loading dialog and starts the viewer activity with the file path as its
	 * data URI and isTeacher set to 0. The cast means the context must be an ActivityBookShelf at
	 * this point.
	 */
	@SuppressWarnings("deprecation")
	private void openFile(File f) {
		ActivityBookShelf.dialogLoading.show();
		Intent intent = new Intent(context, InitDataActivity.class);

		intent.setData(Uri.parse(f.getAbsolutePath()));
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("isTeacher", 0);
		context.startActivity(intent);
		((ActivityBookShelf) context).isOnCreat = true;
		ActivityBookShelf.isSaveDeviceSetting = false;
		if (context != null) {
			intent.putExtra("isTeacher", 0);
			context.startActivity(intent);

		}
	}
	/**
	 * Each add-on resolves to one of three states: none, not bought, or bought and then downloaded
	 * or not. Media counts as downloaded when the item's media folder exists. The quiz counts as
	 * downloaded when the database has a row for "Exer" plus the code.
	 */
	public void setStatusAddition() {
		if (purchased.getHas_media() == 0) {
			tvAddition.setText(ADDITON + ": Không có");
		} else {
			if (purchased.getBuy_media() == 0) {
				tvAddition.setText(ADDITON + ": Chưa mua");
			} else {
				File f = new File("/sdcard/Classbook/" + purchased.getCode() + "/media");
				if (f.exists()) {
					tvAddition.setText(ADDITON + ": Đã tải");
				} else {
					tvAddition.setText(ADDITON + ": Chưa tải");
				}
			}
		}
		if (purchased.getHas_quiz() == 0) {
			tvQuiz.setText(QUIZ + ": Không có");
		} else {
			if (purchased.getBuy_quiz() == 0) {
				tvQuiz.setText(QUIZ + ": Chưa mua");
			} else {
				if (db.checkItemInDB("Exer" + purchased.getCode())) {
					tvQuiz.setText(QUIZ + ": Đã tải");
				} else {
					tvQuiz.setText(QUIZ + ": Chưa tải");
				}
			}
		}
	}

	/**
	 * Opens the detail dialog only when clickable is true. If creating or showing it throws, the
	 * flag is restored so the row doesn't stay locked.
	 */
	private void openDialogDetail() {
		try {
			if (clickable) {
				clickable = false;
				final DialogDetailPurchased dialog = new DialogDetailPurchased(context, purchased, true, "");
				dialog.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						clickable = true;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			clickable = true;
		}
	}

	/**
	 * First picks the button label from what is on disk: redownload, update for a book with
	 * isNewVersion, or blank when nothing is there. Then it overlays the shared queue state. For
	 * exercises, substring(4) drops the first four characters of the code, so "Exer123" maps to
	 * quizdata/exercise/123/123.qz.
	 */
	public void initDownloadItem() {
		String text = "";
		if (purchased.getType().equalsIgnoreCase("app")) {
			if (SystemUtils.isPackageInstalled(purchased.getCode(), context)) {
				ivDownload.setBackgroundResource(R.drawable.btn_down);
				text = context.getResources().getString(R.string.redownload);
			}
		} else if (purchased.getType().equalsIgnoreCase("book")) {
			if (new File("/sdcard/Classbook/" + purchased.getCode() + "/"
					+ purchased.getCode() + ".pdf").exists()) {
				if (purchased.isNewVersion) {
					text = context.getResources().getString(R.string.update);
				} else {
					ivDownload.setBackgroundResource(R.drawable.btn_down);
					text = context.getResources()
							.getString(R.string.redownload);
				}
			}
		} else if (purchased.getType().equalsIgnoreCase("exercise")) {
			if (new File("/sdcard/quizdata/exercise/"+purchased.getCode().substring(4)+"/"+purchased.getCode().substring(4)+".qz")
					.exists()) {
				ivDownload.setBackgroundResource(R.drawable.btn_down);
				text = context.getResources().getString(R.string.redownload);
			}
		}
		tvDownloadItem.setText(text);
		try {
			// The head of listPurchasedDownload is the transfer in progress. If it is this item or
			// its "Exer" companion, the row shows progress and a pause icon.
			if (CacheValueManager.getInstance().listPurchasedDownload.size() > 0
					&& (purchased.getCode()
							.equals(CacheValueManager.getInstance().listPurchasedDownload
									.get(0).getCode()) 
							|| ("Exer"+purchased.getCode())
								.equals(CacheValueManager.getInstance().listPurchasedDownload
										.get(0).getCode()))) {
				llDownloadItem.setVisibility(View.VISIBLE);
				ivDownload.setBackgroundResource(R.drawable.btn_pause);
				status = DOWNLOADING;
			}
			// Extraction wins over the downloading state set above: if either key is present and
			// either mapped flag is true, the bar shows full, the label reads extracting and the
			// button is hidden.
			if ((CacheValueManager.getInstance().hmExtracting
					.containsKey(purchased.getCode()) || CacheValueManager
					.getInstance().hmExtracting.containsKey("Exer"
					+ purchased.getCode()))
					&& (CacheValueManager.getInstance().hmExtracting.get(purchased
							.getCode())
							|| CacheValueManager.getInstance().hmExtracting
									.get("Exer" + purchased.getCode()))) {
				llDownloadItem.setVisibility(View.VISIBLE);
				pbDownloadItem.setProgress(100);
				tvLenght.setText(context.getResources().getString(
						R.string.extracting));
				ivDownload.setVisibility(View.GONE);
				status = EXTRACTING;
			}
			// Starts at index 1 because index 0 is the active transfer; a later exact code match
			// marks this row as queued. Any exception in these checks is swallowed.
			for (int i = 1; i < CacheValueManager.getInstance().listPurchasedDownload
					.size(); i++) {
				if (CacheValueManager.getInstance().listPurchasedDownload
						.get(i).getCode().equals(purchased.getCode())) {
					tvDownloadItem.setText(context.getResources().getString(
							R.string.waiting));
					ivDownload.setBackgroundResource(R.drawable.btn_pause);
					llDownloadItem.setVisibility(View.INVISIBLE);
					status = WAITING;
				}
			}

		} catch (Exception e) {
		}

		// Only NO_ACTION starts a download; every other status routes to the cancel confirmation.
		ivDownload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (status.equals(NO_ACTION)) {
					Log.v(TAG, "devuser click download");
					// Refuses when the product needs at least twice its size in free space.
					// Example: size 300, free 500 gives 600 >= 500, so the storage report is
					// shown. A size of 0 skips the check, and the units are those of
					// checkSDCardFree.
					if (purchased.getProductSize() != 0 && (purchased.getProductSize()*2) >= FunctionHelper.checkSDCardFree()) {
						new DialogReport(context, "Bộ nhớ của bạn không đủ để tải về sản phẩm này", "Không đủ bộ nhớ").show();	
					} else	if (ConnectionDetector.isConnectingToInternet(context)) {
						startDownload();
					} else {
						new DialogReport(context, "Bạn hãy bật 3G hoặc wifi để tiếp tục sử dụng", "Không có kết nối internet").show();
					}
				} else {
					stopDownLoad();
				}
			}
		});
	}

	/**
	 * Queues this item for download. dialogChoose must already exist (startDownload creates it),
	 * because it is cancelled first. The shared maps record the target shelf, the check flag and
	 * the pause flag, and the byte totals are reset. The download_start broadcast is delivered
	 * later to this row's receiver, which re-runs initDownloadItem.
	 */
	public void downloadProduct() {
		dialogChoose.cancel();
		status = DOWNLOADING;
		llDownloadItem.setVisibility(View.VISIBLE);
		tvDownloadItem.setText("");
		CacheValueManager.getInstance().hmDownloadItem.put(
				purchased.getCode(), shelfCode);
		CacheValueManager.getInstance().hmDownloadCheck.put(purchased.getCode(),
				true);
		CacheValueManager.getInstance().hmDownloadPause.put(purchased.getCode(),
				true);
		CacheValueManager.getInstance().listPurchasedDownload.add(purchased);
		CacheValueManager.getInstance().hmDownloadTotal.put(
				purchased.getCode() + "_pdf", 0);
		CacheValueManager.getInstance().hmDownloadTotal.put(
				purchased.getCode() + "_zip", 0);
		Intent intent = new Intent();
		intent.setAction("com.norvetro.classbook.app");
		intent.putExtra("action", "download_start");
		intent.putExtra("code", purchased.getCode());
		context.sendBroadcast(intent);
		// Only when this item became the sole queue entry is the transfer started; otherwise it
		// waits, and the running transfer's handling picks it up later.
		if (CacheValueManager.getInstance().listPurchasedDownload.size() == 1) {
			FunctionHelper.continueDownload(context, false);
		} else {
			tvDownloadItem.setText(context.getResources().getString(
					R.string.waiting));
		}
	}

	/**
	 * Needs a registered device; otherwise it offers device registration instead. The shelf dialog
	 * and adapter are built here before any branch, because downloadProduct and
	 * showDialogChooseShelf both use dialogChoose. Exercises get their own confirm path, books
	 * with an add-on get the option dialog, and everything else goes straight to shelf selection.
	 */
	public void startDownload() {
		if (CacheValueManager.getInstance().isRegisDevice) {
			dialogChoose = new DialogChooseShelf(context, true);
			adapterShelf = new AdapterShelfBase(context,
					dialogChoose.listShelf);
			dialogChoose.lvChooseShelf.setAdapter(adapterShelf);
			if (purchased.getType().toLowerCase().equals(
					"exercise")) {
				dialogConfirm = new DialogConfirm(
						context,
						"Đây là bài tập trắc nghiệm đi kèm sách " + purchased.getTitle()+ ".\nBạn có muốn tải xuống không?",
						"Tải bài tập trắc nghiệm", false);
				// Exercises skip shelf selection and use the first shelf in the dialog's list.
				// When the quiz becomes the queue head it starts its own quiz task at once;
				// otherwise the row shows waiting.
				dialogConfirm.btnYes.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogConfirm.dismiss();
						status = DOWNLOADING;
						llDownloadItem.setVisibility(View.VISIBLE);
						tvDownloadItem.setText("");
						// start download quiz
						Intent ii = new Intent();
						ii.setAction("com.norvetro.classbook.app");
						ii.putExtra("action", "download_start");
						ii.putExtra("code", purchased.getCode());
						context.sendBroadcast(ii);

						llDownloadItem.setVisibility(View.VISIBLE);
						CacheValueManager.getInstance().hmDownloadItem.put(
								purchased.getCode(),
								dialogChoose.listShelf.get(0).getCode());
						CacheValueManager.getInstance().hmDownloadCheck.put(
								purchased.getCode(), true);
						CacheValueManager.getInstance().hmDownloadPause.put(
								purchased.getCode(), true);
						CacheValueManager.getInstance().listPurchasedDownload
								.add(purchased);
						if (CacheValueManager.getInstance().listPurchasedDownload
								.size() == 1) {
							new AsynctaskDownloadQuiz(context)
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											purchased);
						} else {
							tvDownloadItem.setText(context.getResources()
									.getString(R.string.waiting));
						}
					}
				});
				dialogConfirm.show();
			} else {
				// Only books with media or a quiz need the option dialog; books without add-ons
				// and apps go straight to shelf selection.
				if (purchased.getType().toLowerCase().equals("book")
						&& (purchased.getHas_media() == 1 || purchased
								.getHas_quiz() == 1)) {
					dlOptionDown.show();
				} else {
					showDialogChooseShelf();
				}
			}
		} else {
			dialogConfirm = new DialogConfirm(
					context,
					"Bạn phải đăng kí thiết bị với Classbook Store để tải sách. "
							+ "Bạn có muốn đăng kí thiết bị này không?",
					"Đăng kí thiết bị", false);
			dialogConfirm.btnYes.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogConfirm.dismiss();
					new DialogDeviceName(context, false).show();
				}
			});
			dialogConfirm.show();

		}
	}

	/**
	 * Asks for confirmation, then queues the download through downloadProduct.
	 */
	private void confirmDown() {
		final DialogConfirm confirmDownload = new DialogConfirm(context,
				"Bạn có muốn tải " + purchased.getTitle() + " không?",
				"Tải về", false);
		confirmDownload.btnYes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDownload.dismiss();
				downloadProduct();
			}
		});
		confirmDownload.show();
	}

	/**
	 * Shows a cancel confirmation for a running or queued item. While the dialog is up this code's
	 * pause flag is false; answering no sets it back to true and resumes through
	 * continueDownload(false).
	 */
	@SuppressWarnings("deprecation")
	public void stopDownLoad() {
		if (status.equals(DOWNLOADING) || status.equals(WAITING)) {
			final DialogConfirm dialogConfirm = new DialogConfirm(context,
					"Bạn có chắc chắn muốn hủy tải?", "Hủy tải", false);
			dialogConfirm.btnYes.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogConfirm.dismiss();
					try {
						// Cancelling the active transfer deletes its partial PDF, removes the
						// queue head and any "Exer" companion entries, resumes the next entry with
						// continueDownload(true), and zeroes the stored progress. If the queue is
						// empty, get(0) throws and the catch below skips all remaining steps,
						// including the broadcasts.
						if (CacheValueManager.getInstance().listPurchasedDownload
								.get(0).getCode().equals(purchased.getCode())) {
							Toast.makeText(
									context,
									"Tải " + purchased.getTitle()
											+ " dừng lại!", Toast.LENGTH_SHORT)
									.show();
							new File(
									"/sdcard/Classbook/"
											+ purchased.getCode()
											+ "/"
											+ purchased.getCode() + "_temp.pdf")
									.delete();
							if (CacheValueManager.getInstance().listPurchasedDownload
									.size() > 0)
								CacheValueManager.getInstance().listPurchasedDownload
										.remove(0);
							for (int i = 0; i < CacheValueManager
									.getInstance().listPurchasedDownload
									.size(); i++) {
								if (CacheValueManager.getInstance().listPurchasedDownload
										.get(i).getCode()
										.equals("Exer" + purchased.getCode())) {
									Log.i(TAG, i + ":" + purchased.getTitle());
									CacheValueManager.getInstance().listPurchasedDownload
											.remove(i);
								}
							}
							if (CacheValueManager.getInstance().listPurchasedDownload
									.size() > 0) {
								FunctionHelper.continueDownload(context, true);
							}
							_preferences.edit()
									.putLong(purchased.getCode() + "_zip",
											(long) 0).commit();
							_preferences.edit()
									.putLong(purchased.getCode() + "_pdf",
											(long) 0).commit();
						} else {
							// A queued item is simply removed from the queue by code or "Exer"
							// code; the label goes back to redownload when a copy already exists,
							// else it is cleared.
							if (status.equals(WAITING)) {
								for (int i = 0; i < CacheValueManager.getInstance().listPurchasedDownload
										.size(); i++) {
									if (CacheValueManager.getInstance().listPurchasedDownload
											.get(i).getCode()
											.equals(purchased.getCode())
											|| CacheValueManager
													.getInstance().listPurchasedDownload
													.get(i)
													.getCode()
													.equals("Exer"
															+ purchased
																	.getCode())) {
										Log.i(TAG,
												i + ":" + purchased.getTitle());
										CacheValueManager.getInstance().listPurchasedDownload
												.remove(i);
									}
								}
								if (purchased.isExist) {
									tvDownloadItem
											.setText(context
													.getResources()
													.getString(
															R.string.redownload));
									ivDownload
											.setBackgroundResource(R.drawable.btn_down);
								} else {
									tvDownloadItem.setText("");
								}
							}

						}
						// download_fail goes out for both the item and its "Exer" companion, so
						// both rows reset through their receivers. The check flag and the _zip,
						// _pdf and _lenght counters are then cleared for the item's code.
						Intent i = new Intent();
						i.setAction("com.norvetro.classbook.app");
						i.putExtra("action", "download_fail");
						i.putExtra("id", purchased.getId());
						i.putExtra("code", purchased.getCode());
						i.putExtra("title", purchased.getTitle());
						context.sendBroadcast(i);
						Intent iii = new Intent();
						iii.setAction("com.norvetro.classbook.app");
						iii.putExtra("action", "download_fail");
						iii.putExtra("id", purchased.getId());
						iii.putExtra("code", "Exer"
								+ purchased.getCode());
						iii.putExtra("title", "Bài tập " + purchased.getTitle());
						context.sendBroadcast(iii);
						llDownloadItem.setVisibility(View.GONE);
						status = NO_ACTION;
						CacheValueManager.getInstance().hmDownloadCheck.put(
								purchased.getCode(), false);
						_preferences.edit()
								.putLong(purchased.getCode() + "_zip",
										(long) 0).commit();
						_preferences.edit()
								.putLong(purchased.getCode() + "_pdf",
										(long) 0).commit();
						_preferences.edit()
								.putLong(purchased.getCode() + "_lenght",
										(long) 0).commit();
					} catch (Exception e) {
					}
				}
			});
			dialogConfirm.btnNo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogConfirm.dismiss();
					CacheValueManager.getInstance().hmDownloadPause.put(
							purchased.getCode(), true);
					FunctionHelper.continueDownload(context, false);
				}
			});
			dialogConfirm.show();
			CacheValueManager.getInstance().hmDownloadPause.put(
					purchased.getCode(), false);
		}
	}

	/**
	 * Wires the three ways to pick a shelf: create one, use the default, or tap a list entry. Each
	 * sets shelfCode and then downloads, fetching the companion quiz first when the quiz box is
	 * ticked. The last line clicks the default button at once, so this call always proceeds with
	 * defaultShelf.
	 */
	public void showDialogChooseShelf() {
		dialogChoose.btnAddNew.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogChoose.dismiss();
				final DialogAddSheft dialogAdd = new DialogAddSheft(context);
				dialogAdd.show();
				dialogAdd.btnOk.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogAdd.dismiss();
						String shelfName = dialogAdd.etAddShelf.getText()
								.toString();
						// A true return means the new shelf was stored. The list is then reloaded,
						// other screens are told through add_shelf, and shelfCode becomes the
						// URL-friendly form of the upper-cased name. A false return shows the
						// name-exists message.
						if (db.insertNewShelf(new ModelShelf(shelfName))) {
							dialogChoose.listShelf = db.getAllShelf();
							adapterShelf = new AdapterShelfBase(context,
									dialogChoose.listShelf);
							dialogChoose.lvChooseShelf
									.setAdapter(adapterShelf);
							dialogChoose.dismiss();
							Intent intent = new Intent();
							intent.setAction("com.norvetro.classbook.app");
							intent.putExtra("action", "add_shelf");
							intent.putExtra("value", shelfName);
							intent.putExtra("insert", false);
							context.sendBroadcast(intent);
							shelfCode = StringU.toUrlFriendly(shelfName
									.toUpperCase());
							if (cbQuiz.isChecked()) {
								new AsyncTaskGetQuiz()
										.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								downloadProduct();
							}
						} else {
							Toast.makeText(
									context,
									context.getResources().getString(
											R.string.shelf_name_existed),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		dialogChoose.btnDefault.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogChoose.dismiss();
				// The add_shelf broadcast goes out only when the insert reports success, but
				// shelfCode is taken from defaultShelf either way, so a shelf that already exists
				// is reused.
				if (db.insertNewShelf(defaultShelf)) {
					Intent intent = new Intent();
					intent.setAction("com.norvetro.classbook.app");
					intent.putExtra("action", "add_shelf");
					intent.putExtra("value", defaultShelf.getName());
					intent.putExtra("insert", false);
					context.sendBroadcast(intent);
				}
				shelfCode = defaultShelf.getCode();
				try {
					if (cbQuiz.isChecked()) {
						new AsyncTaskGetQuiz()
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						downloadProduct();
					}
				} catch (Exception e) {
				}
			}
		});
		dialogChoose.lvChooseShelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				adapterShelf.posHightlight = position;
				adapterShelf.notifyDataSetChanged();
				// The 500 ms delay lets the highlighted entry show before the flow continues. Only
				// books check the quiz box; other types download directly.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						shelfCode = dialogChoose.listShelf.get(position)
								.getCode();

						if (purchased.getType().toLowerCase().equals(
								"book")) {
							if (cbQuiz.isChecked()) {
								new AsyncTaskGetQuiz()
										.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								downloadProduct();
							}
						} else {
							downloadProduct();
						}
					}
				}, 500);
			}
		});
		dialogChoose.btnDefault.performClick();
	}

	// confirm buy
	private class AsyncTaskConfirmBuy extends
			AsyncTask<String, String, Boolean> {
		/**
		 * Calls the confirm-purchase endpoint with the token, the code and the add-on value from
		 * args. The server's "result" boolean decides success, and a "mess" field replaces the
		 * default error text. On success it continues the purchase chain.
		 */
		ProgressDialog pbConfirmBuy;
		String mess = "Không thể kết nối đến máy chủ";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pbConfirmBuy = new ProgressDialog(context);
			pbConfirmBuy.setCancelable(false);
			pbConfirmBuy.show();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			String token = _preferences.getString("token", "");
			String code = args[0];
			String addition = args[1];
			JSONParser jParser = new JSONParser();
			boolean success = false;
			try {

				String json = jParser.getJSONFromUrl("http://api.store.example/cbs20/"+ "users/confirm_buy_storeapp.json/"+ token + "/" + code + "/"
								+ addition, "get", null);
				Log.d(TAG, "devuser result buy: " + json);
				// Any parse or network failure lands in the catch and returns false, keeping the
				// default connection message for the report dialog.
				JSONObject jobj = new JSONObject(json);
				if (jobj.has("result")) {
					success = jobj.getBoolean("result");
				}
				if (jobj.has("mess")) {
					mess = jobj.getString("mess");
				}
			} catch (Exception e) {
				Log.d("BOOKSHELF", "JSON Error: " + e.getMessage());
				success = false;
			}
			return success;
		}

		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			pbConfirmBuy.dismiss();
			if (success) {
				requestBuyAddition();
			} else {
				new DialogReport(context, mess, "Thông báo").show();
			}
		}
	}

	// buy addition
	private class AsyncTaskBuyAddition extends
			AsyncTask<String, String, Boolean> {
		/**
		 * Performs one add-on purchase. The url and type come from a listUrlBuy entry; type is
		 * kept in a field because onPostExecute needs it after the background work.
		 */
		ProgressDialog pbBuyAdd;
		String mess = "";
		String type = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pbBuyAdd = new ProgressDialog(context);
			pbBuyAdd.setCancelable(false);
			pbBuyAdd.show();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			boolean success = false;
			String url = args[0];
			type = args[1];
			JSONParser jParser = new JSONParser();
			try {
				Log.v(TAG, "devuser buy type:" + type);
				String json = jParser.getJSONFromUrl(url, "get", null);
				Log.d(TAG, "devuser result buy: " + json);
				JSONObject jobj = new JSONObject(json);
				// Success means the response has a "result" key, whatever its value. Otherwise the
				// server's "error" text, or a connection message, is shown.
				if (jobj.has("result")) {
					success = true;
				} else {
					if (jobj.has("error")) {
						mess = jobj.getString("error");
					} else {
						mess = "Không thể kết nối đến máy chủ";
					}
				}
			} catch (Exception e) {
				Log.d("BOOKSHELF", "JSON Error: " + e.getMessage());
				mess = "Không thể kết nối đến máy chủ";
				success = false;
			}
			return success;
		}

		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			pbBuyAdd.dismiss();
			if (success) {
				// Any type other than "media" counts as the quiz. After the flag is updated, the
				// dialog labels and status lines are refreshed before the chain moves to the next
				// queued purchase.
				if (type.equals("media")) {
					purchased.setBuy_media(1);
				} else {
					purchased.setBuy_quiz(1);
				}
				setViewDialogOption();
				setStatusAddition();
				requestBuyAddition();
				// reload_fund carries allPay so a listener can update the user's balance.
				Intent intent = new Intent();
				intent.setAction("com.norvetro.classbook.app");
				intent.putExtra("action", "reload_fund");
				intent.putExtra("pay", allPay);
				context.sendBroadcast(intent);
				Toast.makeText(context, "Mua thành công", Toast.LENGTH_SHORT)
						.show();
			} else {
				new DialogReport(context, mess, "Mua thất bại: " + mess)
						.show();
			}
		}
	}

	/**
	 * Updates this row from download broadcasts. Each event applies only when its code equals this
	 * item's code or "Exer" plus it, so the book and its quiz share one row.
	 */
	private class PurchasedReceiver extends BroadcastReceiver {

		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras().containsKey("action")) {
				// Progress and extract updates are applied only while the purchased screen is
				// alive (ActivityPurchased.ON_LIFE). The percent extra drives the bar, and
				// lenght_of_file and total are shown through convertMount.
				if (intent.getExtras().getString("action")
						.equals("put_notify") && ActivityPurchased.ON_LIFE) {
					int percent = intent.getExtras().getInt("lenght_of_file");
					int percentZip = intent.getExtras().getInt("percent");
					int max = intent.getExtras().getInt("total");
					String code = intent.getExtras().getString("code");
					if (code.equals(purchased.getCode())
							|| code.equals("Exer"
									+ purchased.getCode())) {
						status = DOWNLOADING;
						llDownloadItem.setVisibility(View.VISIBLE);
						tvDownloadItem.setText("");
						pbDownloadItem.setProgress(percentZip);
						tvLenght.setText(FunctionHelper.convertMount(max));
						tvPercnetItem.setText(FunctionHelper
								.convertMount(percent));
					}
				} else if (intent.getExtras().getString("action")
						.equals("download_complete")) {
					String code = intent.getExtras().getString("code");
					if (code.equals(purchased.getCode())
							|| code.equals("Exer"
									+ purchased.getCode())) {
						// On completion the row returns to the idle state with the redownload
						// label, and the add-on status is recomputed because the media folder or
						// quiz row may now exist.
						status = NO_ACTION;
						tvDownloadItem.setText(LayoutPurchased.this.context.getResources()
								.getString(R.string.redownload));
						ivDownload.setBackgroundResource(R.drawable.btn_down);
						llDownloadItem.setVisibility(View.INVISIBLE);
						ivDownload.setVisibility(View.VISIBLE);
						tvPercnetItem.setText("");
						tvLenght.setText("");
						setStatusAddition();
					}
				} else if (intent.getExtras().getString("action")
						.equals("download_fail")) {
					String code = intent.getExtras().getString("code");
					if (code.equals(purchased.getCode())
							|| code.equals("Exer"
									+ purchased.getCode())) {
						status = NO_ACTION;
						tvDownloadItem.setText("");
						llDownloadItem.setVisibility(View.INVISIBLE);
						ivDownload.setBackgroundResource(R.drawable.btn_down);
						pbDownloadItem.setProgress(0);
						tvPercnetItem.setText("");
						setStatusAddition();
						// The extract-error dialog needs a "mess" extra; when it is absent, the
						// lookup throws and the catch skips the dialog.
						try {
							if (intent.getExtras().getString("mess")
									.equals("error_extract")) {
								new DialogReport(LayoutPurchased.this.context,
										"Quá trình tải " + purchased.getTitle()
												+ " gặp lỗi", "Lỗi tải về")
										.show();
							}
						} catch (Exception e) {
						}
					}
				} else if (intent.getExtras().getString("action")
						.equals("extracting")) {
					String code = intent.getExtras().getString("code");
					if (code.equals(purchased.getCode())
							|| code.equals("Exer"
									+ purchased.getCode())) {
						status = EXTRACTING;
						ivDownload.setVisibility(View.GONE);
					}
				} else if (intent.getExtras().getString("action")
						.equals("login_success")) {
					// Every row registers a receiver, so on login_success each row asks about its
					// own item. Yes runs the ownership check, which queues the download when it
					// passes.
					final DialogConfirm confirmDownload = new DialogConfirm(
							LayoutPurchased.this.context,
							"Bạn có muốn tải " + purchased.getTitle()
									+ " không?", "Tải về", false);
					confirmDownload.btnYes
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									confirmDownload.dismiss();
									new AsyncTaskCheckProduct()
											.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							});
					confirmDownload.show();
				} else if (intent.getExtras().getString("action")
						.equals("do_extract") && ActivityPurchased.ON_LIFE) {
					int percent = intent.getExtras().getInt("percent");
					String code = intent.getExtras().getString("code");
					if (code.equals(purchased.getCode())
							|| code.equals("Exer"
									+ purchased.getCode())) {
						// ---------START EXTRACT FILE ZIP-----------
						status = EXTRACTING;
						Log.i("RECEIVER EXTRACT", "" + percent);
						llDownloadItem.setVisibility(View.VISIBLE);
						tvItemDown.setText(LayoutPurchased.this.context.getResources().getString(
								R.string.extracting));
						tvLenght.setText("");
						pbDownloadItem.setProgress(percent);
						tvPercnetItem.setText(percent + "%");
					}

				} else if (intent.getExtras().getString("action")
						.equals("download_start")) {
					// Marks the row as waiting and then re-runs initDownloadItem, which may
					// upgrade the status to downloading or extracting from the shared queue. The
					// waiting label is written after that re-run.
					String code = intent.getExtras().getString("code");
					if (code.equals(purchased.getCode())
							|| code.equals("Exer"
									+ purchased.getCode())) {
						status = WAITING;
						initDownloadItem();
						tvDownloadItem.setText(LayoutPurchased.this.context.getResources()
								.getString(R.string.waiting));
					}
				}
				// Runs for every action with a code. An exact match that isn't do_extract names
				// the book or app being fetched; an "Exer" match names the quiz.
				if (intent.getExtras().containsKey("code")) {
					String code = intent.getExtras().getString("code");
					if (code.equals(purchased.getCode())
							&& !intent.getExtras().getString("action")
									.equals("do_extract")) {
						if (purchased.getType().toLowerCase()
								.equals("book"))
							tvItemDown.setText("Đang tải sách ...");
						else
							tvItemDown.setText("Đang tải ứng dụng ...");
					} else if (code
							.equals(("Exer" + purchased.getCode()))) {
						tvItemDown.setText("Đang tải bài tập trắc nghiệm ...");
					}
				}
			}
		}

	}

	/**
	 * Fetches store info for the "Exer" companion of this item and builds a model for it. A
	 * category other than book or exercise becomes app. The local variable named purchased hides
	 * the field, so the row's own item is left alone.
	 */
	private class AsyncTaskGetQuiz extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... args) {
			JSONParser jParser = new JSONParser();
			boolean success;
			try {
				String url = "http://api.store.example/cbs/"
						+ "products/get_info_by_code.json/Exer"
						+ purchased.getCode() + "/STOREAPP";
				Log.v("URL GET PRODUCE", url);
				String json = jParser.getJSONFromUrl(url, "get", null);
				Log.i("JSON Produce", json);
				JSONObject response = new JSONObject(json);
				JSONObject data = response.getJSONObject("product");
				ModelItemPurchased purchased = new ModelItemPurchased();
				purchased.setId(data.getString("id"));
				purchased.setCode(data.getString("product_code"));
				purchased.setTitle("Bài tập "
						+ data.getString("product_title"));
				String type = data.getString("category_type");
				if (type.toLowerCase().equals("book")) {
					purchased.setType("book");
				} else {
					if (type.toLowerCase().equals("exercise")) {
						purchased.setType("exercise");
					} else {
						purchased.setType("app");
					}
				}
				purchased.setCover(data.getString("product_cover"));
				purchased.setCreator(data.getString("creator_name"));
				purchased.setCategory(data.getString("category_name"));
				purchased.setPublisher(data.getString("publisher_name"));
				purchased.setVersion(data.getString("version"));
				purchased.setDescription(data.getString("product_description"));
				// isNewVersion is checked only when the quiz is already in the database.
				purchased.isExist = db.checkItemInDB(purchased.getCode());
				if (purchased.isExist) {
					purchased.isNewVersion = db.checkNewVersion(purchased);
				}
				quiz = purchased;

				success = true;
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (success) {
				// The book is queued first, so the quiz lands behind it in listPurchasedDownload
				// and runs after it. The quiz is registered with the same shelf and announced with
				// its own download_start.
				downloadProduct();
				CacheValueManager.getInstance().hmDownloadItem.put(
						quiz.getCode(), shelfCode);
				CacheValueManager.getInstance().hmDownloadCheck.put(
						quiz.getCode(), true);
				CacheValueManager.getInstance().hmDownloadPause.put(
						quiz.getCode(), true);
				CacheValueManager.getInstance().listPurchasedDownload
						.add(quiz);
				CacheValueManager.getInstance().hmDownloadTotal.put(
						quiz.getCode() + "_pdf", 0);
				CacheValueManager.getInstance().hmDownloadTotal.put(
						quiz.getCode() + "_zip", 0);
				Intent intent = new Intent();
				intent.setAction("com.norvetro.classbook.app");
				intent.putExtra("action", "download_start");
				intent.putExtra("code", quiz.getCode());
				context.sendBroadcast(intent);

			}

		}
	}

	/**
	 * POSTs the device serial, the "Exer" code and the token to the ownership check. When the user
	 * owns the quiz, it is fetched, and that fetch also queues the book; otherwise only the book
	 * is queued.
	 */
	private class AsyncTaskCheckQuizCMT extends
			AsyncTask<String, String, Boolean> {
		private ProgressDialog pDialog = new ProgressDialog(context);
		private String mes;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog.setMessage("Đang kiểm tra ...");
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			JSONParser jParser = new JSONParser();
			boolean success;
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("device_serial",
						FunctionHelper.getSerial()));
				params.add(new BasicNameValuePair("product_code",
						("Exer" + purchased.getCode())));
				params.add(new BasicNameValuePair("token", _preferences
						.getString("token", "")));
				String url = "http://api.store.example/cbs20/"
						+ "users/check_user_buy_product.json";
				String json = jParser.getJSONFromUrl(url, "post", params);
				Log.d("BOOKSHELF", "JSON Login" + json);
				JSONObject jobj = new JSONObject(json);
				success = jobj.getBoolean("result");
				mes = jobj.getString("mess");
				code = jobj.getString("code");
			} catch (Exception e) {
				Log.d("BOOKSHELF", "JSON Error: " + e.getMessage());
				success = false;
			}
			return success;
		}

		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			pDialog.dismiss();
			if (success) {
				new AsyncTaskGetQuiz()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				pDialog.dismiss();
				downloadProduct();

			}

		}
	}

	// asynctask CHECK
	private class AsyncTaskCheckProduct extends
			AsyncTask<String, String, Boolean> {
		private ProgressDialog pDialog = new ProgressDialog(context);
		private String mes = "";
		private String code = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog.setMessage("Đang kiểm tra ...");
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			JSONParser jParser = new JSONParser();
			boolean success;
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("device_serial",
						FunctionHelper.getSerial()));
				params.add(new BasicNameValuePair("product_code", purchased
						.getCode()));
				params.add(new BasicNameValuePair("token", _preferences
						.getString("token", "")));
				String url = "http://api.store.example/cbs20/"
						+ "users/check_user_buy_product.json";
				String json = jParser.getJSONFromUrl(url, "post", params);
				Log.d("BOOKSHELF", "JSON Login" + json);
				JSONObject jobj = new JSONObject(json);
				success = jobj.getBoolean("result");
				mes = jobj.getString("mess");
				code = jobj.getString("code");
			} catch (Exception e) {
				Log.d("BOOKSHELF", "JSON Error: " + e.getMessage());
				success = false;
			}
			return success;
		}

		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			pDialog.dismiss();
			if (success) {
				downloadProduct();
			} else if (!code.equals("TOKEN_ERROR")) {
				if (code.equals("DEVICE_REGISTERED")) {
					new DialogReport(context, mes, "Không hợp lệ").show();
				} else if (code.equals("NOT_YET_BUY")) {
					new DialogReport(context, mes, "Không hợp lệ").show();
				} else if (code.equals("DEVICE_UNREGISTER")) {
					dialogConfirm = new DialogConfirm(context, context.getString(R.string.confirm_regis_device), context.getString(R.string.device_not_regis), false);
					dialogConfirm.btnYes.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogConfirm.dismiss();
							new DialogDeviceName(context, false).show();
						}
					});
					dialogConfirm.show();
				} else {
					new DialogReport(context, "Không thể kết nối đến máy chủ", " Lỗi kết nối").show();
				}
			}
		}
	}

	/**
	 * Loads a cover bitmap. A cached file under the item's book_config folder is scaled to the
	 * thumbnail size. Otherwise the cover URL is downloaded, saved full-size as PNG to that path,
	 * and scaled to 240 wide, 240 high for apps and 340 for other types. Any exception returns
	 * null.
	 */
	private class AsyntaskLoadCover extends AsyncTask<String, String, Bitmap>{

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap;
			try{
				File f = new File("/sdcard/Classbook/" + purchased.getCode() + "//book_config/cover.clsbi21");
				if(f.exists()){
					Bitmap temp = BitmapFactory.decodeFile(f.getPath());
					bitmap = Bitmap.createScaledBitmap(temp, THUMB_W, THUMB_H, true);
					temp.recycle();
				}else{
					URL url = new URL(purchased.getCover());
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					InputStream input = null;
					FileOutputStream fout = null;
					try {
					connection.connect();
					input = connection.getInputStream();
					if(!f.exists()){
						try {
							File path = new File(f.getParent());
							path.mkdirs();
							f.createNewFile();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					fout = new FileOutputStream(f);
					Bitmap temp = BitmapFactory.decodeStream(input);
					temp.compress(Bitmap.CompressFormat.PNG, 100, fout);
					bitmap = Bitmap.createScaledBitmap(temp, 240, purchased.getType().equals("app") ? 240 : 340, true);
					fout.flush();
					fout.close();
					temp.recycle();
					} finally {
						FunctionHelper.closeQuietly(fout);
						FunctionHelper.closeQuietly(input);
						connection.disconnect();
					}
				}
				
				return bitmap;
			}catch (Exception e) {
				Log.e("LoadImage", e.toString());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A null result leaves the cover view and the shared cover cache unchanged.
			if(result != null){
				CacheValueManager.getInstance().hmItemCover.put(purchased.getCode(), result);
				ivCover.setImageBitmap(result);
			}
		}
		
	}
}
