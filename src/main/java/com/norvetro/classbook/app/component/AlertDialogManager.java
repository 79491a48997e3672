/*
 * Builds and shows a one-off alert with the given title and message, a success or failure icon
 * only when status is non-null, and a single OK button whose press also tries to cancel
 * notification id 0 through the shared cache's notification manager.
 */
package com.norvetro.classbook.app.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.util.CacheValueManager;

public class AlertDialogManager {
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		if (status != null)
			alertDialog.setIcon((status) ? R.drawable.success : R.drawable.fail);
		// Setting OK Button
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                try {
                    // Exceptions here are ignored, so the dialog still closes.
                    CacheValueManager.getInstance().notificationManager.cancel(0);
                } catch (Exception e) {}
            }
		});

		// Showing Alert Message
		alertDialog.show();
	}
}
