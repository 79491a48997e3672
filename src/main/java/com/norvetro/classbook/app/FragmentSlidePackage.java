/*
 * Shows one page of package categories as a grid and, when a cell is tapped, downloads that
 * category's products before opening the package purchase screen. setList must be called before
 * the view is created, because onCreateView hands listPackages straight to AdapterPackage and the
 * click handler indexes into it. The download runs in AsyncTaskGetCategoryItem, which publishes
 * the category and its items through the CacheValueManager singleton for the next screen to read.
 */
package com.norvetro.classbook.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvetro.classbook.app.adapter.AdapterPackage;
import com.norvetro.classbook.app.model.ModelCategory;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSlidePackage extends Fragment implements CommonDefine {
    /**
     * Holds the caller's list itself, not a copy, so later changes by the caller show up here.
     */
    private List<ModelCategory> listPackages;

    private GridView gvProduct;

    public void setList(List<ModelCategory> listPackages) {
        this.listPackages = listPackages;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.t_fragment_slide_product, null);
        gvProduct = (GridView) v.findViewById(R.id.gvProduct);
        gvProduct.setAdapter(new AdapterPackage(getActivity(), listPackages));

        gvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap starts its own task on the thread pool. Quick repeated taps can fetch
                // several categories in parallel, and the last task to finish decides what the
                // cache holds.
                new AsyncTaskGetCategoryItem().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listPackages.get(position));
            }
        });

        return v;
    }

    private class AsyncTaskGetCategoryItem extends AsyncTask<ModelCategory, String, Boolean> {

        List<ModelItemPurchased> listPackageItem = new ArrayList<>();
        ModelCategory category;

        @Override
        protected Boolean doInBackground(ModelCategory... params) {
            category = params[0];
            JSONParser jParser = new JSONParser();

            try {
                String url = "http://app.store.example/cbs/products/get.json/" + category.getCategory_id() + "/0/1000/ANDROID_APP";
                String json = jParser.getJSONFromUrl(url, "get", null);
                JSONObject jsonResult = new JSONObject(json);

                JSONArray temp = new JSONArray();
                // Accepts the product array under either "items" or "products". If neither key is
                // present, the loop sees an empty array and the task still succeeds with no items.
                if (jsonResult.has("items")) {
                    temp = jsonResult.getJSONArray("items");
                } else if (jsonResult.has("products")) {
                    temp = jsonResult.getJSONArray("products");
                }
                for (int i = 0; i < temp.length(); i++) {
                    ModelItemPurchased book = FunctionHelper.converJsonToItemStore(temp.getJSONObject(i));
                    listPackageItem.add(book);
                }
                return true;

            } catch (Exception e) {
                // Network and JSON errors both end here and lead to the connection-error toast.
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The fragment may have been detached while the request ran; without an activity there
            // is nothing to show or navigate from.
            if (getActivity() == null)
                return;
            if (result) {
                // Both cache fields are set before navigating so the buy-package screen finds them
                // when it starts.
                CacheValueManager.getInstance().buyPackage = category;
                CacheValueManager.getInstance().listItemPackage = listPackageItem;

                FunctionHelper.gotoBuyPackage(getActivity());
            } else {
                Toast.makeText(getActivity(), getString(R.string.err_connection), Toast.LENGTH_LONG).show();
            }
        }
    }
}
