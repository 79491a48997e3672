/*
 * Handles an incoming push intent: it picks the message text, plays the default notification
 * sound, posts a notification and rebroadcasts the message. Two payload shapes are accepted: a
 * plain "message" extra, or "content" together with "code" and "version". It shares the
 * notification manager and the builder for the API level, both held in CacheValueManager, with
 * DownloadReceiver. Whichever receiver runs first creates them.
 */
package com.norvetro.classbook.app.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norvetro.classbook.app.ActivityBookShelf;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;

/**
 * Shows a push message as notification id 1 and rebroadcasts it in-app with the action
 * com.norvetro.classbook.app.
 */
public class GCMMessageReceiver extends BroadcastReceiver implements
		CommonDefine {
	private final String TAG = "GCMMessageReceiver";

	private SharedPreferences _preferences;

	@Override
	public void onReceive(Context context, Intent intent) {
		// By default the text comes from "message", and code and version stay empty strings.
		String message = intent.getExtras().getString("message");
		String code = "";
		String version = "";
		// Both keys must be present. With only one of them, the "message" text is kept and neither
		// value is read.
		if (intent.getExtras().containsKey("code")
				&& intent.getExtras().containsKey("version")) {
			message = intent.getExtras().getString("content");
			code = intent.getExtras().getString("code");
			version = intent.getExtras().getString("version");
		}
		Log.d(TAG, "dev01 gcm: " + message);
		// A null or empty text ends processing here, with no sound, notification or broadcast.
		if (message != null && !message.equals("")) {
			// Any failure to play the sound is caught and printed, so the notification is still
			// posted.
			try {
				Uri notification = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(context, notification);
				r.play();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This is the same setup as in DownloadReceiver. Nothing is created if that receiver
			// has already run.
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

			PendingIntent contentIntent = null;
			// The tap opens ActivityBookShelf carrying action gcm_message plus message, code and
			// version. The activity can use these to tell a push tap from other starts.
			Intent myIntent = new Intent(context, ActivityBookShelf.class);
			myIntent.putExtra("action", "gcm_message");
			myIntent.putExtra("message", message);
			myIntent.putExtra("code", code);
			myIntent.putExtra("version", version);
			if (Build.VERSION.SDK_INT < 16) {
				// Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of a matching
				// PendingIntent, so a tap after several pushes opens with the newest message.
				contentIntent = PendingIntent.getActivity(context, 0, myIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				CacheValueManager.getInstance().minBuilder
						.setContentIntent(contentIntent);
				CacheValueManager.getInstance().minBuilder
						.setContentTitle("Classbook")
						.setContentText(message)
						.setSmallIcon(R.drawable.icon_72);
				// Every push reuses the same id, so the new message replaces the previous one on
				// screen instead of stacking.
				CacheValueManager.getInstance().notificationManager.notify(1,
						CacheValueManager.getInstance().minBuilder.build());
			} else {
				contentIntent = PendingIntent.getActivity(context, 0, myIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				CacheValueManager.getInstance().maxBuilder
						.setContentIntent(contentIntent);
				CacheValueManager.getInstance().maxBuilder
						.setContentTitle("Classbook")
						.setContentText(message)
						.setSmallIcon(R.drawable.icon_72);
				CacheValueManager.getInstance().notificationManager.notify(1,
						CacheValueManager.getInstance().maxBuilder.build());
			}
			// Broadcast limited to this app's package, with the same extras as the tap intent, for
			// components registered on this action.
			Intent i = new Intent();
			i.setAction("com.norvetro.classbook.app");
			i.setPackage(context.getPackageName());
			i.putExtra("action", "gcm_message");
			i.putExtra("message", message);
			i.putExtra("code", code);
			i.putExtra("version", version);
			context.sendBroadcast(i);
		}
	}

}
