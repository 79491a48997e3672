/*
 * Feeds a ViewPager with one page per DataModel. Each page shows a title and either text read from
 * the current zipped book or, for HTML items, a clickable prompt. For other items the text is the
 * WikiModel content found by the item's source data, or a cannot-get-data message when no content
 * is found. Tapping the prompt runs loadHtml, which starts ActivityAddition with the item's
 * details and a scale derived from the screen width.
 */
package com.artifex.attachdata_model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.artifex.attachdata.ActivityAddition;
import com.artifex.model.WikiModel;
import com.artifex.mupdf.MainData;
import com.artifex.mupdf.MuPDFActivity;
import com.norvetro.classbook.app.R;

import java.util.ArrayList;

public class AdapterViewPagerShowWiki extends PagerAdapter{
	private Context mContext;
	private ArrayList<com.norvetro.classbook.model.DataModel> arrDataModel;
	private String mFolderPath;
	
	@SuppressWarnings("unused")
	private static final String TAG = null;
	public AdapterViewPagerShowWiki(Context context,ArrayList<com.norvetro.classbook.model.DataModel> arrDataModel,String folderPath) {
		this.mContext = context;
		this.arrDataModel = arrDataModel;
		this.mFolderPath = folderPath;
	}
	@Override
	public int getCount() {
		return arrDataModel.size();
	}
	
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == ((View) arg1);
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
	
	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Object instantiateItem(View container, final int position) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.action_item_show_wiki, null);
		TextView txt_title_addtion_data_wiki = (TextView) view.findViewById(R.id.txt_title_addtion_data_wiki);
		txt_title_addtion_data_wiki.setText(arrDataModel.get(position).getTitle());
		txt_title_addtion_data_wiki.setTypeface(MainData.fontBoldArial);
		TextView txtDescription_header_detail_data_wiki = (TextView) view.findViewById(R.id.txtDescription_header_detail_data_wiki);
		// The zipped lookup runs before the type check, so HTML pages also perform it even though
		// their branch does not use the result.
		WikiModel wiki = WikiModel.readFromZippedFile(MuPDFActivity.getCurrentZippedFilePath(), arrDataModel.get(position).getSourceData());
		// Type codes come from Value, where HTML is 109.
		if(arrDataModel.get(position).getType() == Value.HTML){
			txtDescription_header_detail_data_wiki.setText(mContext.getString(R.string.xem_chi_tiet));
			txtDescription_header_detail_data_wiki.setGravity(Gravity.CENTER_HORIZONTAL);
			txtDescription_header_detail_data_wiki.setTextSize(25);
			txtDescription_header_detail_data_wiki.setClickable(true);
			// position is declared final so that this listener can capture the page it belongs to.
			txtDescription_header_detail_data_wiki.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					loadHtml(position);
				}
			});
		}else{
			if(wiki == null){
				txtDescription_header_detail_data_wiki.setText(container.getResources().getString(R.string.msg_cannot_get_data));
			}else{
				txtDescription_header_detail_data_wiki.setText(wiki.getContent());
			}
			txtDescription_header_detail_data_wiki.setTypeface(MainData.fontNormalArial);
		}			
		((ViewPager) container).addView(view, 0);
		return view;
	}
	
	/**
	 * mContext must be an Activity, because it is cast to read the screen width and to set the
	 * slide-in transition. Any exception, including a failed cast, is caught and its message shown
	 * in a toast.
	 */
	private void loadHtml(int position){
		try{
			com.norvetro.classbook.model.DataModel dModel = arrDataModel.get(position);
			DisplayMetrics outMetrics = new DisplayMetrics();
			((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			// The scale is one sixth of the screen width in pixels; for example, a width of 1080
			// gives 180.
			int wid = outMetrics.widthPixels / 6;
			Intent intent = new Intent(mContext, ActivityAddition.class);
	    	intent.putExtra("type","wiki");
	    	intent.putExtra("title",dModel.getTitle());
	    	intent.putExtra("description", dModel.getDescription());
	    	intent.putExtra("data",dModel.getSourceData());
	    	intent.putExtra("scale",wid);
	    	intent.putExtra("load", "html");
	    	mContext.startActivity(intent);
	    	((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.anim_nothing);
		
		}catch(Exception ex){
			Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public Parcelable saveState(){
		return null;
	}
	
}
