/*
 * Feeds a ViewPager with one page per DataModel. Each page shows a title, a description and the
 * model's source file as an image inside a WebView, with files resolved under the folder passed to
 * the constructor. Opening an image in an external viewer is a separate path. setAtPoint stores
 * the page index, and onClick first notifies the optional callback and then sends a view intent
 * for that index.
 */
package com.artifex.attachdata_model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.artifex.attachdata.AdditionData;
import com.artifex.mupdf.MainData;
import com.norvetro.classbook.app.R;

import java.io.File;
import java.util.ArrayList;

public class AdapterViewPagerImg extends PagerAdapter implements View.OnClickListener{
	private Context mContext;
	private ArrayList<com.norvetro.classbook.model.DataModel> arrDataModel;
	/**
	 * Index of the page that viewImage opens. The value -1 means none has been set, and viewImage
	 * then does nothing.
	 */
	private int position = -1;
	private String mFolderPath;
	private AdditionData.onGetViewClickImage mGetViewClickImage;
	
	public AdapterViewPagerImg(Context context,ArrayList<com.norvetro.classbook.model.DataModel> arrDataModel,String folderPath) {
		this.mContext = context;
		this.arrDataModel = arrDataModel;
		this.mFolderPath = folderPath;
	}
	
	public void setHandleClickGetView(AdditionData.onGetViewClickImage clickGetView){
		mGetViewClickImage = clickGetView;
	}
	
	@Override
	public int getCount() {
		return arrDataModel.size();
	}
	
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the page view itself as its key object, so an identity
		// comparison is enough to match them.
		return arg0 == ((View) arg1);
	}
	
	/**
	 * The object is the same view that instantiateItem added, so removing it undoes that
	 * insertion.
	 */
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
	public Object instantiateItem(View container, int position) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.action_item_addition_img, null);
		TextView txt_title_addtion_data = (TextView) view.findViewById(R.id.txt_title_addtion_data);
		txt_title_addtion_data.setTypeface(MainData.fontBoldArial);
		WebView wvShowImage = (WebView) view.findViewById(R.id.wvShowImage);
		TextView txtDescription_header_detail_addition_data_image = (TextView) view.findViewById(R.id.txtDescription_header_detail_addition_data_image);
		txtDescription_header_detail_addition_data_image.setTypeface(MainData.fontNormalArial);
		com.norvetro.classbook.model.DataModel dataModel = arrDataModel.get(position);
		txt_title_addtion_data.setText(dataModel.getTitle());
		String strPath = "file://" + mFolderPath + File.separator + arrDataModel.get(position).getSourceData();
		String strImageLoad = "<p><img src=\""+ strPath +"\" width=\"100%\"/></p>";
		Log.v("IMG SRC", strImageLoad);
		// The markup is loaded as a string, and the image itself is reached only through the file
		// URL inside it.
		wvShowImage.loadDataWithBaseURL("fake://not/needed", strImageLoad, "text/html", "utf-8", "");
		
		RelativeLayout rlWebview = (RelativeLayout) view.findViewById(R.id.rlWebview);
		rlWebview.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View arg0) {
				Toast.makeText(mContext, "aaaaaaaaa", Toast.LENGTH_LONG).show();
			}
		});

		txtDescription_header_detail_addition_data_image.setText(dataModel.getDescription());
		((ViewPager) container).addView(view, 0);
		return view;
	}
	
	@Override
	public void onClick(View v) {
		if(this.mGetViewClickImage!=null){
			mGetViewClickImage.handleGetViewClickImage(v);
		}
		viewImage();
	}
	
	public void viewImage(){
		// This runs only after setAtPoint has stored an index. The intent asks an installed app
		// that handles image MIME types to show the file, and startActivity throws if no app does.
		if(position != -1){
			Intent in = new Intent();
			in.setAction(Intent.ACTION_VIEW);
			String filepath = "file://" + mFolderPath + File.separator
					+ arrDataModel.get(position).getSourceData();
			in.setDataAndType(Uri.parse(filepath), "image/*");
			mContext.startActivity(in);
		}
	}
	
	public void setAtPoint(int position){
		this.position = position;
	}
	
	/**
	 * Decodes in two passes. The first reads only the dimensions into options; the second decodes
	 * pixels with a subsampling factor taken from the shorter side against its target. For
	 * example, a 2000x1000 image with targets 500 and 250 gets round(1000/250) = 4. An image
	 * already within both targets gets factor 1.
	 */
	private Bitmap decodeSizeImg(String strPath,int desiredWidth,float desiredHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(strPath, options);
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;
		
		if (imageHeight > desiredHeight || imageWidth > desiredWidth) {
			if (imageWidth > imageHeight) {
				options.inSampleSize = Math.round((float) imageHeight
						/ (float) desiredHeight);
			} else {
				options.inSampleSize = Math.round((float) imageWidth
						/ (float) desiredWidth);
			}
		} else {
			options.inSampleSize = 1;
		}
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(strPath, options);
		return bitmap;
	}
	
	@Override
	public Parcelable saveState(){
		return null;
	}
}
