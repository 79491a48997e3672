/*
 * Downloads a purchased book in the background as two resumable HTTP streams, a main file and a
 * zip archive, then extracts the archive and hands the result to the shelf. doInBackground saves
 * byte offsets and the total length in shared preferences, so an interrupted run resumes with
 * Range requests. It stops reading as soon as the shared flags in CacheValueManager for the
 * product code turn false. Progress and state changes go out as broadcasts under the app's action
 * string. onPostExecute either finalises the file, removes the queue head and fetches the product
 * class before saving and continuing the queue, or cleans up according to the reason left in mess.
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
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Each instance downloads one product, passed as the first argument to execute.
 */
public class AsynctaskDownloadBook extends  AsyncTask<ModelItemPurchased, String, Boolean> implements CommonDefine{
	
	private static final String TAG = AsynctaskDownloadBook.class.getSimpleName();
	ModelItemPurchased purchased;
	/**
	 * Defaults to .pdf, and doInBackground switches it to .epub or .html for those types;
	 * onPostExecute uses it to rename the temp file to its final name.
	 */
	private String extension = ".pdf";
	private Context context;
	private Activity _activity;
	private String mToken;
	private SharedPreferences _preferences;
	/**
	 * Reason code for a false result: stop_down, pause_down, not_available_space, no_internet or
	 * error_extract. It stays empty when the zip length is unknown, and onPostExecute then takes
	 * neither failure branch.
	 */
	private String mess = "";
	ModelItem item;
	/**
	 * Copied from FunctionHelper.errZip when extraction fails.
	 */
	private String errZip = "";
	/**
	 * Cleared before the download when free space is too small; both read loops test it, so no
	 * bytes are read in that case.
	 */
	private boolean avalableSpace = true;
	/**
	 * Highest percentage sent with show_percent true, so receivers get that flag only for a new
	 * maximum.
	 */
	private int putPercent;
	
	/**
	 * The context must be an Activity, since it is cast to one to open the preferences. That
	 * preferences file, named by the app_name string, holds the login token, the resume offsets,
	 * the cached length and the queue snapshot.
	 */
	public AsynctaskDownloadBook(Context context)
	{
		this.context = context;
		this.putPercent = 0;
		_activity = (Activity) context;
		_preferences = _activity.getSharedPreferences(context.getString(R.string.app_name),
                Context.MODE_PRIVATE);
		db = new DatabaseHelper(context);
		Log.v(TAG , "tiench start down: " + extension);
	}

	/**
	 * Used by the nested task to store the finished item.
	 */
	private DatabaseHelper db;

