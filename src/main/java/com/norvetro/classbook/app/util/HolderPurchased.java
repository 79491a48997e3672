/*
 * Plain holder of public view references for one row: a cover image, a content layout and six text
 * fields.
 */
package com.norvetro.classbook.app.util;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HolderPurchased {
	public ImageView ivCover;
	public LinearLayout llContent;
	public TextView tvTitle, tvCreater, tvPublisher, tvPrice, tvStatus, tvCategory;

}
