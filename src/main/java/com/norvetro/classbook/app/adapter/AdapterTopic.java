/*
 * Shows one row per topic with its title and a ViewPager of its items, or a progress bar while the
 * topic's item list is empty. One AdapterSlide per title is built lazily and cached in
 * hmAdapterSlide, so rebinding a recycled row reuses the same pager adapter instead of building a
 * new one. The slide adapter's third argument comes from the item_store_row integer resource.
 */
package com.norvetro.classbook.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.model.ModelTopic;

import java.util.HashMap;
import java.util.List;

public class AdapterTopic extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private List<ModelTopic> listTopics;
    /**
     * Keyed by title, so two topics with the same title share the adapter built from the first
     * one's items.
     */
    private HashMap<String, AdapterSlide> hmAdapterSlide;

    public AdapterTopic(Context mContext, List<ModelTopic> listTopics) {
        this.mContext = mContext;
        this.listTopics = listTopics;
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        inflater = ((Activity) mContext).getLayoutInflater();
        hmAdapterSlide = new HashMap<String, AdapterSlide>();
    }

    @Override
    public int getCount() {
        return listTopics.size();
    }

    @Override
    public ModelTopic getItem(int position) {
        return listTopics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.t_layout_topic, null);
            Holder holder = new Holder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_topic_title);
            holder.pbLoad = (ProgressBar) convertView.findViewById(R.id.pb_load);
            holder.mPager = (ViewPager) convertView.findViewById(R.id.pager_topic_item);
            convertView.setTag(holder);
        }

        ModelTopic item = getItem(position);
        Holder holder = (Holder) convertView.getTag();

        holder.tvTitle.setText(item.getTitle());

        if (item.getListItems().size() > 0) {
            holder.pbLoad.setVisibility(View.GONE);
            // Created only once per title; later binds reuse the cached adapter.
            if (!hmAdapterSlide.containsKey(item.getTitle())) {
                AdapterSlide adapterSlide = new AdapterSlide(mContext, item.getListItems(),
                        mContext.getResources().getInteger(R.integer.item_store_row));
                hmAdapterSlide.put(item.getTitle(), adapterSlide);
            }
            holder.mPager.setAdapter(hmAdapterSlide.get(item.getTitle()));
            // Keeps up to 10 pages on each side of the current one attached.
            holder.mPager.setOffscreenPageLimit(10);
        } else {
            holder.pbLoad.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private class Holder {
        TextView tvTitle;
        ProgressBar pbLoad;
        ViewPager mPager;
    }

}
