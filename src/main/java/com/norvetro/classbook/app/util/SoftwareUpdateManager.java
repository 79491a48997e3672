/*
 * Downloads application packages and a zip data package on background AsyncTasks, then either
 * starts the system installer or extracts the zip into a folder. One path takes an application
 * code, looks up its link in the server's XML list, saves the file under /sdcard/Classbook/tmp and
 * opens it with an install intent. The other path downloads the zip with an HTTP Range header so
 * an interrupted download can resume, extracts it, and then chains into the first path with a
 * fixed code. Every task shares the single progress dialog and the IS_CANCEL flag, which each
 * onPreExecute resets. Background steps report progress as strings, which each task's
 * onProgressUpdate parses.
 */
package com.norvetro.classbook.app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.artifex.util.Log;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.component.DialogReport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Downloads applications and data packages and installs or extracts them.
 * 
 * @see #downloadAndInstall(String)
 */
public class SoftwareUpdateManager {
	/**
	 * Log tag used by most of the log calls in this class.
	 */
	public static final String TAG = "SoftwareUpdateManager";
	/**
	 * Appended to every error message returned by the zip task's doInBackground, so onPostExecute
	 * can tell error text from a file name; it is stripped before the text is shown.
	 */
	private final String CB_ERROR = "CB_ERROR";
	private Long dictLenght;
	/**
	 * Bytes of the zip already written to the temporary file; sent as the start of the Range
	 * header and added to as chunks arrive. It is reset to zero only on cancel, failed extraction
	 * or an exception.
	 */
	private Long dictDownloaded = Long.valueOf(0);

	/**
	 * Set by the dialog's Cancel button and read by every copy loop in the tasks. Each task's
	 * onPreExecute sets it back to false, so a cancel only affects the task running at the time.
	 */
	private boolean IS_CANCEL = false;
	/**
	 * One dialog is shared by all tasks of this manager; each task shows it if it is hidden and
	 * dismisses it when done.
	 */
	ProgressDialog pDialog;

	private Context mContext;

