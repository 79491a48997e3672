/*
 * Builds the store's slide-out side menu: a category tree loaded from the server in the
 * background, plus fixed rows for home, history, account, cart, promotions and login or logout.
 * onCreate must run first, because it captures the hosting ActivityStore and the app's private
 * SharedPreferences and registers a MenuReceiver. onCreateView then binds the rows and starts
 * AsyncTaskCategory. That task's result fills the ExpandableListView and passes the children of
 * category "1" back to the activity. The "is_save_login" preference drives both the row labels and
 * what the login row does, and the receiver refreshes them when a login-success broadcast arrives.
 */
package com.norvetro.classbook.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.norvetro.classbook.app.adapter.AdapterCategory;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.model.ModelCategory;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.ConnectionDetector;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentMenu extends Fragment implements CommonDefine {
    private final String TAG = FragmentMenu.class.getSimpleName();

    /**
     * Static handle to the most recently created menu. It is set in onCreate and cleared in
     * onDestroy only by the instance it still points to.
     */
    public static FragmentMenu fragmentMenu;

    /**
     * Empty until AsyncTaskCategory succeeds, then replaced wholesale by the task's loaded list.
     */
    private List<ModelCategory> listCategory = new ArrayList<>();

    private RelativeLayout rlHomePage, rlHistory, rlAccount, rlLogout, rlCart, rlGift;

    /**
     * Null until AsyncTaskCategory succeeds, which is why clearForcus guards its use.
     */
    private AdapterCategory adapterCategory;

    private ActivityStore activity;

    private TextView tvHomePage, tvHistory, tvLogout;

    private ExpandableListView elvCategory;

    private SharedPreferences _preferences;

    /**
     * Registered in onCreate with the app-wide action filter and unregistered in onDestroy.
     */
    private MenuReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the fragment is hosted only by ActivityStore; any other host throws
        // ClassCastException here.
        activity = (ActivityStore) getActivity();
        fragmentMenu = this;
        // The preferences file is named after the app_name string resource, so every component
        // that opens it by that name shares the login flags read here.
        _preferences = ((ActivityStore) getActivity()).getSharedPreferences(getActivity().getString(R.string.app_name), Context.MODE_PRIVATE);

        receiver = new MenuReceiver();
        // Filters on the same action string that the logout and gift broadcasts below send, so
        // this receiver also hears broadcasts this fragment sends itself.
        FunctionHelper.registerReceiver(getActivity(), receiver, new IntentFilter("com.norvetro.classbook.app"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent, so the XML root's layout params are not resolved against the
        // container.
        View v = inflater.inflate(R.layout.t_fragment_menu, null);
        elvCategory = (ExpandableListView) v.findViewById(R.id.elvCategory);
        // Passing null removes the default expand/collapse arrow drawn beside each group.
        elvCategory.setGroupIndicator(null);
        elvCategory.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Resizes the list around the tapped group before the default expand or collapse
                // runs.
                FunctionHelper.setListViewHeight(parent, groupPosition);
                activity.autoCloseMenu = false;
                // Returning false lets ExpandableListView perform its normal expand or collapse of
                // the group.
                return false;
            }
        });
        // Runs on the thread pool so this download does not queue behind other AsyncTasks on the
        // serial executor.
        new AsyncTaskCategory().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        rlHomePage = (RelativeLayout) v.findViewById(R.id.rlHomePage);
        rlHistory = (RelativeLayout) v.findViewById(R.id.rlHistory);
        rlAccount = (RelativeLayout) v.findViewById(R.id.rlAccount);
        tvHomePage = (TextView) v.findViewById(R.id.tvHomePage);
        tvHistory = (TextView) v.findViewById(R.id.tvHistory);
        rlGift = (RelativeLayout) v.findViewById(R.id.rlGift);
        rlCart = (RelativeLayout) v.findViewById(R.id.rlCart);
        rlCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityStore) getActivity()).autoCloseMenu = false;
                // The cart lives in the CacheValueManager singleton. An empty cart shows a long
                // toast instead of opening the cart screen.
                if (CacheValueManager.getInstance().listCart.size() > 0) {
                    FunctionHelper.gotoCart(getActivity());
                } else {
                    Toast.makeText(activity, "Chưa có ấn phẩm nào trong giỏ hàng", Toast.LENGTH_LONG).show();
                }
            }
        });
        rlGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityStore) getActivity()).autoCloseMenu = false;
                Intent intent = new Intent(getActivity(), ActivityListPromotion.class);
                startActivity(intent);
            }
        });
        rlLogout = (RelativeLayout) v.findViewById(R.id.rlLogout);
        tvLogout = (TextView) v.findViewById(R.id.tvLogout);
        // Both calls touch views looked up above, so they must stay after those findViewById
        // lines. clearForcus turns the home text black, and the next line re-highlights home as
        // the current page.
        updateStatusLogin();
        clearForcus();

        tvHomePage.setTextColor(getActivity().getResources().getColor(R.color.main_orange));

        rlHomePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection the menu stays open and a report dialog is shown instead of
                // loading the home page.
                if (ConnectionDetector.isConnectingToInternet(activity)) {
                    // Slides the menu away to reveal the content, switches the content to the home
                    // page, then moves the highlight back to the home row.
                    activity.menu.showContent();
                    // Hiển thị homepage
                    activity.showHomePage();
                    clearForcus();
                    tvHomePage.setTextColor(getActivity().getResources().getColor(R.color.main_orange));
                } else {
                    new DialogReport(activity, activity.getResources().getString(R.string.no_connection), activity.getResources().getString(R.string.report)).show();
                }
            }
        });
        rlHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FunctionHelper.gotoHistory(activity);
            }
        });
        rlAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ActivityAccount.class);
                // The "shelf" flag is an extra read by ActivityAccount; the slide animation
                // replaces the default activity transition.
                intent.putExtra("shelf", true);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });
        rlLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityStore) getActivity()).autoCloseMenu = false;
                // When logged in, the row asks for confirmation before logging out. When logged
                // out, the same row opens the login screen with registration enabled.
                if (_preferences.getBoolean("is_save_login", false)) {
                    DialogConfirm dialog = new DialogConfirm(getActivity(), getResources().getString(R.string.confirm_log_out), getResources().getString(R.string.log_out), false);
                    dialog.btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction("com.norvetro.classbook.app");
                            intent.setPackage(getActivity().getPackageName());
                            intent.putExtra("action", "log_out");
                            // commit writes synchronously, so the flag is already false when the
                            // log_out broadcast is delivered and any receiver re-reading the
                            // preference sees the user as logged out.
                            activity._preferences.edit().putBoolean("is_save_login", false).commit();
                            getActivity().sendBroadcast(intent);
                        }
                    });
                    dialog.show();
                } else {
                    Intent intent = new Intent(getActivity(), ActivityLogin.class);
                    intent.putExtra("enableRegis", true);
                    intent.putExtra("after", "buy");
                    intent.putExtra("action", "buy");
                    startActivity(intent);
                }
            }
        });

        return v;
    }

    /**
     * Shows the history row only while logged in and switches the last row's label between its
     * logout and login texts. It requires onCreateView to have bound rlHistory and tvLogout.
     */
    public void updateStatusLogin() {
        if (_preferences.getBoolean("is_save_login", false)) {
            rlHistory.setVisibility(View.VISIBLE);
            tvLogout.setText("Đăng xuất");
        } else {
            rlHistory.setVisibility(View.GONE);
            tvLogout.setText("Đăng nhập");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Exceptions from unregistering are swallowed so the static handle below is still cleared.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        // Clears the handle only if a newer menu instance has not already replaced it.
        if (fragmentMenu == this) {
            fragmentMenu = null;
        }
    }

    /**
     * Removes every highlight: the home text goes black, and the adapter's forcus marker is reset
     * to empty, which redraws the category rows.
     */
    public void clearForcus() {
        tvHomePage.setTextColor(getActivity().getResources().getColor(R.color.black));

        // adapterCategory stays null until categories load, and the try skips the adapter reset in
        // that case.
        try {
            adapterCategory.forcus = "";
            adapterCategory.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Downloads the category tree off the UI thread. Results are kept in task fields and only
     * published to the fragment in onPostExecute.
     */
    private class AsyncTaskCategory extends AsyncTask<String, String, Boolean> {
        /**
         * Stays an empty model if no category has id "1", and is then passed to setListPackage as
         * it is.
         */
        ModelCategory cateSGK = new ModelCategory();
        List<ModelCategory> loadedCategory = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... params) {
            JSONParser jParser = new JSONParser();
            String url = "http://app.store.example/cbs/categories/get_tree.json?version=ANDROID_APP";

            try {
                // Any network or parse failure jumps to the catch and reports false, so the menu
                // keeps its previous adapter.
                String json = jParser.getJSONFromUrl(url, "get", null);
                JSONObject jsonResult = new JSONObject(json);
                JSONArray arrayCategory = jsonResult
                        .getJSONArray("categories");
                for (int i = 0; i < arrayCategory.length(); i++) {
                    // Categories 86 and 83 are not shown in the menu
                    if (arrayCategory.getJSONObject(i).getInt("category_id") == 86
                            || arrayCategory.getJSONObject(i).getInt(
                            "category_id") == 83) {
                        continue;
                    }
                    ModelCategory model = FunctionHelper.convertJsonToCategory(arrayCategory.getJSONObject(i));
                    loadedCategory.add(model);
                    // Records the category with id "1"; its children become the activity's package
                    // list once loading finishes.
                    if (model.getCategory_id().equals("1")) {
                        cateSGK = model;
                    }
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
                // Runs on the UI thread, so swapping the list and adapter here cannot race with
                // the adapter's reads.
                listCategory = loadedCategory;
                adapterCategory = new AdapterCategory(getActivity(),
                        listCategory);
                elvCategory.setAdapter(adapterCategory);
                try {
                    // Resize failures are ignored, and the list still shows at its current height.
                    FunctionHelper.setListViewHeightBasedOnChildren(elvCategory);
                } catch (Exception e) {
                }
                activity.setListPackage(cateSGK.getChildren());
            }
        }
    }

    /**
     * Asks the server whether the promotion is open for this device serial and the stored login
     * token. It stores the answer and shows or hides the gift row accordingly.
     */
    private class AsyncTaskPromotion extends AsyncTask<Boolean, String, Boolean> {
        boolean notify = false;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // params[0] says whether the user should be taken to the gift screen or told the
            // promotion was used, rather than the row just being updated.
            notify = params[0];
            JSONParser jParser = new JSONParser();
            String baseUrl = "http://app.store.example/cbs20/product/check_samsung_promotion.json/" + FunctionHelper.getSerial();
            // A missing token falls back to an empty string, so the URL still ends with a slash.
            String url = baseUrl + "/" +
                    _preferences.getString("token", "");

            try {
                String json = jParser.getJSONFromUrl(url, "get", null);
                Log.v("FragmentMenu", "jdoe check promotion: " + baseUrl);
                Log.v("FragmentMenu", "jdoe check promotion: " + json);
                JSONObject jsonResult = new JSONObject(json);

                // Any exception, including a missing "result" key, ends with false below.
                return jsonResult.getBoolean("result");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The result is persisted as "enable_promotion" even when the false came from a failed
            // request.
            _preferences.edit().putBoolean("enable_promotion", result).commit();
            Log.v("FragmentMenu", "jdoe notify promotion: " + notify);
            if (result) {
                rlGift.setVisibility(View.VISIBLE);
                // performClick runs the gift row's listener, opening the promotion list as if the
                // row were tapped.
                if (notify) rlGift.performClick();
            } else {
                rlGift.setVisibility(View.GONE);
                if (notify)
                    new DialogReport(getActivity(), "Tài khoản của bạn đã sử dụng chương trình khuyến mãi rồi", "Thông báo").show();
            }
        }
    }

    /**
     * Reacts to app-internal broadcasts. login_success refreshes the login-dependent rows, and
     * action_get_gift is answered with a back_to_shelf broadcast.
     */
    private class MenuReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an "action" extra are ignored.
            if (intent.getExtras().containsKey("action")) {
                if (intent.getExtras().getString("action").equals("login_success")) {
                    updateStatusLogin();
                    if (intent.getExtras().containsKey("after") && intent.getExtras().getString("after").equals("promotion")) {
                    }
                } else if (intent.getExtras().getString("action").equals("action_get_gift")) {
                    Intent i = new Intent();
                    i.setAction("com.norvetro.classbook.app");
                    i.setPackage(context.getPackageName());
                    i.putExtra("action", "back_to_shelf");
                    // Sent through the hosting activity, so it reaches every receiver in this
                    // package registered for the same action, including this one, which does
                    // nothing for back_to_shelf.
                    getActivity().sendBroadcast(i);
                }
            }
        }
    }

}
