/*
 * Shows gift categories loaded from a server, loads the products of one category at a time, and
 * lets the user confirm a full set of picked gifts. onCreate starts AsyncTaskCategory, which fills
 * listCategory and MAX_GIFT; its onPostExecute builds the category adapter, refreshes the picked
 * summary and calls getChild(0). getChild runs AsyncTaskGetChild with the stored token; if that
 * fails, AsyncTaskLogin re-authenticates from saved credentials and, on success, repeats the fetch
 * for currentPosition. Picked gifts and MAX_GIFT live in the CacheValueManager singleton, so
 * updatePicked and onResume read whatever was picked elsewhere.
 */
package com.norvetro.classbook.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvetro.classbook.app.adapter.AdapterGiftCategory;
import com.norvetro.classbook.app.adapter.AdapterGiftItem;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.model.ModelGiftCategory;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for choosing gift products
 */
public class ActivityChooseGift extends Activity implements CommonDefine {
    /**
     * Assigned in onCreate and read by the background tasks for the login type, credentials and
     * token, so no task may run before onCreate sets it.
     */
    public static SharedPreferences _preferences;

    private GridView gvPicked;
    private Context mContext;
    private ListView lvGift;
    private List<ModelGiftCategory> listCategory;
    private AdapterGiftCategory adapterCategory;
    private ProgressDialog pDialog;
    private TextView tvStatus;
    private RelativeLayout rlConfirm;
    private ImageView btnBack;
    /**
     * Last category index passed to getChild, kept so that a retry after re-login fetches the same
     * category.
     */
    private int currentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // portrait orientation, following the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // The loading dialog is created here but shown and dismissed only by the async tasks,
        // around each network call.
        setContentView(R.layout.t_activity_choose_gift);
        mContext = this;
        _preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        listCategory = new ArrayList<ModelGiftCategory>();
        lvGift = (ListView) findViewById(R.id.lvGift);
        tvStatus = (TextView) findViewById(R.id.tvStatus);
        gvPicked = (GridView) findViewById(R.id.gvPicked);
        rlConfirm = (RelativeLayout) findViewById(R.id.rlConfirm);
        pDialog = new ProgressDialog(mContext);
        pDialog.setMessage("Đang tải dữ liệu ...");
        pDialog.setCancelable(false);
        // Categories must load first: AsyncTaskGetChild indexes listCategory and adapterCategory,
        // which exist only after this task succeeds.
        new AsyncTaskCategory().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        rlConfirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Pressing Yes broadcasts the pick with action extra action_get_gift and closes
                // the screen; the picks stay in the singleton cache for the receiver.
                DialogConfirm dialog = new DialogConfirm(mContext, "Bạn có chắc chắn muốn chọn các sản phẩm này là sản phẩm khuyến mãi không?", "Xác nhận", false);
                dialog.btnYes.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction("com.norvetro.classbook.app");
                        intent.putExtra("action", "action_get_gift");
                        sendBroadcast(intent);
                        finish();
                    }
                });
                dialog.show();
            }
        });
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Rebuilds the picked-gift grid from the shared cache; the confirm bar shows only when the
     * count equals MAX_GIFT exactly, so with MAX_GIFT 3 and 2 picked it stays hidden and the
     * status reads 2/3.
     */
    public void updatePicked() {
        if (CacheValueManager.getInstance().listPickGift.size() == CacheValueManager.getInstance().MAX_GIFT) {
            rlConfirm.setVisibility(View.VISIBLE);
        } else {
            rlConfirm.setVisibility(View.INVISIBLE);
        }
        tvStatus.setText("Bạn đã chọn " + CacheValueManager.getInstance().listPickGift.size() + "/" + CacheValueManager.getInstance().MAX_GIFT);
        // A new adapter is built on each call instead of notifying the old one, so the grid always
        // reflects the current cache list.
        AdapterGiftItem adapterItem = new AdapterGiftItem(mContext, CacheValueManager.getInstance().listPickGift);
        gvPicked.setAdapter(adapterItem);
    }

    /**
     * Records the position before starting the fetch, because AsyncTaskLogin reads currentPosition
     * when it retries.
     */
    public void getChild(int currentPosition) {
        this.currentPosition = currentPosition;
        new AsyncTaskGetChild().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentPosition);
    }

    /**
     * Obtains a fresh token with the saved login type; on success it stores the token in both the
     * preferences and the cache, then restarts AsyncTaskGetChild.
     */
    private class AsyncTaskLogin extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... params0) {
            JSONParser jsonParser = new JSONParser();
            String url = "";
            String method = "post";
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String json = "";
            // Defaults to normal when no login type is stored; an unrecognised type leaves json
            // empty, which raises the JSONException below and returns false.
            String login_type = _preferences.getString("login_type", "normal");
            try {
                if (login_type.equals("normal")) {
                    url = "http://app.service.example/cbs/users/authentication.json";
                    params.add(new BasicNameValuePair("username", _preferences.getString("username", "")));
                    params.add(new BasicNameValuePair("password", _preferences.getString("password", "")));
                    json = jsonParser.getJSONFromUrl(url, method, params);
                } else if (login_type.equals("facebook")) {
                    url = "http://app.service.example/cbs20/users/authentication_fb.json";
                    method = "get";
                    url += "?access_token=" + _preferences.getString("facebook_token", "");
                    json = jsonParser.getJSONFromUrl(url, method, null);
                } else if (login_type.equals("google")) {
                    url = "http://app.service.example/cbs20/users/authentication_gg.json";
                    url += "?access_token=" + _preferences.getString("google_token", "");
                    method = "get";
                    json = jsonParser.getJSONFromUrl(url, method, null);
                }
                Log.d("BOOKSHELF", "JSON Login " + login_type);
                if (json == null || json.length() == 0) {
                    throw new JSONException("Can not connect to server!");
                } else {
                    JSONObject jObj = new JSONObject(json);
                    // The substring check is case-insensitive, but getString needs an exact token
                    // key; a body that mentions token only elsewhere throws JSONException and so
                    // yields false.
                    if (json.toLowerCase().contains("token")) {
                        // Saved to preferences because AsyncTaskGetChild builds its URL from the
                        // preferences token, not from the cache.
                        _preferences.edit().putString("token", jObj.getString("token")).commit();
                        CacheValueManager.getInstance().token = jObj.getString("token");
                    } else {
                        return false;
                    }
                }
            } catch (JSONException e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Retries the category that failed, using the position stored by getChild.
                new AsyncTaskGetChild().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentPosition);
            } else {
                try {
                    Toast.makeText(mContext, "Không thể lấy thông tin tài khoản", Toast.LENGTH_SHORT).show();
                    // A failed login closes the screen, which ends the fetch and retry sequence.
                    finish();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Loads the products of one category and stores them on that category's adapter item, marking
     * it expanded.
     */
    private class AsyncTaskGetChild extends AsyncTask<Integer, String, Boolean> {
        int position = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                pDialog.show();
            } catch (Exception e) {

            }
        }

        @Override
        protected Boolean doInBackground(Integer... positions) {
            // Kept in a field so the background work indexes the same category it was started
            // with.
            position = positions[0];
            try {
                JSONParser jsonParser = new JSONParser();
                String url = "http://app.service.example/cbs20/product/get_gift_by_category.json";
                String method = "get";
                // The category id and the stored token are appended as path segments, so id 7 with
                // token abc gives the endpoint path followed by /7/abc.
                url += "/" + listCategory.get(position).getId() + "/" + _preferences.getString("token", "");
                String json = jsonParser.getJSONFromUrl(url, method, null);
                JSONObject jObj = new JSONObject(json);
                JSONArray jArr = jObj.getJSONArray("products");
                List<ModelItemPurchased> listGift = new ArrayList<ModelItemPurchased>();
                for (int j = 0; j < jArr.length(); j++) {
                    ModelItemPurchased model = new ModelItemPurchased();
                    model.setTitle(jArr.getJSONObject(j).getString("product_title"));
                    model.setId(jArr.getJSONObject(j).getString("id"));
                    model.setCode(jArr.getJSONObject(j).getString("product_code"));
                    model.setCover(jArr.getJSONObject(j).getString("product_cover"));
                    model.setProduct_price(jArr.getJSONObject(j).getString("product_price"));
                    model.setCover_price(jArr.getJSONObject(j).getInt("cover_price"));
                    // cover_price is read as an int and bought as a boolean; a missing or mistyped
                    // field throws, and the catch turns that into a false result.
                    model.bought = jArr.getJSONObject(j).getBoolean("bought");
                    listGift.add(model);
                }
                // The item is changed off the main thread; the list shows it only after
                // onPostExecute calls notifyDataSetChanged.
                adapterCategory.getItem(position).setListChild(listGift);
                adapterCategory.getItem(position).isExpand = true;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                pDialog.dismiss();
            } catch (Exception e) {

            }
            if (result) {
                adapterCategory.notifyDataSetChanged();
            } else {
                // the token may have expired: log in again, then retry
                new AsyncTaskLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    /**
     * Fetches the category list and the gift limit; categories are appended to listCategory, so
     * running it again would add duplicates.
     */
    private class AsyncTaskCategory extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                pDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONParser jsonParser = new JSONParser();
                String url = "http://app.service.example/cbs20/product/get_category_gift.json";
                String method = "get";
                String json = jsonParser.getJSONFromUrl(url, method, null);
                JSONObject jobj = new JSONObject(json);
                JSONArray jArr = jobj.getJSONArray("categories");
                // Set before the categories are parsed, so updatePicked already has the limit when
                // onPostExecute runs.
                CacheValueManager.getInstance().MAX_GIFT = jobj.getInt("max_gift");
                for (int i = 0; i < jArr.length(); i++) {
                    ModelGiftCategory model = new ModelGiftCategory();
                    model.setId(jArr.getJSONObject(i).getString("id"));
                    model.setName(jArr.getJSONObject(i).getString("category_name"));
                    model.setCode(jArr.getJSONObject(i).getString("category_code"));
                    listCategory.add(model);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure nothing is built, adapterCategory stays null, and later calls that use it
            // fail until a load succeeds.
            if (result) {
                adapterCategory = new AdapterGiftCategory(mContext, listCategory);
                lvGift.setAdapter(adapterCategory);
                updatePicked();
                // Opens the first category automatically; with an empty category list, get(0)
                // throws inside the task and the failure path starts a login.
                getChild(0);
            }
        }

    }


    /**
     * Refreshes the list and picked summary when returning from another screen; on the first
     * resume adapterCategory is still null, so the exception is caught and updatePicked is skipped
     * until categories load.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            adapterCategory.notifyDataSetChanged();
            updatePicked();
        } catch (Exception e) {
        }
    }
}
