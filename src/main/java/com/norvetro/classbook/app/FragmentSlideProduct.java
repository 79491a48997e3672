/*
 * Shows one page of store items in a grid and opens a product's detail screen when its cell is
 * tapped. setList must be called before onCreateView, which passes the list to AdapterStoreItem.
 */
package com.norvetro.classbook.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvetro.classbook.app.adapter.AdapterStoreItem;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.util.FunctionHelper;

import java.util.List;

public class FragmentSlideProduct extends Fragment {
    private List<ModelItemPurchased> listItems;

    private GridView gvProduct;

    public void setList(List<ModelItemPurchased> list) {
        this.listItems = list;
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
        gvProduct.setAdapter(new AdapterStoreItem(getActivity(), listItems));

        gvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the tapped item by position in the same list the adapter shows, and
                // passes only its id.
                FunctionHelper.viewDetailProduct(getActivity(), listItems.get(position).getId());
            }
        });

        return v;
    }
}
