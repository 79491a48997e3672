/*
 * Adds a settings row that starts an over-the-air update when tapped. The click makes sure the OTA
 * folder exists and starts DownloadFileFromURL. That task shows a progress dialog and asks
 * SoftwareManager which packages need updating, then downloads each one into the OTA folder while
 * reporting progress. Each package is checked against its expected MD5 and recorded in the
 * database only if it matches. A final alert shows the outcome, and the dialog's cancel button
 * sets a flag that the download loop checks after each read.
 */
package com.artifex.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.artifex.DBHelper.DatabaseHelper;
import com.artifex.model.VersionModel;
import com.norvetro.classbook.app.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class SoftwareUpdateProperties extends LinearLayout implements
View.OnClickListener {
    public static final String TAG = "SoftwareUpdateProperties";
    private Context mContext;
    private RelativeLayout layoutUpdateSoftwareSetting;

    public SoftwareUpdateProperties(Context context) {
	super(context);
	this.mContext = context;
	init();
    }

    public void init() {
	LayoutInflater inflater = (LayoutInflater) mContext
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	// Inflated without a parent and then added with explicit full-width, wrap-height parameters.
	View layout = inflater.inflate(R.layout.layout_update_software, null);
	layoutUpdateSoftwareSetting = (RelativeLayout) layout
		.findViewById(R.id.layout_update_software);
	layoutUpdateSoftwareSetting.setOnClickListener(this);
	addView(layout, new LinearLayout.LayoutParams(
		LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
	String folderOTA = CommonDefineE.PATH_BOOKSHELF + "/OTA/";
	File otaFolder = new File(folderOTA);
	if (!otaFolder.exists()) {
	    // mkdir creates only the last directory, so the bookshelf path must already exist.
	    otaFolder.mkdir();
	}
	// Each tap starts a new background task.
	new DownloadFileFromURL().execute("");
    }

    /*********************************************** ASYNCTASK ************************************************************/
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
	/**
	 * Set by the progress dialog's cancel button; the download loop checks it after each buffer
	 * read.
	 */
	private boolean IS_CANCEL = false;
	ProgressDialog pDialog;

	/**
	 * Only id 0 builds a dialog, which is shown at once; any other id returns null.
	 */
	public ProgressDialog showDialog(int id) {
	    switch (id) {
	    case 0:
		ProgressDialog dialog = new ProgressDialog(mContext);
		dialog.setMessage(getResources().getString(
			R.string.connecting_to_server));
		dialog.setIndeterminate(false);
		dialog.setMax(100);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(true);
		dialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getResources()
			.getString(R.string.cancel_update),
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				IS_CANCEL = true;
			    }
			});
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		// A null format hides the "n/100" counter, leaving only the percentage.
		dialog.setProgressNumberFormat(null);

		return dialog;
	    default:
		return null;
	    }
	}

	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    pDialog = showDialog(0);
	}

	@Override
	protected String doInBackground(String... parmas) {
	    try {
		ArrayList<VersionModel> listNeedToUpdate = SoftwareManager.getSoftwareListNeedToUpdate();
		if (listNeedToUpdate == null || listNeedToUpdate.size() == 0){
		    return CommonDefineE.UPDATE_NOT_FOUND;
		}
		for (VersionModel versionModel : listNeedToUpdate){
		    // The download address is built from the package name and the device's Build.DISPLAY
		    // build string.
		    String url = "http://ota-server.example/cbs/download/cb_ota_apps/" + versionModel.getSoftware() + "/" + Build.DISPLAY;
		    URL urlConnection = new URL(url);
		    URLConnection connection = urlConnection.openConnection();
		    connection.connect();
		    // this will be useful so that you can show a typical 0-100%
		    // progress bar
		    int fileLength = connection.getContentLength();
		    String dispotition = connection.getHeaderField("Content-Disposition");
		    // Used when the server sends no Content-Disposition header or the header has no "=".
		    String fileName = "unknown_" + System.currentTimeMillis();
		    if (dispotition != null) {
			if (dispotition.indexOf("=") != -1) {
			    // keep only the last path segment so the file stays in the OTA folder
			    fileName = new File(dispotition.split("=")[1]).getName();
			}
		    }
		    // download the file
		    InputStream input = new BufferedInputStream(urlConnection.openStream(), 8192);
		    OutputStream output = null;
		    try {
			output = new FileOutputStream(CommonDefineE.PATH_OTA_FOLDER + fileName);

			byte data[] = new byte[1024];
			long total = 0;
			int count = 0;
			while ((count = input.read(data)) != -1) {
			    // Breaking here leaves a partial file; it is removed once the streams are closed.
			    if (IS_CANCEL) break;
			    total += count;
			    // Sends "name-percent", e.g. 512 KB read of 2048 KB gives 512*100/2048 = 25, so
			    // "pkg.apk-25". An unknown length of -1 reports 0.
			    publishProgress(fileName + "-" + (int) (fileLength > 0 ? (total * 100) / fileLength : 0));
			    output.write(data, 0, count);
			}
			// flushing output
			output.flush();
		    } finally {
			// closing streams
			if (output != null) output.close();
			input.close();
		    }
		    if (IS_CANCEL){
			// Cancelling wipes the whole OTA folder, including packages already downloaded in this
			// run.
			FileUtils.deleteDirectory(new File(CommonDefineE.PATH_OTA_FOLDER));
			return null;
		    }else{
			String md5 = MD5CheckSum.getMD5Checksum(CommonDefineE.PATH_OTA_FOLDER + fileName);
			// Only a package whose checksum matches the server's MD5 is recorded as installed.
			if (md5 != null && md5.equals(versionModel.getMD5())){
			    DatabaseHelper.insertOrUpdateTblOtaVersion(versionModel);
			}else{
			    new File(CommonDefineE.PATH_OTA_FOLDER + fileName).delete();
			    return CommonDefineE.CHECK_MD5_ERR;
			}	    
		    }
		}	    
	    }catch (UnknownHostException e) {
		return getResources().getString(R.string.unknow_host);
	    } catch (Exception e) {
		// Any other failure also clears the OTA folder before the error message is returned.
		FileUtils.deleteDirectory(new File(CommonDefineE.PATH_OTA_FOLDER));
		return getResources().getString(R.string.error_in_download);
	    }
	    return getResources().getString(R.string.msg_restart_device);
	}

	@Override
	protected void onProgressUpdate(String... progress) {
	    // The last hyphen is used as the separator, so hyphens inside the file name stay part of
	    // the name.
	    int sep = progress[0].lastIndexOf("-");
	    String fileName = progress[0].substring(0, sep);
	    String progressStr = progress[0].substring(sep + 1);
	    // setting progress percentage
	    pDialog.setProgress(Integer.parseInt(progressStr));
	    pDialog.setMessage(getResources().getString(R.string.downloading) + " " + fileName);
	}
	@Override
	protected void onPostExecute(String message) {
	    dismissDialog();
	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
	    // A null result means the user cancelled the download.
	    if (message == null)
		message = getResources().getString(R.string.advise_update);
	    alertDialog.setTitle(getResources().getString(R.string.notify));
	    alertDialog
	    .setMessage(message)
	    .setCancelable(false)
	    .setPositiveButton("OK",
		    new DialogInterface.OnClickListener() {
		@Override
			    public void onClick(DialogInterface dialog, int id) {
		    dismissDialog();
		}
		    });
	    AlertDialog alert = alertDialog.create();
	    alert.show();
	}
	protected void dismissDialog() {
	    pDialog.dismiss();
	}
    }
}
