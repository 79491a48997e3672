/*
 * Binds store products to list rows. Each row shows a cover, title and price, a struck-through
 * cover price and a cart icon, and their state and click behaviour depend on cart membership,
 * download state, the shared listHistory, the download queue and the "app" type. Row views are
 * inflated once and reused through a Holder stored as the view tag. Clicking the price area opens
 * a downloaded product, toggles it in the cart or opens its detail screen, then broadcasts an
 * "action_cart" intent. checkBuyAll reports whether every listed code is in listHistory.
 */
package com.norvetro.classbook.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;

import java.util.HashMap;
import java.util.List;

public class AdapterStoreItem extends BaseAdapter implements CommonDefine {

    private final String TAG = "AdapterStoreItem";
    private Context mContext;
    private LayoutInflater inflater;
    private List<ModelItemPurchased> listItem;
    /**
     * Maps product code to the holder last bound for it; each getView overwrites the entry, so a
     * recycled holder can stay filed under an earlier code.
     */
    private HashMap<String, Holder> hmHolder;
    private SharedPreferences _preferences;

    public AdapterStoreItem(Context mContext, List<ModelItemPurchased> listItem) {
        this.mContext = mContext;
        this.listItem = listItem;
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        inflater = ((Activity) mContext).getLayoutInflater();
        hmHolder = new HashMap<String, Holder>();
        _preferences = mContext.getSharedPreferences(this.mContext.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /**
     * Only the reference is swapped; rows change when the adapter's observers are next notified.
     */
    public void setListItem(List<ModelItemPurchased> listItem) {
        this.listItem = listItem;
    }

    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public ModelItemPurchased getItem(int position) {
        return listItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ModelItemPurchased item = getItem(position);
        // A new row is inflated and its views looked up only when there is no recycled view; after
        // that the holder comes from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.t_row_item_store, null);
            final Holder holder = new Holder();
            holder.ivCover = (ImageView) convertView.findViewById(R.id.ivCover);
            holder.ivCart = (ImageView) convertView.findViewById(R.id.iv_cart);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvFund = (TextView) convertView.findViewById(R.id.tvFund);
            holder.rlPrice = (RelativeLayout) convertView.findViewById(R.id.rlPrice);
            holder.tvCoverPrice = (TextView) convertView.findViewById(R.id.tvCoverPrice);
            holder.pbDownload = (ProgressBar) convertView.findViewById(R.id.pbDownload);
            convertView.setTag(holder);
        }

        final Holder holder = (Holder) convertView.getTag();
        hmHolder.put(item.getCode(), holder);

        // Glide errors are swallowed; nocover is shown while loading and when the cover value is
        // null.
        try {
            Glide.with(mContext).load(item.getCover()).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.nocover).fallback(R.drawable.nocover).into(holder.ivCover);
        } catch (Exception ex) {
        }

        // A cover price of 0 hides the label with INVISIBLE, so its space stays; any other value
        // is shown struck through, e.g. cover price 50000 beside a product price of "30000".
        if (item.getCover_price() == 0) holder.tvCoverPrice.setVisibility(View.INVISIBLE);
        else {
            holder.tvCoverPrice.setVisibility(View.VISIBLE);
            holder.tvCoverPrice.setPaintFlags(holder.tvCoverPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.tvCoverPrice.setText(FunctionHelper.price2str(item.getCover_price() + ""));
        }

        if (FunctionHelper.checkProductInCart(item.getCode())) {
            holder.ivCart.setImageResource(R.drawable.cart2);
        } else {
            holder.ivCart.setImageResource(R.drawable.cart1);
        }

        // The price is compared as the string "0". Both branches make the cart icon visible so
        // that the later checks can hide it again.
        if (item.getProduct_price().equals("0")) {
            holder.tvFund.setText("Miễn phí");
            holder.ivCart.setVisibility(View.VISIBLE);
        } else {
            holder.tvFund.setText(FunctionHelper.price2str(item.getProduct_price() + ""));
            holder.ivCart.setVisibility(View.VISIBLE);
        }

        // The checks run in order and later ones override earlier ones: an "app" hides the cart
        // and disables clicks, but a downloaded app turns clicks back on so it can be opened.
        boolean isEnableClick = true;

        if (item.getType().equals("app")) {
            holder.ivCart.setVisibility(View.GONE);
            isEnableClick = false;
        }

        // Download state takes priority. A code already in listHistory but not downloaded shows
        // the download label with clicks off.
        if (FunctionHelper.checkProductDownloaded(item, mContext)) {
            holder.tvFund.setText(mContext.getString(R.string.open));
            holder.ivCart.setVisibility(View.GONE);
            isEnableClick = true;
        } else if (CacheValueManager.getInstance().listHistory.contains(item.getCode())) {
            holder.tvFund.setText(mContext.getString(R.string.download));
            holder.ivCart.setVisibility(View.GONE);
            isEnableClick = false;
        }

        holder.tvTitle.setText(item.getTitle());

        // A code matches the queue head directly or with an "Exer" prefix, e.g. item "123" matches
        // head "Exer123". Any exception here is swallowed and keeps the label set above.
        try {
            // The first entry of the download queue is the one currently downloading
            if (CacheValueManager.getInstance().listPurchasedDownload.size() > 0
                    && (item.getCode().equals(CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode())
                    || ("Exer" + item.getCode()).equals(CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode()))) {

                holder.tvFund.setText(mContext.getString(R.string.downloading));
                holder.ivCart.setVisibility(View.GONE);
                isEnableClick = false;
            }
            // The remaining entries are waiting in the queue
            for (int i = 1; i < CacheValueManager.getInstance().listPurchasedDownload.size(); i++) {
                // Waiting entries match on the exact code only, without the "Exer" form.
                if (CacheValueManager.getInstance().listPurchasedDownload.get(i).getCode().equals(item.getCode())) {
                    holder.tvFund.setText(mContext.getString(R.string.waiting));
                    holder.ivCart.setVisibility(View.GONE);
                    isEnableClick = false;
                }
            }
        } catch (Exception ex) {
        }

        // The listener is set or cleared on every bind because views are recycled; otherwise a row
        // would keep a listener capturing another position's item.
        if (isEnableClick) {
            holder.rlPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Download state is checked again at click time, since it can change after
                    // binding.
                    if (FunctionHelper.checkProductDownloaded(item, mContext)) {
                        FunctionHelper.openProduct(item, mContext);
                    } else {
                        // An undownloaded "app" does nothing and sends no broadcast.
                        if (item.getType().equals("app")) return;
                        if (FunctionHelper.checkProductInCart(item.getCode())) {
                            holder.ivCart.setImageResource(R.drawable.cart1);
                            FunctionHelper.removeProductFromCart(item.getCode());
                            Toast.makeText(mContext, "Xóa " + item.getTitle() + " khỏi giỏ hàng", Toast.LENGTH_LONG).show();
                        } else {
                            // A code in listProductHistory opens the detail screen instead of
                            // being added to the cart.
                            if (CacheValueManager.getInstance().listProductHistory.contains(item.getCode())) {
                                FunctionHelper.viewDetailProduct(mContext, item.getId());
                            } else {
                                holder.ivCart.setImageResource(R.drawable.cart2);
                                CacheValueManager.getInstance().listCart.add(item);
                                Toast.makeText(mContext, "Thêm " + item.getTitle() + " vào giỏ hàng", Toast.LENGTH_LONG).show();
                            }
                        }

                        // Sent after removing, adding or opening details, so listeners refresh
                        // their cart state.
                        Intent intent = new Intent();
                        intent.setAction("com.norvetro.classbook.app");
                        intent.putExtra("action", "action_cart");
                        mContext.sendBroadcast(intent);
                    }
                }
            });
        } else {
            holder.rlPrice.setOnClickListener(null);
        }

        return convertView;
    }

    private class Holder {
        ImageView ivCover;
        ImageView ivCart;
        TextView tvTitle;
        TextView tvFund;
        RelativeLayout rlPrice;
        TextView tvCoverPrice;
        ProgressBar pbDownload;
    }

    /**
     * Returns false at the first code missing from listHistory; an empty list returns true.
     */
    public boolean checkBuyAll() {
        for (int i = 0; i < listItem.size(); i++) {
            if (!CacheValueManager.getInstance().listHistory.contains(listItem.get(i).getCode()))
                return false;
        }
        return true;
    }
}