	/**
	 * The context supplies resources and startActivity; several tasks also cast it to Activity, so
	 * those tasks need an Activity here.
	 */
	public SoftwareUpdateManager(Context context) {

		mContext = context;

		pDialog = new ProgressDialog(mContext);

		pDialog.setMessage(mContext.getResources().getString(R.string.connecting_to_server));
		pDialog.setIndeterminate(false);
		// Max of 100 because every task publishes a percentage.
		pDialog.setMax(100);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setCancelable(true);
		// The button only raises IS_CANCEL and does not stop the task; the running loop sees the
		// flag after its next read, stops, and then cleans up its own files.
		pDialog.setButton(DialogInterface.BUTTON_NEUTRAL, mContext.getResources().getString(R.string.cancel),
		        new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        IS_CANCEL = true;
			        }
		        });
		pDialog.setCanceledOnTouchOutside(false);

		// remove progress number
		pDialog.setProgressNumberFormat(null);
	}

	public void init() {

	}

	/**
	 * Checks that a zip entry name has no ".." segment, so that it stays
	 * inside the folder it is extracted to.
	 */
	private static String checkEntryName(String name) throws IOException {
		// Splits on both slash and backslash, so "data/../x" and "data\..\x" both give a ".." part
		// and throw; a part such as "..a" is not equal to ".." and passes.
		for (String part : name.split("[/\\\\]")) {
			if ("..".equals(part)) {
				throw new IOException("Invalid zip entry: " + name);
			}
		}
		return name;
	}

	/**
	 * Run under background mode Download file and install
	 * 
	 * @param app_code - Application code for link
	 * @throws Exception
	 */
	public void downloadAndInstall(String app_code) throws Exception {
		// Returns as soon as the task is queued; the outcome shows later as an install screen or a
		// Toast.
		new DownloadAndInstallAppFromURL().execute(app_code);
	}

	@SuppressLint("SdCardPath")
	public void downloadAndExtractMsPdict() throws Exception {
		new DownloadZipFileFromURLAndExtractTo().execute("http://app.bookstore.example/static/mspdict/mspdict.zip", // tai ve tep dinh dang mspdict
		        "/sdcard");
	}

	/**
	 * Gets the applications available for download from the server. Each
	 * "item" element of the response holds a "code" and a "link".
	 * 
	 * @param app_code - Application code, or null for all applications
	 * @return map of application code to download link
	 * @throws Exception
	 */
	public static Hashtable<String, String> getDownloadableAppFromServer(String app_code) throws UnknownHostException,
	        Exception {
		// A null code leaves the last path segment empty, which requests the list for all
		// applications.
		String uri = "http://app.bookstore.example/cbs/products/other_download_link.xml/" + (app_code == null ? "" : app_code);
		try {
			Hashtable<String, String> result = new Hashtable<String, String>();
			String content = XMLUtil.getContent(uri);
			Document doc = XMLUtil.loadXMLFromString(content);

			NodeList nList = doc.getElementsByTagName("item");

			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;
					// A later item with the same code replaces the earlier one. Hashtable.put
					// throws NullPointerException on a null key or value, which the generic catch
					// below logs and rethrows.
					result.put(XMLUtil.getTagValue("code", eElement), XMLUtil.getTagValue("link", eElement));
				}
			}

			return result;

		} catch (UnknownHostException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Download and install the interactive application package
	 */
	public void downloadAndInstallInteractive() {

		// The thread pool executor lets this task run alongside other AsyncTasks instead of
		// queuing behind them; the arguments are a package name and the APK URL.
		new AsyncTaskDownloadAPK().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "com.norvetro.interactive",
		        "http://app.bookstore.example/static/interactive.apk");
	}

	/**
	 * Downloads one APK to a fixed file name in the temporary folder and opens the installer on
	 * it.
	 */
	private class AsyncTaskDownloadAPK extends AsyncTask<String, String, String> {
		String pakage;
		String url;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cleared before the dialog shows, so a cancel from an earlier task does not stop this
			// one.
			IS_CANCEL = false;
			if (!pDialog.isShowing()) {
				pDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {

			pakage = params[0];
			url = params[1];
			InputStream input = null;
			OutputStream output = null;
			try {
				File tmp = new File("/sdcard/Classbook/tmp");

				if (!tmp.exists()) tmp.mkdirs();

				// This local URL hides the url field; this.url is the string passed in as the
				// second parameter.
				URL url = new URL(this.url);
				URLConnection conexion = url.openConnection();

				conexion.connect();
				// this will be useful so that you can show a tipical 0-100%
				// progress bar
				int lenghtOfFile = conexion.getContentLength();
				// The data is read through a second stream from url.openStream; the first
				// connection is used only for the content length.
				input = new BufferedInputStream(url.openStream(), 8192);

				output = new FileOutputStream("/sdcard/Classbook/tmp/" + "com.norvetro.interactive.apk");

				byte data[] = new byte[1024];

				long total = 0;
				int count = 0;
				// The cancel check comes after the read, so after a cancel one more chunk may be
				// read but it is not written.
				while ((count = input.read(data)) != -1 && IS_CANCEL == false) {
					total += count;
					// publishing the progress....
					publishProgress("com.norvetro.interactive.apk" + "-" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

				// On cancel the whole temporary folder is deleted and null is returned, so
				// onPostExecute shows the failure dialog.
				if (IS_CANCEL) {
					FileUtils.deleteDirectory(new File("/sdcard/Classbook//tmp"));
					return null;
				} else {
					return "com.norvetro.interactive.apk";
				}

			} catch (UnknownHostException e) {
				// The error text is returned as the result; onPostExecute finds no file by that
				// name and treats it as a failure.
				return mContext.getResources().getString(R.string.unknow_host);
			} catch (Exception e) {
				Log.e(TAG, "dev1 " + e.getMessage());
				FileUtils.deleteDirectory(new File("/sdcard/Classbook//tmp"));
				return mContext.getResources().getString(R.string.error_in_download);
			} finally {
				FunctionHelper.closeQuietly(output);
				FunctionHelper.closeQuietly(input);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			// On failure the result is an error message, not a downloaded file.
			if (result != null && new File("/sdcard/Classbook/tmp/" + result).isFile()) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File("/sdcard/Classbook/tmp/" + result)), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				// Clears the shared cache flag only after the installer has been started.
				CacheValueManager.getInstance().newInteractive = false;
			} else {
				DialogReport showDialog = new DialogReport(mContext, "Tải dữ liệu thất bại", "Thông báo");
				showDialog.show();
			}
		}

	}

	/**
	 * Background Async Task to download file
	 * */
	class DownloadAndInstallAppFromURL extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			IS_CANCEL = false;
			if (!pDialog.isShowing()) {
				// While the dialog is up, the screen is locked to its current orientation;
				// onPostExecute releases the lock with FULL_SENSOR. Both steps need mContext to be
				// an Activity.
				pDialog.show();
				((Activity) mContext).getRequestedOrientation();
				if (((Activity) mContext).getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else if (((Activity) mContext).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				}
			}
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			InputStream input = null;
			OutputStream output = null;
			try {
				File tmp = new File("/sdcard/Classbook//tmp");

				if (!tmp.exists()) tmp.mkdirs();

				String app_code = f_url[0];
				// Fetches the server's code-to-link list for this code; an UnknownHostException
				// from it reaches the unknown-host catch below.
				Hashtable<String, String> res = SoftwareUpdateManager.getDownloadableAppFromServer(app_code);

				if (res == null || res.size() == 0) {
					throw new Exception("Not found any application from server");
				}
				boolean found = false;
				String value = "";

				// Codes are compared without regard to case; when no key matches, value holds the
				// last link seen but found stays false and the method throws.
				for (Map.Entry<String, String> entry : res.entrySet()) {
					String key = entry.getKey();
					value = entry.getValue();
					if (key.equalsIgnoreCase(app_code)) {
						found = true;
						break;
					}
				}

				if (!found) {
					throw new Exception("Not found " + app_code);
				}

				String link_downloadable = value;
				Log.i(TAG, "dev2 download dict: " + link_downloadable);
				URL url = new URL(link_downloadable);
				URLConnection conexion = url.openConnection();

				conexion.connect();
				// this will be useful so that you can show a tipical 0-100%
				// progress bar
				int lenghtOfFile = conexion.getContentLength();
				// The file name is the text after the first "=" in Content-Disposition, so
				// "attachment; filename=app.apk" gives "app.apk"; File.getName keeps only the last
				// path part, so "x=dir/app.apk" also gives "app.apk".
				String contentDisposition = conexion.getHeaderField("Content-Disposition");
				// Used when the header is missing or has no "="; the timestamp keeps names from
				// repeating.
				String filename = "unknown_" + System.currentTimeMillis();

				if (contentDisposition != null && contentDisposition.indexOf("=") != -1) {
					filename = new File(contentDisposition.split("=")[1]).getName();
				}

				// download the file
				input = new BufferedInputStream(url.openStream(), 8192);

				output = new FileOutputStream("/sdcard/Classbook//tmp/"
				        + filename);

				byte data[] = new byte[1024];

				long total = 0;

				// The loop ends at end of stream or at the first read after a cancel; the percent
				// uses the length from the first connection.
				while ((count = input.read(data)) != -1 && IS_CANCEL == false) {
					total += count;
					// publishing the progress....
					publishProgress(filename + "-" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

				// On cancel the temporary folder is deleted and null is returned; otherwise the
				// bare file name goes to onPostExecute.
				if (IS_CANCEL) {
					FileUtils.deleteDirectory(new File("/sdcard/Classbook//tmp"));
					return null;
				} else {
					return filename;
				}

			} catch (UnknownHostException e) {
				// Returning the message rather than a file name makes onPostExecute take its
				// not-found branch.
				return mContext.getResources().getString(R.string.unknow_host);
			} catch (Exception e) {
				Log.e(TAG, "dev1 " + e.getMessage());
				FileUtils.deleteDirectory(new File("/sdcard/Classbook//tmp"));
				return mContext.getResources().getString(R.string.error_in_download);
			} finally {
				FunctionHelper.closeQuietly(output);
				FunctionHelper.closeQuietly(input);
			}
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// Progress arrives as "name-percent"; lastIndexOf keeps names that contain hyphens
			// intact, so "my-app.apk-42" gives "42".
			String parts = progress[0];
			String progress_value = parts.substring(parts.lastIndexOf("-") + 1);
			pDialog.setProgress(Integer.parseInt(progress_value));
			pDialog.setMessage(mContext.getResources().getString(R.string.downloading));

		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			dismissDialog();

			// The result may be null, an error string or a file name; only a file that exists
			// under the temporary folder leads to the install intent. Both branches release the
			// orientation lock.
			if (file_url == null || "".equals(file_url) || !new File("/sdcard/Classbook//tmp/" + file_url).isFile()) {
				((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				Toast.makeText(mContext, mContext.getResources().getString(R.string.not_found), Toast.LENGTH_LONG)
				        .show();
			} else {
				((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				Log.d(TAG, "dev2 install dict: " + "/sdcard/Classbook//tmp/" + file_url);
				// The APK is opened with the package-archive MIME type, and NEW_TASK lets the
				// start work even when the context is not an Activity.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File("/sdcard/Classbook//tmp/" + file_url)), "application/vnd.android.package-archive");

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				mContext.startActivity(intent);
			}
		}

		protected void dismissDialog() {
			pDialog.dismiss();
		}

	}

	/**
	 * Background Async Task to download a file into a directory
	 * */
	class DownloadStaticFileFromURL extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			IS_CANCEL = false;
			if (!pDialog.isShowing()) pDialog.show();
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			InputStream input = null;
			OutputStream output = null;
			try {
				String urlString = f_url[0];
				URL url = new URL(urlString);
				String dir;
				// An optional second argument names the target folder; without it the default
				// temporary folder is used.
				if (f_url.length > 1) {
					dir = f_url[1];
				} else {
					dir = "/sdcard/Classbook//tmp";
				}
				File tmp = new File(dir);

				if (!tmp.exists()) tmp.mkdirs();

				URLConnection conexion = url.openConnection();

				conexion.connect();
				int lenghtOfFile = conexion.getContentLength();
				String contentDisposition = conexion.getHeaderField("Content-Disposition");
				String filename = "unknown_" + System.currentTimeMillis();

				if (contentDisposition != null && contentDisposition.indexOf("=") != -1) {
					filename = new File(contentDisposition.split("=")[1]).getName();
				}

				// download the file
				input = new BufferedInputStream(url.openStream(), 8192);

				// The folder is joined with "/", so it may be given with or without a trailing
				// separator.
				output = new FileOutputStream(dir + "/" + filename);

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1 && IS_CANCEL == false) {
					total += count;
					// publishing the progress....
					publishProgress(filename + "-" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

				// On cancel the whole target folder is deleted, including any files it held before
				// this download.
				if (IS_CANCEL) {
					FileUtils.deleteDirectory(new File(dir));
					return null;
				} else {
					return filename;
				}

			} catch (UnknownHostException e) {
				return mContext.getResources().getString(R.string.unknow_host);
			} catch (Exception e) {
				Log.e(TAG, "dev1 " + e.getMessage());
				// The exception path clears the default temporary folder whatever folder was
				// requested.
				FileUtils.deleteDirectory(new File("/sdcard/Classbook//tmp"));
				return mContext.getResources().getString(R.string.error_in_download);
			} finally {
				FunctionHelper.closeQuietly(output);
				FunctionHelper.closeQuietly(input);
			}
		}

		/**
		 * Updating progress bar
		 * */
		@Override
		protected void onProgressUpdate(String... progress) {
			String parts = progress[0];
			String progress_value = parts.substring(parts.lastIndexOf("-") + 1);
			pDialog.setProgress(Integer.parseInt(progress_value));
			pDialog.setMessage(mContext.getResources().getString(R.string.downloading));
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// Only the dialog is closed; the file name or error text in the result is not used.
			dismissDialog();
		}

		protected void dismissDialog() {
			pDialog.dismiss();
		}
	}

	/**
	 * Tai ve bo mspdict toan bo nguyen goi
	 * 
	 */
	class DownloadZipFileFromURLAndExtractTo extends AsyncTask<String, String, String> {
		/**
		 * Set to true by unzip only when its entry loop ends without an exception; doInBackground
		 * reads it right after calling unzip.
		 */
		private boolean unzipOk = false;

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * **/
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			IS_CANCEL = false;
			if (!pDialog.isShowing()) {
				pDialog.show();
				((Activity) mContext).getRequestedOrientation();
				if (((Activity) mContext).getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else if (((Activity) mContext).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				}
			}
		}

		/**
		 * Downloading file in background thread
		 * **/
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			InputStream input = null;
			FileOutputStream output = null;
			try {
				String urlString = f_url[0];// link
				URL url = new URL(urlString);
				// The extraction target; unzip adds a separator between it and each entry name.
				String dirToInsert = f_url[1];// Dir package: eg: /sdcard/
				File tmp = new File("/sdcard/Classbook/tmp");

				if (!tmp.exists()) tmp.mkdirs();

				// download the file, resuming from what was already downloaded
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				// "bytes=N-" asks the server for everything from byte N on, so with dictDownloaded
				// at 0 the whole file is requested. The output is opened in append mode below so
				// the new bytes follow the earlier part.
				c.setRequestProperty("Range", "bytes=" + String.valueOf(dictDownloaded) + "-");

				c.connect();

				Log.d("download dict: ", "content lenght: " + c.getContentLength());

				// Total size is the remaining length plus what is already saved; for example,
				// 300000 saved and 700000 sent gives 1000000, and the percent is
				// dictDownloaded*100/length.
				long length = c.getContentLength() + dictDownloaded;
				String contentDisposition = c.getHeaderField("Content-Disposition");
				// The default name is the last URL path segment, for example "mspdict.zip"; a
				// Content-Disposition header overrides it.
				String filename = urlString.substring(urlString.lastIndexOf("/") + 1);
				if (contentDisposition != null && contentDisposition.indexOf("=") != -1) {
					filename = new File(contentDisposition.split("=")[1]).getName();
				}

				input = c.getInputStream();
				File root = new File("/sdcard/Classbook/tmp");
				File file = new File(root, filename);
				if (!root.exists()) {
					root.mkdirs();
				}
				if (!file.exists()) {
					file.createNewFile();
				}
				// Append mode is what makes resuming work: the bytes from this request are added
				// after those from the earlier one.
				output = new FileOutputStream(file, true);

				byte data[] = new byte[1024];

				// Besides end of stream and cancel, the loop also stops once the saved byte count
				// reaches the expected total.
				while ((count = input.read(data)) != -1 && dictDownloaded < length && IS_CANCEL == false) {
					dictDownloaded += count;
					// publishing the progress....
					publishProgress(
					        "Download dictionary data ...",
							 (int)
					     	(dictDownloaded * 100 / length) + "");
					output.write(data, 0, count);

				}

				// flush and close streams
				output.flush();
				output.close();
				input.close();
				// The counter is reset because the partial file is deleted with the folder, so the
				// next run starts from byte 0.
				if (IS_CANCEL) {
					FileUtils.deleteDirectory(new File("/sdcard/Classbook/tmp"));
					dictDownloaded = Long.valueOf(0);
					return null;
				} else {
					Log.d(TAG, "Start extracting " + "/sdcard/Classbook/tmp/" + filename + " to " + dirToInsert);
					// Extraction runs on this background thread; unzip reports its result through
					// unzipOk, not through an exception.
					unzip("/sdcard/Classbook/tmp/" + filename, dirToInsert);
					if (!unzipOk) {
						dictDownloaded = Long.valueOf(0);
						return mContext.getResources().getString(R.string.error_in_download) + CB_ERROR;
					}
					return filename;
				}
			} catch (UnknownHostException e) {
				// This path neither deletes the partial file nor resets dictDownloaded, so a later
				// run sends a Range header and resumes.
				return mContext.getResources().getString(R.string.unknow_host) + CB_ERROR;
			} catch (Exception e) {
				Log.e(TAG, "dev1 error " + e.getMessage());
				FileUtils.deleteDirectory(new File("/sdcard/Classbook/tmp"));
				dictDownloaded = Long.valueOf(0);
				return mContext.getResources().getString(R.string.error_in_download) + CB_ERROR;
			} finally {
				FunctionHelper.closeQuietly(output);
				FunctionHelper.closeQuietly(input);
			}
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			String message = progress[0];
			String progress_value = progress[1];
			pDialog.setProgress(Integer.parseInt(progress_value));
			pDialog.setMessage(message);

		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// Install app
			try {
				// Any result containing the marker is error text; its message is shown without the
				// marker.
				if (file_url != null && file_url.contains(CB_ERROR)) {
					dismissDialog();
					((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
					DialogReport showDialog = new DialogReport(mContext, file_url.replace(CB_ERROR, ""), mContext.getString(R.string.notify));
					showDialog.show();
				} else {
					dismissDialog();
					((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
					try {
						// Skipped after a cancel; otherwise it starts the application download,
						// whose onPreExecute shows the dialog again and locks the orientation
						// again.
						if (!IS_CANCEL) downloadAndInstall("tienlbhoc.mspdict");
					} catch (Exception e) {
						e.printStackTrace();
						String msg = mContext.getResources().getString(R.string.error_unknown) + " " + e.getMessage();
						DialogReport showDialog = new DialogReport(mContext, msg, mContext.getString(R.string.notify));
						showDialog.show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void dismissDialog() {
			pDialog.dismiss();
		}

		/**
		 * Kem giai nen vao
		 * 
		 * @param zipname
		 * @param location eg: /sdcard/
		 */
		protected void unzip(String zipname, String location) {
			try {
				// Resets the dialog scale for the extraction phase after the download phase has
				// used it.
				pDialog.setProgress(0);
				pDialog.setMax(100);
				Log.d(TAG, "Extract:" + zipname);
				File zipfile = new File(zipname);
				ZipFile zipFile = null;
				BufferedOutputStream dest = null;
				try {
					zipFile = new ZipFile(zipfile);

					Enumeration<?> e = zipFile.entries();

					Log.v("UNZIP", "dev2 count elevent: " + zipFile.size());

					long zipEntries = zipFile.size();
					long currentFileProcess = 0;

					// now on to extracting the real stuff
					while (e.hasMoreElements() && IS_CANCEL == false) {
						ZipEntry entry = (ZipEntry) e.nextElement();
						int currentByte;
						// establish buffer for writing file
						byte data[] = new byte[102222];
						// write the current file to disk
						String path_newFile = location + File.separator + checkEntryName(entry.getName());

						File newFile = new File(path_newFile);
						// The parent folder is created first so a file entry can be written even
						// if its folder entry comes later or is absent.
						File parent = new File(newFile.getParent());
						parent.mkdirs();

						Log.d(TAG, "dev1 outFile " + path_newFile);
						/* Directory */
						if (entry.isDirectory()) {
							newFile.mkdirs();
							continue;
						}
						/* File */
						BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(entry));
						FileOutputStream fos = new FileOutputStream(newFile);

						dest = new BufferedOutputStream(fos, 102222);

						// read and write until last byte is encountered
						while ((currentByte = is.read(data, 0, 102222)) != -1 && IS_CANCEL == false) {
							dest.write(data, 0, currentByte);
						}
						currentFileProcess++;
						Log.d(TAG, "dev1 total " + currentFileProcess + " " + (int) (currentFileProcess * 100 / zipEntries));
						publishProgress("Unziping... " + entry.getName(), "" + (int) (currentFileProcess * 100 / zipEntries));
						dest.flush();
						dest.close();
						is.close();

					}
					unzipOk = true;

				} catch (ZipException ex) {
					Log.e(TAG, "dev1 1 " + ex.getMessage());
					ex.toString();
				} catch (IOException ex) {
					Log.e(TAG, "dev1 2 " + ex.getMessage());
					ex.toString();
				} finally {
					FunctionHelper.closeQuietly(dest);
					FunctionHelper.closeQuietly(zipFile);
				}

			} catch (Exception e) {
				Log.e(TAG, "dev1 3 " + e.getMessage());
				e.toString();
			}

			// Delete mspdict.zip after unzip.
			new File(zipname).delete();
		}
	}

	/**
	 * Gia nen file
	 * 
	 */
	class ExtractZipFile extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * **/
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			IS_CANCEL = false;
			if (!pDialog.isShowing()) pDialog.show();
		}

		/**
		 * Extracting file in background thread
		 * **/
		@Override
		protected String doInBackground(String... f_url) {
			// Returned as "true" or "false"; it becomes true only when the entry loop ends without
			// an exception.
			boolean status = false;
			String zipname = "";
			try {
				zipname = f_url[0];
				String location = f_url[1];

				Log.d("SoftwareUpdateManager", "Extract:" + zipname);
				File zipfile = new File(zipname);
				Log.d("SoftwareUpdateManager", "dev1 dirToInsert " + location);
				ZipFile zipFile = null;
				BufferedOutputStream dest = null;
				try {
					zipFile = new ZipFile(zipfile);

					long zipEntries = zipFile.size();
					long currentFileProcess = 0;
					// Chua cac tep nguyen
					Enumeration<?> e = zipFile.entries();

					Log.v("UNZIP", "dev2 count elevent: " + zipFile.size());

					// now on to extracting the real stuff
					while (e.hasMoreElements() && IS_CANCEL == false) {
						ZipEntry entry = (ZipEntry) e.nextElement();
						int currentByte;
						// establish buffer for writing file
						byte data[] = new byte[102222];
						// write the current file to disk
						String path_newFile = location + checkEntryName(entry.getName());

						File newFile = new File(path_newFile);
						File parent = new File(newFile.getParent());
						parent.mkdirs();

						/* Directory */
						if (entry.isDirectory()) {
							newFile.mkdirs();
							continue;
						}
						/* File */
						BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(entry));
						FileOutputStream fos = new FileOutputStream(newFile);

						dest = new BufferedOutputStream(fos, 102222);

						// read and write until last byte is encountered
						while ((currentByte = is.read(data, 0, 102222)) != -1 && IS_CANCEL == false) {
							dest.write(data, 0, currentByte);
						}
						currentFileProcess++;
						// Published as "name-percent", which onProgressUpdate splits at the last
						// hyphen.
						publishProgress(entry.getName() + "-" + (int) (currentFileProcess * 100 / zipEntries));
						dest.flush();
						dest.close();
						is.close();

					}
					status = true;

				} catch (ZipException ex) {
					Log.e(TAG, "dev1 1 " + ex.getMessage());
					ex.toString();
				} catch (IOException ex) {
					Log.e(TAG, "dev1 2 " + ex.getMessage());
					ex.toString();
				} finally {
					FunctionHelper.closeQuietly(dest);
					FunctionHelper.closeQuietly(zipFile);
				}

			} catch (Exception e) {
				Log.e(TAG, "dev1 3 " + e.getMessage());
				e.toString();
			}

			// Delete zipfile after unzip.
			new File(zipname).delete();

			return String.valueOf(status);
		}

		/**
		 * Updating progress bar
		 * **/
		@Override
		protected void onProgressUpdate(String... progress) {
			String parts = progress[0];
			// The entry name is the text before the last hyphen, so entry names that contain
			// hyphens stay whole.
			String message = parts.substring(0, parts.lastIndexOf("-"));
			String progress_value = parts.substring(parts.lastIndexOf("-") + 1);
			pDialog.setProgress(Integer.parseInt(progress_value));
			pDialog.setMessage(message);
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			dismissDialog();
		}

		protected void dismissDialog() {
			pDialog.dismiss();
		}
	}

}
