/*
 * Turns download and extraction progress broadcasts into system notifications and reports finished
 * or failed downloads through AsyncTaskConfirmDownload. The "action" extra picks the branch.
 * put_notify and do_extract post or refresh a progress notification keyed by the numeric "id"
 * extra, download_complete cancels it, and download_fail cancels all notifications. The
 * notification manager and builder live in the CacheValueManager singleton, shared with
 * GCMMessageReceiver, and whichever receiver runs first creates them.
 */
package com.norvetro.classbook.app.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.norvetro.classbook.app.ActivityBookShelf;
import com.norvetro.classbook.app.ActivityDetailsPurchased;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.asynctask.AsyncTaskConfirmDownload;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;

public class DownloadReceiver extends BroadcastReceiver implements CommonDefine {
	private DatabaseHelper db;

	@Override
	public void onReceive(Context context, Intent intent) {
		db = new DatabaseHelper(context);
		// Only the builder for the running API level is created: minBuilder below 16, maxBuilder
		// from 16 on. The branches below pick the same one by the same test, so the two checks
		// must stay in step. Creation happens only while notificationManager is null, so later
		// calls reuse one builder.
		if (CacheValueManager.getInstance().notificationManager == null) {
			CacheValueManager.getInstance().notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT < 16) {
				CacheValueManager.getInstance().minBuilder = new NotificationCompat.Builder(
						context);
			} else {
				CacheValueManager.getInstance().maxBuilder = new Notification.Builder(
						context);
			}
		}
		// Intents without an "action" extra are ignored. getExtras() is dereferenced directly, so
		// the intent must carry extras.
		if (intent.getExtras().containsKey("action")) {
			if (intent.getExtras().getString("action").equals("put_notify")) {
				String title = intent.getExtras().getString("title");
				// The id arrives as a String and is parsed, so a non-numeric value throws
				// NumberFormatException. The same number serves as the notification id, so later
				// intents with that id update or cancel this notification.
				int id = Integer.parseInt(intent.getExtras().getString("id"));
				// getInt yields 0 when "percent" is absent, which shows an empty bar.
				int percent = intent.getExtras().getInt("percent");
				String code = intent.getExtras().getString("code");
				// Without the "show_percent" key, a put_notify intent posts nothing.
				if (intent.getExtras().containsKey("show_percent")) {
					PendingIntent contentIntent = null;
					// The tap target is ActivityBookShelf, brought to the front as single top,
					// with the book's details copied from the incoming extras.
					Intent myIntent = new Intent(context,
							ActivityBookShelf.class);
					myIntent.addCategory(Intent.ACTION_MAIN);
					myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					myIntent.putExtra("title",
							intent.getExtras().getString("title"));
					myIntent.putExtra("category",
							intent.getExtras().getString("category"));
					myIntent.putExtra("creator",
							intent.getExtras().getString("creator"));
					myIntent.putExtra("publisher",
							intent.getExtras().getString("publisher"));
					myIntent.putExtra("buy_time",
							intent.getExtras().getString("buy_time"));
					myIntent.putExtra("code",
							intent.getExtras().getString("code"));
					myIntent.putExtra("id", intent.getExtras().getString("id"));
					myIntent.putExtra("type",
							intent.getExtras().getString("type"));
					myIntent.putExtra("cover",
							intent.getExtras().getString("cover"));
					if (Build.VERSION.SDK_INT < 16) {
						// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching
						// PendingIntent and replaces its extras with these. A tap then opens with
						// the details from the latest update.
						contentIntent = PendingIntent.getActivity(context, 0,
								myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						CacheValueManager.getInstance().minBuilder
								.setContentIntent(contentIntent);
						CacheValueManager.getInstance().minBuilder
								.setContentTitle(title)
								.setContentText("Đang tải về")
								.setSmallIcon(R.drawable.icon_72);
						// The maximum is 100 and the bar is determinate, so percent is read on a 0
						// to 100 scale; for example, 45 fills 45 percent of the bar.
						CacheValueManager.getInstance().minBuilder
								.setProgress(100, percent, false);
						// Calling notify with an id already shown replaces that notification
						// instead of adding another.
						CacheValueManager.getInstance().notificationManager
								.notify(id,
										CacheValueManager.getInstance().minBuilder
												.build());
					} else {
						contentIntent = PendingIntent.getActivity(context, 0,
								myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						CacheValueManager.getInstance().maxBuilder
								.setContentIntent(contentIntent);
						CacheValueManager.getInstance().maxBuilder
								.setContentTitle(title)
								.setContentText("Đang tải về")
								.setSmallIcon(R.drawable.icon_72);
						CacheValueManager.getInstance().maxBuilder
								.setProgress(100, percent, false);
						CacheValueManager.getInstance().notificationManager
								.notify(id,
										CacheValueManager.getInstance().maxBuilder
												.build());
					}
				}
			} else if (intent.getExtras().getString("action")
					.equals("download_complete")) {
				int id = Integer.parseInt(intent.getExtras().getString("id"));
				String code = intent.getExtras().getString("code");
				// Removes the progress notification for this id before any confirmation is sent.
				CacheValueManager.getInstance().notificationManager.cancel(id);
				// Preview downloads skip the confirmation. Others send code plus
				// "/user_download_complete"; for code "B12" that is "B12/user_download_complete".
				if (!intent.getExtras().containsKey("preview")) {
					new AsyncTaskConfirmDownload()
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, code
											+ "/user_download_complete");
				}
			} else if (intent.getExtras().getString("action")
					.equals("download_fail")) {
				int id = Integer.parseInt(intent.getExtras().getString("id"));
				String code = intent.getExtras().getString("code");
				// The cancel is reported first. cancelAll then removes every notification this app
				// has posted, including other downloads in progress and the push message.
				new AsyncTaskConfirmDownload()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								code + "/user_download_cancel");
				CacheValueManager.getInstance().notificationManager.cancelAll();
			}
			// This test stands apart from the chain above. The action strings all differ, so only
			// one branch runs for any intent.
			if (intent.getExtras().getString("action").equals("do_extract")) {
				String title = intent.getExtras().getString("title");
				int id = Integer.parseInt(intent.getExtras().getString("id"));
				int percent = intent.getExtras().getInt("percent");
				PendingIntent contentIntent = null;
				// A tap opens ActivityDetailsPurchased instead of the bookshelf, with no launcher
				// categories or flags added.
				Intent myIntent = new Intent(context,
						ActivityDetailsPurchased.class);
				myIntent.putExtra("title",
						intent.getExtras().getString("title"));
				myIntent.putExtra("category",
						intent.getExtras().getString("category"));
				myIntent.putExtra("creator",
						intent.getExtras().getString("creator"));
				myIntent.putExtra("publisher",
						intent.getExtras().getString("publisher"));
				myIntent.putExtra("buy_time",
						intent.getExtras().getString("buy_time"));
				myIntent.putExtra("code", intent.getExtras().getString("code"));
				myIntent.putExtra("id", intent.getExtras().getString("id"));
				myIntent.putExtra("type", intent.getExtras().getString("type"));
				myIntent.putExtra("cover",
						intent.getExtras().getString("cover"));
				if (Build.VERSION.SDK_INT < 16) {
					// FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent and builds a
					// fresh one. Only the newest extraction notification's tap then carries live
					// extras.
					contentIntent = PendingIntent.getActivity(context, 0,
							myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					CacheValueManager.getInstance().minBuilder
							.setContentIntent(contentIntent);
					// The text comes from the extracting string resource, and the progress uses
					// the same 0 to 100 scale as downloads.
					CacheValueManager.getInstance().minBuilder
							.setContentTitle(title)
							.setContentText(
									context.getString(R.string.extracting))
							.setSmallIcon(R.drawable.icon_72);
					CacheValueManager.getInstance().minBuilder.setProgress(100,
							percent, false);
					CacheValueManager.getInstance().notificationManager.notify(
							id, CacheValueManager.getInstance().minBuilder
									.build());
				} else {
					contentIntent = PendingIntent.getActivity(context, 0,
							myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					CacheValueManager.getInstance().maxBuilder
							.setContentIntent(contentIntent);
					CacheValueManager.getInstance().maxBuilder
							.setContentTitle(title)
							.setContentText(
									context.getString(R.string.extracting))
							.setSmallIcon(R.drawable.icon_72);
					CacheValueManager.getInstance().maxBuilder.setProgress(100,
							percent, false);
					CacheValueManager.getInstance().notificationManager.notify(
							id, CacheValueManager.getInstance().maxBuilder
									.build());
				}
			}
		}
	}
}
