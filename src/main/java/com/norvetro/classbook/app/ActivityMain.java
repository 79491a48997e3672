/*
 * Runs the app's main screen: a TabHost of nine activity tabs, switched by a custom bottom bar
 * with store, shelf, user and setting buttons plus a scan button. onCreate sets up preferences,
 * analytics, the shared cache, permission checks, a broadcast receiver on the app's action string
 * and a bound text-to-speech service, then shows the splash and builds the tabs and the bar. Each
 * bar click selects a tab by index, stores a key under "bottom_key" and calls setHightLightTab,
 * which repaints the bar from that key. Other activities trigger the same switches by broadcasting
 * an "action" extra that MainReceiver maps onto the click methods.
 */
package com.norvetro.classbook.app;

import android.Manifest;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norvetro.classbook.app.service.ServiceConnectionTextToSpeech;
import com.norvetro.classbook.app.service.ServiceTextToSpeech;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.MyApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ActivityMain extends TabActivity implements CommonDefine, View.OnClickListener {
    /**
     * Static and assigned in onCreate, so it stays null until an ActivityMain has been created.
     */
    public static FirebaseAnalytics firebaseAnalytics;
    /**
     * Static, so it holds the connection of the most recently created ActivityMain; it is assigned
     * just before bindService uses it.
     */
    public static ServiceConnectionTextToSpeech mConnectionTextToSpeech;
    private static final String TAG = "ActivityMain";
    private Context mContext;
    private MainReceiver receiver;
    /**
     * Request codes that onRequestPermissionsResult switches on: REQUEST_CAMERA comes from
     * handleScanner and REQUEST_WRITE_STORAGE from CheckPermission.
     */
    private static final int REQUEST_CAMERA = 111;
    private static final int REQUEST_WRITE_STORAGE = 112;
    private TabHost tabHost;
    /**
     * Private preferences file named after the app_name string; it holds the "store_context" tab
     * index, the "bottom_key" highlight key and the login "token".
     */
    private SharedPreferences _preferences;
    private TextView tvStore;
    private TextView tvShelf;
    private TextView tvUser;
    private TextView tvSetting;
    private ImageView ivStore;
    private ImageView ivShelf;
    private ImageView ivUser;
    private ImageView ivSetting;
    private RelativeLayout tabStore;
    private RelativeLayout tabShelf;
    private RelativeLayout tabUser;
    private RelativeLayout tabSetting;
    private CardView btnScanBarcode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide on screen title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.t_activity_main);

        // On API 23+ this may open the system write-settings screen over this one, but setup below
        // continues either way.
        checkSystemWritePermission();

        mContext = ActivityMain.this;

        // Init variable
        _preferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        // clickStore passes this value straight to setCurrentTab, so it must be a valid tab index;
        // commit writes it synchronously before any click can read it.
        _preferences.edit().putInt("store_context", StoreCtx.MAIN_PAGE).commit();

        // Init firabase analytic
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        MyApplication application = (MyApplication) getApplication();
        application.customAppMethod();

        // Init CacheValueManager
        CacheValueManager.getInstance().customSingletonMethod();
        // The cache now keeps a reference to this activity as its context.
        CacheValueManager.getInstance().appContext = ActivityMain.this;

        // Kiểm tra quyền và phản hồi lại thông báo
        CheckPermission();

        // Khởi tạo broadcast nhận lệnh cho activity này
        receiver = new MainReceiver();
        // Listens on the same action string that clickStore and onRequestPermissionsResult
        // broadcast on; onDestroy unregisters it.
        FunctionHelper.registerReceiver(this, receiver, new IntentFilter("com.norvetro.classbook.app"));

        // Start tts service
        try {
            // BIND_AUTO_CREATE creates the service if it is not running; any exception is only
            // printed, and the screen carries on without speech.
            mConnectionTextToSpeech = new ServiceConnectionTextToSpeech(mContext);
            bindService(new Intent(mContext, ServiceTextToSpeech.class),
                    mConnectionTextToSpeech, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The splash shows over the start; the shelf tab ends it once its shelves are ready.
        startActivity(new Intent(mContext, ActivitySplash.class));

        // Tabs are built before the bar because the bar's click handlers switch tabs through
        // tabHost.
        initTab();
        initBottomMenu();
    }

    /**
     * Gathers four grant flags, but only the storage flag decides whether to ask; the answer
     * arrives later and asynchronously in onRequestPermissionsResult.
     */
    public void CheckPermission() {
        boolean cont1 = false, cont2 = false, cont3 = false, cont4 = false;

        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS);
        if (hasWritePermission == PackageManager.PERMISSION_GRANTED) {
            cont1 = true;
        }
        int hasWriteExternalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalPermission == PackageManager.PERMISSION_GRANTED) {
            cont2 = true;
        }
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
            cont3 = true;
        }
        int recordAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (recordAudio == PackageManager.PERMISSION_GRANTED) {
            cont4 = true;
        }

        // Asks when storage, which the shelves need, has not been granted. WRITE_SETTINGS is
        // never granted this way, and the scanner asks for the camera itself.
        if (!cont2) {
            // The result comes back under REQUEST_WRITE_STORAGE.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_SETTINGS},
                    REQUEST_WRITE_STORAGE);
        }
    }

    /**
     * Uses Settings.System.canWrite rather than checkSelfPermission for WRITE_SETTINGS; below API
     * 23 it does nothing.
     */
    private void checkSystemWritePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            boolean retVal = Settings.System.canWrite(this);
            if (!retVal) {
                openAndroidPermissionsMenu();
            }
        }
    }

    private void openAndroidPermissionsMenu() {
        if (Build.VERSION.SDK_INT >= 23) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The "package:" URI opens the write-settings page for this app only instead of the
            // general list.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Lọc thêm loại quyền mới kích tiếp
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // Only the first result is checked, which for REQUEST_WRITE_STORAGE is
                // WRITE_EXTERNAL_STORAGE because it is first in the requested array; an empty
                // array, as from a dismissed dialog, falls through to the toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("dtl", "success");
                    // Nếu người dùng đồng ý thì cho phép tải sách về
                    Intent broad = new Intent();
                    broad.setAction("com.norvetro.classbook.app");
                    broad.putExtra("action", "init_db");
                    // MainReceiver has no branch for "init_db", so this action is left to other
                    // receivers on the same action string.
                    mContext.sendBroadcast(broad);
                } else {
                    Toast.makeText(mContext, "Không thể tải sách về thiết bị do ứng dụng không được quyền truy cập bộ nhớ ngoài của thiết bị.",
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Switches to the scanner tab only when the camera permission was granted.
            case REQUEST_CAMERA: {
                // Go to scanner
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    clickQRCode();
                }
                break;
            }
        }
    }

    /**
     * The order of the addTab calls fixes the tab indices that the click methods use: 0 Store, 1
     * Shelf, 2 User, 3 Setting, 4 BuyPackage, 5 History, 6 Cart, 7 ViewItem, 8 Scan.
     */
    private void initTab() {
        tabHost = getTabHost();

        // Tab for Store
        TabHost.TabSpec spec0 = tabHost.newTabSpec("Store");
        spec0.setIndicator("Store", getResources().getDrawable(R.drawable.menu_store_disable));

        Intent intent0 = new Intent(this, ActivityStore.class);
        spec0.setContent(intent0);

        // Tab for Shelf
        TabHost.TabSpec spec = tabHost.newTabSpec("Shelf");
        spec.setIndicator("Shelf", getResources().getDrawable(R.drawable.menu_history_disable));

        Intent intent = new Intent(this, ActivityBookShelf.class);
        spec.setContent(intent);

        // Tab for User
        TabHost.TabSpec spec2 = tabHost.newTabSpec("User");
        spec2.setIndicator("User", getResources().getDrawable(R.drawable.menu_user_disable));

        Intent intent2 = new Intent(this, ActivityAccount.class);
        spec2.setContent(intent2);

        // Tab for Settings
        TabHost.TabSpec spec3 = tabHost.newTabSpec("Setting");
        spec3.setIndicator("Setting", getResources().getDrawable(R.drawable.menu_setting_disable));

        Intent intent3 = new Intent(this, ActivityAppSetting.class);
        spec3.setContent(intent3);

        // Tab for add package to buy
        TabHost.TabSpec spec4 = tabHost.newTabSpec("Item");
        // This tab and the next three all use the tag "Item", so code in this class reaches them
        // only by index.
        spec4.setIndicator("Item", getResources().getDrawable(R.drawable.menu_setting_disable));

        Intent intent4 = new Intent(this, ActivityBuyPackage.class);
        spec4.setContent(intent4);

        // Tab for history
        TabHost.TabSpec spec5 = tabHost.newTabSpec("Item");
        spec5.setIndicator("Item", getResources().getDrawable(R.drawable.menu_setting_disable));

        Intent intent5 = new Intent(this, ActivityHistory.class);
        spec5.setContent(intent5);

        // Tab for cart
        TabHost.TabSpec spec6 = tabHost.newTabSpec("Item");
        spec6.setIndicator("Item", getResources().getDrawable(R.drawable.menu_setting_disable));

        Intent intent6 = new Intent(this, ActivityCart.class);
        spec6.setContent(intent6);

        // Tab for viewing an item
        TabHost.TabSpec spec8 = tabHost.newTabSpec("Item");
        spec8.setIndicator("Item", getResources().getDrawable(R.drawable.menu_setting_disable));

        Intent intent8 = new Intent(this, ActivityViewItem.class);
        spec8.setContent(intent8);

        // Tab for QR code
        TabHost.TabSpec spec9 = tabHost.newTabSpec("Scan");
        spec9.setIndicator("Scan");

        Intent intent9 = new Intent(this, ActivityQRCode.class);
        spec9.setContent(intent9);

        // Add
        tabHost.addTab(spec0);
        tabHost.addTab(spec);
        tabHost.addTab(spec2);
        tabHost.addTab(spec3);
        tabHost.addTab(spec4);
        tabHost.addTab(spec5);
        tabHost.addTab(spec6);
        tabHost.addTab(spec8);
        tabHost.addTab(spec9);

        // Mặc định vào shelf
        tabHost.setCurrentTab(1);
    }

    /**
     * Binds the bar's views from t_activity_main and makes this activity their click listener; it
     * needs _preferences, which onCreate sets first.
     */
    private void initBottomMenu() {
        tabStore = (RelativeLayout) findViewById(R.id.tab_store);
        tabShelf = (RelativeLayout) findViewById(R.id.tab_shelf);
        btnScanBarcode = (CardView) findViewById(R.id.btn_scan_barcode);
        tabUser = (RelativeLayout) findViewById(R.id.tab_user);
        tabSetting = (RelativeLayout) findViewById(R.id.tab_setting);

        tabStore.setOnClickListener(this);
        tabShelf.setOnClickListener(this);
        btnScanBarcode.setOnClickListener(this);
        tabUser.setOnClickListener(this);
        tabSetting.setOnClickListener(this);

        tvStore = (TextView) findViewById(R.id.tv_menu_store);
        tvShelf = (TextView) findViewById(R.id.tv_menu_shelf);
        tvUser = (TextView) findViewById(R.id.tv_menu_user);
        tvSetting = (TextView) findViewById(R.id.tv_menu_setting);

        ivStore = (ImageView) findViewById(R.id.iv_menu_store);
        ivShelf = (ImageView) findViewById(R.id.iv_menu_shelf);
        ivUser = (ImageView) findViewById(R.id.iv_menu_user);
        ivSetting = (ImageView) findViewById(R.id.iv_menu_setting);

        // Mặc định là at shelf activity
        _preferences.edit().putString("bottom_key", "shelf").commit();
        setHightLightTab();
    }

    /**
     * Resets all four items to disabled and then enables the one that matches "bottom_key"; keys
     * such as "scan", an empty value or an unknown value match no branch, so all four stay
     * disabled.
     */
    private void setHightLightTab() {
        // Disable tab
        tvStore.setTextColor(mContext.getResources().getColor(R.color.menu_disable));
        tvShelf.setTextColor(mContext.getResources().getColor(R.color.menu_disable));
        tvUser.setTextColor(mContext.getResources().getColor(R.color.menu_disable));
        tvSetting.setTextColor(mContext.getResources().getColor(R.color.menu_disable));

        ivStore.setImageResource(R.drawable.menu_store_disable);
        ivShelf.setImageResource(R.drawable.menu_history_disable);
        ivUser.setImageResource(R.drawable.menu_user_disable);
        ivSetting.setImageResource(R.drawable.menu_setting_disable);

        // Set hight light right menu item
        if (_preferences.getString("bottom_key", "").equals("store")) { // Store tab
            tvStore.setTextColor(mContext.getResources().getColor(R.color.menu_enable));
            ivStore.setImageResource(R.drawable.menu_store_enable);
        } else if (_preferences.getString("bottom_key", "").equals("shelf")) { // Shelf tab
            tvShelf.setTextColor(mContext.getResources().getColor(R.color.menu_enable));
            ivShelf.setImageResource(R.drawable.menu_history_enable);
        } else if (_preferences.getString("bottom_key", "").equals("user")) { // user tab
            tvUser.setTextColor(mContext.getResources().getColor(R.color.menu_enable));
            ivUser.setImageResource(R.drawable.menu_user_enable);
        } else if (_preferences.getString("bottom_key", "").equals("setting")) { // Setting tab
            tvSetting.setTextColor(mContext.getResources().getColor(R.color.menu_enable));
            ivSetting.setImageResource(R.drawable.menu_setting_enable);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; only the five bar views registered in initBottomMenu reach this.
        switch (v.getId()) {
            case R.id.tab_shelf:
                clickShelf();
                break;
            case R.id.tab_store:
                clickStore();
                break;
            case R.id.btn_scan_barcode:
                handleScanner();
                break;
            case R.id.tab_user:
                clickUser();
                break;
            case R.id.tab_setting:
                clickSetting();
                break;
            default:
                break;
        }
    }

    /**
     * Runs only once the camera is granted, either directly from handleScanner or after
     * REQUEST_CAMERA is approved; index 8 is the Scan tab.
     */
    private void clickQRCode() {
        tabHost.setCurrentTab(8);
        // apply updates the in-memory value at once, so setHightLightTab reads "scan" even though
        // the disk write is asynchronous.
        _preferences.edit().putString("bottom_key", "scan").apply();
        setHightLightTab();
    }

    public void handleScanner() {
        boolean havePermission = false;
        int hasCameraPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
            havePermission = true;
        }

        if (havePermission) {
            clickQRCode();
        } else {
            // When access is granted, onRequestPermissionsResult calls clickQRCode; when it is
            // denied, nothing changes.
            ActivityCompat.requestPermissions(ActivityMain.this,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    private void clickShelf() {
        tabHost.setCurrentTab(1);
        _preferences.edit().putString("bottom_key", "shelf").commit();
        setHightLightTab();
    }

    /**
     * Broadcasts "start_store" before switching; MainReceiver ignores that action, so only other
     * receivers on the same action string react to it.
     */
    private void clickStore() {
        Intent intent = new Intent();
        intent.setAction("com.norvetro.classbook.app");
        intent.putExtra("action", "start_store");
        sendBroadcast(intent);

        // Opens whatever tab index "store_context" holds, falling back to 0, the Store tab, when
        // the key is missing.
        tabHost.setCurrentTab(_preferences.getInt("store_context", 0));
        _preferences.edit().putString("bottom_key", "store").commit();
        setHightLightTab();
    }

    private void clickUser() {
        // A missing or empty token sends the user to login with action "user_tab"; a later
        // "login_success" broadcast with after="user_tab" comes back here through MainReceiver.
        if (_preferences.getString("token", "").equals("")) {
            // Chuyển sang giao diện đăng nhập
            Intent intent = new Intent(ActivityMain.this, ActivityLogin.class);
            intent.putExtra("action", "user_tab");
            startActivity(intent);
        } else {
            tabHost.setCurrentTab(2);
            _preferences.edit().putString("bottom_key", "user").commit();
            setHightLightTab();
        }
    }

    private void clickSetting() {
        tabHost.setCurrentTab(3);
        _preferences.edit().putString("bottom_key", "setting").commit();
        setHightLightTab();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws when the receiver is not registered; that case is
            // swallowed so teardown still finishes.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            // Do nothing
        }
    }

    // Receiver receives commands from other activities
    private class MainReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras.containsKey("action")) {
                // A "login_success" without after="user_tab" does nothing, while "back_to_shelf"
                // and "log_out" both end on the Shelf tab.
                if (extras.getString("action").equals("login_success") ) {
                    if (extras.containsKey("after")) {
                        // Nếu login thành công thì chuyển sang tab này
                        if (extras.getString("after").equals("user_tab")) {
                            clickUser();
                        }
                    }
                } else if (extras.getString("action").equals("go_store")) {
                    clickStore();
                } else if (extras.getString("action").equals("back_to_shelf")) {
                    clickShelf();
                } else if (extras.getString("action").equals("log_out")) {
                    clickShelf();
                } else if (extras.getString("action").equals("go_user")) {
                    clickUser();
                }
            }
        }
    }
}
