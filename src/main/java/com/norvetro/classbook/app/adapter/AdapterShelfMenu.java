/*
 * Binds a list of shelves to menu rows that show the name, a default marker, an enable toggle and,
 * in delete mode, a check icon. Row taps, the toggle and a long-press popup rename, set the
 * default, delete, enable or check shelves. The list is shared and mutated in place, and each
 * change rebinds the rows. Most changes also set CacheValueManager's changeListShelf flag, write
 * to DatabaseHelper and call back into the hosting ActivityBookShelf. The default shelf is the one
 * whose code matches the "default" string in the SharedPreferences named after the app.
 */
package com.norvetro.classbook.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norvetro.classbook.app.ActivityBookShelf;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogRenameShelf;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelShelf;
import com.norvetro.classbook.app.util.CacheValueManager;

import java.util.List;

public class AdapterShelfMenu extends BaseAdapter {

    /**
     * Public, and replaced with a freshly loaded list by removeShelfCheck, so a caller holding the
     * old reference keeps the stale list.
     */
    public List<ModelShelf> listShelf;

    private LayoutInflater inflater = null;
    /**
     * When true, rows show the check icon instead of the toggle, and row taps flip isCheck instead
     * of opening the shelf.
     */
    public boolean ischeckDelete;
    private DatabaseHelper db;
    private Context context;
    /**
     * Holds the popup from the most recent long press; each long press overwrites it.
     */
    private PopupMenu popup;

    public AdapterShelfMenu(Context context, List<ModelShelf> listShelf, boolean ischeckDelete) {

        this.listShelf = listShelf;
        // The callbacks below cast the same context to ActivityBookShelf.
        inflater = ((Activity) context).getLayoutInflater();
        this.ischeckDelete = ischeckDelete;
        this.db = new DatabaseHelper(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return listShelf.size();
    }

    @Override
    public ModelShelf getItem(int position) {
        return listShelf.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        // Views are reused through the Holder stored as the tag, so every field and listener below
        // is set again on each bind to keep a recycled row from showing another shelf's state.
        final Holder holder;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.t_row_shelf_menu, null);

            holder = new Holder();
            holder.tvShelfName = (TextView) rowView.findViewById(R.id.tv_shelf_name);
            holder.ivCheck = (ImageView) rowView.findViewById(R.id.iv_check);
            holder.rlShelfContent = (RelativeLayout) rowView.findViewById(R.id.rlShelfMenu);
            holder.tbEnable = (ToggleButton) rowView.findViewById(R.id.toggleAvailable);
            holder.ivDefaulf = (ImageView) rowView.findViewById(R.id.ivDefault);
            rowView.setTag(holder);

        } else holder = (Holder) rowView.getTag();

        holder.tvShelfName.setText(listShelf.get(position).getName());

        // The toggle is made visible on every bind because delete mode hides it and views are
        // recycled. Then the default marker shows only when this shelf's code equals the stored
        // "default" code, which is compared against an empty string when nothing is stored.
        holder.tbEnable.setVisibility(View.VISIBLE);

        //default
        if (getItem(position).getCode().equals(context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getString("default", ""))) {
            holder.ivDefaulf.setVisibility(View.VISIBLE);
        } else holder.ivDefaulf.setVisibility(View.GONE);

        holder.tbEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A shelf with isEnable 0 moves to 1 only if more than one shelf is at 0 and it is
                // not the default. For example, with values 0, 0, 1 a non-default first row can go
                // to 1, but then the remaining 0 row cannot. A shelf at any other value goes
                // straight back to 0.
                if (listShelf.get(position).getIsEnable() == 0) {
                    if (countShelfEnable() > 1 && !getItem(position).getCode().equals(context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getString("default", ""))) {
                        listShelf.get(position).setIsEnable(1);
                    }

                } else
                    listShelf.get(position).setIsEnable(0);
                // Runs even when the tap was refused, so the toggle is redrawn from isEnable and
                // the button's own checked change is undone.
                notifyDataSetChanged();

                CacheValueManager.getInstance().changeListShelf = true;

