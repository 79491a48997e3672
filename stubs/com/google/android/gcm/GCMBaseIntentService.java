/*
 * Stand-in for the GCM client library's GCMBaseIntentService (Google Cloud Messaging, not served):
 * an IntentService that hands the push intents it is started with to the app's callbacks.
 * Nothing registers with a push server; the device (or a test) starts the service with:
 *  - action "com.google.android.c2dm.intent.REGISTRATION" and
 *      extra "registration_id"        -> onRegistered(context, id)
 *      extra "unregistered"           -> onUnregistered(context, id)
 *      extra "error" (e.g. "SERVICE_NOT_AVAILABLE", a recoverable one, given first to
 *      onRecoverableError; when that answers false, or for any other error) -> onError(context, error)
 *  - action "com.google.android.c2dm.intent.RECEIVE" and
 *      extra "message_type" = "deleted_messages" (count in "total_deleted") -> onDeletedMessages
 *      otherwise (the message in the extras)                                 -> onMessage(context, intent)
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			if (intent.getStringExtra("registration_id") != null) {
				onRegistered(context, intent.getStringExtra("registration_id"));
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(context, intent.getStringExtra("unregistered"));
			} else if (error != null) {
				if (!ERROR_SERVICE_NOT_AVAILABLE.equals(error) || !onRecoverableError(context, error)) {
					onError(context, error);
				}
			}
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				int total = 0;
				try {
					total = Integer.parseInt(intent.getStringExtra("total_deleted"));
				} catch (NumberFormatException e) {
					// no count given
				}
				onDeletedMessages(context, total);
			} else {
				onMessage(context, intent);
			}
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/** A recoverable error; true when the registration may be tried again later. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
