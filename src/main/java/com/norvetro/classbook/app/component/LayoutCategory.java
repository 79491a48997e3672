/*
 * Builds one store-front row for a category: a title, a paged strip of items, a loading spinner,
 * left and right arrow hints and a "more" label. The constructor casts the host context to
 * ActivityStore and inflates the row once through init. Items arrive later through setViewItem,
 * which hides the spinner, stores the list on the category and installs an AdapterSlide paged by
 * the item_store_row integer resource. Tapping "more" writes this category's request path and
 * flags into the activity and the cache singleton, then calls setGridItem(true).
 */
package com.norvetro.classbook.app.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.norvetro.classbook.app.ActivityStore;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.adapter.AdapterSlide;
import com.norvetro.classbook.app.model.ModelCategory;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;

import java.util.List;

public class LayoutCategory extends LinearLayout implements CommonDefine {

    private static final String TAG = "LayoutTopic";

    private Context mContext;
    private View vi;

    private TextView tvTitle;
    public ModelCategory category;

    public ViewPager mPager;
    private ImageView ivLeft;
    private ImageView ivRight;
    private TextView tvMore;
    private ProgressBar pbLoad;

    private ActivityStore activity;

    public LayoutCategory(Context context, ModelCategory category) {
        super(context);
        mContext = context;
        this.category = category;
        // The host context must be an ActivityStore; this cast sits outside init's try block, so
        // any other context fails construction with ClassCastException.
        activity = (ActivityStore) mContext;
        init();
    }

    public void init() {
        try {
            // Guard keeps a repeated init call from inflating and adding a second copy of the row.
            if (vi == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the layout's root params are not applied; the
                // row's size comes from the explicit params given to addView below.
                vi = inflater.inflate(R.layout.t_layout_topic, null);
                tvTitle = (TextView) vi.findViewById(R.id.tv_topic_title);
                mPager = (ViewPager) vi.findViewById(R.id.pager_topic_item);
                pbLoad = (ProgressBar) vi.findViewById(R.id.pb_load);
                tvTitle.setText(category.getCategory_name());


                //chuc nang more, left, right
                ivLeft = (ImageView) vi.findViewById(R.id.iv_left);
                ivRight = (ImageView) vi.findViewById(R.id.iv_right);
                tvMore = (TextView) vi.findViewById(R.id.tv_more);
                tvMore.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The category id is spliced into the request path between fixed segments,
                        // and the activity receives the result as its current service.
                        String url = "http://app.store.example/cbs/products/get.json/" + category.getCategory_id() +"/0/1000/ANDROID_APP";
                        // Every field is assigned before setGridItem(true) runs, so anything the
                        // activity reads during that call already holds this category's values.
                        activity.currentService = url;
                        activity.currentCategory = category.getCategory_name();
                        activity.enablePackage = category.isEnable_package(); //chuyen sang 1 layout moi khong phai trang chu
                        activity.showCateChild = true;
                        CacheValueManager.getInstance().buyPackage = category;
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
     * Expects init to have found the spinner, pager and arrows; each call replaces the category's
     * list, the pager's adapter and its page listener.
     */
    public void setViewItem(List<ModelItemPurchased> listItems) {
        pbLoad.setVisibility(View.GONE);
        category.setItems(listItems);
        final AdapterSlide adapterSlide = new AdapterSlide(mContext, category.getItems()
                , mContext.getResources().getInteger(R.integer.item_store_row));
        mPager.setAdapter(adapterSlide);

        //xu li left
        ivLeft.setVisibility(View.GONE);
        // The right arrow shows only when the items overflow one page: with item_store_row at 3,
        // five items give 5 > 3 and show it, while exactly three hide it. The left arrow starts
        // hidden until onPageSelected reports a later page.
        if(category.getItems().size() > mContext.getResources().getInteger(R.integer.item_store_row)){
            ivRight.setVisibility(View.VISIBLE);
        }
        else{
            ivRight.setVisibility(View.GONE);
        }


        // Only onPageSelected acts, and it fires on page changes, which is why the starting arrow
        // state is set above.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position > 0) {
                    ivLeft.setVisibility(View.VISIBLE);
                } else {
                    ivLeft.setVisibility(View.GONE);
                }

                // With three pages, position 0 shows only the right arrow, 1 shows both, and 2
                // shows only the left.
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

}
