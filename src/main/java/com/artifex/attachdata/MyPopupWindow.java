package com.artifex.attachdata;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;

import com.artifex.mupdf.MuPDFActivity;

/**
 * The dialog that holds a page's attachment list or one of its details. Closing it stops the
 * sound the list started and tells the reader, which greys out the attachment button;
 * myDismiss only closes it, for going back from a detail to the list.
 */
public class MyPopupWindow extends Dialog {
	private ItemAdapter mAdapter;
	private MuPDFActivity.onPopupAttachDismiss mPopupAttachDismiss;

	/**
	 * The player is the one the adapter plays on.
	 */
	public MyPopupWindow(Context context, MediaPlayer mp, ItemAdapter adapter,
			MuPDFActivity.onPopupAttachDismiss listener) {
		super(context);
		this.mAdapter = adapter;
		this.mPopupAttachDismiss = listener;
	}

	@Override
	public void dismiss() {
		mAdapter.stopMedia();
		super.dismiss();
		if (mPopupAttachDismiss != null) {
			mPopupAttachDismiss.onDismiss();
		}
	}

	public void myDismiss() {
		super.dismiss();
	}
}
