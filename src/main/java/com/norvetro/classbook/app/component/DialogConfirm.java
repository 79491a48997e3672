/*
 * Shows a confirm dialog with a caller-supplied title and message and an optional checkbox. No
 * simply dismisses, while Yes has no handler here and is exposed as a public field along with the
 * other views.
 */
package com.norvetro.classbook.app.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norvetro.classbook.app.R;

public class DialogConfirm extends Dialog {
	public Button btnNo;
	public Button btnYes;
	public TextView tvTitle;
	public TextView tvMess;
	public CheckBox cb;
	public DialogConfirm(Context _context, String mess, String title, boolean showCheckbox){
		super(_context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.t_dialog_confirm_update);
		// A touch outside does not close it, though the back key still does.
		this.setCanceledOnTouchOutside(false);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvMess = (TextView)findViewById(R.id.tvMess);
		cb =  (CheckBox)findViewById(R.id.cbOff);
		btnYes =  (Button)findViewById(R.id.btnYes);
		btnNo =  (Button)findViewById(R.id.btnNo);

		tvTitle.setText(title);
		tvMess.setText(mess);
		// Hidden with GONE, so the layout leaves no space for it.
		if(!showCheckbox)
			cb.setVisibility(View.GONE);

		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
