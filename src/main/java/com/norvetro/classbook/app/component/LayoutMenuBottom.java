/*
 * Builds the bottom tab bar with store, shelf, user and setting tabs. The constructor keeps the
 * name of the current tab. initView inflates the bar, paints all four labels and icons with their
 * disabled colour and drawable, then repaints the one whose name matches. Clicks from all four
 * tabs go to this view's own onClick: the store tab opens ActivityStore and the shelf tab finishes
 * the hosting activity, each without animation and each skipped when it is already the current
 * tab. setTabName changes only the stored name, so it affects later clicks but not the colours
 * already painted.
 */
package com.norvetro.classbook.app.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvetro.classbook.app.ActivityStore;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.util.CommonDefine;

public class LayoutMenuBottom extends LinearLayout implements CommonDefine, View.OnClickListener {

    private View vi;
    private Context mContext;
    private String tabName;

    private RelativeLayout tabStore;
    private RelativeLayout tabShelf;
    private RelativeLayout tabUser;
    private RelativeLayout tabSetting;

    private TextView tvStore;
    private TextView tvShelf;
    private TextView tvUser;
    private TextView tvSetting;


    private ImageView ivStore;
    private ImageView ivShelf;
    private ImageView ivUser;
    private ImageView ivSetting;

    /**
     * currentTab must not be null: initView calls equals on it inside its try block, so a null
     * name is caught there before the bar is added.
     */
    public LayoutMenuBottom(Context context, String currentTab) {
        super(context);
        mContext = context;
        this.tabName = currentTab;
        initView();
    }

    /**
     * Called only from the constructor, so the add below, which sits outside the guard, runs once.
     */
    private void initView() {
        try {
            if (vi == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.t_layout_bottom_menu, null);

                tabStore = (RelativeLayout) vi.findViewById(R.id.tab_store);
                tabShelf = (RelativeLayout) vi.findViewById(R.id.tab_shelf);
                tabUser = (RelativeLayout) vi.findViewById(R.id.tab_user);
                tabSetting = (RelativeLayout) vi.findViewById(R.id.tab_setting);

                tabStore.setOnClickListener(this);
                tabShelf.setOnClickListener(this);
                tabUser.setOnClickListener(this);
                tabSetting.setOnClickListener(this);

                tvStore = (TextView) vi.findViewById(R.id.tv_menu_store);
                tvShelf = (TextView) vi.findViewById(R.id.tv_menu_shelf);
                tvUser = (TextView) vi.findViewById(R.id.tv_menu_user);
                tvSetting = (TextView) vi.findViewById(R.id.tv_menu_setting);

                ivStore = (ImageView) vi.findViewById(R.id.iv_menu_store);
                ivShelf = (ImageView) vi.findViewById(R.id.iv_menu_shelf);
                ivUser = (ImageView) vi.findViewById(R.id.iv_menu_user);
                ivSetting = (ImageView) vi.findViewById(R.id.iv_menu_setting);

                //default
                tvStore.setTextColor(mContext.getResources().getColor(R.color.menu_disable));
                tvShelf.setTextColor(mContext.getResources().getColor(R.color.menu_disable));
                tvUser.setTextColor(mContext.getResources().getColor(R.color.menu_disable));
                tvSetting.setTextColor(mContext.getResources().getColor(R.color.menu_disable));

                ivStore.setImageResource(R.drawable.menu_store_disable);
                ivShelf.setImageResource(R.drawable.menu_history_disable);
                ivUser.setImageResource(R.drawable.menu_user_disable);
                ivSetting.setImageResource(R.drawable.menu_setting_disable);


                //change
                if (tabName.equals("store")) {
                    tvStore.setTextColor(mContext.getResources().getColor(R.color.menu_enable));
                    ivStore.setImageResource(R.drawable.menu_store_enable);
                } else if (tabName.equals("shelf")) {
                    tvShelf.setTextColor(mContext.getResources().getColor(R.color.menu_enable));
                    ivShelf.setImageResource(R.drawable.menu_history_enable);
                } else if (tabName.equals("user")) {
                    tvUser.setTextColor(mContext.getResources().getColor(R.color.menu_enable));
                    ivUser.setImageResource(R.drawable.menu_user_enable);
                } else if (tabName.equals("setting")) {
                    tvSetting.setTextColor(mContext.getResources().getColor(R.color.menu_enable));
                    ivSetting.setImageResource(R.drawable.menu_setting_enable);
                }

            }
            this.addView(vi, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_store:
                if (!tabName.equals("store")) {
                    // Starts a new ActivityStore on top of the current screen without finishing
                    // it; FLAG_ACTIVITY_NO_ANIMATION suppresses the opening transition.
                    Intent intent = new Intent(mContext, ActivityStore.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    mContext.startActivity(intent);
                }
                break;

            case R.id.tab_shelf:
                // Leaving for the shelf means finishing the host, which must be an Activity for
                // these casts; overridePendingTransition(0, 0) comes after finish so the closing
                // transition is also suppressed.
                if (!tabName.equals("shelf")) {
                    ( (Activity) mContext).finish();
                    ((Activity) mContext).overridePendingTransition(0, 0);

                }
                break;

            // The user and setting tabs have listeners but land here and do nothing.
            default:
                break;
        }
    }
}
