/*
 * Downloads a purchased item's zip archive in the background, resuming from a byte offset saved in
 * SharedPreferences, then extracts it. On the UI thread it then installs the APK, records the item
 * in the database and moves the download queue on. Progress and results reach the rest of the app
 * as broadcasts with action "com.norvetro.classbook.app" and an "action" extra naming the event.
 * Shared state lives in the CacheValueManager singleton: the per-code flags hmDownloadCheck (false
 * means stop) and hmDownloadPause (false means pause), the queue listPurchasedDownload whose head
 * is removed after success or failure, and hmExtracting and hmDownloadItem. doInBackground leaves
 * a reason code in mess that onPostExecute reads to choose cleanup, a retry dialog or a reconnect.
 */
package com.norvetro.classbook.app.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogDetailPurchased;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelItem;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Takes the purchased item as its only parameter; the Boolean result is true only when both the
 * download and the extraction succeeded.
 */
public class AsynctaskDownloadApp extends AsyncTask<ModelItemPurchased, String, Boolean> implements CommonDefine {
	private static final String TAG = "AsynctaskDownloadApp";
	/**
	 * Set in doInBackground and read again in onPostExecute, so one instance serves exactly one
	 * item.
	 */
	ModelItemPurchased purchased;
	private DatabaseHelper db;
	ModelItem item;
	
	private Activity _activity;
	private Context context;
	private SharedPreferences _preferences;
	
	/**
	 * The context must be an Activity or the cast throws; the preferences file is named after the
	 * app_name string and opened in mode 0 (private).
	 */
	public AsynctaskDownloadApp(Context context) {
		Log.d(TAG, "start");
		this.context = context;
		_activity = (Activity)context;
		_preferences = _activity.getSharedPreferences(context.getString(R.string.app_name), 0);
		db = new DatabaseHelper(context);
	}
	
	/**
	 * Reason codes are "stop_down", "pause_down", "no_internet" and "error_extract"; it stays
	 * empty on success or when the server sends no content length. putPercent holds the highest
	 * percent flagged with show_percent so far.
	 */
	private String mess = "";
	private int putPercent;
	
