/*
 * Shows a title-less message dialog with an optional detail button that opens the given link
 * through an ACTION_VIEW intent; the exit icon only dismisses it.
 */
package com.norvetro.classbook.app.component;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvetro.classbook.app.R;

public class DialogGCM extends Dialog {
	
	private Context mContext;
	public TextView tvMess;
	private ImageView ivExit;
	public Button btnDetail;
	private String mLink;
	public DialogGCM(Context context, String mess,final String link) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.t_dialog_gcm);
		mContext = context;
		mLink = link;
		tvMess = (TextView) findViewById(R.id.tvMess);
		tvMess.setText(mess);
		ivExit = (ImageView) findViewById(R.id.ivExit);
		
		btnDetail = (Button) findViewById(R.id.btnDetail);
		// An empty link hides the detail button, and a null link throws here.
		if(link.equals(""))
			btnDetail.setVisibility(View.GONE);
		else 
			btnDetail.setVisibility(View.VISIBLE);
		btnDetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissed first, so the dialog closes even when the link cannot be parsed or no
				// app can open it; that exception is swallowed.
				dismiss();
				 Intent browse;
				try {
					browse = new Intent(Intent.ACTION_VIEW, Uri
						     .parse(mLink));
				
				 mContext.startActivity(browse);
				} catch (Exception e) {
				}
			}
		});
		ivExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

}
