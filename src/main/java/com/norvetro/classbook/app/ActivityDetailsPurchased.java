/*
 * Shows the details of one purchased item taken from the launching intent's extras, and lets the
 * user start, queue or cancel its download. onCreate builds the item model, registers a receiver
 * for the app's broadcast action, and fills the cover and text views. It then sets the download
 * button's label from the shared queue and extraction state. A tap on the button checks
 * connectivity and device registration, asks for confirmation (exercise) or a target shelf (book
 * or app), records the choice in CacheValueManager maps and appends the item to the shared queue.
 * The background task starts only when the queue was empty, and later broadcasts carrying this
 * item's code drive the progress views.
 */
package com.norvetro.classbook.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.util.Log;
import com.norvetro.classbook.app.adapter.AdapterShelfBase;
import com.norvetro.classbook.app.asynctask.AsynctaskDownloadApp;
import com.norvetro.classbook.app.asynctask.AsynctaskDownloadBook;
import com.norvetro.classbook.app.asynctask.AsynctaskDownloadQuiz;
import com.norvetro.classbook.app.component.DialogChooseShelf;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogDeviceName;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.ConnectionDetector;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.SettingUtil;

/**
 * Shows one purchased item and runs its download. The download queue lives in
 * CacheValueManager.listPurchasedDownload and outlives this screen. Index 0 is the item being
 * downloaded and every later entry is waiting. Progress arrives as broadcasts on the
 * "com.norvetro.classbook.app" action.
 */