	/**
	 * Returns true only after the byte count reaches the stored total length and the archive
	 * extracts. Every false return leaves a reason in mess, except the one for an unknown zip
	 * length.
	 */
	@Override
	protected Boolean doInBackground(ModelItemPurchased... params) {
		
		// Only the first argument is read.
		purchased = params[0];
				
		// Products flagged by the helper use a fixed token; others use the stored login token, or
		// an empty string when none is saved.
		if(FunctionHelper.checkVietskillProduct(purchased.getCode()))
		{
			mToken = "YOUR_VIETSKILL_TOKEN";
		}
		else
		{
			mToken = _preferences.getString("token", "");
		}
		
		if(purchased.getType().equals("epub") || purchased.getType().equals("html"))
		{
			extension = "." + purchased.getType();
		}
		
		// Marks the code as downloading; onPostExecute removes the mark whatever the result.
		CacheValueManager.getInstance().hmDowning.put(purchased.getCode(), true);
		
		item = FunctionHelper.convertPurchasedToItem(purchased);
		
		// Announces the start before any network work begins.
		Intent sendNotificationIntent = new Intent();  
	        sendNotificationIntent.setAction("com.norvetro.classbook.app");  
	        sendNotificationIntent.putExtra("action", "download_start"); 
	        sendNotificationIntent.putExtra("code", purchased.getCode());
	     context.sendBroadcast(sendNotificationIntent);
	     
	     // Without downMedia both URLs get the /classbookapp suffix; with it the plain URLs are
	     // used.
	     String fileURL = "";
			if(!purchased.downMedia){
				fileURL = "/classbookapp";
			}
			else
			{
				fileURL = "";
			}
	     // hmDownloadCheck is unboxed here, so the code needs an entry before the task runs. A
	     // false entry skips the download and reports stop_down.
	     if(CacheValueManager.getInstance().hmDownloadCheck.get(purchased.getCode()))
		{//Only download while the user has not stopped it
		HttpURLConnection connection = null;
		HttpURLConnection connection_unzip = null;
		InputStream is_unzip = null;
		OutputStream fos_unzip = null;
		InputStream is = null;
		OutputStream fos = null;
		try {
            // Code, device serial, app version and token are path segments, in the same layout the
            // data URL uses below.
            String url_book = "http://app.ebookstore.example/cbs20/download/product/" + 
            		  purchased.getCode() + "/" +
            		  FunctionHelper.getSerial() + "/" + 
            		  FunctionHelper.getAppVersion(context) + "/" + 
            		  mToken + fileURL;
            
            URL url = new URL(url_book);
            
            // Open Connection and get Stream length
            connection = (HttpURLConnection) url.openConnection();
            // Starts at the byte count already saved for the main file, so a resumed run appends
            // only the rest; a fresh download sends bytes=0-.
            connection.setRequestProperty("Range", "bytes="+_preferences.getLong(purchased.getCode() + "_pdf", 0)+"-");
            connection.setRequestMethod("POST");
            connection.connect();
           
            Log.d("ThinhNH", "getContentLength: "+connection.getContentLength());
            
            
            //Open Connection and get Stream Zip length
            String url_unzip = "http://app.ebookstore.example/cbs20/download/data/" + purchased.getCode() 
            		+ "/" + FunctionHelper.getSerial() + "/" + FunctionHelper.getAppVersion(context)
            		+ "/" + mToken + fileURL;
            URL url_zipbook = new URL(url_unzip);
            connection_unzip = (HttpURLConnection) url_zipbook
                    .openConnection();
            
            // Same resume rule for the archive, using the separately saved zip offset.
            connection_unzip.setRequestProperty("Range", "bytes="+_preferences.getLong(purchased.getCode() + "_zip", 0)+"-");
            connection_unzip.setRequestMethod("POST");
            connection_unzip.connect();
            
            //Lenght of file to download
            final long lenghtOfFile;
            // A length cached by an earlier attempt wins, because once the Range offsets are
            // nonzero the content lengths cover only the remaining bytes. The sum is cached only
            // when both responses are below 300. Example: a first run reporting 30 MB and 20 MB
            // stores 50 MB, which a resumed run then reuses.
            if(_preferences.getLong(purchased.getCode() + "_lenght", 0) > 0){
            	lenghtOfFile = _preferences.getLong(purchased.getCode() + "_lenght", 0);
            }else{
            	lenghtOfFile = (long) connection_unzip.getContentLength() + connection.getContentLength();
            	if (connection.getResponseCode() < 300 && connection_unzip.getResponseCode() < 300)
            		_preferences.edit().putLong(purchased.getCode() + "_lenght", lenghtOfFile).commit();
            }
            Log.v("LENGHT DOWN", "Zip:" + connection_unzip.getContentLength() + "/PDF:" + connection.getContentLength());
            
            //Bytes already downloaded
            long total = _preferences.getLong(purchased.getCode() + "_zip", 0) + _preferences.getLong(purchased.getCode() + "_pdf", 0);
            long av_space = FunctionHelper.checkSDCardFree();
            
            // Needs room for twice the total length above MIN_AVAILABLE_SPACE; 50 MB needs 100 MB
            // plus that margin. Otherwise the read loops never run, and unless the stop or pause
            // flag is already off the run ends with not_available_space.
            if(av_space - 2*lenghtOfFile < MIN_AVAILABLE_SPACE) avalableSpace = false;

            //Download
			is_unzip = connection_unzip.getInputStream();
			int nRead;
			int percent = 0;
            
            // The archive sits at the top of this folder, and the main file sits in a subfolder
            // named by the code.
            File SDCardRoot = new File("/sdcard/Classbook/");
            File fileUnzip = new File(SDCardRoot, purchased.getCode() + ".zip");
            if (!SDCardRoot.exists())
                SDCardRoot.mkdirs();
            
            if (!fileUnzip.exists()) 
                fileUnzip.createNewFile();
            // Append mode keeps bytes from earlier attempts, matching the Range offset sent for
            // the zip.
            fos_unzip = new FileOutputStream(fileUnzip, true);
            byte data_unzip[] = new byte[1024 * 1024];
			
            // The main file is fetched only when its length is known; otherwise this phase is
            // skipped.
            if (connection.getContentLength() != -1) {
				//create temp file
	            is = connection.getInputStream();
	            File SDCardTemp = new File("/sdcard/Classbook/" + purchased.getCode() + "/"); 
	            if (!SDCardTemp.exists())
	                SDCardTemp.mkdirs();
	            
	            File fileTemp = new File(SDCardTemp, purchased.getCode() + "_temp" + extension);

	            if (!fileTemp.exists()) 
	            	fileTemp.createNewFile();
	            long totalTemp = _preferences.getLong(purchased.getCode() + "_pdf", 0);	
	            // Appends for the same reason as the zip file.
	            fos = new FileOutputStream(fileTemp, true);
	            byte data[] = new byte[1024 * 1024];
	            int i = 0;
	            // Up to three attempts with 300 ms pauses, but only for failures before the first
	            // chunk is written. A written chunk sets i to 3, so a later IOException raises it
	            // to 4 and ends the loop; a normal end of the inner loop breaks out at once.
	            while (i < 3) {
	                try {
	                	
	                    int count;
	                	
	                    // Reads until end of stream or until the stop flag, pause flag or space
	                    // flag turns false. These map entries are unboxed, so they must exist for
	                    // the code.
	                    while (CacheValueManager.getInstance().hmDownloadCheck.get(purchased.getCode()) && 
	                    		CacheValueManager.getInstance().hmDownloadPause.get(purchased.getCode()) && avalableSpace) {
	                
	                        count = is.read(data);
	                        if (count == -1) {
	                       	 //Download completed
	                            break;
	                        }
	                        Log.d("ThinhNH", "count: " + count);
	                        // Both the per-file offset and the overall count grow. The offset is
	                        // committed on each chunk so a later run can resume from it.
	                        totalTemp += count;
	                        total += count;
	                        // Example: 26 MB done of 50 MB gives 52. The product is computed in
	                        // long.
	                        percent = (int) (100 * total / lenghtOfFile);
	                        _preferences.edit().putLong(purchased.getCode() + "_pdf", totalTemp).commit();
	                        
	                        // downloadProgress holds the last percentage broadcast, so at most one
	                        // progress broadcast goes out per new whole percent.
	                        if(percent > downloadProgress)
	                        {
		                        Log.d("ThinhNH", "downloadProgress: "+downloadProgress);
		                        downloadProgress = percent;
		                        percent = (int) (100 * total / lenghtOfFile);
		                        Intent sendNotificationIntent2 = new Intent();  
		                        sendNotificationIntent2.setAction("com.norvetro.classbook.app");  
								sendNotificationIntent2.putExtra("action", "put_notify");  
								sendNotificationIntent2.putExtra("title", purchased.getTitle());
								sendNotificationIntent2.putExtra("category", purchased.getCategory());
								sendNotificationIntent2.putExtra("creator", purchased.getCreator());
								sendNotificationIntent2.putExtra("publisher", purchased.getPublisher());
								sendNotificationIntent2.putExtra("buy_time", purchased.getBuyTime());
								sendNotificationIntent2.putExtra("code", purchased.getCode());
								sendNotificationIntent2.putExtra("id", purchased.getId());
								sendNotificationIntent2.putExtra("type", purchased.getType());
								sendNotificationIntent2.putExtra("cover", purchased.getCover());
								sendNotificationIntent2.putExtra("lenght_of_file", (int) lenghtOfFile);
								sendNotificationIntent2.putExtra("total", (int) total);
								sendNotificationIntent2.putExtra("percent", percent);
								// show_percent is true only for a value above every earlier
								// flagged one.
								if(percent > putPercent)
								{
									putPercent = percent;
									sendNotificationIntent2.putExtra("show_percent", true);
								}
								else
									sendNotificationIntent2.putExtra("show_percent", false);
								
						        context.sendBroadcast(sendNotificationIntent2);
	                        }

	                        fos.write(data, 0, count);
	                        i = 3;
	                        
	                    }
	
	                    break;
	                } catch (IOException e) {
	                    e.printStackTrace();
	                    i++;
	                    // wait for some time
	                    Thread.sleep(300);
	                    Log.d("ThinhNH", "retry: " + i);
	                }
	            }
	            
	            Log.v("FINISH" , "PDF");
	            // Closes the main file before the zip phase starts.
	            fos.flush();
	            fos.close();
	            is.close();
            } 
          
            

			int unzip_percent = 0;
			
            // An unknown zip length ends the run with false and mess still empty.
            if (connection_unzip.getContentLength() != -1) {
				
				// Resumes counting from the saved zip offset.
				long totalZip = _preferences.getLong(purchased.getCode() + "_zip", 0);

				int i = 0;
				// Same retry rule as the main file phase: retries happen only before the first zip
				// chunk is written.
				while (i < 3) {
	                try {
						while (CacheValueManager.getInstance().hmDownloadCheck.get(purchased.getCode()) && 
								CacheValueManager.getInstance().hmDownloadPause.get(purchased.getCode()) && avalableSpace) {
							
			                nRead = is_unzip.read(data_unzip);
							if (nRead != -1) {

								total += nRead;						
								totalZip += nRead;									
					           	// Committed per chunk so an interrupted run can resume from this
					           	// offset.
					           	_preferences.edit().putLong(purchased.getCode() + "_zip", totalZip).commit();
					            unzip_percent = (int) (100 * total / lenghtOfFile);
								
					            // Shares downloadProgress with the main phase, so the percentage
					            // keeps rising across both files.
					            if(unzip_percent > downloadProgress)
						        {
					            	Log.d("ThinhNH", "downloadProgress: "+downloadProgress);
					            	downloadProgress = unzip_percent;
					            	unzip_percent = (int) (100 * total / lenghtOfFile);
				                    Intent sendNotificationIntent3 = new Intent();  
				                    sendNotificationIntent3.setAction("com.norvetro.classbook.app");  
				                    sendNotificationIntent3.putExtra("action", "put_notify");  
				                    sendNotificationIntent3.putExtra("title", purchased.getTitle());
				                    sendNotificationIntent3.putExtra("category", purchased.getCategory());
				                    sendNotificationIntent3.putExtra("creator", purchased.getCreator());
				                    sendNotificationIntent3.putExtra("publisher", purchased.getPublisher());
				                    sendNotificationIntent3.putExtra("buy_time", purchased.getBuyTime());
				                    sendNotificationIntent3.putExtra("code", purchased.getCode());
				                    sendNotificationIntent3.putExtra("id", purchased.getId());
				                    sendNotificationIntent3.putExtra("type", purchased.getType());
				                    sendNotificationIntent3.putExtra("cover", purchased.getCover());
				                    sendNotificationIntent3.putExtra("lenght_of_file", (int) lenghtOfFile);
				                    sendNotificationIntent3.putExtra("total", (int) total);
									sendNotificationIntent3.putExtra("percent", unzip_percent);
									if(unzip_percent > putPercent)
									{
										putPercent = unzip_percent;
										sendNotificationIntent3.putExtra("show_percent", true);
									}
									else
										sendNotificationIntent3.putExtra("show_percent", false);
									
							        context.sendBroadcast(sendNotificationIntent3);         
						        }
					            
								fos_unzip.write(data_unzip, 0, nRead);
				                i = 3;
								
							}
							else
							{
								// End of stream ends the read loop.
								break;
							}
							
						}
						
						break;
	                } catch (IOException e) {
	                    e.printStackTrace();
	                    i++;
	                    // wait for some time
	                    Thread.sleep(300);
	                    Log.d("ThinhNH", "retryMedia: " + i);
					}
				}
			}
            else
            {
            	return false;
            }
            
            
            // A short total means a loop stopped early. The reason is chosen in this order: stop
            // flag, pause flag, space; otherwise a stream that ended or failed early counts as
            // no_internet.
            if (total < lenghtOfFile) {
            	if (!CacheValueManager.getInstance().hmDownloadCheck.get(purchased.getCode())) {
                	mess = "stop_down";
                } else if(!CacheValueManager.getInstance().hmDownloadPause.get(purchased.getCode()))
	            	mess = "pause_down";
                else if(!avalableSpace)
                	mess = "not_available_space";
                else
                	mess = "no_internet";
                
            	return false;
			}
            
            // Announces extraction before unzipping, and hmExtracting marks the code while it
            // runs.
            Intent sendNotificationIntent2 = new Intent();
			sendNotificationIntent2.setAction("com.norvetro.classbook.app");
			sendNotificationIntent2.putExtra("action", "extracting");
			sendNotificationIntent2.putExtra("id", purchased.getId());
			sendNotificationIntent2.putExtra("code", purchased.getCode());
			sendNotificationIntent2.putExtra("title", purchased.getTitle());
	        context.sendBroadcast(sendNotificationIntent2);
	        
	        CacheValueManager.getInstance().hmExtracting.put(purchased.getCode(), true);
            // Extracts into the archive's own folder; on failure the helper's error text is kept
            // in errZip.
            if(FunctionHelper.unzip(fileUnzip.getPath(), fileUnzip.getParent(),
					purchased, context))
			{
				return true;
			}
			else
			{
				mess = "error_extract";
				errZip = FunctionHelper.errZip;
				return false;
			}
    
        } catch (Exception e) {
            // Any other exception, including an interrupted sleep, is reported as no_internet,
            // which keeps the saved offsets for a later resume.
            e.printStackTrace();
            Log.e("Error: ", e.getMessage() + "");
            mess = "no_internet";
        } finally {
            // Runs on every return path, so streams and connections are released after a failure
            // too.
            FunctionHelper.closeQuietly(fos);
            FunctionHelper.closeQuietly(is);
            FunctionHelper.closeQuietly(fos_unzip);
            FunctionHelper.closeQuietly(is_unzip);
            if (connection != null) connection.disconnect();
            if (connection_unzip != null) connection_unzip.disconnect();
        }
		}
		else
		{
			mess = "stop_down";
			return false;
		}
		// Reached only after the catch block.
		return false;
	}
	
