/*
 * Shows one banner from the store's banner list: onCreate picks the banner by the 'page' argument
 * from ActivityStore.listBanners, and onCreateView loads its image with Glide. A tap acts on the
 * banner's type: SITE opens its data as a URL in a browser, PRODUCT opens the product detail for
 * that data, and TOPIC fetches the topic's name in the background, then switches the host store
 * screen to that topic's items. Any other type does nothing. The host must be an ActivityStore,
 * since its fields are written directly.
 */
package com.norvetro.classbook.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.norvetro.classbook.app.model.ModelBanner;
import com.norvetro.classbook.app.model.ModelTopic;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentBanner extends Fragment implements CommonDefine {
    private ImageView ivBanner;
    private Context mContext;
    private int page;
    private ModelBanner banner;
    private LinearLayout layoutBanner;
    private ActivityStore activity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is created; a missing 'page' key reads as 0,
        // and page must be a valid index into listBanners.
        page = getArguments().getInt("page");
        banner = ActivityStore.listBanners.get(page);
        mContext = getActivity();
        // The cast fails if any other activity hosts the fragment.
        activity = (ActivityStore) mContext;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.t_fragment_banner, null);
        ivBanner = (ImageView) view.findViewById(R.id.iv_banner);
        Glide.with(getActivity()).load(banner.getUrl()).into(ivBanner);
        layoutBanner = (LinearLayout) view.findViewById(R.id.layout_banner);
        layoutBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (banner.getType().equals("SITE")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getData()));
                    mContext.startActivity(browserIntent);
                } else if (banner.getType().equals("TOPIC")) { //viewTopic
                    // The topic id travels to the task as its first execute argument.
                    AsyncTaskTopicInfo autask = new AsyncTaskTopicInfo(); // truyen du lieu cho task load
                    autask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, banner.getData());
                } else if (banner.getType().equals("PRODUCT")) {//viewProduct
                    FunctionHelper.viewDetailProduct(mContext, banner.getData());
                }

            }});
        return view;
    }

    /**
     * Turns a topic id into a title and an item-list URL, behind a progress dialog that cannot be
     * cancelled.
     */
    private class AsyncTaskTopicInfo extends AsyncTask<String, String, Boolean> {

        ModelTopic topic = new ModelTopic();
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage("Lấy thông tin ...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            String topicId = args[0];
            JSONParser jParser = new JSONParser();
            // Any exception, such as a network error, bad JSON or an empty 'items' array, makes
            // the result false.
            try {
                String JsonString = jParser.getJSONFromUrl("http://api.shelfnet.example/cbs/home_topic/getinfo.json?id=" + topicId, "get", null);
                JSONObject jsonObject = new JSONObject(JsonString);
                JSONArray array = jsonObject.getJSONArray("items");
                // Only the first item's topic_name is used; the item URL is built from the id, not
                // read from the response.
                JSONObject object = array.getJSONObject(0);
                topic.setTitle(object.getString("topic_name"));
                topic.setUrl("http://api.shelfnet.example/cbs/home_topic_item/get.json/" + topicId);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed before either outcome is handled.
            pDialog.dismiss();
            if (result) {
                String url = topic.getUrl();
                // The store's fields are set first so setGridItem(true) runs with the topic's
                // service URL and title in place.
                activity.currentService = url;
                activity.currentCategory = topic.getTitle();
                activity.enablePackage = false;
                activity.showMoreTopic = true;
                activity.setGridItem(true);
            } else {
                Toast.makeText(mContext, "Không thể lấy thông tin", Toast.LENGTH_LONG).show();
            }
        }
    }
}