public class ActivityDetailsPurchased extends Activity implements CommonDefine {
    /**
     * Log tag for this screen's lifecycle and cancel messages.
     */
    private static final String TAG = "ActivityDetailsPurchased";
    // Declare dialogs
    private DialogChooseShelf dialogChoose;
    /**
     * Reassigned on each tap that needs a confirmation (exercise download or device registration);
     * the cancel flow uses its own local dialog instead.
     */
    private DialogConfirm dialogConfirm;
    // Declare compononent
    private ImageView ivCover;
    private TextView tvName;
    private TextView tvCategory;
    private TextView tvCreator;
    /**
     * Built by initCurrent from intent extras; initView, initDownloadItem and the receiver all
     * read it, so initCurrent must run before them.
     */
    private ModelItemPurchased currentPurchased;
    // Declare variables
    private Context context;
    // Variables Download Item
    private RelativeLayout rlDownloadItem;
    private TextView tvDownloadItem;
    private LinearLayout llDownloadItem;
    private ProgressBar pbDownloadItem;
    private TextView tvPercnetItem;
    private TextView tvLenght;
    /**
     * Decides what a tap on the download row does: false starts the download flow, true opens the
     * cancel flow. It is set when this item heads the queue, when the user starts it, or on a
     * progress broadcast, and cleared on complete or fail.
     */
    private boolean isDownloading = false;
    // Variables Receiver
    private PurchasedReceiver receiver;
    /**
     * Allows the cancel dialog to be offered once; it goes false after the dialog is shown and
     * back to true only on a complete or fail broadcast for this item.
     */
    private boolean isCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "devuser onCreate");
        SettingUtil.restoreAppSetting(this);
        // Starts true so the first tap on a running download can open the cancel dialog.
        isCancel = true;
        // NO TITLE
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // SCREEN PORTRAIT ORIENTATION
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // requestWindowFeature above must run before setContentView, or Android rejects the
        // feature request.
        setContentView(R.layout.t_activity_details_purchased);
        // Declare variables;
        context = this;
        // INITIALIZE CURRENT PURCHASED
        initCurrent();
        // INITIALIZE DOWNLOAD RECEIVER
        receiver = new PurchasedReceiver();
        // Registered here and unregistered in onDestroy, so progress keeps updating the views
        // while the screen is stopped but not destroyed.
        FunctionHelper.registerReceiver(this, receiver, new IntentFilter("com.norvetro.classbook.app"));
        // Created before initDownloadItem because the click listener reads its shelf list and list
        // view.
        dialogChoose = new DialogChooseShelf(context, false);
        initView();
        initDownloadItem();
    }

    private void initCurrent() {
        // Every field comes from a string extra; a missing key leaves that field null.
        Bundle extraCurrent = getIntent().getExtras();
        if(extraCurrent != null) {
            currentPurchased = new ModelItemPurchased();
            currentPurchased.setId(extraCurrent.getString("id"));
            currentPurchased.setCode(extraCurrent.getString("code"));
            currentPurchased.setTitle(extraCurrent.getString("title"));
            currentPurchased.setType(extraCurrent.getString("type"));
            currentPurchased.setCategory(extraCurrent.getString("category"));
            currentPurchased.setPublisher(extraCurrent.getString("publisher"));
            currentPurchased.setBuyTime(extraCurrent.getString("buy_time"));
            currentPurchased.setCreator(extraCurrent.getString("creator"));
            currentPurchased.setCover(extraCurrent.getString("cover"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "devuser onResume");
        SettingUtil.restoreAppSetting(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shared counter on ActivityBookShelf: incremented in onStart and decremented in onStop,
        // so it counts this app's started activities.
        ActivityBookShelf.COUNT_VISIBLE_ACTIVITY++;
        Log.i(TAG, "devuser onStart " + ActivityBookShelf.COUNT_VISIBLE_ACTIVITY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "devuser onStop");
        ActivityBookShelf.COUNT_VISIBLE_ACTIVITY--;
        Log.i(TAG, "devuser onStop " + ActivityBookShelf.COUNT_VISIBLE_ACTIVITY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "devuser onDestroy");
        // Pairs with the registration in onCreate; the receiver is only registered there.
        unregisterReceiver(receiver);
    }

    private void initView() {
        // Initialize component
        ivCover = (ImageView) findViewById(R.id.ivCover);
        tvName = (TextView) findViewById(R.id.tvItemName);
        tvCategory = (TextView) findViewById(R.id.tvItemCategory);
        tvCreator = (TextView) findViewById(R.id.tvItemCreator);

        // Initialize content
        if(CacheValueManager.getInstance().hmItemCover.containsKey(currentPurchased.getCode())) {
            ivCover.setImageBitmap(CacheValueManager.getInstance().hmItemCover.get(currentPurchased.getCode()));
        } else {
            ivCover.setImageResource(R.drawable.nocover);
        }
        tvName.setText(currentPurchased.getTitle());
        // The category and creator labels are resource prefixes with the raw value appended.
        tvCategory.setText(getResources().getString(R.string.category) + currentPurchased.getCategory());
        tvCreator.setText(getResources().getString(R.string.creator) + currentPurchased.getCreator());
    }

    private void initDownloadItem() {
        rlDownloadItem = (RelativeLayout) findViewById(R.id.rlDownloadItem);
        tvDownloadItem = (TextView) findViewById(R.id.tvDownloadItem);
        llDownloadItem = (LinearLayout) findViewById(R.id.llDownloadItem);
        pbDownloadItem = (ProgressBar) findViewById(R.id.pbDownloadItem);
        tvPercnetItem = (TextView) findViewById(R.id.tvPercentItem);
        tvLenght = (TextView) findViewById(R.id.tvLenght);
        // Initialize position component
        llDownloadItem.setVisibility(View.GONE);
        // Initialize progress max value bar
        pbDownloadItem.setMax(100);
        // Initialize content
        if(currentPurchased.isExist) {
            tvDownloadItem.setText(getResources().getString(R.string.redownload));
        } else {
            tvDownloadItem.setText(getResources().getString(R.string.download));
        }
        // Item at the head of the download queue is currently downloading
        if(CacheValueManager.getInstance().listPurchasedDownload.size() > 0) {
            // Matching the head of the queue means this item's task is running, so the screen
            // opens in cancel mode.
            if(currentPurchased.getCode().equals(CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode())) {
                isDownloading = true;
                tvDownloadItem.setText(getResources().getString(R.string.downloading));
            }
        }
        // hmExtracting holds a Boolean per code; the extracting text appears only when the key
        // exists and maps to true.
        if(CacheValueManager.getInstance().hmExtracting.containsKey(currentPurchased.getCode())) {
            if(CacheValueManager.getInstance().hmExtracting.get(currentPurchased.getCode())) {
                tvLenght.setText(getResources().getString(R.string.extracting));
            }
        }
        // Items further back in the queue are waiting
        for(int i = 1; i < CacheValueManager.getInstance().listPurchasedDownload.size(); i++) {
            if(CacheValueManager.getInstance().listPurchasedDownload.get(i).getCode().equals(currentPurchased.getCode())) {
                tvDownloadItem.setText(getResources().getString(R.string.waiting));
            }
        }

        // Add Listener
        rlDownloadItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not downloading: start flow, which needs internet, then device registration.
                // Downloading: cancel flow below.
                if (!isDownloading) {
                    if (ConnectionDetector.isConnectingToInternet(context)) {
                        // An unregistered device gets the registration prompt instead of the
                        // download flow.
                        if(CacheValueManager.getInstance().isRegisDevice) {
                            // The shelf list is rebound on every tap so the dialog reflects the
                            // current listShelf.
                            dialogChoose.lvChooseShelf.setAdapter(new AdapterShelfBase(context, dialogChoose.listShelf));
                            // IF TYPE IS .TEST
                            if(currentPurchased.getType().toLowerCase().equals("exercise")) {
                                // Exercises skip the shelf choice and are always filed to the
                                // first shelf in listShelf.
                                dialogConfirm = new DialogConfirm(context, "Bạn có muốn tải bài tập trắc nghiệm đi kèm sách " + currentPurchased.getTitle() + " ?", "Tải bài tập trắc nghiệm", false);
                                dialogConfirm.btnYes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogConfirm.dismiss();
                                        isDownloading = true;
                                        // INITIALIZE VIEW
                                        llDownloadItem.setVisibility(View.VISIBLE);
                                        tvDownloadItem.setText(getResources().getString(R.string.cancel));
                                        // INITIALIZE DOWNLOAD ITEM
                                        Intent intent = new Intent();
                                        intent.setAction("com.norvetro.classbook.app");
                                        intent.putExtra("action", "download_start");
                                        // Announces a new download to other receivers; this
                                        // screen's own receiver has no download_start branch and
                                        // ignores it.
                                        sendBroadcast(intent);
                                        llDownloadItem.setVisibility(View.VISIBLE);
                                        // Stores the target shelf code under the item code so it
                                        // is available once the download proceeds.
                                        CacheValueManager.getInstance().hmDownloadItem.put(currentPurchased.getCode(), dialogChoose.listShelf.get(0).getCode());
                                        // True marks the download as wanted; the cancel flow sets
                                        // it to false for the running head item.
                                        CacheValueManager.getInstance().hmDownloadCheck.put(currentPurchased.getCode(), true);
                                        CacheValueManager.getInstance().listPurchasedDownload.add(currentPurchased);
                                        // PROCESS NOW
                                        if(CacheValueManager.getInstance().listPurchasedDownload.size() == 1) {
                                            // THREAD_POOL_EXECUTOR lets the task run in parallel
                                            // with other AsyncTasks instead of on the default
                                            // serial executor.
                                            new AsynctaskDownloadQuiz(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentPurchased);
                                        } else {
                                            tvDownloadItem.setText(getResources().getString(R.string.waiting));
                                        }
                                    }
                                });
                                dialogConfirm.show();
                                // IF TYPE IS .BOOK OR .APP
                            } else {
                                // Set on every tap, replacing any earlier listener, so the handler
                                // always refers to the current item.
                                dialogChoose.lvChooseShelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // CLOSE DIALOG
                                        dialogChoose.cancel();
                                        // START PROCESS
                                        {
                                            isDownloading = true;
                                            // INITIALIZE VIEW
                                            llDownloadItem.setVisibility(View.VISIBLE);
                                            tvDownloadItem.setText(getResources().getString(R.string.cancel));
                                            // INITIALIZE DOWNLOAD ITEM
                                            Intent intent = new Intent();
                                            intent.setAction("com.norvetro.classbook.app");
                                            intent.putExtra("action", "download_start");
                                            sendBroadcast(intent);
                                            // Uses the shelf the user tapped, unlike the exercise
                                            // path, which always takes the first shelf.
                                            CacheValueManager.getInstance().hmDownloadItem.put(currentPurchased.getCode(), dialogChoose.listShelf.get(position).getCode());
                                            CacheValueManager.getInstance().hmDownloadCheck.put(currentPurchased.getCode(), true);
                                            CacheValueManager.getInstance().listPurchasedDownload.add(currentPurchased);
                                            // Both per-item totals, keyed by code plus a "_pdf" or
                                            // "_zip" suffix, are reset to 0 before a new download.
                                            CacheValueManager.getInstance().hmDownloadTotal.put(currentPurchased.getCode() + "_pdf", 0);
                                            CacheValueManager.getInstance().hmDownloadTotal.put(currentPurchased.getCode() + "_zip", 0);
                                            // PROCESS NOW
                                            if (CacheValueManager.getInstance().listPurchasedDownload.size() == 1) {
                                                // A type other than book or app is still queued and
                                                // flagged, but no task is started for it here.
                                                if(currentPurchased.getType().toLowerCase().equals("book")) {
                                                    new AsynctaskDownloadBook(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentPurchased);
                                                } else if(currentPurchased.getType().toLowerCase().equals("app")) {
                                                    new AsynctaskDownloadApp(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentPurchased);
                                                }
                                            } else {
                                                tvDownloadItem.setText(getResources().getString(R.string.waiting));
                                            }
                                        }
                                    }
                                });
                                dialogChoose.show();
                            }
                        } else {
                            // Confirming opens DialogDeviceName; the download itself is not
                            // started from this branch.
                            dialogConfirm = new DialogConfirm(context, "Bạn có muốn đăng kí thiết bị này không?", "Đăng kí!", false);
                            dialogConfirm.btnYes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogConfirm.dismiss();
                                    new DialogDeviceName(context, false).show();
                                }
                            });
                            dialogConfirm.show();
                        }
                    } else {
                        // Shown when there is no connection; nothing is queued.
                        new DialogReport(context, "Bạn hãy bật 3G hoặc wifi để tiếp tục sử dụng", "Không có kết nối internet").show();
                    }
                } else {
                    // After the dialog has been shown once, further taps do nothing until a
                    // complete or fail broadcast sets isCancel back to true.
                    if (isCancel) {
                        // A final local is used so the anonymous listener below can dismiss this
                        // particular dialog.
                        final DialogConfirm dialogConfirm = new DialogConfirm(context, "Bạn có chắc chắn muốn hủy tải?", "Hủy tải!", false);
                        dialogConfirm.btnYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogConfirm.dismiss();
                                Log.i(TAG, CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode() + ":" + currentPurchased.getTitle());
                                // The running head entry stays in the queue and only its
                                // hmDownloadCheck flag is cleared. Waiting entries with this code
                                // are removed from the list in the loop below.
                                if (CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode().equals(currentPurchased.getCode())) {
                                    CacheValueManager.getInstance().hmDownloadCheck.put(currentPurchased.getCode(), false);
                                } else {
                                    for (int i = 0; i < CacheValueManager.getInstance().listPurchasedDownload.size(); i++) {
                                        if (CacheValueManager.getInstance().listPurchasedDownload.get(i).getCode().equals(currentPurchased.getCode())) {
                                            Log.i(TAG, i + ":" + currentPurchased.getTitle());
                                            CacheValueManager.getInstance().listPurchasedDownload.remove(i);
                                        }
                                    }
                                }
                            }
                        });
                        dialogConfirm.show();
                        isCancel = false;
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Sorts broadcasts by their "action" extra. Every branch acts only when the broadcast's code
     * equals this screen's item, so updates for other items are ignored.
     */
    private class PurchasedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getExtras().containsKey("action")) {
                // INITIALIZE ACTION
                if (intent.getExtras().getString("action").equals("put_notify")) {
                    // The extra keys here must match exactly the ones the sending task puts on the
                    // intent.
                    int lengthOfFile = intent.getExtras().getInt("lenght_of_file");
                    int percent = intent.getExtras().getInt("percent");
                    String code = intent.getExtras().getString("code");
                    /** PROCESS NOW **/
                    if (code.equals(currentPurchased.getCode())) {
                        // LOG OUT
                        Log.i("RECEIVER NOTIFY", percent + "");
                        // INITIALIZE DOWNLOAD ITEM
                        isDownloading = true;
                        // Putting the screen into downloading state here lets a screen opened
                        // mid-download switch to cancel mode on the first progress update.
                        llDownloadItem.setVisibility(View.VISIBLE);
                        tvDownloadItem.setText(getResources().getString(R.string.cancel));
                        // The file length is shown as text formatted by
                        // FunctionHelper.convertMount.
                        tvLenght.setText(FunctionHelper.convertMount(lengthOfFile));
                        pbDownloadItem.setProgress(percent);
                        tvPercnetItem.setText(percent + "%");
                    /** END PROCESS NOW **/
                    }
                } else if (intent.getExtras().getString("action").equals("download_complete")) {
                    String code = intent.getExtras().getString("code");
                    /** PROCESS NOW **/
                    if (code.equals(currentPurchased.getCode())) {
                        // INITIALIZE SOME COMMPONENT
                        isDownloading = false;
                        // Completion and failure reset the same state: redownload label, hidden
                        // row, 0%, and cancel allowed again.
                        tvDownloadItem.setText(getResources().getString(R.string.redownload));
                        llDownloadItem.setVisibility(View.GONE);
                        tvPercnetItem.setText("0%");
                        isCancel = true;
                    /** END PROCESS NOW **/
                    }
                } else if (intent.getExtras().getString("action").equals("download_fail")) {
                    String code = intent.getExtras().getString("code");
                    /** PROCESS NOW **/
                    if (code.equals(currentPurchased.getCode())) {
                        // INITIALIZE SOME COMMPONENT
                        isDownloading = false;
                        tvDownloadItem.setText(getResources().getString(R.string.redownload));
                        llDownloadItem.setVisibility(View.GONE);
                        tvPercnetItem.setText("0%");
                        isCancel = true;
                    /** END PROCESS NOW **/
                    }
                } else if(intent.getExtras().getString("action").equals("extracting")) {
                    String code = intent.getExtras().getString("code");
                    /** PROCESS NOW **/
                    if (code.equals(currentPurchased.getCode())) {
                        // Keeps the cancel label and replaces the size text with the extracting
                        // message.
                        tvDownloadItem.setText(getResources().getString(R.string.cancel));
                        tvLenght.setText(getResources().getString(R.string.extracting));
                    }
                    /** END PROCESS NOW **/
                } else if(intent.getExtras().getString("action").equals("do_extract")) {
                    int percent = intent.getExtras().getInt("percent");
                    String code = intent.getExtras().getString("code");
                    /** PROCESS NOW **/
                    if (code.equals(currentPurchased.getCode())) {
                        // INITIALIZE DOWNLOAD ITEM
                        llDownloadItem.setVisibility(View.VISIBLE);
                        // Extraction reuses the download progress bar and percent text, labeled
                        // with cancel_download rather than cancel.
                        tvDownloadItem.setText(ActivityDetailsPurchased.this.context.getResources().getString(R.string.cancel_download));
                        tvLenght.setText(ActivityDetailsPurchased.this.context.getResources().getString(R.string.extracting));
                        pbDownloadItem.setProgress(percent);
                        tvPercnetItem.setText(percent + "%");
                        // LOG OUT
                        Log.i("RECEIVER EXTRACT", percent + "");
                    } /** END PROCESS NOW **/
                }
            }
        }
    }
}
