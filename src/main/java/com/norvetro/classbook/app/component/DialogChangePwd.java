/*
 * Collects the current password and the new one twice, checks them locally, then posts the change
 * from a background task and reports the server's answer. validateData runs first, and only its
 * null result leads to the length check and the request. On success the new password is written to
 * preferences, so later reads of the stored password see the change.
 */
package com.norvetro.classbook.app.component;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogChangePwd extends Dialog implements View.OnClickListener ,CommonDefine {
	private Button btnOk;
	private Button btnCancel;
	private EditText etCurPwd;
	private EditText etNewPwd;
	private EditText etReNewPwd;
	private Context context;
	private SharedPreferences _preferences;

	/**
	 * The context must be an Activity, since it is cast to one to open preferences.
	 */
	public DialogChangePwd(Context _context) {
		super(_context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_change_pwd);
		context = _context;
		_preferences = ((Activity) _context).getSharedPreferences(_context.getString(R.string.app_name), Context.MODE_PRIVATE);
		/*
		 * get view from dialog
		 */
		btnCancel = (Button) this.findViewById(R.id.btnCancelChangePwd);
		btnCancel.setOnClickListener(this);

		btnOk = (Button) this.findViewById(R.id.btnOkChangePwd);
		btnOk.setOnClickListener(this);

		etCurPwd = (EditText) this.findViewById(R.id.et_current_pw);
		etNewPwd = (EditText) this.findViewById(R.id.et_new_pw);
		etReNewPwd = (EditText) this.findViewById(R.id.et_renew_pw);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnCancelChangePwd:
			this.cancel();
			break;

		case R.id.btnOkChangePwd: {
			String newPwd = etNewPwd.getText().toString();

			String curPwd = etCurPwd.getText().toString();

			String reNewPwd = etReNewPwd.getText().toString();

			// validateData returns null when the input passes, or otherwise the message to show.
			String checkInput = validateData();

			if (checkInput == null) {

				// Six characters is the minimum: a five-character password such as abc12 gets the
				// report and no request is sent.
				if (newPwd.length() < 6) {
					DialogReport dialogReport = new DialogReport(context,
							"Mật khẩu phải nhiều hơn 6 kí tự", "Không hợp lệ");
					dialogReport.show();
				} else {
					//execute change pass
					new AnsynChangePwd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, curPwd, newPwd);

				}
				// Runs whenever validation passes, so the dialog also closes when the length
				// report is shown. When validation returns a message, the dialog stays open for
				// correction.
				this.cancel();
			} else {
				DialogReport dialogReport = new DialogReport(context, checkInput,
						"Thông báo");
				dialogReport.show();
			}
			break;
		}
		}
	}

	/**
	 * Checks that all three fields are filled before comparing them, so a blank field reports
	 * missing input even when the others differ.
	 */
	private String validateData() {

		String curPwd = etCurPwd.getText().toString();

		String newPwd = etNewPwd.getText().toString();

		String reNewPwd = etReNewPwd.getText().toString();

		if ((isNullOrEmpty(curPwd) || isNullOrEmpty(newPwd) || isNullOrEmpty(reNewPwd))) {
			return "Bạn chưa điền đầy đủ thông tin.";
		} else if (!newPwd.equals(reNewPwd)) {
			return "Mật khẩu mới và phần xác nhận mật khẩu mới phải giống nhau.";
		} else
			return null;
	}
	private boolean isNullOrEmpty(String data) {
		return (data == null || data.equalsIgnoreCase(""));
	}


	/**
	 * Posts the username, the old and new passwords and the token from preferences. sc stays true
	 * unless the response marks an error or fails to parse.
	 */
	private class AnsynChangePwd extends AsyncTask<String, String, Boolean> {

		String mess;
		JSONObject jsonObj;
		boolean sc;
		String deviceName;
		String oldPwd;
		String newPwd;
		JSONParser jParser;
		ProgressDialog pDialog;

		public AnsynChangePwd() {
			sc = true;
			deviceName = "";
			oldPwd = "";
			newPwd = "";
			jParser = new JSONParser();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			// The user cannot dismiss the progress dialog, so it stays up until onPostExecute.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			oldPwd = params[0];
			newPwd = params[1];
			String urlRegisDevice = "https://app.school-shelf.example/cbs/users/changepwd.json";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("username", _preferences.getString("username", "")));
			nameValuePairs.add(new BasicNameValuePair("old", oldPwd));
			nameValuePairs.add(new BasicNameValuePair("new", newPwd));
			nameValuePairs.add(new BasicNameValuePair("user_token", _preferences.getString("token", "")));
			String rspData = jParser.getJSONFromUrl(urlRegisDevice, "post",
					nameValuePairs);
			Log.d("tranvb", rspData);
			try {
				jsonObj = new JSONObject(rspData);
				// Any occurrence of the text error anywhere in the raw response counts as failure.
				// If there is no error key to read, getString throws and the catch substitutes the
				// generic message.
				if(rspData.contains("error")){
					sc = false;
					mess = jsonObj.getString("error");

				}
			} catch (JSONException e) {
				sc=false;
				mess = "Đã có lỗi xảy ra.";

				e.printStackTrace();
			}
			return sc;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			if (!sc) {
				DialogReport dialogReport = new DialogReport(context, mess, "Thông báo");
				dialogReport.show();
			} else {
				// commit writes synchronously on the UI thread before the success report appears.
				_preferences.edit().putString("password", newPwd).commit();
				DialogReport dialogReport = new DialogReport(context, "Đổi mật khẩu mới thành công", "Thông báo");
				dialogReport.show();
			}
		}
	}



}