                // The change is announced by a broadcast with action "enable_shelf" and the row
                // position, sent whether or not isEnable changed.
                Intent intent = new Intent();
                intent.setAction("com.norvetro.classbook.app");
                intent.putExtra("action", "enable_shelf");
                intent.putExtra("pos", position);
                context.sendBroadcast(intent);
            }
        });

        if (!ischeckDelete) {
            //view choose
            holder.ivCheck.setVisibility(View.GONE);
        } else {
            //view delete
            holder.tbEnable.setVisibility(View.INVISIBLE);
            holder.ivCheck.setVisibility(View.VISIBLE);
            // The image mirrors isCheck; tapping the icon or the row flips the flag and rebinds.
            if (listShelf.get(position).isCheck) holder.ivCheck.setImageResource(R.drawable.img_check_setting);
            else holder.ivCheck.setImageResource(R.drawable.img_check_setting_disable);
            holder.ivCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listShelf.get(position).isCheck) listShelf.get(position).isCheck = false;
                    else listShelf.get(position).isCheck = true;
                    notifyDataSetChanged();
                }
            });
        }

        // isEnable 0 shows the toggle checked and the name in black; any other value unchecks it
        // and greys the name.
        if (getItem(position).getIsEnable() == 0) {
            holder.tbEnable.setChecked(true);
            holder.tvShelfName.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.tbEnable.setChecked(false);
            holder.tvShelfName.setTextColor(context.getResources().getColor(R.color.gray));
        }


        holder.rlShelfContent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                popup = new PopupMenu(context, holder.rlShelfContent);
                // The menu resource depends on isEnable; the switch below handles the rename,
                // set-default and delete ids, whichever the inflated menu contains.
                if (getItem(position).getIsEnable() != 0) {
                    popup.getMenuInflater().inflate(R.menu.popup_no_delete, popup.getMenu());
                } else
                    popup.getMenuInflater().inflate(R.menu.popup_shelf, popup.getMenu());//get list menu

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menuRename:
                                final DialogRenameShelf dialogRename = new DialogRenameShelf(context);
                                dialogRename.tvTitle.setText("Sửa tên giá");
                                dialogRename.etAddShelf.setText(listShelf.get(position).getName());
                                dialogRename.btnOk.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // An unchanged name does nothing: the dialog stays open,
                                        // and neither the database nor the flag is touched.
                                        if (!dialogRename.etAddShelf.getText().toString().equals(listShelf.get(position).getName())) {
                                            // The model is renamed first so that db.renameShelf
                                            // receives the new name.
                                            listShelf.get(position).setName(dialogRename.etAddShelf.getText().toString());
                                            notifyDataSetChanged();
                                            CacheValueManager.getInstance().changeListShelf = true;
                                            db.renameShelf(listShelf.get(position));
                                            ((ActivityBookShelf) context).refreshShelfPage();
                                            dialogRename.dismiss();
                                        }
                                    }
                                });
                                dialogRename.show();
                                break;
                            case R.id.menuSetDefault:
                                final DialogConfirm defaultConfirm = new DialogConfirm(context, " Bạn muốn chọn giá " + getItem(position).getName() + " làm giá mặc định?", "Cài đặt mặc định", false);
                                defaultConfirm.btnYes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The preference is written with commit, which is
                                        // synchronous, so refreshShelfPage and the rebind below
                                        // already read the new default code.
                                        defaultConfirm.dismiss();
                                        Log.i("Adapter shelf", "DevAB " + listShelf.get(position).getCode());
                                        CacheValueManager.getInstance().changeListShelf = true;
                                        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                                                .edit()
                                                .putString("default", listShelf.get(position).getCode())
                                                .commit();
                                        ((ActivityBookShelf) context).refreshShelfPage();
                                        notifyDataSetChanged();
                                        Toast.makeText(context, listShelf.get(position).getName() + " đã được đặt làm giá mặc định", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                defaultConfirm.show();
                                break;
                            case R.id.menuDelete:
                                final DialogConfirm dialogConfirm = new DialogConfirm(context, context.getString(R.string.confirm_delete), "Xóa giá sách", false);
                                dialogConfirm.btnYes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogConfirm.dismiss();
                                        // The default shelf and the only remaining shelf are kept.
                                        if (listShelf.size() <= 1 || listShelf.get(position).getCode().equals(context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getString("default", "")))
                                            return;
                                        // The database row is deleted before the list entry is
                                        // removed because position indexes the list; reversing the
                                        // two would delete the neighbouring shelf.
                                        db.deleteShelf(listShelf.get(position));
                                        listShelf.remove(position);
                                        notifyDataSetChanged();
                                        CacheValueManager.getInstance().changeListShelf = true;
                                        ((ActivityBookShelf) context).refreshShelfPage();
                                    }
                                });
                                dialogConfirm.show();
                                break;
                        }
                        // Every menu click is reported as handled.
                        return true;
                    }
                });

                popup.show();
                // Returning true consumes the long press.
                return true;
            }
        });

        holder.rlShelfContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside delete mode a tap closes the shelf list and switches the pager to this
                // position; in delete mode it flips isCheck, as the check icon does.
                if (!ischeckDelete) {
                    //view choose
                    ((ActivityBookShelf) context).hideListShelfNoRefresh();
                    ((ActivityBookShelf) context).changePageShelf(position);
                } else {
                    //view delete
                    if (listShelf.get(position).isCheck) {
                        listShelf.get(position).isCheck = false;
                    } else listShelf.get(position).isCheck = true;
                    notifyDataSetChanged();
                }
            }
        });

        return rowView;
    }

    /**
     * Stops at the first checked shelf; an empty list gives false.
     */
    public boolean isItemCheck() {
        boolean isCheck = false;
        for (int i = 0; i < listShelf.size(); i++) {
            if (listShelf.get(i).isCheck) {
                isCheck = true;
                break;
            }
        }
        return isCheck;
    }

    /**
     * Deletes every checked shelf from the database and then reloads listShelf from
     * db.getAllShelf. When the delete count equals the list size, including 0 for an empty list, a
     * new shelf named by shelf_default is inserted first, so the reloaded list is not left empty.
     */
    public void removeShelfCheck() {
        int numberOfDelete = 0;
        for (int i = 0; i < listShelf.size(); i++) {
            if (listShelf.get(i).isCheck) {
                db.deleteShelf(listShelf.get(i));
                numberOfDelete++;
            }
        }
        if (listShelf.size() == numberOfDelete)
            db.insertNewShelf(new ModelShelf(context.getString(R.string.shelf_default)));
        listShelf = db.getAllShelf();
        notifyDataSetChanged();
    }

    /**
     * Counts shelves whose isEnable is 0, the state drawn as on; the toggle handler uses this
     * count to keep at least one such shelf.
     */
    public int countShelfEnable() {
        int c = 0;
        for (int i = 0; i < listShelf.size(); i++) {
            if (listShelf.get(i).getIsEnable() == 0) {
                c++;
            }
        }
        return c;
    }

    /**
     * Caches a row's views so recycled rows skip findViewById.
     */
    public class Holder {
        TextView tvShelfName;
        ImageView ivCheck, ivDefaulf;
        RelativeLayout rlShelfContent;
        ToggleButton tbEnable;
    }

}
