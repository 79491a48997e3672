/*
 * Builds one store-front row for a topic: a title, a paged strip of items, a loading spinner,
 * arrow hints and a "more" label. Items reach it through setViewItem, which stores them on the
 * topic and installs an AdapterSlide paged by item_store_row, with the arrows toggled as pages
 * change. Tapping "more" hands the topic's own url and title to the host ActivityStore, turns
 * package mode off, sets showMoreTopic and calls setGridItem(true). A private task can also fetch
 * the topic's list itself, parse it from JSON and fill the pager, starting a fresh attempt after
 * any failure.
 */
package com.norvetro.classbook.app.component;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.artifex.util.Log;
import com.norvetro.classbook.app.ActivityStore;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.adapter.AdapterSlide;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.model.ModelTopic;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutTopic extends LinearLayout implements CommonDefine {

    private static final String TAG = "LayoutTopic";

    private Context mContext;
    private View vi;

    private TextView tvTitle;
    public ModelTopic topic;

    public ViewPager mPager;
    private ImageView ivLeft;
    private ImageView ivRight;
    private TextView tvMore;
    private ProgressBar pbLoad;

    private ActivityStore activity;

    public LayoutTopic(Context context, ModelTopic topic) {
        super(context);
        mContext = context;
        this.topic = topic;
        // Requires an ActivityStore host; the cast is outside init's try block, so another context
        // fails construction.
        activity = (ActivityStore) mContext;
        init();
    }

    public void init() {
        try {
            // Guard keeps a repeated init call from adding a second copy of the row.
            if (vi == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.t_layout_topic, null);
                tvTitle = (TextView) vi.findViewById(R.id.tv_topic_title);
                mPager = (ViewPager) vi.findViewById(R.id.pager_topic_item);
                pbLoad = (ProgressBar) vi.findViewById(R.id.pb_load);
                tvTitle.setText(topic.getTitle());


                //chuc nang more, left, right
                ivLeft = (ImageView) vi.findViewById(R.id.iv_left);
                ivRight = (ImageView) vi.findViewById(R.id.iv_right);
                tvMore = (TextView) vi.findViewById(R.id.tv_more);
                tvMore.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String url = topic.getUrl();
                        activity.currentService = url;
                        activity.currentCategory = topic.getTitle();
                        // Unlike the category row, the topic listing opens with package mode off
                        // and writes nothing to the cache singleton.
                        activity.enablePackage = false; //chuyen sang 1 layout moi khong phai trang chu
                        activity.showMoreTopic = true;
                        // The fields above are assigned first, so anything the activity reads
                        // during this call already holds the topic's values.
                        activity.setGridItem(true);
                    }
                });

                this.addView(vi, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects init to have found its widgets; each call replaces the topic's list, the adapter and
     * the page listener.
     */
    public void setViewItem(List<ModelItemPurchased> listItems) {
        pbLoad.setVisibility(View.GONE);
        topic.setListItems(listItems);
        final AdapterSlide adapterSlide = new AdapterSlide(mContext, topic.getListItems()
                , mContext.getResources().getInteger(R.integer.item_store_row));
        mPager.setAdapter(adapterSlide);

        //xu li left
        ivLeft.setVisibility(View.GONE);
        // With item_store_row at 4, six items give 6 > 4 and show the right arrow, while four
        // items hide it.
        if(topic.getListItems().size() > mContext.getResources().getInteger(R.integer.item_store_row)){
            ivRight.setVisibility(View.VISIBLE);
        }
        else{
            ivRight.setVisibility(View.GONE);
        }


        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position > 0) {
                    ivLeft.setVisibility(View.VISIBLE);
                } else {
                    ivLeft.setVisibility(View.GONE);
                }

                // With two pages, position 0 shows only the right arrow and position 1 only the
                // left.
                if (position < adapterSlide.getCount() - 1) {
                    ivRight.setVisibility(View.VISIBLE);
                } else {
                    ivRight.setVisibility(View.GONE);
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
     * Reads topic.getUrl() rather than its arguments, builds the list off the UI thread, and
     * touches views only in onPostExecute.
     */
    private class AsyncTaskGetItems extends AsyncTask<String, String, Boolean> {

        private List<ModelItemPurchased> listItems = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... param) {
            JSONParser jParser = new JSONParser();
            try {
                String jsonGetListItemStore = jParser.getJSONFromUrl(topic.getUrl(), "get", null);
                Log.v(TAG, "tiench " + topic.getTitle() + ": " + jsonGetListItemStore);

                JSONObject obtListStore = new JSONObject(jsonGetListItemStore);

                JSONArray jlistStore;
                // Accepts the list under "products" or else "items"; when neither key exists
                // getJSONArray throws and the task reports false.
                if (obtListStore.has("products")) {
                    jlistStore = obtListStore.getJSONArray("products");
                } else {
                    jlistStore = obtListStore.getJSONArray("items");
                }
                for (int i = 0; i < jlistStore.length(); i++) {
                    JSONObject objtItem = jlistStore.getJSONObject(i);
                    // Any element that fails to convert aborts the whole parse, so the task
                    // reports false rather than a partial list.
                    listItems.add(FunctionHelper.converJsonToItemStore(objtItem));
                }
                Log.v(TAG, "tiench " + topic.getTitle() + ": " + listItems.size());
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // On success the spinner is hidden and a new adapter installed; arrow visibility
                // and the page listener are left as they were.
                pbLoad.setVisibility(View.GONE);
                topic.setListItems(listItems);
                AdapterSlide adapterItemStore = new AdapterSlide(mContext, topic.getListItems()
                        , mContext.getResources().getInteger(R.integer.item_store_row));
                mPager.setAdapter(adapterItemStore);
            } else {
                // retry loading with a fresh list
                listItems = new ArrayList<>();
                // Each failure starts a new task at once on the thread pool, with its own empty
                // list, so fetching repeats until one parse succeeds.
                new AsyncTaskGetItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

}
