/*
 * Runs the store screen: a sliding side menu, a banner pager, home-page topic rows, a category
 * drill-down, an advanced search and a product grid with a button that buys or downloads a whole
 * package. Startup is a chain of AsyncTasks. A "start_store" broadcast loads the banners, whose
 * completion fills the search spinners, which then load the purchase history when a token is
 * stored and finally build the home topics, whose items are fetched one row after another. The
 * grid shows whatever URL is in currentService, under the title in currentCategory, once
 * setGridItem is called, and search, category and topic views all end there. Cart and download
 * state live in the CacheValueManager singleton, and broadcasts received through StoreReceiver
 * refresh what is shown.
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
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.artifex.util.Log;
import com.norvetro.classbook.app.adapter.AdapterBanner;
import com.norvetro.classbook.app.adapter.AdapterSearch;
import com.norvetro.classbook.app.adapter.AdapterSlidePackage;
import com.norvetro.classbook.app.adapter.AdapterStoreItem;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.component.LayoutCategory;
import com.norvetro.classbook.app.component.LayoutTopic;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelBanner;
import com.norvetro.classbook.app.model.ModelCategory;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.model.ModelSearch;
import com.norvetro.classbook.app.model.ModelShelf;
import com.norvetro.classbook.app.model.ModelTopic;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.CommonUtil;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;
import com.norvetro.classbook.app.util.StringU;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnCloseListener;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnOpenListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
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
 * Screen state lives in the fields below. The AsyncTasks are inner classes, so they read and write
 * these fields directly; views are touched only in their onPreExecute and onPostExecute, which run
 * on the main thread.
 */
public class ActivityStore extends FragmentActivity implements CommonDefine {

    private final String TAG = "ActivityStore";
    private ProgressBar pbLoadAll;
    private ProgressBar pbLoading;
    private LinearLayout layoutHome, layoutCategory;
    private RelativeLayout btnSearch;
    private TextView tvPackage, tvCategory;
    private AdapterStoreItem adapterItem;
    private List<ModelItemPurchased> listItem;
    private DatabaseHelper db;
    private GridView gvItem;
    private ViewPager pagerPackage;
    private ImageView ivPLeft, ivPRight;
    private Context mContext;
    /**
     * Static, and assigned in onCreate. The token, login type, saved credentials and per-item
     * download progress used below all live in it.
     */
    public static SharedPreferences _preferences;
    private ProgressDialog pDialog;
    /**
     * The URL-friendly form of the upper-cased package name, set by AsyncTaskCreateShelf.
     * startDownload then tags each queued item with it, and it goes out with the back_to_shelf
     * broadcast.
     */
    private String shelfCode = "";
    public RelativeLayout btnBuyPackage;
    /**
     * When true the grid holds a whole package, and btnBuyPackage is shown after items load and
     * again on resume. submitSearch sets it false. It is public so code outside this class can set
     * it before calling setGridItem.
     */
    public boolean enablePackage = false;
    private EditText etSearch;
    private RelativeLayout layoutShadow;
    private LinearLayout layoutSearch;
    /**
     * Tracks whether the search panel is open; btnActiveSearch flips it.
     */
    private boolean showSearch = false;
    private ImageView btnMenu, btnActiveSearch;
    public SlidingMenu menu;
    /**
     * currentService is the URL that AsyncTaskGetItem loads into the grid, and currentCategory is
     * the title shown above it. Both must be set before setGridItem. A finished load is shown only
     * if the URL it started with still equals currentService.
     */
    public String currentService = "", currentCategory = "";
    private Spinner spCategory, spSubject, spClass;
    private List<ModelSearch> listCategory, listSubject, listClass;
    private List<LayoutTopic> listLayoutTopic;
    private List<ModelTopic> listTopic;
    public boolean autoCloseMenu = true;
    private LinearLayout layoutBanner;
    private ViewPager pagerBanner;
    /**
     * Replaced with a new list at the start of every banner load and then filled from the
     * response.
     */
    public static List<ModelBanner> listBanners;
    private AdapterBanner adapterBanner;
    private LinearLayout layoutCateParent, layoutParent, layoutTopicPackage;
    private ImageView ivTurnBack;
    private TextView tvCateParent;
    /**
     * The category shown in the parent-category view. AsyncTaskGetChild compares ids with it and
     * drops results for a category the user has since left.
     */
    public ModelCategory mCategory;
    private List<LayoutCategory> listLayoutCategory;
    /**
     * Indices of the next topic row and the next child category to fetch. The chained tasks move
     * them up one step at a time, so the rows fill in order.
     */
    private int loadTopic = 0, loadCate = 0;
    /**
     * Records which nested grid is open. The back button and ivTurnBack use them to return to the
     * parent category or to the home page.
     */
    public boolean showCateChild = false, showMoreTopic = false;
    /**
     * Set by the first start_store broadcast, so the startup chain runs once. After that,
     * login_success reloads only the history.
     */
    private boolean callLoaded = false;
    private StoreReceiver receiver;


