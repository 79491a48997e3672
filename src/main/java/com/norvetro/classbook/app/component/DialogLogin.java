/*
 * Collects login details in a dialog, runs the login on a background AsyncTask, and reports the
 * result by broadcast or follow-up dialogs. submitLogin writes the typed values to the preferences
 * file named after app_name, starts AsyntaskLogin and closes this dialog. The task authenticates
 * according to the stored login_type and saves the returned token to preferences and
 * CacheValueManager. It then asks the server whether this device is registered. onPostExecute
 * either broadcasts login_success, offers logout or contact when the device is tied to another
 * account, or shows a failure report that leads to ActivityLogin.
 */
package com.norvetro.classbook.app.component;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norvetro.classbook.app.ActivityBookShelf;
import com.norvetro.classbook.app.ActivityLogin;
import com.norvetro.classbook.app.ActivityRegister;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.ConnectionDetector;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogLogin extends Dialog implements View.OnClickListener, CommonDefine {
	/**
	 * Built on the host context apart from this dialog, so it can still be shown after submitLogin
	 * cancels the login dialog.
	 */
	private ProgressDialog pDialog;
	private Context context;
	public EditText etUsername, etPassword;
	public TextView  tvForgotPwd;
	public Button btnLogin, btnRegis;
	public CheckBox cbSaveLogin;
	/**
	 * Only forwarded as the isStore extra of the login_success broadcast.
	 */
	public boolean isStore;
	/**
	 * Starts true and is set by the device check; it also stays true when that check throws or is
	 * skipped.
	 */
	public boolean is_device_register=true;
	private SharedPreferences _preferences ;
	/**
	 * Sent as the "after" extra on success; public so the caller can change it before a login is
	 * submitted.
	 */
	public String actionAfterLogin="info";
	
	public DialogLogin(Context context,boolean isStore) {
		super(context);
		this.context = context;
		// The context must be an Activity or this cast throws ClassCastException; the preferences
		// file name comes from the app_name string resource.
		Activity act = (Activity)context;
		_preferences = act.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.t_dialog_login);
		
		this.isStore = isStore;

		pDialog = new ProgressDialog(context);
		
		etUsername = (EditText) findViewById(R.id.etUsername);
		etPassword = (EditText) findViewById(R.id.etPassword);

		tvForgotPwd = (TextView) findViewById(R.id.tvForgotPwd);
		
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnRegis = (Button) findViewById(R.id.btnRegis);
		
		cbSaveLogin = (CheckBox)findViewById(R.id.cbSaveLogin);
		cbSaveLogin.setChecked(true);
		
		btnLogin.setOnClickListener(this);
		btnRegis.setOnClickListener(this);
		tvForgotPwd.setOnClickListener(this);
		
		etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitLogin();
					return true;
				}

				return false;
			}
		});
		
		// Overrides the true set above with the stored choice, which defaults to true on a first
		// run.
		cbSaveLogin.setChecked(_preferences.getBoolean("is_tick_save_login", true));
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btnLogin:
			submitLogin();
			break;
		case R.id.btnRegis:
			intent = new Intent(context, ActivityRegister.class);
			context.startActivity(intent);
			// Clears a static flag on ActivityBookShelf whenever registration is opened from here.
			ActivityBookShelf.isSaveDeviceSetting = false;
			break;
		case R.id.tvForgotPwd:
			// The login dialog is cancelled first, so it and the reset dialog are not on screen
			// together.
			cancel();
			new DialogResetPwd(context).show();
			break;
		}
	}

	private void submitLogin() {
		if (ConnectionDetector.isConnectingToInternet(context)) {
			// These are committed before the request, so the typed username and password stay
			// stored even if the login fails. When offline, the report is shown and this dialog
			// stays open.
			_preferences.edit().putBoolean("is_save_login", cbSaveLogin.isChecked()).commit();
			_preferences.edit().putString("username", etUsername.getText().toString()).commit();
			_preferences.edit().putString("password", etPassword.getText().toString()).commit();
			
			// The thread pool lets this run beside other AsyncTasks rather than in the serial
			// queue. cancel() only hides the dialog; the task still reads its EditText and
			// CheckBox.
			new AsyntaskLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			cancel();
		} else
			new DialogReport(context, "", "Không thể kết nối internet").show();
	}

	private class AsyntaskLogin extends AsyncTask<String, String, Boolean> {
		/**
		 * Holds the server's error text; if it is left blank, onPostExecute shows a generic
		 * message instead.
		 */
		String err = "";
		String type_login = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				pDialog.setMessage("Đang đăng nhập ...");
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean boo = true;
			JSONParser jParser = new JSONParser();
			JSONObject jsonObj = null;

			// login_type picks the endpoint. "normal" posts the form fields, while facebook and
			// google send their stored token as a query parameter. Any other value leaves jsonStr
			// empty, which the check below turns into a failure.
			type_login = _preferences.getString("login_type", "normal");
			try {
				String jsonStr = "";
				if (type_login.equals("normal")) {
					List<NameValuePair> lstParam = new ArrayList<NameValuePair>();

					lstParam.add(new BasicNameValuePair("username", etUsername
							.getText().toString()));
					lstParam.add(new BasicNameValuePair("password", etPassword
							.getText().toString()));

					jsonStr = jParser.getJSONFromUrl("http://app.bookserver.example/cbs/users/authentication.json","post", lstParam);
				} else if (type_login.equals("facebook")) {
					jsonStr = jParser.getJSONFromUrl("http://app.bookserver.example/cbs20/users/authentication_fb.json?access_token="+ _preferences.getString("facebook_token", ""),"get", null);
				} else if (type_login.equals("google")) {
					jsonStr = jParser.getJSONFromUrl("http://app.bookserver.example/cbs20/" +
							"users/authentication_gg.json?access_token="+_preferences.getString("google_token", ""),
							"get", null);
				}
				// The response carries the session token, so only its size is logged
				Log.d("BOOKSHELF", "JSON Login "+type_login+" :" + (jsonStr == null ? 0 : jsonStr.length()) + " chars");

				// A null or empty reply becomes a JSONException, so the one catch below marks
				// every such case as a failure.
				if (jsonStr == null || jsonStr.length() == 0)
					throw new JSONException("Can not connect to server!");

				jsonObj = new JSONObject(jsonStr);

				// Success is detected by "token" appearing anywhere in the lower-cased reply, not
				// by the key. If the word matches but there is no "token" key, getString throws
				// and the catch makes the login fail.
				if (jsonStr.toLowerCase().contains("token")) {
					_preferences.edit().putBoolean("is_tick_save_login", cbSaveLogin.isChecked()).commit();
					_preferences.edit().putBoolean("is_save_login", true).commit();
					_preferences.edit().putString("token", jsonObj.getString("token")).commit();
					CacheValueManager.getInstance().token = jsonObj.getString("token");
					_preferences.edit().putString("login_type", type_login).commit();
					// Social logins take the username from the reply and clear the password. If
					// the reply has no username, the one stored earlier is kept.
					if (type_login.equals("normal")) {
						_preferences.edit().putString("username", etUsername.getText().toString()).commit();
						_preferences.edit().putString("password", etPassword.getText().toString()).commit();
					} else if (jsonObj.has("username")) {
						_preferences.edit().putString("username", jsonObj.getString("username")).commit();
						_preferences.edit().putString("password", "").commit();
					}
					boo = true;
				} else {
					// Traced: {"code":"DEVICE_REGISTED"} leaves err empty, and any other code sets
					// the generic text. Without a code, the "error" value is used, and if that key
					// is missing the catch is reached. Blank err is later replaced by the same
					// generic text, so the first two cases look alike.
					if (jsonObj.has("code")) {
						if(!jsonObj.getString("code").equals("DEVICE_REGISTED"))
							err = "Không thể kết nối đến máy chủ";
					} else {
						err = jsonObj.getString("error"); 
					}
					boo = false;
				}
			} catch (JSONException e) {
				Log.d("BOOKSHELF", "JSON Error: " + e.getMessage());
				boo = false;
			}		
			try {
				// The device check runs only after a successful authentication, using the token
				// just cached.
				if (boo){
					String device_serial = FunctionHelper.getSerial();

					List<NameValuePair> lstParam = new ArrayList<NameValuePair>();
					lstParam.add(new BasicNameValuePair("device_serial", device_serial));
					lstParam.add(new BasicNameValuePair("token", CacheValueManager.getInstance().token));
					String result = jParser.getJSONFromUrl("http://app.bookserver.example/cbs/devices/is_device_register.json", "post", lstParam);

					jsonObj = new JSONObject(result);
					Log.d("DeviceRegister", result);
					// Only a code other than the two registered codes sets false. A missing code,
					// or any exception such as a null result, leaves true. email_register changes
					// only for DEVICE_REGISTED_USER with an email field.
					if (jsonObj.has("code")) {
						CacheValueManager.getInstance().code_register = jsonObj.getString("code");
						if (!jsonObj.getString("code").equals("DEVICE_REGISTED_USER")
								&& !jsonObj.getString("code").equals("DEVICE_REGISTED")){
							is_device_register = false;
						} else if (jsonObj.getString("code").equals("DEVICE_REGISTED_USER")){
							if(jsonObj.has("email")){
								CacheValueManager.getInstance().email_register = jsonObj.getString("email");
							}

							is_device_register = true;
						} else {
							is_device_register = true;
						}
					} else {
						is_device_register = true;
					}
				}
			}
			catch (Exception e){
				is_device_register = true;
			}
			return boo;
		}//end doInBackground

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pDialog.dismiss();

			if (result) {
				// Set on every successful login, before either branch below.
				_preferences.edit().putBoolean("first_time", true).commit();

				if((is_device_register) && !CacheValueManager.getInstance().email_register.toLowerCase().equals(_preferences.getString("username", "").toLowerCase())){
					_preferences.edit().putString("token", "").commit();
					_preferences.edit().putBoolean("is_save_login", false).commit();
					CacheValueManager.getInstance().token = "";
					String email_register = CacheValueManager.getInstance().email_register;
					String mess = "";

					// An empty registered email gives a message without an account name; otherwise
					// the account is named.
					if(email_register.equals("")){
						mess = "Thiết bị của bạn đã được đăng ký  bởi 1 tài khoản khác. Vui lòng liên hệ với chúng tôi để được trợ giúp.";
					}
					else{
						mess = "Thiết bị của bạn đã được đăng ký bởi tài khoản "+email_register +
							".\nNếu đó là tài khoản của bạn vui lòng Đăng nhập.\nNếu không, vui lòng liên hệ với chúng tôi để được trợ giúp.";
					}
					final DialogConfirm confirmContact = new DialogConfirm(context,mess,"Thông báo",false);
					// Relabelled button: it sends the same broadcast action as login success, but
					// with action log_out.
					confirmContact.btnNo.setText("Đăng xuất");
					confirmContact.btnNo.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmContact.dismiss();
							Intent intent = new Intent();
							intent.setAction("com.norvetro.classbook.app");
							intent.putExtra("action", "log_out");
							context.sendBroadcast(intent);
						}
					});
					confirmContact.btnYes.setText("Liên hệ");
					// Relabelled button: it opens the layout_contact dialog, whose website text
					// opens the browser.
					confirmContact.btnYes.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmContact.dismiss();
							Dialog dialog = new Dialog(context);
							dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.layout_contact);
							TextView tvWebsite = (TextView) dialog.findViewById(R.id.website);
							tvWebsite.setOnClickListener(new android.view.View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.bookserver.example/"));
									context.startActivity(intent);
								}
							});
							dialog.show();
						}
					});
					confirmContact.show();
				}
				else{
					// Receivers of this action get isStore, actionAfterLogin and the device flag;
					// is_device_register is false here only when the server sent an unregistered
					// code.
					Toast.makeText(context, "Đăng nhập thành công",Toast.LENGTH_LONG).show();
					Intent intent = new Intent();
					intent.setAction("com.norvetro.classbook.app");
					intent.putExtra("action", "login_success");
					intent.putExtra("isStore", isStore);
					intent.putExtra("after", actionAfterLogin);
					intent.putExtra("is_device_register",is_device_register);
					context.sendBroadcast(intent);
					// isRegisDevice is set only when the registered email matches the username; it
					// is not reset to false here.
					if(CacheValueManager.getInstance().email_register.toLowerCase().equals(_preferences.getString("username", "").toLowerCase())){
						CacheValueManager.getInstance().isRegisDevice = true;
					}
				}
			} else {
				if (err.trim().equals(""))
					err = "Không thể kết nối đến máy chủ";

				final DialogReport failLogin = new DialogReport(context, err,"Đăng nhập thất bại");
				// Replaces DialogReport's own dismiss listener, so this one must dismiss the
				// report itself and then opens ActivityLogin.
				failLogin.btnOK.setOnClickListener(new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						failLogin.dismiss();
						Intent intent = new Intent(context, ActivityLogin.class);
						context.startActivity(intent);
					}
				});
				failLogin.show();
			}
		}
	}//end AsyntaskLogin
	
}
