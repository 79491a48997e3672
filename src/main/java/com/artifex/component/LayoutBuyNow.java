package com.artifex.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvetro.classbook.app.util.FunctionHelper;

/**
 * Shown over the document of a preview book: a strip at the bottom that says the book is a
 * preview and a button that closes the reader and opens the store, where the book can be bought.
 */
public class LayoutBuyNow extends RelativeLayout {

	public LayoutBuyNow(final Context context) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout strip = new LinearLayout(context);
		strip.setOrientation(LinearLayout.HORIZONTAL);
		strip.setGravity(Gravity.CENTER_VERTICAL);
		strip.setBackgroundColor(0xCC000000);
		strip.setPadding(16, 8, 16, 8);

		TextView tvNote = new TextView(context);
		tvNote.setText("Bạn đang đọc bản xem thử");
		tvNote.setTextColor(Color.WHITE);
		strip.addView(tvNote, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		Button btnBuy = new Button(context);
		btnBuy.setText("Mua ngay");
		btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FunctionHelper.backInStore(context);
				((Activity) context).finish();
			}
		});
		strip.addView(btnBuy);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(strip, params);
	}
}
