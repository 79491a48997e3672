/*
 * Builds a modal gift-code entry dialog that only its cancel button can dismiss, since the back
 * key and outside touches are disabled. The OK button and the code field are public and get no
 * handler here, so the caller must attach OK's listener and read etGiftCode itself. A long press
 * on the field opens a paste menu that appends the clipboard text. Tapping the guide link opens
 * ActivityGuildGift.
 */
package com.norvetro.classbook.app.component;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norvetro.classbook.app.ActivityGuildGift;
import com.norvetro.classbook.app.R;

public class DialogGiftCode extends Dialog {
	public EditText etGiftCode;
	public Button btnOk, btnCancel;
	public TextView tvLinkGuild;
	public CheckBox cbOff;

	public DialogGiftCode(final Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.t_dialog_gift_code);
		etGiftCode = (EditText) findViewById(R.id.etGiftCode);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		// Together with the next line, this leaves the cancel button, or a caller's OK handler, as
		// the only way to close the dialog.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		cbOff = (CheckBox) findViewById(R.id.cbOff);
		cbOff.setChecked(false);
		// INVISIBLE keeps the checkbox's space in the layout, unlike GONE, and it always starts
		// unchecked.
		cbOff.setVisibility(View.INVISIBLE);
		etGiftCode.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Anchored to the field, so the menu pops up next to it.
				PopupMenu popupMenu = new PopupMenu(context,
						etGiftCode);

				MenuInflater inflater = popupMenu.getMenuInflater();
				inflater.inflate(R.menu.popup_paste, popupMenu.getMenu());

				popupMenu
						.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								try {
									ClipboardManager clipboard = (ClipboardManager) context
											.getSystemService(Context.CLIPBOARD_SERVICE);

									// An empty clipboard or a clip without text makes these calls
									// throw; the catch below leaves the field unchanged.
									ClipData clip = clipboard
											.getPrimaryClip();
									ClipData.Item copy = clip
											.getItemAt(0);
									String pasteData = copy.getText()
											.toString();
									// Appends at the end, not at the cursor: "AB" plus clipboard
									// "123" gives "AB123".
									etGiftCode.setText(etGiftCode
											.getText().toString()
											+ pasteData);
								} catch (Exception e) {
									e.printStackTrace();
								}

								// Returning false reports the item click as not consumed.
								return false;
							}
						});

				popupMenu.show();
				// Returning false also lets the field's default long-click handling run alongside
				// the menu.
				return false;
			}
		});
		// All three callbacks are empty, so typing triggers nothing.
		etGiftCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		tvLinkGuild = (TextView) findViewById(R.id.tvLinkGuild);
		tvLinkGuild.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Started from the dialog's context while the dialog stays open behind it.
				Intent intent = new Intent(context, ActivityGuildGift.class);
				context.startActivity(intent);
			}
		});

	}

}
