/*
 * Shows a title and message in a titleless dialog whose OK button dismisses it.
 */
package com.norvetro.classbook.app.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norvetro.classbook.app.R;

public class DialogReport extends Dialog {
	public Button btnOK;
	public TextView tvTitle, tvMess;
	
	public DialogReport(Context context, String mess, String title) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.t_dialog_report);
		
		// Outside taps don't close it. btnOK is public so callers such as DialogLogin can swap its
		// listener, which drops the default dismiss.
		setCanceledOnTouchOutside(false);
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvMess = (TextView) findViewById(R.id.tvMess);
		btnOK = (Button) findViewById(R.id.btnOK);
		
		tvTitle.setText(title);
		tvMess.setText(mess);
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