	@Override
	protected Boolean doInBackground(ModelItemPurchased... params) {
		
		purchased = params[0];
		item = FunctionHelper.convertPurchasedToItem(purchased);
		
		// This is broadcast before the stop check, so listeners see a start even for a download
		// that is stopped at once.
		Intent intent = new Intent();
		intent.setAction("com.norvetro.classbook.app");
		intent.putExtra("action", "download_start");
		intent.putExtra("code", purchased.getCode());
		context.sendBroadcast(intent);
		
		// A stop flag already set ends the task before any network access; onPostExecute then
		// deletes the files and resets the saved offsets.
		if(!CacheValueManager.getInstance().hmDownloadCheck.get(purchased.getCode())){
			mess = "stop_down";
			return false;
		}
		
		HttpURLConnection urlConnectionZip = null;
		InputStream inputZip = null;
		OutputStream output = null;
		try {
			// The URL is built from the item code, the device serial and the app version, with the
			// token appended last; only the base is logged, so the token stays out of the log.
			String url_zip_base = "http://app.vendor.example/cbs20/download/data/" + purchased.getCode()
					+ "/" + FunctionHelper.getSerial() + "/" + FunctionHelper.getAppVersion(context)
					+ "/";
			String url_zip = url_zip_base + _preferences.getString("token", "");
			Log.i("URL_DONWLOAD_APP", url_zip_base);

			urlConnectionZip = (HttpURLConnection) new URL(url_zip).openConnection();
			// resume from the number of bytes already saved
			urlConnectionZip.setRequestProperty("Range", "bytes=" + _preferences.getLong(purchased.getCode() + "_zip", 0) + "-");
			urlConnectionZip.setRequestMethod("POST");
			
			urlConnectionZip.connect();
			
			Log.i("AsynctaskDownloadApp_zip", ""+_preferences.getLong(purchased.getCode() + "_zip", 0));
			Log.d("AsynctaskDownloadApp_zip", "" + urlConnectionZip.getContentLength());
			long lenghtOfZip = 0;
			// The full length is stored only on the first request. A ranged response, if the
			// server honors it, reports only the remainder: with 10,000,000 stored and 4,000,000
			// saved, "bytes=4000000-" returns 6,000,000, but lenghtOfZip stays 10,000,000.
			if (_preferences.getLong(purchased.getCode() + "_lenght", 0) <= 0) {
				lenghtOfZip = urlConnectionZip.getContentLength() ;
				_preferences.edit().putLong(purchased.getCode() + "_lenght", lenghtOfZip).commit();
			}else{
				_preferences.getLong(purchased.getCode() + "_zip", 0);
				lenghtOfZip = _preferences.getLong(purchased.getCode() + "_lenght", 0);
				
			}
			
			long total_zip = _preferences.getLong(purchased.getCode() + "_zip", 0);
			// The warning goes out when three times the saved bytes exceed the value from
			// checkSDCardFree (400 saved against 1000 free gives 1200 > 1000), but the download
			// carries on either way.
			if (3 * total_zip > FunctionHelper.checkSDCardFree()) {
				Intent intentnotenoughspace = new Intent();
				intentnotenoughspace.setAction("com.norvetro.classbook.app");
				intentnotenoughspace.putExtra("action", "not_enought_space");

				context.sendBroadcast(intentnotenoughspace);
			}
			
				// A length of -1 returns false with mess empty, so onPostExecute takes none of its
				// failure branches.
				if (urlConnectionZip.getContentLength() != -1) {
					Log.i("AsynctaskDownloadApp", "DOWNLOAD ZIP");

					// InputStream to read the data from the URLConnection
					inputZip = urlConnectionZip.getInputStream();

					// The zip goes to a fixed folder as <code>.zip, and extraction later unpacks
					// it into that same folder.
					String strURLTemp = "/sdcard/Classbook/";
					File file = new File(strURLTemp);

					String filename = purchased.getCode() + ".zip";
					File outputFileZip = new File(file, filename);
					if (!file.exists()) {
						file.mkdirs();

					}

					if (!outputFileZip.exists()) {
						outputFileZip.createNewFile();
					}

					int count;
					// Append mode puts the resumed bytes after those already on disk, matching the
					// Range header sent above.
					output = new FileOutputStream(outputFileZip, true);
					byte[] dataZip = new byte[1024*1024];
					while (true) {
						count = inputZip.read(dataZip);
						
						if (count != -1) {
							// Each chunk rechecks the stop flag and then the pause flag; if either
							// is false, the loop exits before that chunk is counted or written.
							if (CacheValueManager.getInstance().hmDownloadCheck.get(purchased.getCode())) {
								
								if (CacheValueManager.getInstance().hmDownloadPause.get(purchased.getCode())) {
									total_zip += count;
									// The saved offset is what the next Range header resumes from.
									// The percent is, for example, 2,500,000 * 100 / 10,000,000 =
									// 25.
									_preferences.edit().putLong(purchased.getCode() + "_zip", total_zip).commit();
									int percent_download = (int) (total_zip * 100.0f / lenghtOfZip);
									Log.d("Zip", total_zip + "/" + lenghtOfZip);

									Intent countIntent = new Intent();
									countIntent.setAction("com.norvetro.classbook.app");
									countIntent.putExtra("action", "put_notify");
									
									countIntent.putExtra("title", purchased.getTitle());
									countIntent.putExtra("category", purchased.getCategory());
									countIntent.putExtra("creator", purchased.getCreator());
									countIntent.putExtra("publisher", purchased.getPublisher());
									countIntent.putExtra("buy_time", purchased.getBuyTime());
									countIntent.putExtra("code", purchased.getCode());
									countIntent.putExtra("id", purchased.getId());
									countIntent.putExtra("type", purchased.getType());
									countIntent.putExtra("cover", purchased.getCover());
									countIntent.putExtra("lenght_of_file", (int) lenghtOfZip);
									countIntent.putExtra("total", (int) total_zip);
									countIntent.putExtra("percent", percent_download);
									// Every chunk is broadcast, but show_percent is true only when
									// the percent rises above the highest value flagged before, so
									// at most once per whole percent.
									if (percent_download > putPercent) {
										putPercent = percent_download;
										countIntent.putExtra("show_percent", true);
									} else
										countIntent.putExtra("show_percent", false);

									context.sendBroadcast(countIntent);
									output.write(dataZip, 0, count);
									
								} else {
									break;
								}
							} else {
								break;
							}
							
						}else{
							break;
						}
					} // while true zip

					output.flush();
					output.close();
					inputZip.close();
					Log.v("FINISH", "ZIP");

					// A short total means the loop ended early. The reason is taken from the flags
					// in order (stop, then pause); otherwise the stream ended early and that is
					// treated as a lost connection.
					if (total_zip < lenghtOfZip) {
						if (!CacheValueManager.getInstance().hmDownloadCheck.get(purchased.getCode())){
							mess = "stop_down";
						}else if(!CacheValueManager.getInstance().hmDownloadPause.get(purchased.getCode())) {
							mess = "pause_down";
						}else{
							mess = "no_internet";
						}
						return false;
					}
					
					Intent countIntent = new Intent();
					countIntent.setAction("com.norvetro.classbook.app");
					countIntent.putExtra("action", "extracting");
					countIntent.putExtra("id", purchased.getId());
					countIntent.putExtra("code", purchased.getCode());
					countIntent.putExtra("title", purchased.getTitle());
					context.sendBroadcast(countIntent);
					// The extracting flag is set before unzip; onPostExecute sets it false on
					// success and removes it after an extraction error.
					CacheValueManager.getInstance().hmExtracting.put(purchased.getCode(), true);
					if (FunctionHelper.unzip(outputFileZip.getPath(), outputFileZip.getParent(), purchased, context)) {
						
						return true;
					} else {

						mess = "error_extract";
						return false;
					}
					
				} else {
					return false;
				}
		} catch (Exception e) {
			Log.e("Error: ", "" + e.getMessage());
			mess = "no_internet";
			return false;
		} finally {
			FunctionHelper.closeQuietly(output);
			FunctionHelper.closeQuietly(inputZip);
			if (urlConnectionZip != null) urlConnectionZip.disconnect();
		}

	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if(result){
			CacheValueManager.getInstance().hmExtracting.put(purchased.getCode(), false);
			Log.i("DOWNLOAD", "COMPLETE: " + Integer.parseInt(purchased.getId()));
			Intent countIntent = new Intent();
			countIntent.setAction("com.norvetro.classbook.app");
			countIntent.putExtra("action", "download_complete");
			
			countIntent.putExtra("id", purchased.getId());
			countIntent.putExtra("code", purchased.getCode());
			countIntent.putExtra("title", purchased.getTitle());
			countIntent.putExtra("type", "app");
			countIntent.putExtra("version", purchased.getVersion());
			countIntent.putExtra("creator", purchased.getCreator());
			countIntent.putExtra("publisher", purchased.getPublisher());
			countIntent.putExtra("category", purchased.getCategory());
			countIntent.putExtra("description", purchased.getDescription());
			countIntent.putExtra("size", purchased.getProductSize());
			
			context.sendBroadcast(countIntent);
			
			Toast.makeText(context, "Tải " + purchased.getTitle() + " hoàn tất!", Toast.LENGTH_SHORT).show();
			// The APK is expected inside the folder that unzip created for this code.
			FunctionHelper.installAPK(context, "/sdcard/Classbook/" + purchased.getCode() + "/" + purchased.getCode() + ".apk");
			
			// when it is complete, then get out this data
			CacheValueManager.getInstance().listPurchasedDownload.remove(0);
			// With more items queued, the next download starts with true; otherwise the saved
			// DOWNLOAD_DATA and the list of downloading packages are cleared.
			if (CacheValueManager.getInstance().listPurchasedDownload.size() > 0) {
				FunctionHelper.continueDownload(context, true);
			} else {
				_preferences.edit().remove("DOWNLOAD_DATA").commit();
				CacheValueManager.getInstance().listPackageDownloading.clear();
			}
			
			// The offsets are reset so that a later download of the same code starts from byte
			// zero.
			_preferences.edit().putLong(purchased.getCode() + "_zip", 0).commit();
			_preferences.edit().putLong(purchased.getCode() + "_lenght", 0).commit();
			
			
			Log.v("DOWNLOAD COMPLETE", "tiench complete: " + purchased.getCode());
			item.setNewVersion(purchased.getVersion());
			// The item is stored with its new version and the value from hmDownloadItem, and that
			// value is removed afterwards.
			db.addNewItem(item, CacheValueManager.getInstance().hmDownloadItem.get(purchased.getCode()), context);
			
			
			CacheValueManager.getInstance().hmDownloadItem.remove(purchased.getCode());
		
			Intent intentReload = new Intent();
			intentReload.setAction("com.norvetro.classbook.app");
			intentReload.putExtra("action", "reload_shelf");
			context.sendBroadcast(intentReload);
		}else{
			// Stop and extraction errors discard the partial temp PDF and zip, dequeue the item
			// and continue the queue with false.
			if(mess.equals("stop_down") || mess.equals("error_extract")){
				
				File fileTemp = new File("/sdcard/Classbook/" + purchased.getCode() + "/" + purchased.getCode() + "_temp.pdf");
				
				fileTemp.delete();
				File fileZip = new File("/sdcard/Classbook/" + purchased.getCode() + ".zip");
				fileZip.delete();
				
				Intent countIntent = new Intent();
				countIntent.setAction("com.norvetro.classbook.app");
				countIntent.putExtra("action", "download_fail");
				countIntent.putExtra("id", purchased.getId());
				countIntent.putExtra("code", purchased.getCode());
				countIntent.putExtra("title", purchased.getTitle());
				
				context.sendBroadcast(countIntent);
				
				CacheValueManager.getInstance().listPurchasedDownload.remove(0);
				if (CacheValueManager.getInstance().listPurchasedDownload.size() > 0) {
					FunctionHelper.continueDownload(context, false);
				}
				
				_preferences.edit().putLong(purchased.getCode() + "_zip", 0).commit();
				_preferences.edit().putLong(purchased.getCode() + "_lenght", 0).commit();
				
				// A stop only shows a toast; an extraction error opens a confirm dialog whose yes
				// button reopens the purchase detail dialog for a retry.
				if(mess.equals("stop_down")){
					Toast.makeText(context, "Tải " + purchased.getTitle() + " dừng lại!", Toast.LENGTH_SHORT).show();
				}else{
					CacheValueManager.getInstance().hmExtracting.remove(purchased.getCode());
					try {
						final DialogConfirm reDown = new DialogConfirm(context, "Quá trình tải " + purchased.getTitle() + " gặp lỗi, Bạn có muốn tải lại không?", "Lỗi tải về", false);
						reDown.btnYes.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								reDown.dismiss();
								try {
									DialogDetailPurchased home = new DialogDetailPurchased(context, purchased, false, CacheValueManager.getInstance().hmDownloadItem.get(purchased.getCode()));
									home.show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						reDown.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else if(mess.equals("no_internet")){
				Intent countIntent = new Intent();
				countIntent.setAction("com.norvetro.classbook.app");
				countIntent.putExtra("action", "download_stop");
				countIntent.putExtra("id", purchased.getId());
				countIntent.putExtra("code", purchased.getCode());
				countIntent.putExtra("title", purchased.getTitle());
				
				context.sendBroadcast(countIntent);
				
				if(NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_NOT_CONNECTED){
					if(CacheValueManager.getInstance().listPurchasedDownload.size() > 0){
						new AsynctaskLoginDownload(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
					}
				}
			}	
		}

	}

}