    /**
     * Handles broadcasts on the app's action according to their "action" extra, and ignores
     * actions it does not know. Any exception, such as an intent with no extras, is printed and
     * swallowed.
     */
    private class StoreReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getExtras().getString("action").equals("log_out")) {

                } else if (intent.getExtras().getString("action").equals("download_start")) {
                    // Download state changed for some item, so the grid is redrawn. Before any
                    // grid has been built adapterItem is null, and the resulting exception ends in
                    // the catch below.
                    adapterItem.notifyDataSetChanged();
                } else if (intent.getExtras().getString("action").equals("download_complete")) {
                    adapterItem.notifyDataSetChanged();
                } else if (intent.getExtras().getString("action").equals("download_fail")) {
                    adapterItem.notifyDataSetChanged();
                } else if (intent.getExtras().getString("action").equals("back_to_shelf")) {
                } else if (intent.getExtras().getString("action").equals("action_cart")) {
                    // Another screen changed the cart; this updates the badge count.
                    checkCart();
                } else if (intent.getExtras().getString("action").equals("login_success")) {
                    // the store already loaded: the new account's history
                    if (callLoaded) {
                        new AsyntaskGetHistory().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else if (intent.getExtras().getString("action").equals("start_store")) {
                    if (!callLoaded) {
                        callLoaded = true;
                        // Starts the startup chain: banners, then the search lists, then the
                        // history or the topics.
                        new AsyncTaskBanner().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. Preferences and the token are read first. The receiver is registered
        // before the views exist, but it cannot run until onCreate returns on the main thread.
        // initView must run before initMenu, whose open and close listeners change btnMenu, which
        // initView finds.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.t_activity_store);

        mContext = this;
        _preferences = getSharedPreferences(
                ActivityStore.this.getString(R.string.app_name), MODE_PRIVATE);
        // Copies the saved token into the shared singleton. It is an empty string when no one has
        // logged in.
        CacheValueManager.getInstance().token = _preferences.getString("token", "");
        db = new DatabaseHelper(mContext);
        // Product history is fetched only while the singleton's list is empty, so a second store
        // screen reuses what was already loaded.
        if (CacheValueManager.getInstance().listProductHistory.isEmpty()) {
            reloadFragment();
        }
        receiver = new StoreReceiver();
        // Only broadcasts with this exact action reach StoreReceiver. onDestroy unregisters it.
        FunctionHelper.registerReceiver(this, receiver, new IntentFilter("com.norvetro.classbook.app"));
        listLayoutCategory = new ArrayList<LayoutCategory>();
        initView();
        initMenu();
        initSearch();
    }

    /**
     * Load lại fragment
     */
    private void reloadFragment() {
        // Starts AsyntaskGetProduce. The "normal" argument is passed, but that task never reads
        // its parameters.
        new AsyntaskGetProduce().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "normal");
    }

    /**
     * Khởi tạo menu
     */
    private void initMenu() {
        menu = new SlidingMenu(this);
        // With TOUCHMODE_NONE the menu cannot be swiped open from the content; btnMenu and the
        // back key are the ways in and out.
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        menu.setBehindScrollScale(0f);
        menu.setShadowDrawable(null);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.0f);
        int width = getWindowManager().getDefaultDisplay().getWidth();
        // The menu width is a share of the screen: 3/5 unless display_size is 1, then 4/5. A 1080
        // px wide screen gives 648 px or 864 px.
        if (this.getResources().getInteger(R.integer.display_size) != 1) {
            menu.setBehindWidth(width * 3 / 5);
        } else {
            menu.setBehindWidth(width * 4 / 5);
        }
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu_frame);

        // FragmentMenu fills the menu_frame container that setMenu inflated just above.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame, new FragmentMenu()).commit();

        layoutShadow = (RelativeLayout) findViewById(R.id.layout_shadow);
        menu.setOnOpenListener(new OnOpenListener() {

            @Override
            public void onOpen() {
                // While the menu is open, the menu button shows a back icon and the shadow layer
                // covers the content.
                btnMenu.setImageResource(R.drawable.new_ico_back);
                layoutShadow.setVisibility(View.VISIBLE);
            }
        });

        menu.setOnCloseListener(new OnCloseListener() {

            @Override
            public void onClose() {
                // Cleared on every close; the button icon and the shadow go back to their closed
                // state.
                autoCloseMenu = false;
                btnMenu.setImageResource(R.drawable.new_ico_menu);
                layoutShadow.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Khởi tạo view
     */
    @SuppressWarnings("deprecation")
    private void initView() {
        pbLoadAll = (ProgressBar) findViewById(R.id.pb_load_all);
        layoutHome = (LinearLayout) findViewById(R.id.layout_home);
        layoutCategory = (LinearLayout) findViewById(R.id.layout_category);
        layoutTopicPackage = (LinearLayout) findViewById(R.id.layout_topic0);
        pagerPackage = (ViewPager) findViewById(R.id.pager_topic_item0);
        ivPLeft = (ImageView) findViewById(R.id.iv_p_left);
        ivPRight = (ImageView) findViewById(R.id.iv_p_right);
        layoutCateParent = (LinearLayout) findViewById(R.id.layout_cate_parent);
        layoutParent = (LinearLayout) findViewById(R.id.layout_parent);
        tvCateParent = (TextView) findViewById(R.id.tv_parent_cate);
        ivTurnBack = (ImageView) findViewById(R.id.iv_turn_back);
        // Leaves whichever nested grid is open. If both flags are set, the child category view is
        // closed first.
        ivTurnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (showCateChild) {
                    hideCateChild();
                } else if (showMoreTopic) {
                    hideMoreTopic();
                }
            }
        });
        pDialog = new ProgressDialog(mContext);
        // Not cancelable, so the user waits until AsyncTaskCreateShelf dismisses it in
        // onPostExecute.
        pDialog.setCancelable(false);

        tvPackage = (TextView) findViewById(R.id.tvPackage);
        btnBuyPackage = (RelativeLayout) findViewById(R.id.btnBuyPackage);
        btnBuyPackage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Three cases, checked in order. If the current package code is in
                // listPackageDownloading, confirming stops its download. Otherwise, if
                // adapterItem.checkBuyAll() is true, confirming runs AsyncTaskCreateShelf.
                // Otherwise the package purchase screen opens.
                if (CacheValueManager.getInstance().listPackageDownloading.contains(CacheValueManager
                        .getInstance().buyPackage.getCategory_code())) {
                    final DialogConfirm cfDownload = new DialogConfirm(mContext,
                            "Bạn có muốn dừng tải bộ sách không?", "Dừng tải", false);
                    cfDownload.btnYes.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            cfDownload.dismiss();
                            stopDownload();

                        }
                    });
                    cfDownload.show();
                } else if (adapterItem.checkBuyAll()) {
                    final DialogConfirm cfDownload = new DialogConfirm(mContext,
                            "Bạn có muốn tải cả bộ sách về máy không?", "Tải", false);
                    cfDownload.btnYes.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            cfDownload.dismiss();
                            // The shelf task adds the items and the shelf to the database first;
                            // its onPostExecute then queues the downloads.
                            new AsyncTaskCreateShelf().executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                    cfDownload.show();
                } else {
                    FunctionHelper.gotoBuyPackage(mContext);
                }
            }
        });

        btnMenu = (ImageView) findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A single button both opens and closes the menu, depending on its current state.
                if (menu.isMenuShowing()) {
                    menu.showContent();
                } else {
                    menu.showMenu();
                }
            }
        });

        layoutSearch = (LinearLayout) findViewById(R.id.layout_search);
        btnActiveSearch = (ImageView) findViewById(R.id.btnActiveSearch);
        btnActiveSearch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing the search panel hides the keyboard, and brings back the buy button only
                // when a package is loaded. Opening the panel always hides the buy button.
                if (showSearch) {
                    showSearch = false;
                    layoutSearch.setVisibility(View.GONE);
                    CommonUtil.hideSoftWareInput((Activity) mContext);
                    if (enablePackage) {
                        btnBuyPackage.setVisibility(View.VISIBLE);
                    }
                } else {
                    btnBuyPackage.setVisibility(View.GONE);
                    showSearch = true;
                    layoutSearch.setVisibility(View.VISIBLE);
                }

            }
        });

        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        gvItem = (GridView) findViewById(R.id.gvItem);
        tvCategory = (TextView) findViewById(R.id.tvCategory);
        gvItem.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long i) {
                // index is a position in listItem, the list the adapter was built from, so the
                // tapped cell opens the matching product.
                FunctionHelper.viewDetailProduct(mContext, listItem.get(index).getId());
            }
        });

        btnCart = (RelativeLayout) findViewById(R.id.btnCart);
        cartBadge = (RelativeLayout) findViewById(R.id.cart_badge);
        tvCountCart = (TextView) findViewById(R.id.tv_count_cart);
        btnCart.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty cart shows a toast instead of opening the cart screen.
                if (CacheValueManager.getInstance().listCart.size() > 0) {
                    FunctionHelper.gotoCart(mContext);
                } else {
                    Toast.makeText(mContext, "Chưa có ấn phẩm nào trong giỏ hàng",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // Sets the badge once at startup. Later changes arrive as action_cart broadcasts.
        checkCart();

        // init slide banner
        pagerBanner = (ViewPager) findViewById(R.id.pager_banner);
        layoutBanner = (LinearLayout) findViewById(R.id.layout_banner);
        int width = getWindowManager().getDefaultDisplay().getWidth();
        // The banner height keeps a 620:340 ratio to the full screen width. A 1080 px screen gives
        // 1080*340/620 = 592 px after integer division.
        int height = width * 340 / 620;
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, height);
        layoutBanner.setLayoutParams(param);
    }

    /**
     * Khởi tạo banner
     */
    private void initBanner() {
        // Called from AsyncTaskBanner.onPostExecute whether or not the banner load succeeded.
        adapterBanner = new AdapterBanner(getSupportFragmentManager());
        pagerBanner.setAdapter(adapterBanner);
    }

    private AdapterSlidePackage adapterSlidePackage;

    /**
     * Khởi tạo list packages
     */
    public void setListPackage(List<ModelCategory> listCategory) {
        // Builds the paged row of package categories, passing item_store_row to the adapter along
        // with the list.
        layoutTopicPackage.setVisibility(View.VISIBLE);
        adapterSlidePackage = new AdapterSlidePackage(getSupportFragmentManager(), listCategory,
                this.getResources().getInteger(R.integer.item_store_row));
        pagerPackage.setAdapter(adapterSlidePackage);

        ivPLeft.setVisibility(View.GONE);
        // The right arrow starts visible only when there are more categories than item_store_row.
        // With item_store_row 3, seven categories show it and three do not. The left arrow starts
        // hidden because the pager begins on the first page.
        if (listCategory.size() > mContext.getResources().getInteger(R.integer.item_store_row)) {
            ivPRight.setVisibility(View.VISIBLE);
        } else {
            ivPRight.setVisibility(View.GONE);
        }

        pagerPackage.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                // The arrows follow the page: left is hidden on the first page, and right is
                // hidden on the last page as counted by the adapter.
                if (pos > 0) {
                    ivPLeft.setVisibility(View.VISIBLE);
                } else {
                    ivPLeft.setVisibility(View.GONE);
                }

                if (pos < adapterSlidePackage.getCount() - 1) {
                    ivPRight.setVisibility(View.VISIBLE);
                } else {
                    ivPRight.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * Dừng tải bộ sách
     */
    private void stopDownload() {
        // Walks the shared download queue and removes every entry whose code matches an item in
        // the grid. Only the entry at index 0 also gets its check flag cleared and its saved _zip,
        // _pdf and _lenght values set to 0. After each removal i steps back, so the entry shifted
        // into that slot is checked too. Queue [A, X, B] with A and B in the grid: A is reset and
        // removed, X stays, and B, now at index 1, is removed without a reset, which leaves [X].
        try {
            for (int i = 0; i < CacheValueManager.getInstance().listPurchasedDownload.size(); i++) {
                for (int j = 0; j < listItem.size(); j++) {
                    if (listItem.get(j).getCode().equals(CacheValueManager
                            .getInstance().listPurchasedDownload.get(i).getCode())) {
                        if (i == 0) {
                            CacheValueManager.getInstance().hmDownloadCheck.put(
                                    listItem.get(j).getCode(), false);
                            _preferences.edit().putLong(listItem.get(j).getCode() + "_zip", 0)
                                    .commit();
                            _preferences.edit().putLong(listItem.get(j).getCode() + "_pdf", 0)
                                    .commit();
                            _preferences.edit().putLong(listItem.get(j).getCode() + "_lenght", 0)
                                    .commit();
                        }
                        CacheValueManager.getInstance().listPurchasedDownload.remove(i);
                        i--;
                        break;
                    }
                }

            }
            // Whatever remains in the queue belongs to items outside this package, so downloading
            // goes on with them.
            if (CacheValueManager.getInstance().listPurchasedDownload.size() > 0) {
                // Start next item .....
                FunctionHelper.continueDownload(mContext, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Khởi tạo search view
     */
    private void initSearch() {
        // Each list starts with a placeholder with id "0" at position 0. submitSearch treats
        // position 0 as no filter. AsyncTaskGetSearch appends server entries after the
        // placeholder, so a spinner position indexes straight into its list.
        listCategory = new ArrayList<ModelSearch>();
        listCategory.add(new ModelSearch("0", "Danh mục"));
        listSubject = new ArrayList<ModelSearch>();
        listSubject.add(new ModelSearch("0", "Môn học"));
        listClass = new ArrayList<ModelSearch>();
        listClass.add(new ModelSearch("0", "Lớp"));
        spCategory = (Spinner) findViewById(R.id.spCategory);
        spSubject = (Spinner) findViewById(R.id.spSubject);
        spClass = (Spinner) findViewById(R.id.spClass);
        etSearch = (EditText) findViewById(R.id.etSearch);
        btnSearch = (RelativeLayout) findViewById(R.id.btnSearch);
        etSearch.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action or Enter submits. Returning false leaves the editor's default
                // handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    submitSearch();
                }
                return false;
            }
        });

        btnSearch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                submitSearch();
            }
        });
    }

    private void submitSearch() {
        // Only spaces are encoded, as %20, before the text goes into the query string; all other
        // characters stay as typed.
        String name = etSearch.getText().toString().trim().replace(" ", "%20");
        // Nothing happens when the text is blank and all three spinners sit on their placeholders.
        if (!name.equals("") || spCategory.getSelectedItemPosition() != 0
                || spClass.getSelectedItemPosition() != 0
                || spSubject.getSelectedItemPosition() != 0) {
            CommonUtil.hideSoftWareInput(ActivityStore.this);
            // This is the base URL when there is no text. Each active filter adds name=value&. For
            // example, the text "toan 10" plus a subject with id 5 gives the query
            // store_search=toan%2010&subject_id=5&.
            String url = "http://app.bookstore.example/cbs/products/search_advance.json/0/1000?";
            if (!name.equals("")) {
                url = "http://app.bookstore.example/cbs/products/search_advance.json/0/1000?store_search="
                        + name + "&";
            }
            if (spCategory.getSelectedItemPosition() != 0) {
                url = url + "category_id=" + listCategory.get(spCategory.getSelectedItemPosition()).getId() + "&";
            }
            if (spSubject.getSelectedItemPosition() != 0) {
                url = url + "subject_id=" + listSubject.get(spSubject.getSelectedItemPosition()).getId() + "&";
            }
            if (spClass.getSelectedItemPosition() != 0) {
                url = url + "class_id=" + listClass.get(spClass.getSelectedItemPosition()).getId();
            }
            Log.v(TAG, "devuser url search: " + url);
            // The URL is stored before setGridItem, which loads it. The title uses the trimmed
            // text without the %20 encoding.
            currentService = url;
            currentCategory = "Tìm \"" + etSearch.getText().toString().trim() + "\"";
            // Search results never count as a package, so the buy button stays hidden for them.
            enablePackage = false;
            setGridItem(false);
        }
    }

    /**
     * Trang chủ
     */
    public void showHomePage() {
        // Shows the home rows and hides both the grid and the parent-category view.
        layoutHome.setVisibility(View.VISIBLE);
        layoutCategory.setVisibility(View.GONE);
        layoutCateParent.setVisibility(View.GONE);
    }

    private void initHomeTopic() {
        // built once: a history loaded again after a login leaves them
        if (listTopic != null) {
            return;
        }
        // Three fixed rows come first. AsyncTaskHomeTopic then adds up to three published topics
        // from the server and builds the row views.
        listTopic = new ArrayList<ModelTopic>();
        listLayoutTopic = new ArrayList<LayoutTopic>();
        listTopic.add(new ModelTopic("Sách đáng chú ý",
                "http://app.bookstore.example/cbs/home_topic_item/get.json/1"));
        listTopic.add(new ModelTopic("Sách mới",
                "http://app.bookstore.example/cbs/products/topnew.json/20?product_type=book&version=Android"));
        listTopic.add(new ModelTopic("Sách tải nhiều",
                "http://app.bookstore.example/cbs/products/toppay.json/20?product_type=book&version=Android"));
        // The topic list must be complete before AsyncTaskHomeTopic creates the row views, because
        // AsyncTaskTopicItem later matches rows to topics by index.
        new AsyncTaskHomeTopic().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hiện thị parent category
     */
    public void setParentCate() {
        try {
            // Switches to the parent-category view of mCategory, which must be set first. It
            // builds one LayoutCategory per child, and AsyncTaskGetChild then fills them one at a
            // time. A null mCategory ends in the catch after the layouts have already switched.
            layoutHome.setVisibility(View.GONE);
            layoutCateParent.setVisibility(View.VISIBLE);
            layoutCategory.setVisibility(View.GONE);
            tvCateParent.setText(mCategory.getCategory_name());
            layoutParent.removeAllViews();
            listLayoutCategory.clear();
            // loadCate is reset so the fetch chain starts at the first child, keeping its indices
            // aligned with listLayoutCategory.
            loadCate = 0;
            for (int i = 0; i < mCategory.getChildren().size(); i++) {
                LayoutCategory layoutCate = new LayoutCategory(mContext, mCategory.getChildren().get(i));
                layoutParent.addView(layoutCate);
                listLayoutCategory.add(layoutCate);
            }
            // Passes the category itself, so each task can later check whether mCategory still has
            // the same id.
            new AsyncTaskGetChild().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCategory);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hiện thị Gridview item theo các service
     *
     * @param showBack Hiện thị nút back
     */
    public void setGridItem(boolean showBack) {
        try {
            // The search panel stays visible only for search URLs; any other service hides it.
            if(!currentService.contains("http://app.bookstore.example/cbs/products/search_advance.json/0/1000?")){
                layoutSearch.setVisibility(View.GONE);
            }
            layoutCategory.setVisibility(View.VISIBLE);
            tvCategory.setText(currentCategory);
            // showBack means the grid opened from a category or topic row, so the back arrow
            // appears and the grid slides in. Otherwise both nested flags are cleared, so back
            // will not try to return to a parent view.
            if (showBack) {
                btnBuyPackage.setVisibility(View.GONE);
                ivTurnBack.setVisibility(View.VISIBLE);
                layoutCategory.startAnimation(AnimationUtils.loadAnimation(mContext,
                        R.anim.slide_in_right));
            } else {
                showCateChild = false;
                showMoreTopic = false;
                ivTurnBack.setVisibility(View.GONE);
            }
            // listItem is replaced, not cleared. AsyncTaskGetItem adds to whatever list the field
            // holds when it runs, and the grid starts out empty.
            listItem = new ArrayList<ModelItemPurchased>();
            adapterItem = new AdapterStoreItem(mContext, listItem);
            gvItem.setAdapter(adapterItem);
            // The load is posted 200 ms later on the main thread. It passes currentService as it
            // stands at that moment, and AsyncTaskGetItem stores that value as myService.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    new AsyncTaskGetItem().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            currentService);
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // Back is handled in this order: close the menu, leave a child category, leave a topic
        // grid, confirm exit while downloads are queued, and otherwise require a second press
        // within 2000 ms.
        if (menu.isMenuShowing()) {
            menu.showContent();
        } else if (showCateChild) {
            hideCateChild();
        } else if (showMoreTopic) {
            hideMoreTopic();
        } else if (CacheValueManager.getInstance().listPurchasedDownload.size() > 0) {
            final DialogConfirm exitConfirm = new DialogConfirm(mContext,
                    "Vẫn còn sách hoặc ứng dụng đang tải\n Bạn có chắc chắn muốn thoát và dừng lại việc tải sách hoặc ứng dụng", "Thoát ứng dụng", false);
            exitConfirm.btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitConfirm.dismiss();
                    // Confirming finishes this screen while downloads are still queued.
                    finish();
                }
            });
            exitConfirm.show();
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            // The first press only arms the flag and shows a toast. The delayed task clears the
            // flag, so a second press after 2000 ms counts as a first press again.
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.exit_confirm), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    private void hideCateChild() {
        // Goes back from a child category's grid to the parent list, which setParentCate left
        // built.
        layoutCateParent.setVisibility(View.VISIBLE);
        layoutCategory.startAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.slide_out_left));
        layoutCategory.setVisibility(View.GONE);
        showCateChild = false;
    }

    private void hideMoreTopic() {
        // Goes back from a topic's grid to the home rows, sliding the grid out.
        layoutHome.setVisibility(View.VISIBLE);
        layoutCategory.startAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.slide_out_left));
        layoutCategory.setVisibility(View.GONE);
        showMoreTopic = false;
    }

    RelativeLayout btnCart, cartBadge;
    TextView tvCountCart;

    private void checkCart() {
        try {
            // Shows the badge with the cart size, so three items show "3", and hides it when the
            // cart is empty. Any exception is swallowed.
            if (CacheValueManager.getInstance().listCart.size() > 0) {
                cartBadge.setVisibility(View.VISIBLE);
                tvCountCart.setText(CacheValueManager.getInstance().listCart.size() + "");
            } else {
                cartBadge.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Pairs with the registration in onCreate; a failure to unregister is ignored.
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "devuser onResume");
        try {
            // Redraws the grid so that download and purchase changes made elsewhere show up.
            // Before the first grid load adapterItem is null, and the catch skips the rest.
            adapterItem.notifyDataSetChanged();
            // The label choice depends on adapterItem.checkBuyAll(), the same check used by the
            // button's click handler.
            if (enablePackage) {
                btnBuyPackage.setVisibility(View.VISIBLE);
                if (adapterItem.checkBuyAll()) {
                    tvPackage.setText("Tải trọn bộ");
                } else {
                    tvPackage.setText("Mua trọn bộ");
                }
            } else {
                btnBuyPackage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Bắt đầu tải bộ
     */
    private void startDownload() {
        // count is the queue length before this call. Only when the queue was empty is
        // continueDownload started here; otherwise the new items are simply appended to the
        // existing queue.
        int count = CacheValueManager.getInstance().listPurchasedDownload.size();
        int countTemp = 0;
        for (int i = 0; i < listItem.size(); i++) {
            ModelItemPurchased item = listItem.get(i);
            // An item counts as present when its PDF exists at this path. Every other item is
            // queued under shelfCode with its check and pause flags set and both progress totals
            // reset to 0.
            File pdf = new File("/sdcard/Classbook/" + item.getCode() + "/"
                    + item.getCode() + ".pdf");
            if (!pdf.exists()) {
                countTemp++;
                CacheValueManager.getInstance().hmDownloadItem.put(item.getCode(), shelfCode);
                CacheValueManager.getInstance().hmDownloadCheck.put(item.getCode(), true);
                CacheValueManager.getInstance().hmDownloadPause.put(item.getCode(), true);
                CacheValueManager.getInstance().listPurchasedDownload.add(item);
                CacheValueManager.getInstance().hmDownloadTotal.put(item.getCode() + "_pdf",
                        (Integer) 0);
                CacheValueManager.getInstance().hmDownloadTotal.put(item.getCode() + "_zip",
                        (Integer) 0);
            }
        }
        // countTemp of 0 means nothing was queued, so the package is not marked as downloading.
        if (countTemp == 0) {
            Toast.makeText(mContext, "Bộ sách đã sẵn sàng để sử dụng", Toast.LENGTH_LONG)
                    .show();
        } else {
            tvPackage.setText(getString(R.string.downloading));
            // Marking the package code lets the buy button switch to "stop download" on its next
            // tap and show the downloading label after the next grid load.
            CacheValueManager.getInstance().listPackageDownloading.add(CacheValueManager.getInstance().buyPackage.getCategory_code());
            Toast.makeText(mContext, "Bắt đầu tải", Toast.LENGTH_LONG).show();
        }

        if (count == 0) {
            FunctionHelper.continueDownload(mContext, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen leaves the foreground.
        CommonUtil.hideSoftWareInput((Activity) mContext);
    }

    /**
     * Async tạo shelf, lấy dánh sản phẩm trong package về
     */
    private class AsyncTaskCreateShelf extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            // The dialog stays up until onPostExecute, because it cannot be cancelled.
            super.onPreExecute();
            pDialog.setMessage("Lấy thông tin bộ sách");
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs on a background thread. Each grid item not yet in the database is added under
            // shelfCode with both media flags set, and its cover is fetched if missing. A failed
            // cover is swallowed, so the other items are still added.
            ModelCategory buyPackage = CacheValueManager.getInstance().buyPackage;
            try {
                // The shelf name comes from the package name in upper case, converted by
                // StringU.toUrlFriendly.
                shelfCode = StringU.toUrlFriendly(buyPackage
                        .getCategory_name().toUpperCase());
                for (int i = 0; i < listItem.size(); i++) {
                    ModelItemPurchased item = listItem.get(i);
                    if (!db.checkItemInDB(item.getCode())) {
                        item.setHas_media(1);
                        item.setBuy_media(1);
                        db.addNewItem(
                                FunctionHelper.convertPurchasedToItem(item),
                                shelfCode,
                                mContext);
                        try {
                            File fCover = new File("/sdcard/Classbook/" + item.getCode() +
                                    "//book_config/cover.clsbi21");
                            // The cover is fetched only when no file exists yet, and the parent
                            // folders are created before writing.
                            if (!fCover.exists()) {
                                URL imageUrl = new URL(item.getCover());
                                HttpURLConnection conn = (HttpURLConnection) imageUrl
                                        .openConnection();
                                InputStream in = null;
                                FileOutputStream fos = null;
                                try {
                                conn.connect();
                                in = conn.getInputStream();
                                if (!fCover.exists()) {
                                    try {
                                        fCover.getParentFile().mkdirs();
                                        fCover.createNewFile();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                fos = new FileOutputStream(fCover);
                                // A stream that does not decode gives a null bitmap; the exception
                                // that follows skips only this cover.
                                Bitmap bit = BitmapFactory.decodeStream(in);
                                // PNG is lossless, so Android ignores the quality value of 100.
                                bit.compress(CompressFormat.PNG, 100,
                                        fos);
                                if (item.getType().equals("app")) {

                                }
                                fos.flush();
                                fos.close();
                                bit.recycle();
                                } finally {
                                    FunctionHelper.closeQuietly(fos);
                                    FunctionHelper.closeQuietly(in);
                                    conn.disconnect();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // add_shelf is broadcast only when insertNewShelf returns true, and its insert
                // extra is false.
                if (db.insertNewShelf(new ModelShelf(buyPackage.getCategory_name()))) {
                    Intent aShelf = new Intent();
                    aShelf.setAction("com.norvetro.classbook.app");
                    aShelf.putExtra("action", "add_shelf");
                    aShelf.putExtra("value", buyPackage.getCategory_name());
                    aShelf.putExtra("insert", false);
                    mContext.sendBroadcast(aShelf);
                }
                return true;
            } catch (Exception e) {
                // Any failure outside the cover block returns false. onPostExecute then runs the
                // same steps as it does for true.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            pDialog.dismiss();
            // Queues the downloads, clears the cart and broadcasts back_to_shelf with shelfCode.
            // StoreReceiver in this class takes no action for that value.
            startDownload();
            CacheValueManager.getInstance().listCart.clear();
            Intent bShelf = new Intent();
            bShelf.setAction("com.norvetro.classbook.app");
            bShelf.putExtra("action", "back_to_shelf");
            bShelf.putExtra("shelf", shelfCode);
            sendBroadcast(bShelf);
        }
    }

    /**
     * Async Login
     *
     * @category Param : String
     * @category Result : Boolean
     */
    private class AsyntaskLogin extends AsyncTask<String, String, Boolean> {
        private String err = "";

        @Override
        protected Boolean doInBackground(String... params) {
            JSONParser jParser = new JSONParser();
            JSONObject json;
            String str = "";

            boolean result = false;
            try {
                // The login type from preferences picks the request. "normal" posts the saved
                // username and password. The two token types send the saved access token as a
                // query parameter. Any other value leaves str empty.
                String type = _preferences.getString("login_type", "normal");
                if (type.equals("normal")) {
                    List<NameValuePair> param = new ArrayList<NameValuePair>();
                    param.add(new BasicNameValuePair("username", _preferences.getString(
                            "username", "")));
                    param.add(new BasicNameValuePair("password", _preferences.getString(
                            "password", "")));
                    str = jParser.getJSONFromUrl(
                            "http://app.bookstore.example/cbs/users/authentication.json", "post",
                            param);

                } else if (type.equals("facebook")) {
                    str = jParser
                            .getJSONFromUrl(
                                    "http://app.bookstore.example/cbs20/users/authentication_fb.json?access_token="
                                            + _preferences.getString("facebook_token", ""), "get",
                                    null);

                } else if (type.equals("google")) {
                    str = jParser
                            .getJSONFromUrl(
                                    "http://app.bookstore.example/cbs20/users/authentication_gg.json?access_token="
                                            + _preferences.getString("google_token", ""), "get",
                                    null);
                }

                // the response carries the session token, so it is not logged
                Log.d("BOOKSHELF", "JSON Login " + type);
                // A null or empty reply counts as a connection failure: it throws into the catch
                // below and returns false.
                if (str == null || str.length() == 0) {
                    throw new JSONException("Can not connect to server!");
                }

                json = new JSONObject(str);
                // A reply counts as success whenever its text contains "token" anywhere, in any
                // letter case. The token is then saved to preferences and to the singleton. If the
                // key itself is missing, getString throws and the result stays false.
                if (str.toLowerCase().contains("token")) {
                    _preferences.edit().putString("token", json.getString("token")).commit();
                    CacheValueManager.getInstance().token = json.getString("token");
                    result = true;
                }

            } catch (JSONException e) {
                Log.d("BOOKSHELF", "JSON Error: " + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // Success goes on to load the history. Failure starts a new login task at once,
                // and every failed attempt starts the next.
                if (result) {
                    new AsyntaskGetHistory().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new AsyntaskLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Async lấy list history
     *
     * @category Param : String
     * @category Result : Boolean
     */
    private class AsyntaskGetHistory extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // listHistory is replaced on the main thread before the request, which drops codes
            // from an earlier load or account.
            CacheValueManager.getInstance().listHistory = new ArrayList<String>();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            JSONParser jParser = new JSONParser();
            JSONObject json;
            String str;

            boolean result = false;
            try {
                String token = _preferences.getString("token", "");
                // The path is the app version, the device serial and the stored token, followed by
                // the fixed segments 0 and 1000.
                String url = "http://app.bookstore.example/cbs20/product/get_all_history.json/"
                        + FunctionHelper.getAppVersion(mContext)
                        + "/"
                        + FunctionHelper.getSerial()
                        + "/"
                        + token + "/0/1000";
                // the token is masked in the log
                Log.v("URL GET PRODUCE", token.isEmpty() ? url : url.replace(token, "***"));
                str = jParser.getJSONFromUrl(url, "get", null);
                Log.i("JSON Produce", str);

                json = new JSONObject(str);
                JSONArray listProduct = json.getJSONArray("products");
                // Collects each product_code. A malformed reply or a missing key throws and
                // returns false, keeping any codes added before the error.
                for (int i = 0; i < listProduct.length(); i++) {
                    JSONObject product = listProduct.getJSONObject(i);
                    CacheValueManager.getInstance().listHistory.add(product
                            .getString("product_code"));
                }
                result = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // If the history loaded, or if there is no saved login, the topics load next.
                // Failure with is_save_login set tries to log in again, and a successful login
                // comes back to this task.
                if (result) {
                    initHomeTopic();
                } else {
                    if (_preferences.getBoolean("is_save_login", false)) {
                        new AsyntaskLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        initHomeTopic();
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Async lấy danh sách sản phẩm về gridview
     *
     * @Param : String
     * @Result : Boolean
     */
    private class AsyncTaskGetItem extends AsyncTask<String, String, Boolean> {

        /**
         * The service this task was started for, compared with currentService at the end.
         */
        String myService;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner replaces the grid until onPostExecute.
            pbLoading.setVisibility(View.VISIBLE);
            gvItem.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... service) {
            JSONParser jParser = new JSONParser();
            String str;
            JSONObject json;
            myService = service[0];
            try {
                // Fetches currentService as it is now and adds the items straight into the
                // listItem field from this background thread.
                str = jParser.getJSONFromUrl(currentService, "get", null);
                json = new JSONObject(str);
                JSONArray arrayItems = new JSONArray();
                // Replies carry the array under "items" or "products". If neither is present the
                // array stays empty and no items are added.
                if (json.has("items")) {
                    arrayItems = json.getJSONArray("items");
                } else if (json.has("products")) {
                    arrayItems = json.getJSONArray("products");
                }
                for (int i = 0; i < arrayItems.length(); i++) {
                    listItem.add(FunctionHelper.converJsonToItemStore(arrayItems.getJSONObject(i)));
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
            // Results are shown only on success and only while myService still equals
            // currentService; every other case takes the else branch.
            if (result && myService.equals(currentService)) {
                pbLoading.setVisibility(View.GONE);
                gvItem.setVisibility(View.VISIBLE);
                // A successful load with no products shows a notice dialog instead of an empty
                // grid.
                if (listItem.size() == 0) {
                    new DialogReport(mContext, "Không tìm thấy sản phẩm nào", "Thông báo").show();
                }

                // The loaded list goes to the singleton, and a new adapter replaces the empty one
                // set in setGridItem.
                CacheValueManager.getInstance().listItemPackage = listItem;
                adapterItem = new AdapterStoreItem(mContext, listItem);
                gvItem.setAdapter(adapterItem);

                // For a package, the label depends on checkBuyAll. It is overridden with the
                // downloading text while the package code is in listPackageDownloading.
                if (enablePackage) {
                    btnBuyPackage.setVisibility(View.VISIBLE);
                    if (adapterItem.checkBuyAll()) {
                        tvPackage.setText("Tải trọn bộ");
                    } else {
                        tvPackage.setText("Mua trọn bộ");
                    }
                    if (CacheValueManager.getInstance().listPackageDownloading.contains(CacheValueManager.getInstance().buyPackage.getCategory_code())) {
                        tvPackage.setText(getString(R.string.downloading));
                    }
                } else {
                    btnBuyPackage.setVisibility(View.GONE);
                }
            } else {
                pbLoading.setVisibility(View.GONE);
                gvItem.setVisibility(View.VISIBLE);
                new DialogReport(mContext, getString(R.string.err_connection), "Thông báo").show();
            }
        }
    }

    /**
     * Async lấy danh sách sản phẩm của category con
     *
     * @Param : ModelCategory
     * @Result : Boolean
     */
    private class AsyncTaskGetChild extends AsyncTask<ModelCategory, String, Boolean> {

        /**
         * A fresh buffer for each task, because each task loads a single child.
         */
        List<ModelItemPurchased> listTemp = new ArrayList<ModelItemPurchased>();
        ModelCategory cate;

        @Override
        protected Boolean doInBackground(ModelCategory... input) {
            cate = input[0];
            JSONParser jParser = new JSONParser();
            String str;
            JSONObject json;
            try {
                // Fetches the child at loadCate, read when the task runs. The segments after the
                // id are fixed.
                String url = "http://app.bookstore.example/cbs/products/get.json/"
                        + cate.getChildren().get(loadCate).getCategory_id() + "/0/8/ANDROID_APP";
                str = jParser.getJSONFromUrl(url, "get", null);
                json = new JSONObject(str);
                JSONArray arrayItems = new JSONArray();
                if (json.has("items")) {
                    arrayItems = json.getJSONArray("items");
                } else if (json.has("products")) {
                    arrayItems = json.getJSONArray("products");
                }
                for (int i = 0; i < arrayItems.length(); i++) {
                    listTemp.add(FunctionHelper.converJsonToItemStore(arrayItems.getJSONObject(i)));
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
            if (result) {
                // Results apply only if mCategory still has the id of the category this task
                // started for.
                if (cate.getCategory_id() == mCategory.getCategory_id()) {
                    listLayoutCategory.get(loadCate).setViewItem(listTemp);
                    // After filling the row at loadCate, the next child is fetched. The chain
                    // stops after the last one, so three children run for indices 0, 1 and 2.
                    if (loadCate < cate.getChildren().size() - 1) {
                        loadCate++;
                        new AsyncTaskGetChild().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                cate);
                    }
                }
            } else {
                // On failure the same child is fetched again while the category is unchanged;
                // loadCate does not advance.
                if (cate.getCategory_id() == mCategory.getCategory_id()) {
                    new AsyncTaskGetChild().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cate);
                }
            }
        }
    }

    /**
     * Async lấy danh sách banner
     *
     * @Param : String
     * @Result : Boolean
     */
    private class AsyncTaskBanner extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                // A new list is made before the request, so a failed load leaves it empty or
                // partly filled rather than holding the previous banners.
                listBanners = new ArrayList<ModelBanner>();
                JSONParser jParser = new JSONParser();
                String url = "http://app.bookstore.example/cbs20/banner/get.json";
                String str = jParser.getJSONFromUrl(url, "get", null);

                Log.v(TAG, "devuser banner: " + str);
                JSONObject json = new JSONObject(str);
                JSONArray banners = json.getJSONArray("banners");
                for (int i = 0; i < banners.length(); i++) {
                    JSONObject objBanner = banners.getJSONObject(i);
                    ModelBanner banner = new ModelBanner();
                    banner.setId(objBanner.getInt("id"));
                    banner.setTitle(objBanner.getString("title"));
                    banner.setType(objBanner.getString("type"));
                    banner.setData(objBanner.getString("data"));
                    // The "url" field is a file name, added to the static banner path.
                    banner.setUrl("http://app.bookstore.example/static/banner/" +
                            objBanner.getString("url"));
                    listBanners.add(banner);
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
            // The search lists load next whatever the banner result, which keeps the startup chain
            // going.
            initBanner();
            new AsyncTaskGetSearch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Async lấy danh sách category, subject, class
     *
     * @Param : String
     * @Result : Boolean
     */
    private class AsyncTaskGetSearch extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... arg0) {
            JSONParser jParser = new JSONParser();
            // Three requests run in sequence: categories, subjects, classes. A failure stops the
            // rest, and the later lists keep only their placeholder.
            String url = "http://app.bookstore.example/cbs/categories/get_tree.json?version=ANDROID_APP";
            String str;
            try {
                str = jParser.getJSONFromUrl(url, "get", null);
                JSONObject json = new JSONObject(str);
                JSONArray cates = json.getJSONArray("categories");
                for (int i = 0; i < cates.length(); i++) {
                    ModelSearch category = new ModelSearch();
                    // Each source names its fields differently: category_id and category_name, id
                    // and subject_name, class_id and class_name.
                    category.setId(cates.getJSONObject(i).getString("category_id"));
                    category.setName(cates.getJSONObject(i).getString("category_name"));
                    listCategory.add(category);
                }

                String urlSubject = "http://app.bookstore.example/cbs/subjects/get.json";
                String strSubject = jParser.getJSONFromUrl(urlSubject, "get", null);
                JSONObject jsonSubject = new JSONObject(strSubject);
                JSONArray subjects = jsonSubject.getJSONArray("items");
                for (int i = 0; i < subjects.length(); i++) {
                    ModelSearch category = new ModelSearch();
                    category.setId(subjects.getJSONObject(i).getString("id"));
                    category.setName(subjects.getJSONObject(i).getString("subject_name"));
                    listSubject.add(category);
                }
                String urlClass = "http://app.bookstore.example/cbs/subjects/classes.json/1";
                String strClass = jParser.getJSONFromUrl(urlClass, "get", null);
                JSONObject jsonClass = new JSONObject(strClass);
                JSONArray classes = jsonClass.getJSONArray("items");
                for (int i = 0; i < classes.length(); i++) {
                    ModelSearch category = new ModelSearch();
                    category.setId(classes.getJSONObject(i).getString("class_id"));
                    category.setName(classes.getJSONObject(i).getString("class_name"));
                    listClass.add(category);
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
            // Adapters are set even after a failure, so each spinner offers at least its
            // placeholder.
            spCategory.setAdapter(new AdapterSearch(mContext, listCategory));
            spSubject.setAdapter(new AdapterSearch(mContext, listSubject));
            spClass.setAdapter(new AdapterSearch(mContext, listClass));
            // logged in: the purchase history first, then the home topics
            if (_preferences.getString("token", "").length() > 0) {
                new AsyntaskGetHistory().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                initHomeTopic();
            }
        }
    }

    /**
     * Async lấy danh sách các sản phẩm của topic
     *
     * @Param : String
     * @Result : Boolean
     */
    private class AsyncTaskTopicItem extends AsyncTask<String, String, Boolean> {

        /**
         * A fresh buffer for each task, because each task loads a single topic.
         */
        private List<ModelItemPurchased> listItems = new ArrayList<ModelItemPurchased>();

        @Override
        protected Boolean doInBackground(String... arg0) {
            JSONParser jParser = new JSONParser();
            String url = "";
            String str;
            JSONObject json;
            try {
                // Loads the topic at loadTopic. A reply without "products" is read under "items",
                // and a reply with neither throws and returns false.
                url = listTopic.get(loadTopic).getUrl();
                str = jParser.getJSONFromUrl(url, "get", null);
                json = new JSONObject(str);
                JSONArray arrayItem;
                if (json.has("products")) {
                    arrayItem = json.getJSONArray("products");
                } else {
                    arrayItem = json.getJSONArray("items");
                }
                for (int j = 0; j < arrayItem.length(); j++) {
                    listItems.add(FunctionHelper.converJsonToItemStore(arrayItem.getJSONObject(j)));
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
            if (result) {
                // Stores the items on the topic model and on its row, then moves loadTopic on. Six
                // topics run for indices 0 to 5.
                listTopic.get(loadTopic).setListItems(listItems);
                listLayoutTopic.get(loadTopic).setViewItem(listItems);
                if (loadTopic < listTopic.size() - 1) {
                    loadTopic++;
                    new AsyncTaskTopicItem().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                // On failure the same topic is fetched again at once, with loadTopic unchanged.
                new AsyncTaskTopicItem().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Async lấy danh sách các topic
     *
     * @Param : String
     * @Result : Boolean
     */
    private class AsyncTaskHomeTopic extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... arg0) {
            JSONParser jParser = new JSONParser();
            String str;
            try {
                str = jParser
                        .getJSONFromUrl(
                                "http://app.bookstore.example/cbs/home_topic/get_published_topic.json",
                                "get", null);
                JSONObject json = new JSONObject(str);
                JSONArray topics = json.getJSONArray("topics");
                // At most three server topics are added: five published give 3, two give 2. The
                // home page therefore shows up to six rows.
                int temp = 3;
                if (topics.length() < 3) {
                    temp = topics.length();
                }
                for (int i = 0; i < temp; i++) {
                    JSONObject topic = topics.getJSONObject(i);
                    String name = topic.getString("topic_name");
                    String url = "http://app.bookstore.example/cbs/home_topic_item/get.json/"
                            + topic.getString("id");
                    ModelTopic mTopic = new ModelTopic(name, url);
                    listTopic.add(mTopic);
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
            // One LayoutTopic is built per topic even when the request failed, so the fixed rows
            // still appear. listLayoutTopic follows the order of listTopic, which
            // AsyncTaskTopicItem relies on by index.
            pbLoadAll.setVisibility(View.GONE);
            for (int i = 0; i < listTopic.size(); i++) {
                LayoutTopic layoutTopic = new LayoutTopic(mContext, listTopic.get(i));
                listLayoutTopic.add(layoutTopic);
                layoutHome.addView(layoutTopic);
            }
            // Starts the item chain at the current loadTopic, which is 0 the first time;
            // initHomeTopic builds the topics only once.
            new AsyncTaskTopicItem().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * Async update lại list produce
     *
     * @category Param : String
     * @category Result : Boolean
     */
    private class AsyntaskGetProduce extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            JSONParser jParser = new JSONParser();
            JSONObject json;
            String str;

            boolean result = false;
            try {
                String token = _preferences.getString("token", "");
                // The path is the app version, the device serial and the stored token, followed by
                // the fixed segments 0 and 2000.
                String url = "http://app.bookstore.example/cbs20/product/get_product_history_to_check.json/"
                        + FunctionHelper.getAppVersion(mContext)
                        + "/"
                        + FunctionHelper.getSerial()
                        + "/"
                        + token + "/0/2000";
                // the token is masked in the log
                android.util.Log.v("URL GET PRODUCE", token.isEmpty() ? url : url.replace(token, "***"));
                str = jParser.getJSONFromUrl(url, "get", null);
                android.util.Log.i("JSON Produce", str);

                json = new JSONObject(str);
                JSONArray listProduct = json.getJSONArray("products");
                for (int i = 0; i < listProduct.length(); i++) {
                    JSONObject product = listProduct.getJSONObject(i);
                    // Adds each product_code not already in listProductHistory. The list stays
                    // free of duplicates, and codes from earlier loads are kept.
                    if (!CacheValueManager.getInstance().listProductHistory.contains(product
                            .getString("product_code"))) {
                        CacheValueManager.getInstance().listProductHistory.add(
                                product.getString("product_code"));
                    }
                }
                result = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Nothing follows on the main thread, and the result is not used.
            super.onPostExecute(result);
        }
    }

}
