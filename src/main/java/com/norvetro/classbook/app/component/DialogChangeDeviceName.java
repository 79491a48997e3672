/*
 * Lets the user rename a device. The dialog edits a name, and OK hands it to a background task
 * that posts it with the stored serial and the preference token, then reports the outcome. The
 * serial must be set through setDeviceSerial before OK is pressed, because the task reads that
 * field when it runs. Success and failure each show a report dialog and send an app broadcast, and
 * failure also clears the cached registration flag.
 */
package com.norvetro.classbook.app.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norvetro.classbook.app.ActivityBookShelf;
import com.norvetro.classbook.app.ActivityStore;
import com.norvetro.classbook.app.FragmentInfo;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogChangeDeviceName extends Dialog implements
		android.view.View.OnClickListener ,CommonDefine{

	private String deviceName;
	private EditText etDeviceName;
	private boolean isStore = false;
	private FragmentInfo fragInfo;
	private String deviceSerial = "";
	private String currName = "";
	private Context context;
	private Button btnOk;
	private Button btnCancel;
	private SharedPreferences _preferences;

	
	/**
	 * Uses the device-name layout and records the tablet flag. The second constructor uses a
	 * different layout and requires an Activity context.
	 */
	public DialogChangeDeviceName(Context _context, boolean isTablet) {
		super(_context);
		isStore = isTablet;
		context = _context;
		_preferences = _context.getSharedPreferences(_context.getString(R.string.app_name), Context.MODE_PRIVATE);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.p_dialog_device_name);

		etDeviceName = (EditText) this
				.findViewById(R.id.et_change_device_name);
		btnOk = (Button) this.findViewById(R.id.btnOkChangeDeviceName);
		btnOk.setOnClickListener(this);
		btnCancel = (Button) this.findViewById(R.id.btnCancelChangeDeviceName);
		btnCancel.setOnClickListener(this);

	}

	public DialogChangeDeviceName(Context _context) {
		super(_context);
		context = _context;
		_preferences = ((Activity) _context).getSharedPreferences(_context.getString(R.string.app_name), Context.MODE_PRIVATE);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.p_dialog_change_device_name);

		etDeviceName = (EditText) this.findViewById(R.id.et_change_device_name);
		btnOk = (Button) this.findViewById(R.id.btnOkChangeDeviceName);
		btnOk.setOnClickListener(this);
		btnCancel = (Button) this.findViewById(R.id.btnCancelChangeDeviceName);
		btnCancel.setOnClickListener(this);

	}


	public String getCurrName() {
		return currName;
	}

	/**
	 * Also pushes the name into the text field, so the dialog opens pre-filled.
	 */
	public void setCurrName(String currName) {
		this.currName = currName;
		if (etDeviceName != null)
			etDeviceName.setText(currName);
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}

	public void setDeviceSerial(String deviceSerial) {
		this.deviceSerial = deviceSerial;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCancelChangeDeviceName:
			cancel();
			break;
		case R.id.btnOkChangeDeviceName:
			// The dialog is cancelled right after the task starts, so the task outlives it and
			// keeps using this dialog's context and preferences.
			deviceName = etDeviceName.getText().toString();
			//cap nhat len web

			new AsynRegisDevice().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceName);
			cancel();
			break;
		// Clears the field when it still holds the fixed default name, compared trimmed and
		// case-insensitively, so the user can type a fresh one.
		case R.id.et_change_device_name: {
			if (etDeviceName.getText().toString().trim()
					.equalsIgnoreCase("Thiết bị của tôi")) {
				etDeviceName.setText("");
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Runs the rename request off the UI thread. sc starts true and turns false only on a parse
	 * failure or an error key, and mess then holds the text shown to the user.
	 */
	private class AsynRegisDevice extends AsyncTask<String, String, Boolean> {

		String mess;
		JSONObject jsonObj;
		boolean sc = true;
		String deviceName = "";
		JSONParser jParser = new JSONParser();

		@Override
		protected Boolean doInBackground(String... params) {
			deviceName = params[0];
			String urlRegisDevice = "https://app.school-shelf.example/cbs/devices/change_device_name.json";
			List<NameValuePair> nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new BasicNameValuePair("device_serial", deviceSerial));
			// A missing token is sent as an empty string.
			nameValuePairs.add(new BasicNameValuePair("token", _preferences.getString("token", "")));
			nameValuePairs.add(new BasicNameValuePair("name", params[0]));
			String rspData = jParser.getJSONFromUrl(urlRegisDevice, "post", nameValuePairs);
			try {
				jsonObj = new JSONObject(rspData);

				// A top-level "error" key in the response counts as failure.
				if(jsonObj.has("error")){
					sc = false;
					mess = jsonObj.getString("error");

				}
				} catch (JSONException e) {
					sc=false;
					// An unparseable response falls back to the app's generic error text.
					mess = context.getResources().getString(R.string.error_common);

					e.printStackTrace();
				}
			return sc;
			}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			// The outcome is read from the sc field rather than the passed result, which carries
			// the same value.
			if (!sc) {
				final DialogReport dialogReport = new DialogReport(context, mess, "Thông báo");
				// In both branches, pressing OK on the report dismisses it, clears flags on the
				// bookshelf activity and opens the store. If the context is not that activity, the
				// cast throws and the catch skips the rest.
				dialogReport.btnOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							dialogReport.dismiss();
							((ActivityBookShelf) context).isOnCreat = false;
							Toast.makeText(context,"Đăng nhập thành công!", Toast.LENGTH_SHORT).show();
							Intent i = new Intent(context, ActivityStore.class);
							context.startActivity(i);
							ActivityBookShelf.isSaveDeviceSetting = false;
						} catch (Exception e) {
						}
					}
				});
				dialogReport.show();

				// Failure resets the cached registration flag and broadcasts regis_device_fail on
				// the app's action.
				CacheValueManager.getInstance().isRegisDevice = false;
				Intent intent = new Intent();
				intent.setAction("com.norvetro.classbook.app");
				intent.putExtra("action", "regis_device_fail");
				context.sendBroadcast(intent);
			} else {
				final DialogReport dialogReport = new DialogReport(context, "Đổi tên thiết bị thành công", "Thông báo");
				dialogReport.btnOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							dialogReport.dismiss();
							((ActivityBookShelf) context).isOnCreat = false;
							Toast.makeText(context,"Đăng nhập thành công!", Toast.LENGTH_SHORT).show();
							Intent i = new Intent(context, ActivityStore.class);
							Log.d("TranVB", "start activity oke");
							context.startActivity(i);
							ActivityBookShelf.isSaveDeviceSetting = false;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				dialogReport.show();

				// Success broadcasts the new name together with the serial the request used.
				Intent intent = new Intent();
				intent.setAction("com.norvetro.classbook.app");
				intent.putExtra("action", "regis_change_device_name_sc");
				intent.putExtra("deviceName", deviceName);
				intent.putExtra("deviceSerial", deviceSerial);
				context.sendBroadcast(intent);
				}


			}
		}

}
