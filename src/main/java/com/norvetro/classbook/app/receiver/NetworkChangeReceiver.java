/*
 * On a connectivity broadcast, restarts the queued purchased-book download once any network is
 * available. CacheValueManager.listPurchasedDownload holds the queue and hmDowning holds the codes
 * already downloading. Only the head of the queue is checked. AsynctaskLoginDownload is then
 * started with the context that ActivityBookShelf holds statically.
 */
package com.norvetro.classbook.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.norvetro.classbook.app.ActivityBookShelf;
import com.norvetro.classbook.app.asynctask.AsynctaskLoginDownload;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver  {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		NetworkUtil.getConnectivityStatusString(context);
		// Exceptions at any level are printed and swallowed, so the receiver always returns
		// normally.
		try {
			if (NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_NOT_CONNECTED) {
				try {
					// Resume the pending download once a connection is available
					if (CacheValueManager.getInstance().listPurchasedDownload.size() > 0) {
						Log.v("NetworkChangeReceiver", "dev01 resume download when connect WIFI");
						try {
							// Starting is skipped when the first queued code is already in
							// hmDowning, so repeated network events don't launch a second task for
							// the same book.
							if (!CacheValueManager.getInstance().hmDowning.containsKey(CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode())) {
								new AsynctaskLoginDownload(ActivityBookShelf.mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
