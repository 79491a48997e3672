/*
 * Handles Google Cloud Messaging events for the app. Registration changes are forwarded to the app
 * server along with the device serial. Incoming messages are rebroadcast inside the app package,
 * and ordinary messages are also shown as a system notification. Every rebroadcast uses the shared
 * action with "gcm_message" and always fills message, link, code and version, using empty strings
 * for parts a message lacks, so receivers can read each key. Tapping a notification opens
 * ActivityBookShelf with the same extras.
 */
package com.norvetro.classbook.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.ServerUtilities;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService implements CommonDefine {

    @SuppressWarnings("hiding")
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // Passes the sender id that the base service registers with.
        super("YOUR_GCM_SENDER_ID");
    }

    /**
     * Plain-text variant used for service notices; link, code and version are sent empty.
     */
    static void displayMessage(Context context, String message) {
        Intent intent = new Intent();
        intent.setAction("com.norvetro.classbook.app");
        intent.setPackage(context.getPackageName());
        intent.putExtra("action", "gcm_message");
        intent.putExtra("message", message);
        intent.putExtra("link", "");
        intent.putExtra("code", "");
        intent.putExtra("version", "");
        context.sendBroadcast(intent);
    }

    /**
     * Variant for ordinary push messages, which carry a link that may be empty.
     */
    static void displayMessage(Context context, String message, String link) {
        Intent intent = new Intent();
        intent.setAction("com.norvetro.classbook.app");
        intent.setPackage(context.getPackageName());
        intent.putExtra("action", "gcm_message");
        intent.putExtra("message", message);
        intent.putExtra("link", link);
        intent.putExtra("code", "");
        intent.putExtra("version", "");
        context.sendBroadcast(intent);
    }

    /**
     * Variant for register-type messages, which carry a code and version and no link.
     */
    static void displayMessage(Context context, String code, String version, String message) {
        Intent intent = new Intent();
        intent.setAction("com.norvetro.classbook.app");
        intent.setPackage(context.getPackageName());
        intent.putExtra("action", "gcm_message");
        intent.putExtra("message", message);
        intent.putExtra("code", code);
        intent.putExtra("version", version);
        intent.putExtra("link", "");
        context.sendBroadcast(intent);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        // The server record pairs the new registration id with the device serial from
        // FunctionHelper.
        ServerUtilities.register(context, FunctionHelper.getSerial(), registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        ServerUtilities.unregister(context, registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "jdoe Received message");

        // Messages with a "register" key reach the app only when they also include "code", and
        // they are expected to carry "content" and "version" as well. They are broadcast but not
        // posted as a notification.
        if (intent.getExtras().containsKey("register")) {
            if (intent.getExtras().containsKey("code")) {
                Bundle bundle = intent.getExtras();
                String message = bundle.get("content").toString();

                String code = bundle.get("code").toString();
                String version = bundle.get("version").toString();
                displayMessage(context, code, version, message);
            }
        } else {
            // Ordinary messages are both broadcast to open screens and posted as a notification; a
            // missing message or link arrives as null.
            String msg = intent.getExtras().getString("message");
            String link = intent.getExtras().getString("link");
            displayMessage(context, msg, link);
            // notifies user
            generateNotification(context, msg, link);
        }

    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
        // For example, a total of 3 yields "From GCM: server deleted 3 pending messages!".
        String message = "From GCM: server deleted " + total + " pending messages!";
        displayMessage(context, message);
        // notifies user
        generateNotification(context, message, "");
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Only logs, then keeps the base service's handling of the error.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    public static void generateNotification(Context context, String message, String link) {
        // Builds the notification with the builder, then sets legacy public fields after build for
        // the tap action, auto-cancel, lights, sound and vibration.
        int icon = R.drawable.icon_72;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(context).setContentTitle("Classbook").setContentText(message)
                .setSmallIcon(icon).setTicker(message).setWhen(when).build();

        Intent notificationIntent = new Intent(context, ActivityBookShelf.class);
        notificationIntent.putExtra("action", "gcm_message");
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("link", link);
        notificationIntent.putExtra("code", "");
        notificationIntent.putExtra("version", "");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
        // extras, so a tap opens the newest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Green LED, 300 ms on and 1000 ms off.
        notification.ledARGB = 0xff00ff00;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        // Every notification is posted with id 0, so a new one replaces the previous one instead
        // of stacking.
        int uniqueWhen = 0;
        notificationManager.notify(uniqueWhen, notification);
    }

}
