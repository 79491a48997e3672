/*
 * Shows the details of one purchased item (cover, metadata, status of the multimedia and quiz
 * add-ons) and drives its single action button, which opens, starts or cancels a download
 * depending on its label and the `status` field. Starting a download runs through a login/token
 * check, a server ownership check (AsyncTaskCheckProduct), an optional add-on purchase chain
 * (checkPay fills listUrlBuy, then requestBuyAddition and AsyncTaskBuyAddition consume it one
 * entry at a time), a shelf choice, and finally downloadProduct. downloadProduct puts the item on
 * the shared CacheValueManager download queue and broadcasts on the app action. Progress,
 * completion, failure and extraction come back as broadcasts on the same action, handled by
 * PurchasedReceiver, which updates the progress row and closes the dialog when the item finishes
 * or fails. The receiver is registered in the constructor and unregistered in onStop.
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
import android.text.Html;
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
import com.artifex.util.Log;
import com.norvetro.classbook.app.ActivityBookShelf;
import com.norvetro.classbook.app.ActivityLogin;
import com.norvetro.classbook.app.ActivityPurchased;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.adapter.AdapterShelfBase;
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
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context handed in must be an Activity, because the constructor casts it to read
 * SharedPreferences; opening a book also casts it to ActivityBookShelf.
 */
public class DialogDetailPurchased extends Dialog implements CommonDefine {
    private final String TAG = "ActivityDetailsPurchased";
    /**
     * These four strings are the only values `status` takes; they are compared with equals, so the
     * exact text matters only inside this class.
     */
    private final String DOWNLOADING = "downloading";
    private final String EXTRACTING = "extracting";
    private final String WAITING = "waiting";
    private final String NO_ACTION = "no_action";
    /**
     * Holds the session "token", the saved-login flag and credentials, and per-item progress
     * counters keyed by the item code plus "_pdf", "_zip" or "_lenght".
     */
    private SharedPreferences _preferences;
    private ModelItemPurchased currentPurchased;
    private ImageView ivCover, ivCancel;
    private TextView tvName, tvCategory, tvCreator, tvDownloadItem, tvLenght, tvPercnetItem, tvDescription,
            tvAddition, tvQuiz, tvItemDown, tvConfirm;
    private RelativeLayout confirmBtnCancel, confirmBtnAccept, rlDownloadItem;
    private ProgressBar pbDownloadItem;
    private LinearLayout llDownloadItem;
    /**
     * NO_ACTION makes the action button start a download. Any other value makes the same button
     * open the cancel confirmation in stopDownLoad instead.
     */
    private String status = NO_ACTION;
    private DialogConfirm dialogConfirm, confirmDownload;
    private DialogLogin dialogLogin;
    private ProgressDialog pDialog;
    private PurchasedReceiver receiver;
    private AdapterShelfBase adapterShelf;
    private DialogChooseShelf dialogChoose;
    private ModelShelf defaultShelf;
    public boolean isStore;
    /**
     * The option dialog and its checkboxes are built once in initDialogOption. Later flows read
     * cbQuiz.isChecked() and cbMedia.isChecked() to decide whether a quiz is fetched and whether
     * media is flagged for download, even when this dialog was never shown.
     */
    Dialog dlOptionDown;
    CheckBox cbPdf, cbMedia, cbQuiz;
    RelativeLayout optionBtnCancel, optionBtnDown;
    /**
     * Queue of pending add-on purchases. Each map has a "type" key ("media" or "quiz") and a "url"
     * key. checkPay appends to it, and requestBuyAddition removes entries from the head.
     */
    private List<HashMap<String, String>> listUrlBuy = new ArrayList<HashMap<String, String>>();
    /**
     * Sum of the prices of the unowned add-ons selected in the option dialog. checkPay resets it,
     * and AsyncTaskBuyAddition sends it in the "reload_fund" broadcast.
     */
    private int allPay = 0;
    private Context context;
    private DatabaseHelper db;
    /**
     * Target shelf for the download. downloadProduct stores it in hmDownloadItem under the item
     * code, and each exit of the shelf chooser overwrites it.
     */
    String shelfCode = "";
    /**
     * Companion exercise model filled by AsyncTaskGetQuiz and queued right after the main item.
     */
    private ModelItemPurchased quiz = new ModelItemPurchased();
    /**
     * Prefixes for the two add-on status lines written by setStatusAddition.
     */
    private final String ADDITON = "Dữ liệu multimedia: ";
    private final String QUIZ = "Bài tập trắc nghiệm: ";
    private EditText etPassConfirm;
    public DialogDetailPurchased(Context context, ModelItemPurchased currentPurchased, boolean isStore,
                                 String shelfCode) {
        // The layout must be set before initView and initDownloadItem look up their views.
        // initDialogOption must run before any flow reads cbMedia or cbQuiz.
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.t_activity_details_purchased);
        this.context = context;
        this.currentPurchased = currentPurchased;
        this.isStore = isStore;
        this.shelfCode = shelfCode;
        pDialog = new ProgressDialog(context);
        dialogLogin = new DialogLogin(context, isStore);
        // Mode 0 is Context.MODE_PRIVATE. The preference file name is the app_name string, so
        // other screens that use the same name see the same token and counters.
        _preferences = ((Activity) context).getSharedPreferences(context.getString(R.string.app_name), 0);
        db = new DatabaseHelper(context);
        receiver = new PurchasedReceiver();
        // The receiver listens on the app-wide action that downloadProduct, stopDownLoad and the
        // shelf code also broadcast on. The dialog therefore receives its own broadcasts as well.
        FunctionHelper.registerReceiver(context, receiver, new IntentFilter("com.norvetro.classbook.app"));
        // Reuses the shelf that already holds this item in the database. When there is none, it
        // falls back to a new, unsaved shelf named from the shelf_default resource; that shelf is
        // inserted only when the default button runs.
        defaultShelf = db.findShelfByItem(currentPurchased.getCode());
        if (defaultShelf == null)
            defaultShelf = new ModelShelf(context.getString(R.string.shelf_default));

