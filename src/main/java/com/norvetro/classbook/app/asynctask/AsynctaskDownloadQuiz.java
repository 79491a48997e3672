/*
 * Downloads a purchased quiz package as a zip in the background, resuming from a byte offset kept
 * in shared preferences, then unpacks it and moves its .qz file and media files into shared
 * folders under /sdcard/quizdata. Start, progress, extraction and the final result are announced
 * as broadcasts that share one action string and carry an "action" extra. The loop keeps reading
 * only while the code's entries in the cache manager's check and pause maps are true, so other
 * code stops or pauses the task by setting those flags to false. onPostExecute records a finished
 * package in the database, resets the stored offset and length, drops the head of the download
 * queue and either starts the next item or, after a network failure, starts a login task to
 * refresh the token.
 */
package com.norvetro.classbook.app.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.norvetro.classbook.app.R;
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

public class AsynctaskDownloadQuiz extends AsyncTask<ModelItemPurchased, String, Boolean>
		implements CommonDefine {
	private DatabaseHelper db;
	private Context context;
	private Activity _activity;
	private SharedPreferences _preferences;
	/**
	 * Outcome code written by doInBackground and read by onPostExecute: stop_down, pause_down,
	 * error_extract or no_internet; it stays empty when the task succeeds or when the response has
	 * no content length.
	 */
	private String mess = "";
	ModelItemPurchased purchased;
	ModelItem item;
    private String mToken;
	private static final String TAG = "AsynctaskDownloadQuiz";

	public AsynctaskDownloadQuiz(Context context) {
		Log.d(TAG, "start");
		this.context = context;
		// The context is cast to Activity, so the task must be built with an Activity or the
		// constructor throws ClassCastException.
		_activity = (Activity) context;
		_preferences = _activity.getSharedPreferences(
				context.getString(R.string.app_name), Activity.MODE_PRIVATE);
		db = new DatabaseHelper(context);
	}

	@Override
	protected Boolean doInBackground(ModelItemPurchased... param) {
		// Only the first argument is used; executing with no argument throws
		// ArrayIndexOutOfBoundsException.
		purchased = param[0];

        // "Exer" is stripped from the code before the product check; the token chosen here becomes
        // the last segment of the download URL.
        if (FunctionHelper.checkVietskillProduct(purchased.getCode().replaceAll("Exer", ""))) {
            mToken = "YOUR_ACCESS_TOKEN";
        } else {
            mToken = _preferences.getString("token", "");
        }
		item = FunctionHelper.convertPurchasedToItem(purchased);

		Intent iaction = new Intent();
		iaction.setAction("com.norvetro.classbook.app");
		iaction.putExtra("action", "download_start");
		iaction.putExtra("code",
				purchased.getCode());
		context.sendBroadcast(iaction);

		// The code must already have an entry in hmDownloadCheck, because a missing entry unboxes
		// null and throws NullPointerException; a false entry ends the task at once with
		// stop_down.
		if (CacheValueManager.getInstance().hmDownloadCheck.get(purchased
				.getCode())) {

			Boolean rs = false;
			HttpURLConnection conection = null;
			InputStream input = null;
			OutputStream output = null;
			try {
				String urlStr = "http://app.quizshop.example/cbs20/download/data/" 
						+ purchased.getCode() + "/"
						+ FunctionHelper.getSerial() + "/"
						+ FunctionHelper.getAppVersion(context) + "/" 
						+ mToken;
				// log the url without the token
				Log.v(TAG, urlStr.substring(0, urlStr.length() - mToken.length()));

				URL url = new URL(urlStr);
				conection = (HttpURLConnection) url
						.openConnection();
				// Asks the server to resume at the saved offset, e.g. a stored "_zip" value of
				// 40000 sends "bytes=40000-"; on a first download the offset is 0 and the whole
				// file is requested.
				conection.setRequestProperty("Range", "bytes="
						+ _preferences.getLong((purchased.getCode() + "_zip"),
								0) + "-");

				conection.setRequestMethod("POST");
				// connect
				conection.connect();

				Log.i("AsynctaskDownloadQuiz_zip", ""
						+ _preferences.getLong((purchased.getCode() + "_zip"),
								0L));
				Log.d("AsynctaskDownloadQuiz_zip", "" + conection
						.getContentLength());
				long lenghtOfFile;
				// The full length is stored only on the first attempt, because on a resumed
				// request the server reports just the remaining bytes; later runs read the stored
				// length instead.
				if (_preferences
						.getLong((purchased.getCode() + "_lenght"), 0) <= 0) {
					lenghtOfFile = conection.getContentLength();
					_preferences.edit()
							.putLong((purchased.getCode() + "_lenght"),
									lenghtOfFile).commit();
				} else {
					_preferences.getLong((purchased.getCode() + "_zip"), 0L);
					lenghtOfFile = _preferences.getLong(
							(purchased.getCode() + "_lenght"), 0);
				}

				// Progress starts at the saved offset so the percentage covers bytes written in
				// earlier runs.
				long total = _preferences.getLong(
						(purchased.getCode() + "_zip"), 0L);

				// check space
				if ((3 * total) > FunctionHelper.checkSDCardFree()) {
					// send notify
					Intent intent = new Intent();
					intent.setAction("com.norvetro.classbook.app");
					intent.putExtra("action",
							"not_enought_space");
					// Only a warning broadcast; the download continues regardless of free space.
					context.sendBroadcast(intent);
				}

				// A length of -1 means the server sent no length; rs stays false and mess stays
				// empty, so onPostExecute takes neither failure branch.
				if (conection.getContentLength() != -1) {
					Log.i("AsynctaskDownloadQuiz", "DOWNLOAD ZIP");
					// input stream to read file
					input = conection.getInputStream();

					File extStorage = new File("/sdcard/quizdata/");
					File file = new File(extStorage, purchased.getCode()
							+ ".zip");
					if (!extStorage.exists()) {
						extStorage.mkdirs();
					}
					// The file is opened in append mode below, so resumed bytes land after those
					// already saved.
					if (!file.exists()) {
						file.createNewFile();
					}

					// output stream to write file
					output = new FileOutputStream(file, true);

					byte data[] = new byte[1024 * 1024];
					long count;
					// The flags are checked after each read, so a chunk read just as a flag turns
					// false is neither written nor counted in the saved offset.
					while ((count = input.read(data)) != -1
							&& CacheValueManager.getInstance().hmDownloadCheck
									.get(purchased.getCode())
							&& CacheValueManager.getInstance().hmDownloadPause
									.get(purchased.getCode())) {

						total += count;
						// Saving the offset after every chunk lets a later run resume from here if
						// the task is stopped or the connection drops.
						_preferences.edit()
								.putLong((purchased.getCode() + "_zip"), total)
								.commit();

						// For example 512000 of 2048000 bytes gives 25 percent.
						int pnow = (int) ((total * 100f) / lenghtOfFile);

						Log.d("Zip", total + "/" + lenghtOfFile);

						Intent intent = new Intent();
						intent.setAction("com.norvetro.classbook.app");
						intent.putExtra("action",
								"put_notify");
						intent.putExtra("title", purchased.getTitle());
						intent.putExtra("category", purchased.getCategory());
						intent.putExtra("creator", purchased.getCreator());
						intent.putExtra("publisher", purchased.getPublisher());
						intent.putExtra("buy_time", purchased.getBuyTime());
						intent.putExtra("code", purchased.getCode());
						intent.putExtra("id", purchased.getId());
						intent.putExtra("type", purchased.getType());
						intent.putExtra("cover", purchased.getCover());
						intent.putExtra("lenght_of_file", (int) lenghtOfFile);
						intent.putExtra("total", (int) total);
						intent.putExtra("percent", pnow);
						context.sendBroadcast(intent);

						output.write(data, 0, (int) count);
					}

					// flushing output
					output.flush();

					// closing streams
					output.close();
					input.close();

					Log.v("FINISH", "ZIP");

					// The stored total reaching the stored length is the only completion test;
					// otherwise the flags decide why the loop ended.
					if (total >= lenghtOfFile) {
						
						//SUCCESS DOWNLOAD FROM WEB SERVICE
						
						Intent intent = new Intent();
						intent.setAction("com.norvetro.classbook.app");
						intent.putExtra("action",
								"extracting");
						intent.putExtra("id",
								purchased.getId());
						intent.putExtra("code",
								purchased.getCode());
						intent.putExtra(
								"title",
								purchased.getTitle());
						context.sendBroadcast(intent);

						// Marks the code as extracting; onPostExecute sets it back to false on
						// success.
						CacheValueManager.getInstance().hmExtracting.put(
								purchased.getCode(), true);

						// Unzips into the zip's own folder; a failure sets error_extract, but the
						// moving steps below still run and rs alone decides success.
						rs = FunctionHelper.unzip(file.getPath(),
								file.getParent(), purchased, context);
						if (!rs) {
							this.mess = "error_extract";
						}
						try {
                            //CUT .QZ TO EXERCISE FOLDER
                            Log.v(TAG, "Cut qz file");
                            // substring(4) drops the first four characters of the code, e.g.
                            // "Exer123" gives "123", used as the exercise folder name and .qz file
                            // name; the code needs at least four characters.
                            File qzExFolder = new File("/sdcard/quizdata/" + "exercise/"
                            		+ purchased.getCode().substring(4) + "/");
                            if (!qzExFolder.exists()) {
                            	qzExFolder.mkdirs();
                            }
                            
                            // The unzipped .qz is looked for inside a folder named by the full
                            // code.
                            File qzFile = new File("/sdcard/quizdata/" + purchased.getCode() + "/" 
                            		+ purchased.getCode().substring(4) + ".qz");
                            
                            if (qzFile.exists()) {
                            	File desQz = new File(qzExFolder, purchased.getCode().substring(4) + ".qz");
                            	FunctionHelper.cutFile(qzFile, desQz);
                            }
                            
							//CUT MEDIA FILE TO MEDIA FOLDER
                            Log.v(TAG, "Cut media file");
                            File mediaFile = new File("/sdcard/quizdata/" + "media/");
							if (!mediaFile.exists()) {
								mediaFile.mkdirs();
							}

							File sFolder = new File("/sdcard/quizdata/" + purchased.getCode() + "/media/");
							if (sFolder.exists()) {
								// Each media file is moved into the shared media folder, keeping
								// its name.
								File[] list = sFolder.listFiles();
								Log.v(TAG, "size list" + list.length);
								for (int i = 0; i < list.length; i++) {
									File desFile = new File(mediaFile, list[i].getName());
									FunctionHelper.cutFile(list[i], desFile);
								}
							}

							//DELETE FOLDER FOR TEMP
							Log.v(TAG, "delete folder file");
							// The per-code folder left by unzipping is removed once its files have
							// been moved out.
							FunctionHelper.deleteRecursive(new File("/sdcard/quizdata/" + purchased.getCode() +"/"));

						} catch (Exception e) {
							e.printStackTrace();
							// This sets stop_down but leaves rs as unzip returned it, so when
							// unzip succeeded the task still reports success and this message is
							// not read.
							this.mess = "stop_down";
						}

					} else {
                        //DOWNLOAD IS NOT FINISH
                        rs = false;
						// Reasons are checked in order: stop flag cleared gives stop_down, pause
						// flag cleared gives pause_down, and a stream that ended early with both
						// flags set gives no_internet.
						if (!CacheValueManager.getInstance().hmDownloadCheck
								.get(purchased.getCode())) {
							this.mess = "stop_down";
						} else if (!CacheValueManager.getInstance().hmDownloadPause
								.get(purchased.getCode())) {
							this.mess = "pause_down";
						} else {
							this.mess = "no_internet";
						}
					}
				} else {
                    //DOWNLOAD CALL ERROR
					rs = false;
				}

			} catch (Exception e) {
				// Any exception, including a failed connection, is reported as no_internet with rs
				// left false.
				Log.e("Error: ", e.getMessage() + "");
				this.mess = "no_internet";
			} finally {
				// The streams may already be closed on the normal path; closing again here covers
				// early exits.
				FunctionHelper.closeQuietly(output);
				FunctionHelper.closeQuietly(input);
				if (conection != null) conection.disconnect();
			}
			return rs;
		} else {
			this.mess = "stop_down";

			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Success runs only when extraction returned true.
		if (result) {
			CacheValueManager.getInstance().hmExtracting.put(
					purchased.getCode(), false);
			Log.i("DOWNLOAD",
					"COMPLETE: " + Integer.parseInt(purchased.getId()));
			//create new intent to notify download complete!
			Intent intent = new Intent();
			intent.setAction("com.norvetro.classbook.app");
			intent.putExtra("action", "download_complete");
			intent.putExtra("id", purchased.getId());
			intent.putExtra("code", purchased.getCode());
			intent.putExtra("title", purchased.getTitle());
			intent.putExtra("type", "exercise");
			intent.putExtra("version", purchased.getVersion());
			intent.putExtra("creator", purchased.getCreator());
			intent.putExtra("publisher", purchased.getPublisher());
			intent.putExtra("category", purchased.getCategory());
			intent.putExtra("description", purchased.getDescription());
			intent.putExtra("size", purchased.getProductSize());

			//send
			context.sendBroadcast(intent);

			Toast.makeText(context, "Tải " + purchased.getTitle() + " hoàn tất!", Toast.LENGTH_SHORT).show();
			try {
				// The finished task is assumed to be the head of the queue; the exception from an
				// empty queue is swallowed.
				CacheValueManager.getInstance().listPurchasedDownload.remove(0);
			} catch (Exception e) {
			}

			// With more queued items the next download starts; otherwise the saved queue data and
			// the downloading list are cleared.
			if (CacheValueManager.getInstance().listPurchasedDownload.size() > 0) {
				FunctionHelper.continueDownload(context, true);
			} else {
				// delete download data from shared preferences
				_preferences.edit().remove("DOWNLOAD_DATA").commit();
				CacheValueManager.getInstance().listPackageDownloading.clear();
			}

			// delete download data from shared preferences
			_preferences.edit()
					.putLong((purchased.getCode() + "_zip"), 0L).commit();
			// Zeroing offset and length makes a later download of the same code start from byte 0
			// and re-read the length.
			_preferences.edit()
					.putLong((purchased.getCode() + "_lenght"), 0L).commit();

			// update data to database
			ModelItem item = FunctionHelper
					.convertPurchasedToItem(purchased);
			Log.v("DOWNLOAD COMPLETE", "tiench complete: "
					+ purchased.getCode());
			item.setNewVersion(purchased.getVersion());
			// The database entry uses the item kept in hmDownloadItem for this code, which is then
			// removed.
			db.addNewItem(item,
					CacheValueManager.getInstance().hmDownloadItem.get((purchased.getCode())), context);
			CacheValueManager.getInstance().hmDownloadItem.remove((purchased.getCode()));

			Intent intentMain = new Intent();
			intentMain.setAction("com.norvetro.classbook.app");
			intentMain.putExtra("action",
					"reload_shelf");
			context.sendBroadcast(intentMain);

		} else {
			// pause_down matches neither branch, so a paused download keeps its offset and its
			// place in the queue for a later resume.
			if (mess.equals("stop_down") || mess.equals("error_extract")) {
				new File("/sdcard/Classbook/" + purchased.getCode() + "/"
						+ purchased.getCode() + "_temp.pdf").delete();
				new File("/sdcard/Classbook/" + purchased.getCode() + ".zip")
						.delete();

				// send intent for fail download
				Intent intent = new Intent();
				intent.setAction("com.norvetro.classbook.app");
				intent.putExtra("action",
						"download_fail");
				intent.putExtra("id",
						purchased.getId());
				intent.putExtra("code",
						purchased.getCode());
				intent.putExtra("title",
						purchased.getTitle());
				context.sendBroadcast(intent);

				try {
					CacheValueManager.getInstance().listPurchasedDownload
							.remove(0);
				} catch (Exception e) {
				}

				if (CacheValueManager.getInstance().listPurchasedDownload
						.size() > 0) {
					FunctionHelper.continueDownload(context, false);
				}

				// delete download data from shared preferences
				_preferences.edit()
						.putLong((purchased.getCode() + "_zip"), 0L).commit();
				_preferences
						.edit()
						.putLong((purchased.getCode() + "_lenght"), 0L)
						.commit();

				// remove from downloading status
				if (mess.equals("stop_down"))
					Toast.makeText(context, "Tải " + purchased.getTitle() + " dừng lại!", Toast.LENGTH_SHORT).show();
				else
					CacheValueManager.getInstance().hmExtracting
							.remove(purchased.getCode());

			} else if (mess.equals("no_internet")) {
				Intent intent = new Intent();
				intent.setAction("com.norvetro.classbook.app");
				intent.putExtra("action",
						"download_stop");
				intent.putExtra("id",
						purchased.getId());
				intent.putExtra("code",
						purchased.getCode());
				intent.putExtra("title",
						purchased.getTitle());
				context.sendBroadcast(intent);

				// On no_internet the offsets are kept; if a connection is back and items remain, a
				// login task refreshes the token and continues the queue.
				if (NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_NOT_CONNECTED) {
					if (CacheValueManager.getInstance().listPurchasedDownload
							.size() > 0) {
						// log in again, then continue the download list
						AsynctaskLoginDownload loginDown = new AsynctaskLoginDownload(
								context);
						loginDown
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
		}
	}
	
}
