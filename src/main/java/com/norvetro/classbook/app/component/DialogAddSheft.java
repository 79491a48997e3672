package com.norvetro.classbook.app.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvetro.classbook.app.R;

/**
 * Dialog asking for a new shelf name on the t_dialog_add_shelf layout. Cancel only dismisses, so
 * callers attach btnOk's handler and read etAddShelf.
 */
public class DialogAddSheft extends Dialog {
	public TextView tvTitle;
	public EditText etAddShelf;
	public Button btnOk;
	public Button btnCancel;

	public DialogAddSheft(Context context) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.t_dialog_add_shelf);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		etAddShelf = (EditText) findViewById(R.id.etAddShelf);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnCancel = (Button) findViewById(R.id.btnCancel);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
