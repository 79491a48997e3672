/*
 * Asks for an email and requests a password reset for it. onClick checks the address, starts
 * AsynResetPwd with it on the thread pool and closes this dialog. The task GETs the reset endpoint
 * and sets sc and mess. onPostExecute turns these into a success or failure DialogReport on the
 * stored context.
 */
package com.norvetro.classbook.app.component;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.util.JSONParser;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogResetPwd extends Dialog implements View.OnClickListener{
	private String email;
	private EditText etEmail;
	private Button btnOk;
	private Button btnCancel;
	private Context context;
	
	public DialogResetPwd(Context context){
		super(context);
		this.context = context;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.p_dialog_reset_pwd);
		etEmail = (EditText) findViewById(R.id.et_email_rs);
		btnOk = (Button) findViewById(R.id.btnResetPwd);
		btnOk.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.btnCancelRsPwd);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCancelRsPwd:
			cancel();
			break;
		case R.id.btnResetPwd:
			email = etEmail.getText().toString().trim();
			// Checked on the trimmed text: "a b@c" and "abc" are rejected while "x@" passes. On
			// rejection this dialog stays open.
			if(email.contains(" ") || !email.contains("@")) 
				new DialogReport(context, "Email bạn nhập không hợp lệ", "Không hợp lệ").show();
			else{	
				Log.i("ResetPwd", "Email:" + email);
				new AsynResetPwd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email);
				// Cancelled right after starting, so the result arrives in a new DialogReport
				// rather than this one.
				cancel();
			}
			break;
		}
	}
	
	class AsynResetPwd extends AsyncTask<String, String, Boolean> {

		boolean sc = true;
		String mess;
		JSONObject jsonObj;
		JSONParser jParser = new JSONParser();
		
		@Override
		protected Boolean doInBackground(String... param) {
			// The email is a path segment, so everything but '@' is percent-encoded
			String url = "http://app.bookserver.example/cbs/users/reset_user_pwd.json/" + Uri.encode(param[0], "@");
			Log.i("ResetPwd", "Re pwd:" + url);
			String jsonStr = jParser.getJSONFromUrl(url, "get", null);
			Log.i ("ResetPwd", "Next Re pwd:" + url);
			
			try {
				jsonObj = new JSONObject(jsonStr);
				// Both checks are substring tests on the raw reply. If "error" appears but is not
				// a key, getString throws and the catch sets the generic message. A reply with
				// neither word leaves sc true.
				if(jsonStr.contains("error")){					
					mess = jsonObj.getString("error");
					Log.i("ResetPwd", "doInBackground Mess:" + mess);
					sc = false;
				}
				else
					if(jsonStr.contains("message")){
						mess = context.getResources().getString(R.string.error_common);
						Log.i("ResetPwd", "doInBackground Mess:" + mess);
						sc = false;
					}
			} catch (JSONException e) {
				e.printStackTrace();
				sc = false;
				mess = context.getResources().getString(R.string.error_common);
			}
			return sc;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			// Uses the field sc rather than result; both hold the same value.
			if(!sc){
				Log.i("ResetPwd", "PostExecute Mess:" + mess);
				new DialogReport(context, mess, "Thông báo").show();
			}
			else
				new DialogReport(context, "Gửi yêu cầu khôi phục mật khẩu thành công. \n Vui lòng kiểm tra email của bạn.", "Thông báo").show();
		}
	}
}
