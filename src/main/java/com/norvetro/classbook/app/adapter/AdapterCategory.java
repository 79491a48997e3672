/*
 * Drives a two-level expandable menu of categories, with top-level ModelCategory groups and their
 * children from getChildren(). Child rows show a fixed label for known codes, or else the category
 * name with two prefixes removed. Tapping a child row changes state on the hosting ActivityStore.
 * A leaf category sets up a product request and grid, and a category with children is handed on as
 * the new parent. The adapter then remembers the tapped code in forcus so that row is redrawn
 * highlighted.
 */
package com.norvetro.classbook.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvetro.classbook.app.ActivityStore;
import com.norvetro.classbook.app.FragmentMenu;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.model.ModelCategory;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;

import java.util.HashMap;
import java.util.List;

@SuppressLint("InflateParams")
public class AdapterCategory extends BaseExpandableListAdapter implements CommonDefine{
	private Context mContext;
	private LayoutInflater inflater;
	private List<ModelCategory> listCategory;
	private ActivityStore activity;
	/**
	 * Maps category codes to fixed display labels, which take precedence over the server-side name
	 * in getChildView.
	 */
	private HashMap<String, String> hmCategoryName;
	/**
	 * Code of the last tapped child, drawn in main_orange; every other child is drawn in
	 * menu_disable.
	 */
	public String forcus = "";
	public AdapterCategory(Context mContext,List<ModelCategory> listCategory){
		this.mContext = mContext;
		this.listCategory = listCategory;
		// Any exception from the cast is swallowed here, but the ActivityStore cast below still
		// needs the context to be an ActivityStore.
		try{
			inflater = ((Activity) mContext).getLayoutInflater();
		}catch(Exception e){}
		// Kept so that child-row clicks can write the activity's public fields and call its
		// methods directly.
		activity = (ActivityStore) mContext;
		hmCategoryName  = new HashMap<>();
		hmCategoryName.put("SGK01", "Lớp 1");
		hmCategoryName.put("SGK02", "Lớp 2");
		hmCategoryName.put("SGK03", "Lớp 3");
		hmCategoryName.put("SGK04", "Lớp 4");
		hmCategoryName.put("SGK05", "Lớp 5");
		hmCategoryName.put("SGK06", "Lớp 6");
		hmCategoryName.put("SGK07", "Lớp 7");
		hmCategoryName.put("SGK08", "Lớp 8");
		hmCategoryName.put("SGK09", "Lớp 9");
		hmCategoryName.put("SGK10", "Lớp 10");
		hmCategoryName.put("SGK11", "Lớp 11");
		hmCategoryName.put("SGK12", "Lớp 12");
		hmCategoryName.put("SGK10NC", "Lớp 10 nâng cao");
		hmCategoryName.put("SGK11NC", "Lớp 11 nâng cao");
		hmCategoryName.put("SGK12NC", "Lớp 12 nâng cao");
	}
	
	@Override
	public int getGroupCount() {
		return listCategory.size();
	}

	@Override
	public int getChildrenCount(int arg0) {
		return listCategory.get(arg0).getChildren().size();
	}

	@Override
	public ModelCategory getGroup(int arg0) {
		return listCategory.get(arg0);
	}

	@Override
	public ModelCategory getChild(int groupPosition, int childPosition) {
		// The children list is cast element by element to ModelCategory, so it must hold only
		// ModelCategory instances.
		return (ModelCategory) listCategory.get(groupPosition).getChildren().get(childPosition);
	}

	@Override
	public long getGroupId(int arg0) {
		return 0;
	}

	@Override
	public long getChildId(int arg0, int arg1) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean arg1, View convertView, ViewGroup arg3) {
		GroupHolder holder;
		View itemView = convertView;
		ModelCategory category = getGroup(groupPosition);
		// Same holder reuse as the child rows, with only the name TextView needed here.
		if(convertView==null){
			itemView = inflater.inflate(R.layout.t_row_category_parent, null);
			holder = new GroupHolder();
			holder.tvCategoryName = (TextView) itemView.findViewById(R.id.tvCategoryName);
			itemView.setTag(holder);
		}else{
			holder = (GroupHolder) itemView.getTag();
		}
		holder.tvCategoryName.setText(category.getCategory_name());
		return itemView;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean arg2, View convertView, ViewGroup arg4) {
		ChildHolder holder;
		View itemView = convertView;
		final ModelCategory category = getChild(groupPosition, childPosition);
		if(convertView == null){
			itemView = inflater.inflate(R.layout.t_row_category_child, null);
			holder = new ChildHolder();
			holder.tvCategoryName = (TextView) itemView.findViewById(R.id.tvCategoryName);
			holder.rlContent = (RelativeLayout) itemView.findViewById(R.id.rlContent);
			itemView.setTag(holder);
		}else{
			holder = (ChildHolder) itemView.getTag();
		}
		String name;
		// Example: a code not in the map with the name "Sách Tham Khảo X" is shown as "X", and a
		// code such as SGK10NC takes its label from the map instead.
		if(hmCategoryName.containsKey(category.getCategory_code())){
			name = hmCategoryName.get(category.getCategory_code());
		}else{
			name = category.getCategory_name().replace("Sách Tham Khảo ", "").replace("Sách Giáo Viên ", "");
		}
		holder.tvCategoryName.setText(name);
		// The color is set on both branches so that a recycled row never keeps a highlight from
		// another category.
		if(category.getCategory_code().equals(forcus))
			holder.tvCategoryName.setTextColor(mContext.getResources().getColor(R.color.main_orange));
		else
			holder.tvCategoryName.setTextColor(mContext.getResources().getColor(R.color.menu_disable));
		// The listener is attached to rlContent and not the list row, because isChildSelectable
		// returns false and the list does not deliver child clicks itself.
		holder.rlContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A category with no children is a leaf. The service address is built from its id,
				// and the activity is told which category and package flag apply before
				// setGridItem(false) loads it.
				if(category.getChildren().size()==0){
					String url = "http://app.textbooks.example/cbs/products/get.json/"+category.getCategory_id()+"/0/1000/"+"ANDROID_APP";
					activity.currentService = url; 
					activity.currentCategory = category.getCategory_name();
					activity.enablePackage = category.isEnable_package();
					CacheValueManager.getInstance().buyPackage = category;
					activity.setGridItem(false);
				}else{
					// A non-leaf category becomes the activity's current parent, and setParentCate
					// moves the view into it.
					activity.mCategory = category;
					activity.setParentCate();
				}
				// FragmentMenu's focus is cleared before this adapter records its own forcus.
				activity.menu.showContent();
				FragmentMenu.fragmentMenu.clearForcus();
				forcus = category.getCategory_code();
				// Redraws every visible child so the old highlight turns off and the new one turns
				// on.
				notifyDataSetChanged();
			}
		});
		return itemView;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		// Returning false leaves child taps to the rlContent listener in getChildView.
		return false;
	}
	
	private class GroupHolder{
		TextView tvCategoryName;
	}
	
	private class ChildHolder{
		TextView tvCategoryName;
		RelativeLayout rlContent;
	}

}
