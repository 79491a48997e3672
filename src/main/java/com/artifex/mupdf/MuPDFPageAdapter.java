package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * One MuPDFPageView per page of the core, fitted into the reader (the parent). The file picker
 * support is for pages that ask for a file; no page here does.
 */
public class MuPDFPageAdapter extends BaseAdapter {
	private final Context mContext;
	private final MuPDFCore mCore;
	private final SparseArray<PointF> mPageSizes = new SparseArray<PointF>();

	public MuPDFPageAdapter(Context c, FilePicker.FilePickerSupport filePickerSupport, MuPDFCore core) {
		mContext = c;
		mCore = core;
	}

	public int getCount() {
		return mCore.countPages();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MuPDFPageView pageView = (MuPDFPageView) convertView;
		if (pageView == null)
			pageView = new MuPDFPageView(mContext, mCore, new Point(parent.getWidth(), parent.getHeight()));
		PointF size = mPageSizes.get(position);
		if (size == null) {
			size = mCore.getPageSize(position);
			mPageSizes.put(position, size);
		}
		pageView.setPage(position, size);
		return pageView;
	}
}