        dialogChoose = new DialogChooseShelf(context, true);
        initView();
        initDownloadItem();
        initDialogOption();
    }

    /**
     * For each add-on that is both checked and not yet owned (buy flag 0), this appends a purchase
     * entry and adds its price. Example: media checked and unowned at 20000, quiz checked and
     * unowned at 15000 gives two entries, media first, and allPay = 35000. An owned or unchecked
     * add-on contributes nothing, so the queue can end up empty.
     */
    public void checkPay() {

        allPay = 0;
        String typePay = "";
        if (cbMedia.isChecked() && currentPurchased.getBuy_media() == 0) {
            HashMap<String, String> urlBuy = new HashMap<String, String>();
            urlBuy.put("type", "media");
            // The media purchase path carries the item code, a platform segment, the session token
            // and a trailing "true".
            urlBuy.put("url", "http://app.bookstore.example/cbs20/product/buy_product_divide.json/"
                    + currentPurchased.getCode() + "/WEB.MOBILE/"
                    + _preferences.getString("token", "") + "/" + "true");
            listUrlBuy.add(urlBuy);
            allPay += currentPurchased.getPrice_media();
            typePay += " dữ liệu multimedia";
        }
        if (cbQuiz.isChecked() && currentPurchased.getBuy_quiz() == 0) {
            HashMap<String, String> urlBuy = new HashMap<String, String>();
            urlBuy.put("type", "quiz");
            // The quiz purchase uses the item code prefixed with "Exer", the same companion-code
            // convention used throughout this class, and ends with "false".
            urlBuy.put("url", "http://app.bookstore.example/cbs20/product/buy_product_divide.json/Exer"
                    + currentPurchased.getCode() + "/WEB.MOBILE/"
                    + _preferences.getString("token", "") + "/" + "false");
            listUrlBuy.add(urlBuy);
            allPay += currentPurchased.getPrice_quiz();
            if (typePay.equals(""))
                typePay += " bài tập trắc nghiệm";
            else typePay += " và bài tập trắc nghiệm";
        }
    }

    /**
     * Runs the purchase queue one entry at a time. When the queue is empty it continues the
     * download flow: the shelf chooser in store mode, otherwise a quiz fetch if the quiz box is
     * checked, otherwise a direct download. Otherwise it starts AsyncTaskBuyAddition for the head
     * entry and removes it. On success that task calls back here, so purchases run one after
     * another. A failure ends the chain and leaves the remaining entries in the list.
     */
    private void requestBuyAddition() {
        if (listUrlBuy.size() == 0) {
            // Copies the media choice onto the model that downloadProduct puts on the shared
            // queue.
            currentPurchased.downMedia = cbMedia.isChecked();
            if (isStore)
                showDialogChooseShelf();
            else if (cbQuiz.isChecked())
                new AsyncTaskGetQuiz().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else downloadProduct();
        } else {
            new AsyncTaskBuyAddition().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    listUrlBuy.get(0).get("url"), listUrlBuy.get(0).get("type"));
            // The URL and type were already passed to the task, so the head entry can be dropped
            // before the task finishes.
            listUrlBuy.remove(0);
        }
    }

    /**
     * Builds the add-on option dialog, fills its checkbox states and labels through
     * setViewDialogOption, and wires its buttons. It is called once, from the constructor.
     */
    public void initDialogOption() {
        dlOptionDown = new Dialog(context);
        dlOptionDown.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlOptionDown.setContentView(R.layout.t_dialog_choose_down);
        cbPdf = (CheckBox) dlOptionDown.findViewById(R.id.cbPdf);
        cbMedia = (CheckBox) dlOptionDown.findViewById(R.id.cbMedia);
        cbQuiz = (CheckBox) dlOptionDown.findViewById(R.id.cbQuiz);
        optionBtnCancel = (RelativeLayout) dlOptionDown.findViewById(R.id.btnCancel);
        optionBtnDown = (RelativeLayout) dlOptionDown.findViewById(R.id.btnDown);
        setViewDialogOption();
        optionBtnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dlOptionDown.dismiss();
            }
        });
        // The dialog is dismissed first, then checkPay fills the purchase queue. With nothing to
        // buy, this follows the same branches as the empty case of requestBuyAddition. Otherwise
        // the purchase chain starts.
        optionBtnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dlOptionDown.dismiss();
                currentPurchased.downMedia = cbMedia.isChecked();
                checkPay();
                if (listUrlBuy.size() == 0)
                    if (isStore)
                        showDialogChooseShelf();
                    else if (cbQuiz.isChecked())
                        new AsyncTaskGetQuiz().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else downloadProduct();
                else requestBuyAddition();
            }
        });
        // On a phone, when the item does not support mobile, checking the quiz box is undone at
        // once and a notice is shown.
        cbQuiz.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // setChecked(false) fires this listener again with arg1 false. The arg1 guard
                // makes that second call do nothing.
                if (arg1 && !FunctionHelper.isTablet(context) && !currentPurchased.supportMobile) {
                    cbQuiz.setChecked(false);
                    new DialogReport(
                            context, "Bài tập trắc nghiệm hiện chỉ hỗ trợ trên máy tính bảng",
                            "Lưu ý").show();
                }
            }
        });
    }

    /**
     * Syncs checkbox visibility, checked state and labels with the item's has/buy flags. It runs
     * again after the server check and after each purchase, so a label drops its price once the
     * add-on is owned.
     */
    private void setViewDialogOption() {
        // The PDF box is disabled whenever FunctionHelper.checkProductDownloaded reports the
        // product as not downloaded.
        if (!FunctionHelper.checkProductDownloaded(currentPurchased, context))
            cbPdf.setEnabled(false);
        if (currentPurchased.getHas_media() == 0) {
            cbMedia.setVisibility(View.GONE);
        } else {
            // An unowned add-on starts unchecked and its label shows the price, formatted by
            // FunctionHelper.formatCurrency and followed by the dong sign. An owned media add-on
            // starts checked.
            if (currentPurchased.getBuy_media() == 0) {
                cbMedia.setChecked(false);
                cbMedia.setText("Dữ liệu multimedia: " + " ("
                        + FunctionHelper.formatCurrency("" + currentPurchased.getPrice_media()) + " ₫)");
            } else {
                cbMedia.setChecked(true);
                cbMedia.setText("Dữ liệu multimedia");
            }
        }
        if (currentPurchased.getHas_quiz() == 0) {
            cbQuiz.setVisibility(View.GONE);
        } else {
            if (currentPurchased.getBuy_quiz() == 0) {
                cbQuiz.setChecked(false);
                cbQuiz.setText("Bài tập trắc nghiệm: " + " ("
                        + FunctionHelper.formatCurrency("" + currentPurchased.getPrice_quiz()) + " ₫)");
            } else {
                // An owned quiz is pre-checked only on a tablet or when the item supports mobile,
                // which matches the rule enforced by the cbQuiz listener.
                if (FunctionHelper.isTablet(context) || currentPurchased.supportMobile) {
                    cbQuiz.setChecked(true);
                }
                cbQuiz.setText("Bài tập trắc nghiệm");
            }
        }
    }

    /**
     * Looks up the detail views, shows the cover and text fields, builds the download
     * confirmation, and fills the add-on status lines.
     */
    private void initView() {
        ivCover = (ImageView) findViewById(R.id.ivCover);
        tvName = (TextView) findViewById(R.id.tvItemName);
        tvCategory = (TextView) findViewById(R.id.tvItemCategory);
        tvCreator = (TextView) findViewById(R.id.tvItemCreator);
        tvAddition = (TextView) findViewById(R.id.tvAddition);
        tvQuiz = (TextView) findViewById(R.id.tvQuiz);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        tvItemDown = (TextView) findViewById(R.id.tvItemDown);
        // Cover lookup order: the in-memory cache keyed by item code, then the placeholder image.
        // If a package named after the code is installed, its icon is used. Otherwise the cover
        // file in the item folder is decoded.
        if (CacheValueManager.getInstance().hmItemCover.containsKey(currentPurchased.getCode()))
            ivCover.setImageBitmap(CacheValueManager.getInstance().hmItemCover.get(currentPurchased.getCode()));
        else {
            ivCover.setImageResource(R.drawable.nocover);
            File f = new File("/sdcard/Classbook/" + currentPurchased.getCode() + "/book_config/cover.clsbi21");
            if (FunctionHelper.appInstalledOrNot(context, currentPurchased.getCode())) {
                ivCover.setImageDrawable(FunctionHelper.getIconFromPackageName(
                        currentPurchased.getCode(), context));
            } else if (f.exists()) {
                Bitmap bm = BitmapFactory.decodeFile("/sdcard/Classbook/" + currentPurchased.getCode() + "/book_config/cover.clsbi21");
                if (bm != null) {
                    // The decoded cover is scaled to 240 px wide, and 240 px tall for apps or 340
                    // px tall for anything else, before it is cached.
                    int imageHeight = currentPurchased.getType().equals("app") ? 240 : 340;
                    CacheValueManager.getInstance().hmItemCover.put(currentPurchased.getCode(),
                            Bitmap.createScaledBitmap(bm, 240, imageHeight, true));
                    bm.recycle();
                    System.runFinalization();
                    System.gc();
                } else {
                    // A cover file that fails to decode is cached as null. The cover view then
                    // gets a null bitmap here, and later dialogs for the same code take the cache
                    // branch above.
                    CacheValueManager.getInstance().hmItemCover.put(currentPurchased.getCode(), null);
                }
                ivCover.setImageBitmap(CacheValueManager.getInstance().hmItemCover.get(currentPurchased.getCode()));
            }
        }
        tvName.setText(currentPurchased.getTitle());
        tvCategory.setText(context.getResources().getString(R.string.category) + " "
                + currentPurchased.getCategory());
        tvCreator.setText(context.getResources().getString(R.string.creator) + " " + currentPurchased.getCreator());
        // The description is HTML rendered through Html.fromHtml. A null or empty description
        // leaves the layout's own text in place.
        if (currentPurchased.getDescription() != null && !currentPurchased.getDescription().equals(""))
            tvDescription.setText(Html.fromHtml(currentPurchased.getDescription()));
        confirmDownload = new DialogConfirm(context, "Bạn có muốn tải " + currentPurchased.getTitle() + " không?",
                "Tải về", false);
        // Confirming runs the server ownership check, which leads to downloadProduct on success.
        confirmDownload.btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                confirmDownload.dismiss();
                new AsyncTaskCheckProduct().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        setStatusAddition();
    }

    /**
     * Each add-on has one of four states: not offered (has flag 0), not bought (buy flag 0),
     * bought and downloaded, or bought and not downloaded. Media counts as downloaded when a
     * "media" folder exists under the item directory. The quiz counts as downloaded when the
     * database holds its "Exer"-prefixed code.
     */
    public void setStatusAddition() {
        if (currentPurchased.getHas_media() == 0) {
            tvAddition.setText(ADDITON + "Không có");
        } else {
            if (currentPurchased.getBuy_media() == 0) {
                tvAddition.setText(ADDITON + "Chưa mua");
            } else {
                if (new File("/sdcard/Classbook/" + currentPurchased.getCode() + "/media").exists())
                    tvAddition.setText(ADDITON + "Đã tải");
                else tvAddition.setText(ADDITON + "Chưa tải");
            }
        }
        if (currentPurchased.getHas_quiz() == 0) {
            tvQuiz.setText(QUIZ + "Không có");
        } else {
            if (currentPurchased.getBuy_quiz() == 0) {
                tvQuiz.setText(QUIZ + "Chưa mua");
            } else {
                if (db.checkItemInDB("Exer" + currentPurchased.getCode()))
                    tvQuiz.setText(QUIZ + "Đã tải");
                else tvQuiz.setText(QUIZ + "Chưa tải");
            }
        }
    }

    /**
     * Picks the initial label and `status` for the action button, then overrides them from the
     * shared download state, and wires the cancel icon and the action button.
     */
    private void initDownloadItem() {
        rlDownloadItem = (RelativeLayout) findViewById(R.id.rlDownloadItem);
        tvDownloadItem = (TextView) findViewById(R.id.tvDownloadItem);
        llDownloadItem = (LinearLayout) findViewById(R.id.llDownloadItem);
        pbDownloadItem = (ProgressBar) findViewById(R.id.pbDownloadItem);
        tvPercnetItem = (TextView) findViewById(R.id.tvPercentItem);
        tvLenght = (TextView) findViewById(R.id.tvLenght);
        ivCancel = (ImageView) findViewById(R.id.ivCancel);
        llDownloadItem.setVisibility(View.GONE);
        pbDownloadItem.setMax(100);
        String action = null;
        String type = currentPurchased.getType();
        // A book shows the open label only when its PDF exists and the dialog is in store mode. In
        // every other case it shows download.
        if (type.equalsIgnoreCase("book")) {
            File f = new File("/sdcard/Classbook/" + currentPurchased.getCode() + "/" + currentPurchased.getCode() + ".pdf");
            if (f.exists() && isStore)
                action = context.getResources().getString(R.string.open);
            else action = context.getResources().getString(R.string.download);
        } else if (type.equalsIgnoreCase("app")) {
            // An app shows open only when a package named after its code is installed and the
            // dialog is in store mode.
            if (currentPurchased.getType().equalsIgnoreCase("app")
                    && SystemUtils.isPackageInstalled(currentPurchased.getCode(), context) && isStore)
                action = context.getResources().getString(R.string.open);
            else action = context.getResources().getString(R.string.download);
        } else if (type.equalsIgnoreCase("exercise")) {
            Log.d(TAG, "vuongtm quiz " + currentPurchased.getCode().substring(4));
            // Exercise codes must be at least four characters long: substring(4) drops the prefix.
            // For example, code "ExerABC" gives ABC/ABC.qz under the quiz data folder. If that
            // file exists, the label becomes redownload.
            File f = new File("/sdcard/quizdata/exercise/" + currentPurchased.getCode().substring(4) + "/" + currentPurchased.getCode().substring(4) + ".qz");
            if (f.exists()) {
                action = context.getResources().getString(R.string.redownload);
            } else action = context.getResources().getString(R.string.download);
        } else {
            action = context.getResources().getString(R.string.download);
        }
        tvDownloadItem.setText(action);
        // The head of listPurchasedDownload is the active download. If it is this item, the
        // progress row is shown, the label becomes cancel, and status becomes DOWNLOADING.
        if (CacheValueManager.getInstance().listPurchasedDownload.size() > 0
                && currentPurchased.getCode().equals(
                CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode())) {
            llDownloadItem.setVisibility(View.VISIBLE);
            ivCancel.setVisibility(View.VISIBLE);
            rlDownloadItem.setVisibility(View.GONE);
            tvDownloadItem.setText(
                    context.getResources().getString(R.string.cancel_download));
            status = DOWNLOADING;
        }
        // An item flagged in hmExtracting shows a full progress bar with the extracting caption
        // and a hidden cancel icon. Because this check runs after the one above, it overrides
        // DOWNLOADING.
        if (CacheValueManager.getInstance().hmExtracting.containsKey(currentPurchased.getCode())
                && CacheValueManager.getInstance().hmExtracting.get(currentPurchased.getCode())) {
            llDownloadItem.setVisibility(View.VISIBLE);
            ivCancel.setVisibility(View.INVISIBLE);
            rlDownloadItem.setVisibility(View.GONE);
            pbDownloadItem.setProgress(100);
            tvLenght.setText(context.getResources().getString(R.string.extracting));
            status = EXTRACTING;
        }
        // The loop starts at index 1 because index 0 is the active download already handled above.
        // Any later position means the item is still waiting. This check runs last, so WAITING
        // wins over earlier states.
        for (int i = 1; i < CacheValueManager.getInstance().listPurchasedDownload.size(); i++) {
            if (CacheValueManager.getInstance().listPurchasedDownload.get(i).getCode()
                    .equals(currentPurchased.getCode())) {
                tvDownloadItem.setText(context.getResources().getString(R.string.waiting));
                status = WAITING;
            }
        }
        ivCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopDownLoad();
            }
        });
        rlDownloadItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch depends on the visible label. Open labels go straight to openProduct.
                // Any other label starts a download when status is NO_ACTION, and otherwise asks
                // to cancel.
                String action = tvDownloadItem.getText().toString();
                if (action.equalsIgnoreCase(context.getResources().getString(R.string.open))
                        || action.equalsIgnoreCase(context.getResources().getString(R.string.open_book))
                        || action.equalsIgnoreCase(context.getResources().getString(
                        R.string.open_app))) {
                    ActivityPurchased.isLoadAgain = false;
                    openProduct(currentPurchased);
                } else {
                    if (status.equals(NO_ACTION)) {
                        // Without a connection, only a report dialog is shown and the state stays
                        // unchanged.
                        if (ConnectionDetector.isConnectingToInternet(context)) {
                            // An empty token means the user is not logged in. With saved login,
                            // the stored credentials are filled into the login dialog and its
                            // button is clicked programmatically. Otherwise the login activity is
                            // opened with registration enabled.
                            if (_preferences.getString("token", "").equals("")) {
                                if (_preferences.getBoolean("is_save_login", false))
                                {
                                    dialogLogin.etUsername.setText(_preferences.getString("username", "username"));
                                    dialogLogin.etPassword.setText(_preferences.getString("password", "password"));
                                    dialogLogin.cbSaveLogin.setChecked(true);
                                    dialogLogin.btnLogin.performClick();
                                } else{
                                    try {
                                        Context mContext = context;
                                        Intent intent = new Intent(mContext, ActivityLogin.class);
                                        intent.putExtra("enableRegis", true);
                                        context.startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (isStore)
                                startDownload();
                            else
                                new AsyncTaskCheckProduct().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new DialogReport(
                                    context, "Bạn hãy bật 3G hoặc wifi để tiếp tục sử dụng",
                                    "Không có kết nối internet").show();
                        }
                    } else {
                        stopDownLoad();
                    }
                }
            }
        });
    }

    /**
     * Books open their PDF from the item folder. A missing PDF only shows a toast. Apps are
     * launched if installed, or installed from the APK in the item folder. Any other type does
     * nothing.
     */
    private void openProduct(ModelItemPurchased product) {
        File f = new File("/sdcard/Classbook/" + product.getCode() + "/" + product.getCode()
                + ".pdf");
        if (product.getType().toLowerCase().equals("book")) {
            try {
                if (f.exists()) {
                    Log.i(TAG, f.getAbsolutePath());
                    openFile(f);
                } else {
                    Toast.makeText(context, "Can not open this file!", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (product.getType().toLowerCase().equals("app")) {
            if (FunctionHelper.appInstalledOrNot(context, product.getCode()))
                FunctionHelper.openApp(context, product.getCode());
            else FunctionHelper.installAPK(context, "/sdcard/Classbook/" + product.getCode() + "/"
                    + product.getCode() + ".apk");
        }
    }

    private void openFile(File f) {
        // The loading dialog belongs to ActivityBookShelf. The cast below requires the dialog's
        // context to be that activity, or a ClassCastException ends the call.
        ActivityBookShelf.dialogLoading.show();
        Intent intent = new Intent(context, InitDataActivity.class);
        // The reader activity receives the PDF path as the intent data, with ACTION_VIEW and
        // isTeacher set to 0.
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

    @Override
    public void setOnCancelListener(final DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
        context.unregisterReceiver(receiver);
        this.dismiss();
    }

    @Override
    protected void onStop() {
        context.unregisterReceiver(receiver);
        super.onStop();
    }

    /**
     * Enqueues the current item for download. It closes the shelf chooser, switches the UI to the
     * downloading state, and records the item in the shared CacheValueManager maps under its code:
     * target shelf, check flag, pause flag, and zeroed "_pdf" and "_zip" totals. It then appends
     * the item to the queue and broadcasts "download_start".
     */
    public void downloadProduct() {
        dialogChoose.cancel();
        status = DOWNLOADING;
        llDownloadItem.setVisibility(View.VISIBLE);
        tvDownloadItem.setText(context.getResources().getString(R.string.cancel));
        CacheValueManager.getInstance().hmDownloadItem.put(currentPurchased.getCode(), shelfCode);
        CacheValueManager.getInstance().hmDownloadCheck.put(currentPurchased.getCode(), true);
        CacheValueManager.getInstance().hmDownloadPause.put(currentPurchased.getCode(), true);
        CacheValueManager.getInstance().listPurchasedDownload.add(currentPurchased);
        CacheValueManager.getInstance().hmDownloadTotal.put(currentPurchased.getCode() + "_pdf", 0);
        CacheValueManager.getInstance().hmDownloadTotal.put(currentPurchased.getCode() + "_zip", 0);
        Intent intent = new Intent();
        intent.setAction("com.norvetro.classbook.app");
        intent.putExtra("action", "download_start");
        intent.putExtra("code", currentPurchased.getCode());
        context.sendBroadcast(intent);
        // The download is started only when the queue was empty before this item, so its size is
        // now 1. Example: with A already downloading, adding B makes the size 2, so B shows the
        // waiting label and stays queued.
        if (CacheValueManager.getInstance().listPurchasedDownload.size() == 1) {
            FunctionHelper.continueDownload(context, false);
        } else tvDownloadItem.setText(context.getResources().getString(
                R.string.waiting));
    }

    /**
     * Requires a registered device; otherwise it offers registration through DialogDeviceName.
     * Exercises get their own confirmation and are queued directly. Books with media or quiz open
     * the option dialog. Everything else goes to the shelf chooser in store mode, or to a quiz
     * fetch or a direct download.
     */
    public void startDownload() {
        Log.v(TAG, "tiench free space: " + FunctionHelper.checkSDCardFree());
        if (CacheValueManager.getInstance().isRegisDevice) {
            // A new adapter over the chooser's current shelf list is attached here. Its
            // posHightlight is set when a shelf row is tapped.
            adapterShelf = new AdapterShelfBase(context, dialogChoose.listShelf);
            dialogChoose.lvChooseShelf.setAdapter(adapterShelf);
            if (currentPurchased.getType().toLowerCase().equals("exercise")) {
                dialogConfirm = new DialogConfirm(context,
                        "Đây là bài tập trắc nghiệm đi kèm sách " + currentPurchased.getTitle() + ".\n"
                                + "Bạn có muốn tải xuống không?",
                        "Tải bài tập trắc nghiệm", false);
                dialogConfirm.btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialogConfirm.dismiss();
                        status = DOWNLOADING;
                        llDownloadItem.setVisibility(View.VISIBLE);
                        tvDownloadItem.setText(context.getResources().getString(R.string.cancel));

                        Intent intent = new Intent();
                        intent.setAction("com.norvetro.classbook.app");
                        intent.putExtra("action", "download_start");
                        intent.putExtra("code", currentPurchased.getCode());
                        context.sendBroadcast(intent);

                        llDownloadItem.setVisibility(View.VISIBLE);
                        // An exercise always goes to the first shelf in the chooser list. That
                        // list must not be empty, or get(0) throws.
                        CacheValueManager.getInstance().hmDownloadItem.put(currentPurchased.getCode(),
                                dialogChoose.listShelf.get(0).getCode());
                        CacheValueManager.getInstance().hmDownloadCheck.put(currentPurchased.getCode(),
                                true);
                        CacheValueManager.getInstance().hmDownloadPause.put(currentPurchased.getCode(),
                                true);
                        CacheValueManager.getInstance().listPurchasedDownload.add(currentPurchased);
                        // If the exercise is the only queued item, it is fetched by
                        // AsynctaskDownloadQuiz. Otherwise it waits in the queue.
                        if (CacheValueManager.getInstance().listPurchasedDownload.size() == 1) {
                            new AsynctaskDownloadQuiz(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentPurchased);
                        } else tvDownloadItem.setText(context.getResources().getString(
                                R.string.waiting));
                    }
                });
                dialogConfirm.show();
            } else {
                // Books that offer any add-on always go through the option dialog first. Its Down
                // button then continues the same chain.
                if (currentPurchased.getType().toLowerCase().equals("book")
                        && (currentPurchased.getHas_media() == 1 || currentPurchased.getHas_quiz() == 1))
                    dlOptionDown.show();
                else if (isStore)
                    showDialogChooseShelf();
                else if (cbQuiz.isChecked())
                    new AsyncTaskGetQuiz().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else downloadProduct();
            }
        } else {
            dialogConfirm = new DialogConfirm(context, context.getString(R.string.confirm_regis_device),
                    context.getString(R.string.device_not_regis), false);
            dialogConfirm.btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialogConfirm.dismiss();
                    new DialogDeviceName(context, false).show();
                }
            });
            dialogConfirm.show();
        }
    }

    public void stopDownLoad() {
        // Acts only while the item is downloading or waiting. In any other state the call does
        // nothing. Confirming cancels the download; declining just closes the prompt.
        if (status.equals(DOWNLOADING) || status.equals(WAITING)) {
            final DialogConfirm dialog = new DialogConfirm(context,
                    "Bạn có chắc chắn muốn hủy tải?", "Hủy tải", false);
            dialog.btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Log.v(TAG, "tiench huy tai");
                    dialog.dismiss();
                    final ModelItemPurchased itemPurchase = currentPurchased;
                    try {
                        // If the queue is empty, get(0) throws. The empty catch then skips every
                        // step below, including the broadcasts and the UI reset.
                        if (CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode()
                                .equals(currentPurchased.getCode())) {

                            Toast.makeText(context, "Tải " + itemPurchase.getTitle() + " dừng lại!", Toast.LENGTH_SHORT)
                                    .show();
                            // For the active item, the partial "_temp.pdf" is deleted and the head
                            // is removed from the queue. After that, continueDownload starts the
                            // new head, if there is one.
                            File fileTemp = new File("/sdcard/Classbook/" + itemPurchase.getCode() + "/"
                                    + itemPurchase.getCode() + "_temp.pdf");
                            fileTemp.delete();
                            if (CacheValueManager.getInstance().listPurchasedDownload.size() > 0)
                                CacheValueManager.getInstance().listPurchasedDownload.remove(0);
                            if (CacheValueManager.getInstance().listPurchasedDownload.size() > 0)
                                FunctionHelper.continueDownload(context, false);

                            // The item's "Exer" companion is also taken off the queue, so
                            // cancelling a book drops its queued quiz.
                            for (int i = 0; i < CacheValueManager.getInstance().listPurchasedDownload.size(); i++) {
                                if (CacheValueManager.getInstance().listPurchasedDownload.get(i).getCode()
                                        .equals("Exer" + currentPurchased.getCode())) {
                                    Log.i(TAG, i + ":" + currentPurchased.getTitle());
                                    CacheValueManager.getInstance().listPurchasedDownload.remove(i);
                                }
                            }
                            // The saved progress counters are zeroed and the remaining queue is
                            // persisted as JSON under "DOWNLOAD_DATA", so a restored queue no
                            // longer contains the cancelled item.
                            _preferences.edit().putLong(itemPurchase.getCode() + "_zip", 0).commit();
                            _preferences.edit().putLong(itemPurchase.getCode() + "_pdf", 0).commit();
                            _preferences.edit()
                                    .putString("DOWNLOAD_DATA",
                                            new Gson().toJson(CacheValueManager.getInstance().listPurchasedDownload))
                                    .commit();
                        } else {
                            // A waiting item is removed from the queue together with its
                            // companion. The label then returns to redownload or download,
                            // depending on whether the item already existed locally.
                            if (status.equals(WAITING)) {
                                for (int i = 0; i < CacheValueManager.getInstance().listPurchasedDownload.size(); i++) {
                                    if (CacheValueManager.getInstance().listPurchasedDownload.get(i).getCode()
                                            .equals(currentPurchased.getCode())
                                            || CacheValueManager.getInstance().listPurchasedDownload.get(i)
                                            .getCode().equals("Exer" + currentPurchased.getCode())) {
                                        Log.i(TAG, i + ":" + currentPurchased.getTitle());
                                        CacheValueManager.getInstance().listPurchasedDownload.remove(i);
                                    }
                                }
                                if (currentPurchased.isExist)
                                    tvDownloadItem.setText(
                                            context.getResources().getString(R.string.redownload));
                                else
                                    tvDownloadItem.setText(context.getResources().getString(R.string.download));
                            }
                        }

                        // The "download_fail" broadcast is sent for both the item and its "Exer"
                        // companion, so listeners tracking either code reset. This dialog's own
                        // receiver handles the first one and dismisses the dialog.
                        Intent intent = new Intent();
                        intent.setAction("com.norvetro.classbook.app");
                        intent.putExtra("action", "download_fail");
                        intent.putExtra("id", itemPurchase.getId());
                        intent.putExtra("code", itemPurchase.getCode());
                        intent.putExtra("title", itemPurchase.getTitle());
                        context.sendBroadcast(intent);

                        intent = new Intent();
                        intent.setAction("com.norvetro.classbook.app");
                        intent.putExtra("action", "download_fail");
                        intent.putExtra("id", itemPurchase.getId());
                        intent.putExtra("code", "Exer" + itemPurchase.getCode());
                        intent.putExtra("title", "Bài tập " + itemPurchase.getTitle());
                        context.sendBroadcast(intent);

                        llDownloadItem.setVisibility(View.GONE);
                        status = NO_ACTION;
                        // The item is marked as no longer tracked, and all three of its progress
                        // counters are zeroed.
                        CacheValueManager.getInstance().hmDownloadCheck.put(itemPurchase.getCode(), false);
                        _preferences.edit().putLong(itemPurchase.getCode() + "_zip", 0).commit();
                        _preferences.edit().putLong(itemPurchase.getCode() + "_pdf", 0).commit();
                        _preferences.edit().putLong(itemPurchase.getCode() + "_lenght", 0).commit();
                    } catch (Exception e) {
                    }
                }
            });
            dialog.btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Wires the three exits of the shelf chooser: add a new shelf, use the default shelf, or pick
     * a listed shelf. Each exit sets shelfCode and then fetches the quiz, when checked, or
     * downloads directly.
     */
    private void showDialogChooseShelf() {
        dialogChoose.btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogChoose.dismiss();
                final DialogAddSheft dialogAdd = new DialogAddSheft(context);
                dialogAdd.show();
                dialogAdd.btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogAdd.dismiss();
                        String shelfname = dialogAdd.etAddShelf.getText().toString();
                        // insert new shelf
                        if (db.insertNewShelf(new ModelShelf(shelfname))) {
                            dialogChoose.listShelf = db.getAllShelf();
                            adapterShelf = new AdapterShelfBase(context, dialogChoose.listShelf);
                            dialogChoose.lvChooseShelf.setAdapter(adapterShelf);
                            dialogChoose.dismiss();
                            Intent intent = new Intent();
                            intent.setAction("com.norvetro.classbook.app");
                            intent.putExtra("action", "add_shelf");
                            intent.putExtra("value", shelfname);
                            intent.putExtra("insert", false);
                            context.sendBroadcast(intent);
                            shelfCode = StringU.toUrlFriendly(shelfname.toUpperCase());
                            if (cbQuiz.isChecked())
                                new AsyncTaskGetQuiz().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else downloadProduct();
                        } else
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.shelf_name_existed), Toast.LENGTH_SHORT)
                                    .show();
                    }
                });
            }
        });
        dialogChoose.btnDefault.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogChoose.dismiss();
                // The default shelf is inserted only if the database does not have it yet, and
                // only then is "add_shelf" broadcast. Its code is used in either case.
                if (db.insertNewShelf(defaultShelf)) {
                    Intent intent = new Intent();
                    intent.setAction("com.norvetro.classbook.app");
                    intent.putExtra("action", "add_shelf");
                    intent.putExtra("value", defaultShelf.getName());
                    intent.putExtra("insert", false);
                    context.sendBroadcast(intent);
                }
                shelfCode = defaultShelf.getCode();
                if (cbQuiz.isChecked())
                    new AsyncTaskGetQuiz().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else downloadProduct();
            }
        });

        dialogChoose.lvChooseShelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The tapped row is highlighted, then the flow continues after 500 ms on the main
                // thread. Non-book items skip the quiz check.
                adapterShelf.posHightlight = position;
                adapterShelf.notifyDataSetChanged();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shelfCode = dialogChoose.listShelf.get(position).getCode();
                        if (currentPurchased.getType().toLowerCase().equals("book")) {
                            if (cbQuiz.isChecked())
                                new AsyncTaskGetQuiz().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else downloadProduct();
                        } else {
                            downloadProduct();
                        }
                    }
                }, 500);
            }
        });
        // The default-shelf handler is triggered right away, so this call picks the default shelf
        // and moves on to the quiz fetch or the download without waiting for user input.
        dialogChoose.btnDefault.performClick();
    }

    /**
     * Reacts to broadcasts on the app action for this item's code or its "Exer" companion, and
     * keeps the progress row and status in line with the download service.
     */
    private class PurchasedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast on this action must carry extras with a string "action". A broadcast
            // without extras makes getExtras() return null and throws here.
            if (intent.getExtras().containsKey("action")) {
                if (intent.getExtras().getString("action").equals("put_notify")) {
                    // The "put_notify" message carries the percent shown on the bar, plus "total"
                    // and "lenght_of_file", which are formatted by FunctionHelper.convertMount
                    // into the two size labels.
                    int lenght = intent.getExtras().getInt("lenght_of_file");
                    int percent = intent.getExtras().getInt("percent");
                    int total = intent.getExtras().getInt("total");
                    String code = intent.getExtras().getString("code");
                    if (code.equals(currentPurchased.getCode())
                            || code.equals("Exer" + currentPurchased.getCode())) {
                        status = DOWNLOADING;
                        llDownloadItem.setVisibility(View.VISIBLE);
                        rlDownloadItem.setVisibility(View.GONE);
                        ivCancel.setVisibility(View.VISIBLE);
                        pbDownloadItem.setProgress(percent);
                        tvLenght.setText(FunctionHelper.convertMount(total));
                        tvPercnetItem.setText(FunctionHelper.convertMount(lenght));
                    }
                } else if (intent.getExtras().getString("action").equals("download_complete")) {
                    // Completion and failure reset status to NO_ACTION, switch the label to
                    // redownload, hide the progress row and close the dialog.
                    String code = intent.getExtras().getString("code");
                    if (code.equals(currentPurchased.getCode())
                            || code.equals("Exer" + currentPurchased.getCode())) {
                        status = NO_ACTION;
                        tvDownloadItem.setText(DialogDetailPurchased.this.context.getResources().getString(R.string.redownload));
                        llDownloadItem.setVisibility(View.GONE);
                        tvPercnetItem.setText("");
                        DialogDetailPurchased.this.dismiss();
                    }
                } else if (intent.getExtras().getString("action").equals("download_fail")) {
                    String code = intent.getExtras().getString("code");
                    if (code.equals(currentPurchased.getCode())
                            || code.equals("Exer" + currentPurchased.getCode())) {
                        status = NO_ACTION;
                        tvDownloadItem.setText(DialogDetailPurchased.this.context.getResources().getString(R.string.redownload));
                        llDownloadItem.setVisibility(View.GONE);
                        tvPercnetItem.setText("");
                        DialogDetailPurchased.this.dismiss();
                    }
                } else if (intent.getExtras().getString("action").equals("extracting")) {
                    String code = intent.getExtras().getString("code");
                    if (code.equals(currentPurchased.getCode())
                            || code.equals("Exer" + currentPurchased.getCode())) {
                        status = EXTRACTING;
                        rlDownloadItem.setVisibility(View.GONE);
                        ivCancel.setVisibility(View.GONE);
                    }
                } else if (intent.getExtras().getString("action").equals("login_success")) {
                    // "login_success" is not filtered by code; it reruns the server ownership
                    // check for whatever item this dialog shows.
                    new AsyncTaskCheckProduct().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (intent.getExtras().getString("action").equals("do_extract")) {
                    // "do_extract" shows the extraction percent as text, for example 40 becomes
                    // "40%". It also hides the cancel icon, since an extraction cannot be
                    // cancelled from here.
                    int percent = intent.getExtras().getInt("percent");
                    String code = intent.getExtras().getString("code");
                    if (code.equals(currentPurchased.getCode())
                            || code.equals("Exer" + currentPurchased.getCode())) {
                        status = EXTRACTING;
                        llDownloadItem.setVisibility(View.VISIBLE);
                        ivCancel.setVisibility(View.GONE);
                        tvDownloadItem.setText(DialogDetailPurchased.this.context.getResources().getString(
                                R.string.cancel_download));
                        tvItemDown.setText(DialogDetailPurchased.this.context.getResources().getString(
                                R.string.extracting));
                        tvLenght.setText("");
                        pbDownloadItem.setProgress(percent);
                        tvPercnetItem.setText(percent + "%");
                    }
                }
                // After the action-specific handling, the caption under the bar names what is
                // downloading: the book or app for the main code, or the quiz for the "Exer" code.
                // "do_extract" on the main code is excluded so its extracting caption stays.
                if (intent.getExtras().containsKey("code")) {
                    String code = intent.getExtras().getString("code");
                    if (code.equals(currentPurchased.getCode())
                            && !intent.getExtras().getString("action").equals("do_extract")) {
                        if (currentPurchased.getType().toLowerCase().equals("book"))
                            tvItemDown.setText("Đang tải sách ...");
                        else tvItemDown.setText("Đang tải ứng dụng ...");
                    } else if (code.equals("Exer" + currentPurchased.getCode())) {
                        tvItemDown.setText("Đang tải bài tập trắc nghiệm ...");
                    }
                }
            }
        }
    }

    /**
     * Confirms a purchase for the token and two path values. On success the add-on purchase chain
     * continues; on failure a report shows the server's "mess".
     */
    private class AsyncTaskConfirmBuy extends AsyncTask<String, String, Boolean> {
        ProgressDialog pbConfirmBuy;
        /**
         * The default message is preset so that a failure before parsing still shows the
         * connection error.
         */
        String mess = "Không thể kết nối đến máy chủ";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbConfirmBuy = new ProgressDialog(context);
            pbConfirmBuy.setCancelable(false);
            pbConfirmBuy.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String token = _preferences.getString("token", "");
            String first = params[0];
            String second = params[1];
            JSONParser jParser = new JSONParser();
            boolean result;
            try {
                String json = jParser.getJSONFromUrl("http://app.bookstore.example/cbs20/users/confirm_buy_bookapp.json/"
                        + token + "/" + first + "/" + second, "get", null);
                Log.d(TAG, "tiench result buy: " + json);
                JSONObject jObj = new JSONObject(json);
                // A reply without "result" counts as a refusal.
                result = jObj.has("result") ? jObj.getBoolean("result") : false;
                if (jObj.has("mess"))
                    mess = jObj.getString("mess");
            } catch (Exception e) {
                Log.d("BOOKSHELF", "JSON Error: " + e.getMessage());
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            pbConfirmBuy.dismiss();
            if (aBoolean)
                requestBuyAddition();
            else
                new DialogReport(context, mess, "Thông báo").show();
        }
    }

    /**
     * Fetches the companion exercise product by its "Exer" code and turns the JSON into a model.
     * Only JSONException is caught.
     */
    private class AsyncTaskGetQuiz extends AsyncTask<String, String, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            boolean result = false;
            JSONParser jParser = new JSONParser();

            try {
                String url = "http://app.bookstore.example/cbs/products/get_info_by_code.json" + "/" + "Exer"
                        + currentPurchased.getCode() + "/" + "CLASSBOOKAPP";
                Log.v("URL GET PRODUCE", url);
                String json = jParser.getJSONFromUrl(url, "get", null);

                Log.i("JSON Produce", json);
                JSONObject jO = new JSONObject(json).getJSONObject("product");

                ModelItemPurchased quizModel = new ModelItemPurchased();
                quizModel.setId(jO.getString("id"));
                quizModel.setCode(jO.getString("product_code"));
                quizModel.setTitle("Bài tập " + jO.getString("product_title"));
                // category_type is compared case-insensitively. "book" and "exercise" keep their
                // type; any other value becomes "app".
                String categoryType = jO.getString("category_type");
                if (categoryType.toLowerCase().equals("book"))
                    quizModel.setType("book");
                else if (categoryType.toLowerCase().equals("exercise"))
                    quizModel.setType("exercise");
                else quizModel.setType("app");
                quizModel.setCover(jO.getString("product_cover"));
                quizModel.setCreator(jO.getString("creator_name"));
                quizModel.setCategory(jO.getString("category_name"));
                quizModel.setPublisher(jO
                        .getString("publisher_name"));
                quizModel.setVersion(jO.getString("version"));
                quizModel.setDescription(jO.getString("product_description"));
                // isNewVersion is looked up only when the quiz already exists in the database;
                // otherwise it keeps the model's default.
                quizModel.isExist = db.checkItemInDB(quizModel.getCode());
                if (quizModel.isExist)
                    quizModel.isNewVersion = db
                            .checkNewVersion(quizModel);
                quiz = quizModel;
                result = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The shared progress dialog is dismissed whether or not it was shown, which also
            // covers the path through AsyncTaskCheckQuiz.
            pDialog.dismiss();
            if (aBoolean) {
                // downloadProduct queues the main item first and the quiz is appended after it, so
                // the quiz downloads after the book. When the fetch fails, neither is queued.
                downloadProduct();
                CacheValueManager.getInstance().hmDownloadItem.put(quiz.getCode(), shelfCode);
                CacheValueManager.getInstance().hmDownloadCheck.put(quiz.getCode(), true);
                CacheValueManager.getInstance().hmDownloadPause.put(quiz.getCode(), true);
                CacheValueManager.getInstance().listPurchasedDownload.add(quiz);
                CacheValueManager.getInstance().hmDownloadTotal.put(quiz.getCode() + "_pdf", 0);
                CacheValueManager.getInstance().hmDownloadTotal.put(quiz.getCode() + "_zip", 0);
                Intent intent = new Intent();
                intent.setAction("com.norvetro.classbook.app");
                intent.putExtra("action", "download_start");
                intent.putExtra("code", quiz.getCode());
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Checks on the server whether the "Exer" companion is owned. If it is owned, the quiz is
     * fetched, and the progress dialog stays up until AsyncTaskGetQuiz closes it. Otherwise the
     * dialog closes and only the main item is downloaded.
     */
    private class AsyncTaskCheckQuiz extends AsyncTask<String, String, Boolean> {
        private String mes, code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Đang kiểm tra ...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean result = false;
            JSONParser jParser = new JSONParser();
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("device_serial", FunctionHelper.getSerial()));
                params.add(new BasicNameValuePair("product_code", "Exer" + currentPurchased.getCode()));
                params.add(new BasicNameValuePair("token", _preferences.getString("token", "")));
                String json = jParser.getJSONFromUrl("http://app.bookstore.example/cbs20/users/check_user_buy_product.json",
                        "post", params);
                Log.d("BOOKSHELF", "JSON Login" + json);
                JSONObject jObj = new JSONObject(json);
                // A missing "result", "mess" or "code" key throws and counts as not owned.
                result = jObj.getBoolean("result");
                mes = jObj.getString("mess");
                code = jObj.getString("code");
            } catch (Exception e) {
                Log.d("BOOKSHELF", "JSON Error: " + e.getMessage());
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean)
                new AsyncTaskGetQuiz().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else {
                pDialog.dismiss();
                downloadProduct();
            }
        }
    }

    /**
     * Sends one add-on purchase request. A reply is a success when it merely contains a "result"
     * key, whatever its value. An "error" key supplies the failure text.
     */
    private class AsyncTaskBuyAddition extends AsyncTask<String, String, Boolean> {
        ProgressDialog pbBuyAdd;
        String mess = "", type = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbBuyAdd = new ProgressDialog(context);
            pbBuyAdd.setCancelable(false);
            pbBuyAdd.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            String url = params[0];
            type = params[1];
            JSONParser jParser = new JSONParser();
            try {
                // the url carries the session token, so only the purchase type is logged
                Log.v(TAG, "tiench buy type: " + type);
                String json = jParser.getJSONFromUrl(url, "get", null);
                Log.d(TAG, "tiench result buy: " + json);
                JSONObject jObj = new JSONObject(json);
                if (jObj.has("result")) {
                    result = true;
                } else if (jObj.has("error"))
                    mess = jObj.getString("error");
                else mess = "Không thể kết nối đến máy chủ";
            } catch (Exception e) {
                Log.d("BOOKSHELF", "JSON Error: " + e.getMessage());
                mess = "Không thể kết nối đến máy chủ";
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            pbBuyAdd.dismiss();
            if (aBoolean) {
                // Any type other than "media" is recorded as a quiz purchase.
                if (type.equals("media"))
                    currentPurchased.setBuy_media(1);
                else currentPurchased.setBuy_quiz(1);
                // The local flags are updated before refreshing, so the option labels drop the
                // price and the status lines show the add-on as bought. Only then does the queue
                // continue with the next entry.
                setViewDialogOption();
                setStatusAddition();
                requestBuyAddition();
                Intent intent = new Intent();
                intent.setAction("com.norvetro.classbook.app");
                // The "reload_fund" broadcast carries allPay, the total computed by checkPay for
                // all the add-ons selected together.
                intent.putExtra("action", "reload_fund");
                intent.putExtra("pay", allPay);
                context.sendBroadcast(intent);

                Toast.makeText(context, "Mua thành công", Toast.LENGTH_SHORT).show();
            } else {
                new DialogReport(context, mess, "Mua thất bại").show();
            }
        }
    }

    /**
     * Asks the server whether this device and token own the item. It also reads the "addition"
     * block: mobile support, the has and buy flags for media and quiz, and their prices. The flow
     * then either starts the download or reacts to the reply's code.
     */
    private class AsyncTaskCheckProduct extends AsyncTask<String, String, Boolean> {
        private String mes = "", code = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Đang kiểm tra ...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean result = false;
            JSONParser jParser = new JSONParser();
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("device_serial", FunctionHelper.getSerial()));
                params.add(new BasicNameValuePair("product_code", currentPurchased.getCode()));
                params.add(new BasicNameValuePair("token", _preferences.getString("token", "")));
                String json = jParser.getJSONFromUrl("http://app.bookstore.example/cbs20/users/check_user_buy_product.json",
                        "post", params);
                Log.d("BOOKSHELF", "JSON check product" + json);
                JSONObject jObj = new JSONObject(json);
                // "result", "mess" and "code" are read before the "addition" block. If a later key
                // is missing, the catch turns the result into false, but the server's code is kept
                // for the failure branch.
                result = jObj.getBoolean("result");
                mes = jObj.getString("mess");
                code = jObj.getString("code");

                JSONObject info = jObj.getJSONObject("addition");

                // Without "device_support", supportMobile keeps its current value. Any value other
                // than "mobile" clears it.
                if (info.has("device_support")) {
                    if (!info.getString("device_support").equals("mobile"))
                        currentPurchased.supportMobile = false;
                    else
                        currentPurchased.supportMobile = true;
                }

                if (info.getBoolean("has_media"))
                    currentPurchased.setHas_media(1);
                else
                    currentPurchased.setHas_media(0);

                if (info.getBoolean("has_quiz"))
                    currentPurchased.setHas_quiz(1);
                else
                    currentPurchased.setHas_quiz(0);

                if (info.getBoolean("buy_media"))
                    currentPurchased.setBuy_media(1);
                else
                    currentPurchased.setBuy_media(0);
                if (info.getBoolean("buy_quiz"))
                    currentPurchased.setBuy_quiz(1);
                else
                    currentPurchased.setBuy_quiz(0);

                // Both prices must be integers. A missing or non-numeric price makes the whole
                // check fail.
                currentPurchased.setPrice_media(info.getInt("media_price"));
                currentPurchased.setPrice_quiz(info.getInt("quiz_price"));

            } catch (Exception e) {
                Log.d("BOOKSHELF", "JSON Error: " + e.getMessage());
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            pDialog.dismiss();
            if (aBoolean) {
                // The option checkboxes are refreshed with the server's flags before downloading,
                // because later steps read cbQuiz.
                setViewDialogOption();
                if (currentPurchased.getHas_media() == 0 && currentPurchased.getHas_quiz() == 0) {
                    downloadProduct();
                } else {
                    downloadProduct();
                }
            } else if (code.equals("TOKEN_ERROR")) {
                if (_preferences.getBoolean("is_save_login", false)) {
                    dialogLogin.etUsername.setText(_preferences.getString("username", "username"));
                    dialogLogin.etPassword.setText(_preferences.getString("password", "password"));
                    dialogLogin.cbSaveLogin.setChecked(true);
                    dialogLogin.btnLogin.performClick();
                } else dialogLogin.show();
            } else if (code.equals("DEVICE_REGISTERED")) {
                new DialogReport(context, mes, "Không hợp lệ").show();
            } else if (code.equals("NOT_YET_BUY")) {
                new DialogReport(context, mes, "Không hợp lệ").show();
            } else if (code.equals("DEVICE_UNREGISTER")) {
                dialogConfirm = new DialogConfirm(context,
                        context.getString(R.string.confirm_regis_device), context.getString(R.string.device_not_regis),
                        false);
                dialogConfirm.btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialogConfirm.dismiss();
                        new DialogDeviceName(context, false).show();
                    }
                });
                dialogConfirm.show();
            } else {
                // Any other code, including the empty default left by a failed request, is
                // reported as a connection error.
                new DialogReport(context, "Không thể kết nối đến máy chủ", " Lỗi kết nối").show();
            }
        }
    }
}
