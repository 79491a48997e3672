/*
 * Downloads a product preview as two resumable HTTP streams into /sdcard/Classbook: a document
 * saved under a "_temp" name and a zip that is then extracted. Progress and resume offsets live in
 * SharedPreferences under the product code plus "_pdf", "_zip" and "_lenght". Per-code flags in
 * CacheValueManager let other code stop or pause the copy loops between chunks. Every state change
 * is broadcast with action "com.norvetro.classbook.app". onPostExecute then either finalises the
 * file and adds the item to the database through the inner task, or cleans up and moves the
 * download queue on, depending on the reason code left in mess.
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
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelItem;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;
import com.norvetro.classbook.app.util.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

// xu ly tai preview
public class AsynctaskDownloadPreview extends AsyncTask<ModelItemPurchased, String, Boolean> implements CommonDefine {
	private static final String TAG = "AsynctaskDownloadPreview";
	private Context context;
	ModelItemPurchased purchased;
	ModelItem item;
	private String mToken;
	private SharedPreferences _preferences;
	private DatabaseHelper db;
	private Activity _activity;

	/**
	 * Reason code set by doInBackground and read by onPostExecute; if it is left empty, as when
	 * the zip length is unknown, onPostExecute sends no broadcast for the failure.
	 */
	private String mess = "";
	private String errZip = "";
	/**
	 * Default suffix for the downloaded document; doInBackground replaces it with ".epub" or
	 * ".html" for those product types, and onPostExecute reuses it to build the same paths.
	 */
	private String extension = ".pdf".trim();
	/**
	 * Highest percent already flagged with show_percent; it starts at 0 for each task instance, so
	 * a chunk that still rounds to 0% is sent with show_percent false.
	 */
	private int putPercent;
	private boolean avalableSpace = true;

	public AsynctaskDownloadPreview(Context context) {
		this.context = context;
		this.putPercent = 0;
		// The cast means the context must be an Activity, or the constructor throws
		// ClassCastException.
		_activity = (Activity) context;
		_preferences = _activity.getSharedPreferences(
				context.getString(R.string.app_name), context.MODE_PRIVATE);
		db = new DatabaseHelper(context);
		Log.v(TAG, "devlog start down: "+extension) ;
	}



	@Override
	protected Boolean doInBackground(ModelItemPurchased... params) {
		purchased = params[0];
		if (FunctionHelper.checkVietskillProduct(purchased.getCode())) {
			mToken = "YOUR_STATIC_TOKEN";// static token
		} else {
			mToken = _preferences.getString("token", "");
		}
		Log.v(TAG, "devlog token loaded") ;
		if (purchased.getType().equals("epub") || purchased.getType().equals("html")) {
			extension = "." + purchased.getType();
		}
		// Marks this code as downloading; onPostExecute removes the mark whatever the result.
		CacheValueManager.getInstance().hmDowning.put(purchased.getCode(),
				true);
		item = FunctionHelper.convertPurchasedToItem(purchased);

		// START
		Intent intent = new Intent();
		intent.setAction("com.norvetro.classbook.app");
		intent.putExtra("action", "download_start");
		intent.putExtra("code", purchased.getCode());
		// download_start is broadcast before the stop flag is checked, so a stopped item still
		// announces a start and then fails with stop_down.
		context.sendBroadcast(intent);

		boolean cover=purchased.downMedia;
				// DOWNLOAD PROCESS
				if (CacheValueManager.getInstance().hmDownloadCheck.get(
						purchased.getCode())) {
					InputStream inputZip = null;
					InputStream inputPdf = null;
					OutputStream outputZip = null;
					OutputStream outputPdf = null;
					HttpURLConnection httpURLPdf = null;
					HttpURLConnection httpURLZip = null;
					try {
						
						String urlPdf="http://app.library.example/cbs20/download_preview/product/"+ purchased.getCode();
						String urlZip="http://app.library.example/cbs20/download_preview/data/"+ purchased.getCode();
						
						Log.i(TAG, urlPdf);
						Log.i(TAG, urlZip);
						
						httpURLPdf = (HttpURLConnection) new URL(
								urlPdf).openConnection();
						// Range asks the server to resume from the offset saved by an earlier run,
						// which is 0 on a first run; the stream is opened in append mode below, so
						// the new bytes land after the partial file.
						httpURLPdf.setRequestProperty(
								"Range",
								"bytes=" + _preferences.getLong(purchased.getCode()+"_pdf", 0) + "-");
						httpURLPdf.setRequestMethod("POST");

						httpURLPdf.connect();
						

						httpURLZip = (HttpURLConnection) new URL(
								urlZip).openConnection();
						httpURLZip.setRequestProperty(
								"Range",
								"bytes=" + _preferences.getLong(purchased.getCode()+"_zip", 0) + "-");
						httpURLZip.setRequestMethod("POST");
							
						httpURLZip.connect();
						
						long total;
						long LENGHT=0;
						// The total length is cached on the first run because, with a Range
						// header, later responses report only the remaining bytes. For example,
						// zip 3,000,000 plus document 1,000,000 stores 4,000,000, and a resumed
						// run keeps percentages relative to that figure. A sum of -1 values from
						// unknown lengths is stored but recomputed next time, because the test is
						// <= 0.
						if(_preferences.getLong(purchased.getCode()+"_lenght", 0)<=0){
							LENGHT=(long) httpURLZip.getContentLength()+httpURLPdf.getContentLength();							
							_preferences.edit().putLong(purchased.getCode()+"_lenght", LENGHT).commit();
						}else{
							LENGHT=_preferences.getLong(purchased.getCode()+"_lenght", 0);
						}
						
						Log.v("LENGHT DOWN", "Zip:"+httpURLZip.getContentLength()+"/PDF:"+httpURLPdf.getContentLength());
						// Progress restarts from the two saved offsets, so percentages continue
						// from where the last run stopped.
						total = _preferences.getLong(
								purchased.getCode() + "_zip", 0)+_preferences.getLong(
										purchased.getCode() + "_pdf", 0);
						
						// Requires free space to exceed twice the combined length by at least
						// MIN_AVAILABLE_SPACE. Failing this does not abort at once; the copy loops
						// simply never run, and the shortfall is reported below as
						// not_available_space.
						if(FunctionHelper.checkSDCardFree()-2L*LENGHT<MIN_AVAILABLE_SPACE){
							avalableSpace =false;
						}
						
						inputZip = httpURLZip.getInputStream();
						
						File File_AppDir = new File("/sdcard/Classbook/");
						File File_LearnZip = new File(File_AppDir,
								purchased.getCode() + ".zip");

						if (!File_AppDir.exists()) {
							File_AppDir.mkdirs();
						}

						if (!File_LearnZip.exists()) {
							File_LearnZip.createNewFile();
						}

						// The true argument appends, which is what makes the Range resume line up
						// with the bytes already on disk.
						outputZip = new FileOutputStream(
								File_LearnZip, true);

						byte buffer[] = new byte[1024 * 1024];
						int byteCount = 0;

						// getContentLength returns -1 when the server gives no length; the
						// document stream is then skipped and only the zip is read.
						if (httpURLPdf.getContentLength() != -1) {

							inputPdf = httpURLPdf.getInputStream();
							File File_AppDir_Purchased = new File(
									"/sdcard/Classbook/" + purchased.getCode()
											+ "/");
							if (!File_AppDir_Purchased.exists())
								File_AppDir_Purchased.mkdirs();
							File File_Learn_Purchased = new File(
									File_AppDir_Purchased, purchased.getCode()
											+ "_temp" + extension);

							if (!File_Learn_Purchased.exists()) {
								File_Learn_Purchased.createNewFile();
							}

							outputPdf = new FileOutputStream(
									File_Learn_Purchased, true);
							buffer = new byte[1024 * 1024];
							// The stop flag, pause flag and space flag are read again before each
							// chunk, so changes made elsewhere take effect after at most one 1 MiB
							// chunk. A null flag would throw on unboxing and end up in the catch
							// below.
							while ((byteCount = inputPdf.read(buffer)) != -1
									&& CacheValueManager.getInstance().hmDownloadCheck
											.get(purchased.getCode())
									&& CacheValueManager.getInstance().hmDownloadPause
											.get(purchased.getCode())&&avalableSpace
											==true) {

								total += byteCount;
								// Integer percent of the cached length, for example total
								// 1,000,000 of LENGHT 4,000,000 gives 25. A LENGHT of 0 makes this
								// division throw, and the catch turns that into no_internet.
								int percent = (int) ((total * 100) / LENGHT);
								_preferences.edit()
										.putLong(purchased.getCode() + "_pdf",
												total).commit();
								intent = new Intent();
								intent.setAction("com.norvetro.classbook.app");
								intent.putExtra("action", "put_notify");
								intent.putExtra("title", purchased.getTitle());
								intent.putExtra("category",
										purchased.getCategory());
								intent.putExtra("creator",
										purchased.getCreator());
								intent.putExtra("publisher",
										purchased.getPublisher());
								intent.putExtra("buy_time",
										purchased.getBuyTime());
								intent.putExtra("code", purchased.getCode());
								intent.putExtra("id", purchased.getId());
								intent.putExtra("type", purchased.getType());
								intent.putExtra("cover", purchased.getCover());
								intent.putExtra("lenght_of_file", (int) LENGHT);
								intent.putExtra("total", (int) total);
								intent.putExtra("percent", percent);
								
								// show_percent is true only when the percent rises above the last
								// flagged value, so receivers get one true per percent step even
								// though a broadcast goes out for every chunk.
								if(percent>putPercent){
									putPercent=percent;
									intent.putExtra("show_percent", true);
								}else{
									intent.putExtra("show_percent", false);
								}
								
								context.sendBroadcast(intent);
								
								// The progress broadcast and saved offset are issued before the
								// chunk is written, so they run one chunk ahead of the file.
								outputPdf.write(buffer, 0, byteCount);
							}

							outputPdf.flush();
							outputPdf.close();
							inputPdf.close();

							Log.v("FINISH", "PDF");
						}

						if (httpURLZip.getContentLength() != -1) {
							// bytes of the zip already saved, total keeps counting both files
							long totalZip = _preferences.getLong(
									purchased.getCode() + "_zip", 0);
							// Reuses the 1 MiB buffer and adds to the same running total as the
							// document loop, so the percent spans both files.
							while ((byteCount = inputZip.read(buffer)) != -1
									&& CacheValueManager.getInstance().hmDownloadCheck
											.get(purchased.getCode())
									&& CacheValueManager.getInstance().hmDownloadPause
											.get(purchased.getCode())&&avalableSpace
											==true) {
								total += byteCount;
								totalZip += byteCount;
								int percent = (int) ((total * 100) / LENGHT);
								_preferences.edit()
										.putLong(purchased.getCode() + "_zip",
												totalZip).commit();

								intent = new Intent();
								intent.setAction("com.norvetro.classbook.app");
								intent.putExtra("action", "put_notify");
								intent.putExtra("title", purchased.getTitle());
								intent.putExtra("category",
										purchased.getCategory());
								intent.putExtra("creator",
										purchased.getCreator());
								intent.putExtra("publisher",
										purchased.getPublisher());
								intent.putExtra("buy_time",
										purchased.getBuyTime());
								intent.putExtra("code", purchased.getCode());
								intent.putExtra("id", purchased.getId());
								intent.putExtra("type", purchased.getType());
								intent.putExtra("cover", purchased.getCover());
								intent.putExtra("lenght_of_file", (int) LENGHT);
								intent.putExtra("total", (int) total);
								intent.putExtra("percent", percent);
								
								if(percent>putPercent){
									putPercent=percent;
									intent.putExtra("show_percent", true);
								}else{
									intent.putExtra("show_percent", false);
								}
								
								context.sendBroadcast(intent);

								outputZip.write(buffer, 0, byteCount);
							}
							// A short total means a loop ended early. The cause is chosen in
							// order: stop flag, then pause flag, then lack of space; otherwise the
							// stream ended or failed, which is treated as no_internet.
							if (total < LENGHT) {
								if (!CacheValueManager.getInstance().hmDownloadCheck
										.get(purchased.getCode())) {
									mess = "stop_down";
								} else if (!CacheValueManager
										.getInstance().hmDownloadPause
										.get(purchased.getCode())) {
									// only pause
									mess = "pause_down";
								}else if(avalableSpace==false){
									mess = "not_available_space";
								} else {
									mess = "no_internet";
								}
								return false;
							} else {
								intent = new Intent();
								intent.setAction("com.norvetro.classbook.app");
								intent.putExtra("action", "extracting");
								intent.putExtra("id", purchased.getId());
								intent.putExtra("code", purchased.getCode());
								intent.putExtra("title", purchased.getTitle());
								context.sendBroadcast(intent);
								// Marks extraction in progress for this code; onPostExecute clears
								// it on success and on error_extract.
								CacheValueManager
										.getInstance().hmExtracting.put(
												purchased.getCode(), true);
								// Extracts into the zip's own folder, /sdcard/Classbook/. On
								// failure the helper's static errZip text is copied so it survives
								// this task.
								if (!FunctionHelper.unzip(
										File_LearnZip.getPath(),
										File_LearnZip.getParent(), purchased,
										context)) {
									mess = "error_extract";
									errZip = FunctionHelper.errZip;
									return false;
								} else {
									return true;
								}
							}
						} else
							return false;

					} catch (Exception e) {
						e.printStackTrace();
						Log.e("Error: ", e.getMessage() + "");
						mess = "no_internet";
						return false;
					} finally {
						// Runs on every path; streams already closed in the document branch are
						// closed again through closeQuietly, and both connections are released.
						FunctionHelper.closeQuietly(outputPdf);
						FunctionHelper.closeQuietly(inputPdf);
						FunctionHelper.closeQuietly(outputZip);
						FunctionHelper.closeQuietly(inputZip);
						if (httpURLPdf != null) httpURLPdf.disconnect();
						if (httpURLZip != null) httpURLZip.disconnect();
					}
				} else {
					mess = "stop_down";
					return false;
				}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		try {
			CacheValueManager.getInstance().hmDowning.remove(purchased
					.getCode());
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (result == true) {
			CacheValueManager.getInstance().hmExtracting.put(purchased.getCode(),
					false);
			// The finished document moves from its _temp name to the final name, using the
			// extension chosen in doInBackground.
			File from =new File ("/sdcard/Classbook/" + purchased.getCode() + "/"+purchased.getCode() + "_temp"+extension);
			File to =new File("/sdcard/Classbook/" + purchased.getCode() + "/"+purchased.getCode()+extension);
			FunctionHelper.cutFile(from, to);
			Log.i("DOWNLOAD", "COMPLETE: " + Integer.parseInt(purchased.getId()));
			Intent intent = new Intent();
			intent.setAction("com.norvetro.classbook.app");
			intent.putExtra("action", "download_complete");
			intent.putExtra("preview", true);
			intent.putExtra("id", purchased.getId());
			intent.putExtra("code", purchased.getCode());
			intent.putExtra("title", purchased.getTitle());
			intent.putExtra("type", purchased.getType());
			intent.putExtra("version", purchased.getVersion());
			intent.putExtra("creator", purchased.getCreator());
			intent.putExtra("publisher", purchased.getPublisher());
			intent.putExtra("category", purchased.getCategory());
			intent.putExtra("description", purchased.getDescription());
			intent.putExtra("size", purchased.getProductSize());
			context.sendBroadcast(intent);
			
			//Xoa record ton tai DANG DOWN
			_preferences.edit().putLong(purchased.getCode() + "_zip", 0)
			.commit();
			// Resetting all three keys means a later download of this code starts from byte 0 and
			// measures a fresh length.
			_preferences.edit().putLong(purchased.getCode() + "_pdf", 0)
			.commit();
			_preferences.edit().putLong(purchased.getCode() + "_lenght", 0)
			.commit();
			Log.v("DOWNLOAD COMPLETE", "devlog complete: "+purchased.getCode()) ;

			item.setNewVersion(purchased.getVersion());
			
			// The class lookup and the database insert run in the inner task, which reads this
			// instance's purchased and item fields.
			new AsyncTaskGetClass().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			Log.v(TAG, "devlog mess: "+mess) ;
			// pause_down matches no branch, so a paused download keeps its partial files and saved
			// offsets and resumes through the Range headers on the next run.
			if (mess.equals("stop_down") || mess.equals("error_extract")||mess.equals("not_available_space")) {
				// kiem tra trong danh sach down load xem con phan tu khong
				// neu co la cho tai the
				// neu khong thi xoa trang thai dang down de down sau
				File deleteFile = new File("/sdcard/Classbook/"
						+ purchased.getCode() + "/" 
						+ purchased.getCode()+ "_temp"+extension);
				deleteFile.delete();
				File deleteZip = new File("/sdcard/Classbook/"
						+ purchased.getCode()+".zip");
				deleteZip.delete();
				
				Intent intent = new Intent();
				intent.setAction("com.norvetro.classbook.app");
				intent.putExtra("action", "download_fail");
				intent.putExtra("id", purchased.getId());
				intent.putExtra("code", purchased.getCode());
				intent.putExtra("title", purchased.getTitle());
				
				//delete record tai ve
				
				try {
					// Drops the head of the shared download queue; an empty list throws, and the
					// exception is caught and only printed.
					CacheValueManager
					.getInstance().listPurchasedDownload.remove(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				boolean vao = true;
				if (mess.equals("stop_down")) {
					Toast.makeText(context,
							"Tải " + purchased.getTitle() + " dừng lại!",
							Toast.LENGTH_SHORT).show();
					intent.putExtra("mess", "stop_down");
				} else if(mess.equals("not_available_space")){
					// Lack of space empties the whole queue and sets vao to false, so nothing
					// further is started; this broadcast carries no mess extra.
					CacheValueManager
					.getInstance().listPurchasedDownload = new ArrayList<ModelItemPurchased>();
					new DialogReport(context,
							"Bộ nhớ không đủ để tải về sản phẩm này",
							"Thông báo").show();
					vao=false;
				}else {

					CacheValueManager
							.getInstance().hmExtracting.remove(purchased
									.getCode());
					intent.putExtra("mess", "error_extract");
				}
				
				// After a stop or an extraction error, the next queued item starts if any remain.
				if (CacheValueManager
						.getInstance().listPurchasedDownload.size() > 0&&vao) {
					FunctionHelper.continueDownload(context, false);
				}
				context.sendBroadcast(intent);
				
				// Clearing the offsets matches the deleted partial files, so a retry downloads
				// from the start.
				_preferences.edit().putLong(purchased.getCode() + "_zip", 0)
				.commit();
				_preferences.edit().putLong(purchased.getCode() + "_pdf", 0)
				.commit();
				_preferences.edit().putLong(purchased.getCode() + "_lenght", 0)
				.commit();
			} else if (mess.equals("no_internet")) {
				Intent intent = new Intent();
				intent.setAction("com.norvetro.classbook.app");
				intent.putExtra("action", "download_stop");
				intent.putExtra("id", purchased.getId());
				intent.putExtra("code", purchased.getCode());
				intent.putExtra("title", purchased.getTitle());
				context.sendBroadcast(intent);

				if (NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_NOT_CONNECTED) {
					// loop check status
					if (CacheValueManager.getInstance().listPurchasedDownload
							.size() > 0) {
						// continue to download
						new AsynctaskLoginDownload(context).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
		}
	}

	/**
	 * Looks up the product's class for the downloaded preview and then stores the item. It shares
	 * purchased, item and db with the enclosing task, so it must start only after a successful
	 * download.
	 */
	class AsyncTaskGetClass extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			JSONParser parser = new JSONParser();
			try {
				// Fetches a JSON object by product id; a response without product_class, or any
				// parse or network error, returns false and leaves the item's class unchanged.
				String sub_url="http://app.library.example/cbs20/product/get_product_class.json/"+ purchased.getId();
				String jsontop = parser.getJSONFromUrl(sub_url,
						"get", null);
				Log.i(TAG, "devlog class: "+jsontop) ;
				JSONObject jObj = new JSONObject(jsontop);

				if (jObj.has("product_class")) {
					int product_class = jObj.getInt("product_class");
					item.setProduct_class(product_class);
				} else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;

			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			item.setPreview(1);
			// Saves the item together with the per-code entry from hmDownloadItem; that entry is
			// removed afterwards and a reload_shelf broadcast is sent.
			db.addNewItem(item,
					CacheValueManager.getInstance().hmDownloadItem.get(
							purchased.getCode()), context);
			CacheValueManager.getInstance().hmDownloadItem.remove(purchased
						.getCode());
			Intent intent = new Intent();
			intent.setAction("com.norvetro.classbook.app");
			intent.putExtra("action",
					"reload_shelf");
			context.sendBroadcast(intent);
		}

	}
}