	/**
	 * Fetches the product class for the finished item. Its onPostExecute saves the item and
	 * advances the queue whether or not the fetch succeeded, so the next download starts only
	 * after this request ends.
	 */
	class AsyncTaskGetClass extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... arg0) {
			
			JSONParser jsonParser = new JSONParser();
		    
		    String strUrl = "http://app.ebookstore.example/cbs20/product/get_product_class.json/" + purchased.getId();
		    
		    JSONObject json;
		    try {
		    	String jsonStr = jsonParser.getJSONFromUrl(strUrl, "get", null);
		    	Log.i(TAG, "tiench class: " + jsonStr);
		        json = new JSONObject(jsonStr);
		        // A reply without product_class leaves the item unchanged and returns false.
		        if(json.has("product_class"))
		        {
		        	item.setProduct_class(json.getInt("product_class"));
		        	return true;
		        }
		        
		    } catch (Exception e1) {
		        e1.printStackTrace();
		    }
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// Stores the item with the entry cached in hmDownloadItem for this code, then drops
			// that entry.
			db.addNewItem(item, CacheValueManager.getInstance().hmDownloadItem.get(purchased.getCode()),context);
			
			CacheValueManager.getInstance().hmDownloadItem.remove(purchased.getCode());
			
			Intent sendNotificationIntent = new Intent();
			sendNotificationIntent.setAction("com.norvetro.classbook.app");
			sendNotificationIntent.putExtra("action", "reload_shelf");
			context.sendBroadcast(sendNotificationIntent);
			SharedPreferences pre = context.getSharedPreferences(context.getString(R.string.app_name),
	                Context.MODE_PRIVATE);
	        Gson gson = new Gson();
	        // Saves the remaining queue as JSON under DOWNLOAD_DATA; the finished item was already
	        // removed from it by the outer onPostExecute.
	        pre.edit().putString("DOWNLOAD_DATA", gson.toJson(CacheValueManager.getInstance().listPurchasedDownload)).commit();
			// Starts the next queued download, or clears the package list when the queue is empty.
			if(CacheValueManager.getInstance().listPurchasedDownload.size() > 0)
			{
				FunctionHelper.continueDownload(context , true);
			}
			else
			{
				CacheValueManager.getInstance().listPackageDownloading.clear();
			}
		
		}
		
	}
	
	/**
	 * Runs on the UI thread: the success branch finalises files and chains the class fetch, and
	 * the failure branch acts on mess.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		try{
			CacheValueManager.getInstance().hmDowning.remove(purchased.getCode());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if(result)
		{
			// Extraction is over, so the flag is set to false; then the temp file gets its final
			// name, using the extension chosen in doInBackground.
			CacheValueManager.getInstance().hmExtracting.put(purchased.getCode(), false);
			//cut product code_temp
			FunctionHelper.cutFile(new File("/sdcard/Classbook/" + purchased.getCode() +"/" + purchased.getCode() +  "_temp" + extension), 
					new File("/sdcard/Classbook/" + purchased.getCode() +"/" + purchased.getCode() + extension));
			
			Log.i("DOWNLOAD", "COMPLETE: " + Integer.parseInt(purchased.getId()));
			
			//remove product from cart
			FunctionHelper.removeProductFromCart(purchased.getCode());
			
			// Tells receivers the cart changed after the product was removed from it.
			Intent sendNotificationIntent = new Intent();
			sendNotificationIntent.setAction("com.norvetro.classbook.app");
			sendNotificationIntent.putExtra("action", "action_cart");
	        context.sendBroadcast(sendNotificationIntent);
			//Download complete
			Intent sendNotificationIntent2 = new Intent();
			sendNotificationIntent2.setAction("com.norvetro.classbook.app");
			sendNotificationIntent2.putExtra("action", "download_complete");
			sendNotificationIntent2.putExtra("id", purchased.getId());
			sendNotificationIntent2.putExtra("code", purchased.getCode());
			sendNotificationIntent2.putExtra("title", purchased.getTitle());
			sendNotificationIntent2.putExtra("type", purchased.getType());
			sendNotificationIntent2.putExtra("version", purchased.getVersion());
			sendNotificationIntent2.putExtra("creator", purchased.getCreator());
			sendNotificationIntent2.putExtra("publisher", purchased.getPublisher());
			sendNotificationIntent2.putExtra("category", purchased.getCategory());
			sendNotificationIntent2.putExtra("description", purchased.getDescription());
			sendNotificationIntent2.putExtra("size", purchased.getProductSize());
	        context.sendBroadcast(sendNotificationIntent2); 
	    
	        Toast.makeText(context, "Tải " + purchased.getTitle() + " hoàn tất!", Toast.LENGTH_SHORT).show();
			try{
				// The finished product is taken to be the queue head, so index 0 is removed; an
				// empty list throws and is only logged.
				CacheValueManager.getInstance().listPurchasedDownload.remove(0);
				CacheValueManager.getInstance().hmItemCover.remove(purchased.getCode());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		
			//reset cached download offsets and length
			_preferences.edit().putLong(purchased.getCode() + "_zip", 0).commit();
			_preferences.edit().putLong(purchased.getCode() + "_pdf", 0).commit();
			_preferences.edit().putLong(purchased.getCode() + "_lenght", 0).commit();
			
			//update new version info
			item.setNewVersion(purchased.getVersion());
			
			//update product_class
			AsyncTaskGetClass taskGetClass = new AsyncTaskGetClass();
			// Runs on the thread pool; the database save and the start of the next download happen
			// in its onPostExecute.
			taskGetClass.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			//download fail
			Log.v(TAG , "tiench mess: " + mess);
			// Failures that cannot resume discard the partial files and offsets. pause_down and an
			// empty mess match neither branch, which keeps the offsets for a later run.
			if(mess.equals("stop_down") || mess.equals("error_extract") || mess.equals("not_available_space"))
			{
				//delete file download
				File fileTemp = new File("/sdcard/Classbook/"  + purchased.getCode() +"/" + purchased.getCode() + "_temp.pdf");
				fileTemp.delete();
				File fileUnzip = new File("/sdcard/Classbook/"  + purchased.getCode() + ".zip");
				fileUnzip.delete();
				
				Intent sendNotificationIntent = new Intent();
				sendNotificationIntent.setAction("com.norvetro.classbook.app");
				sendNotificationIntent.putExtra("action", "download_fail");
				sendNotificationIntent.putExtra("id", purchased.getId());
				sendNotificationIntent.putExtra("code", purchased.getCode());
				sendNotificationIntent.putExtra("title", purchased.getTitle());
				
				// Cleared only for lack of space, to keep the queue from continuing.
				boolean isContinue = true;
				
				try{
					// The failed product leaves the queue head here.
					CacheValueManager.getInstance().listPurchasedDownload.remove(0);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
				if(mess.equals("stop_down"))
				{
					Toast.makeText(context, "Tải " + purchased.getTitle() + " dừng lại!", Toast.LENGTH_SHORT).show();
					sendNotificationIntent.putExtra("mess", "stop_down");
				}
				else if(mess.equals("not_available_space"))
				{
					// Lack of space empties the whole queue, so no further download starts, and
					// shows a dialog instead of a toast.
					isContinue = false;
					
					CacheValueManager.getInstance().listPurchasedDownload = new ArrayList<ModelItemPurchased>();
					
					DialogReport dialogReport = new DialogReport(context, "Bộ nhớ không đủ để tải về sản phẩm này", "Thông báo");
					dialogReport.show();
				}
				else
				{
					// Only error_extract reaches this branch.
					CacheValueManager.getInstance().hmExtracting.remove(purchased.getCode());
					sendNotificationIntent.putExtra("mess", "error_extract");
				}
				
				// Continues with the next queued item, or drops the saved queue snapshot when
				// nothing remains or space ran out.
				if((CacheValueManager.getInstance().listPurchasedDownload.size() > 0) && isContinue)
				{					
					FunctionHelper.continueDownload(context , false);
				}
				else
					_preferences.edit().remove("DOWNLOAD_DATA").commit();
		        context.sendBroadcast(sendNotificationIntent); 
		        
		        // Resetting the offsets and length makes a later attempt start from byte zero,
		        // matching the deleted files.
		        _preferences.edit().putLong(purchased.getCode() + "_zip", 0).commit();
				_preferences.edit().putLong(purchased.getCode() + "_pdf", 0).commit();
				_preferences.edit().putLong(purchased.getCode() + "_lenght", 0).commit();
					
			}
			else if(mess.equals("no_internet"))
			{
				
				// The offsets are kept so a retry resumes with Range requests, and the product
				// stays at the queue head.
				Intent sendNotificationIntent = new Intent();
				sendNotificationIntent.setAction("com.norvetro.classbook.app");
				sendNotificationIntent.putExtra("action", "download_stop");
				sendNotificationIntent.putExtra("id", purchased.getId());
				sendNotificationIntent.putExtra("code", purchased.getCode());
				sendNotificationIntent.putExtra("title", purchased.getTitle());
		        context.sendBroadcast(sendNotificationIntent); 
		        
		        // Restarts through the login download task, but only when a network is present and
		        // items remain queued.
		        if(!(NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_NOT_CONNECTED) && CacheValueManager.getInstance().listPurchasedDownload.size() > 0)
				{
					AsynctaskLoginDownload taskLoginDownload = new AsynctaskLoginDownload(context);
					taskLoginDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	}

	/**
	 * Last percentage broadcast, starting at 0 for each task; a resumed run broadcasts on its
	 * first chunk because total already includes the saved bytes.
	 */
	private int downloadProgress;



}
