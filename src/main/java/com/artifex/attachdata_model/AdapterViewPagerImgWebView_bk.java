/*
 * Feeds a ViewPager with one page per DataModel, showing the title, the description and the
 * model's file decoded into an ImageView no wider than 500 pixels. Files sit under the
 * constructor's folder. A tap on the image reaches onClick, which notifies the optional callback.
 * If setAtPoint has stored an index, onClick then passes that file URL to ViewImage through its
 * static IMG_PATH and starts it.
 */
package com.artifex.attachdata_model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.artifex.attachdata.AdditionData;
import com.artifex.mupdf.MainData;
import com.norvetro.classbook.app.R;

import java.io.File;
import java.util.ArrayList;

public class AdapterViewPagerImgWebView_bk extends PagerAdapter implements View.OnClickListener{
	private Context mContext;
	private ArrayList<com.norvetro.classbook.model.DataModel> arrDataModel;
	/**
	 * Index used by viewImage. It stays -1 until setAtPoint is called, and with -1 viewImage does
	 * nothing.
	 */
	private int position = -1;
	private String mFolderPath;
	private AdditionData.onGetViewClickImage mGetViewClickImage;
	
	public AdapterViewPagerImgWebView_bk(Context context,ArrayList<com.norvetro.classbook.model.DataModel> arrDataModel,String folderPath) {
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
	public Object instantiateItem(View container, int position) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.action_item_addition_data, null);
		TextView txt_title_addtion_data = (TextView) view.findViewById(R.id.txt_title_addtion_data);
		txt_title_addtion_data.setTypeface(MainData.fontBoldArial);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageShow);
		TextView txtDescription_header_detail_addition_data_image = (TextView) view.findViewById(R.id.txtDescription_header_detail_addition_data_image);
		txtDescription_header_detail_addition_data_image.setTypeface(MainData.fontNormalArial);
		com.norvetro.classbook.model.DataModel dataModel = arrDataModel.get(position);
		txt_title_addtion_data.setText(dataModel.getTitle());
		BitmapFactory.Options bmFactoryO = new BitmapFactory.Options();
		bmFactoryO.inJustDecodeBounds = true;
		// This decode reads bounds only. It fills outWidth and outHeight without loading pixels,
		// so the size check allocates no bitmap.
		BitmapFactory.decodeFile(mFolderPath + File.separator
				+ dataModel.getSourceData(), bmFactoryO);
		int off_Height = bmFactoryO.outHeight;
		int off_Width = bmFactoryO.outWidth;
		Bitmap bitmapShow = null;
		// Wider images are shown 500 px wide with the height kept in proportion. For example,
		// 1000x800 gives a ratio of 1.25 and a height of 400, and decodeSizeImg then subsamples by
		// round(800/400) = 2. Narrower images are decoded at full size.
		if (off_Width > 500) {
			float fWitchScale = (float) off_Width / off_Height;
			float fPropotionalHeight = 500 / fWitchScale;
			
			ViewGroup.LayoutParams mparams = imageView.getLayoutParams();
			mparams.width = 500;
			mparams.height = (int) fPropotionalHeight;
			imageView.setLayoutParams(mparams);
			bitmapShow = decodeSizeImg(mFolderPath + File.separator
					+ dataModel.getSourceData(), 500, fPropotionalHeight);
			imageView.setImageBitmap(bitmapShow);
		} else {
			bitmapShow = BitmapFactory.decodeFile(mFolderPath + File.separator
					+ dataModel.getSourceData());
			imageView.setImageBitmap(bitmapShow);
		}
		
		
		// Only the image, not the whole page, triggers onClick.
		imageView.setOnClickListener(this);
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
		if(position != -1){
			// IMG_PATH must be assigned before startActivity because ViewImage reads it once in
			// onCreate.
			ViewImage.IMG_PATH = "file://" + mFolderPath + File.separator
					+ arrDataModel.get(position).getSourceData();
			Intent intent = new Intent(mContext, ViewImage.class);
			mContext.startActivity(intent);
		}
	}
	
	public void setAtPoint(int position){
		this.position = position;
	}
	
	/**
	 * Decodes in two passes: a bounds-only read, then a pixel decode with a factor from the
	 * shorter side against its target. An image within both targets is decoded at factor 1.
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
