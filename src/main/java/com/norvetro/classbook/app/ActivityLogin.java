/*
 * Signs a user in with email and password, with Google sign-in, or through a Facebook flow that
 * runs in another activity, and then checks whether this device may be used with the account.
 * onCreate builds the Google sign-in client, registers LoginReceiver and fills the form from
 * SharedPreferences. Button clicks, the Google activity result and broadcasts carrying access_fb
 * or access_gg each start an AsyntaskLogin with a login type. That task authenticates, stores the
 * token and profile values in preferences and CacheValueManager, then queries device registration,
 * account limits and purchase history. onPostExecute either clears the token and shows a blocking
 * contact dialog, or broadcasts success with the follow-up action and finishes.
 */
package com.norvetro.classbook.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.component.DialogResetPwd;
import com.norvetro.classbook.app.model.ModelDeviceItem;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.CommonUtil;
import com.norvetro.classbook.app.util.ConnectionDetector;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;
import com.norvetro.classbook.app.util.SettingUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CommonDefine for constants such as PURCHASED_PER_PAGE. The GoogleApiClient callbacks
 * are implemented here, but the sign-in flow shown runs through FunctionHelper.googleSignInClient
 * and onActivityResult.
 */
public class ActivityLogin extends FragmentActivity implements
		View.OnClickListener, CommonDefine, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private final String TAG = "ActivityLogin";
	private Context context;
	private ImageView ivGoogle;
	private ImageView ivFacebook;
	private ImageView ivLogin;
	private EditText etEmail;
	private EditText etPassword;
	private TextView tvForgotPwd;
	private CheckBox cbSaveLogin;
	private RelativeLayout btnLogin;
	private LinearLayout layoutLink;
	private TextView tvNote;
	private TextView tvLinkRegis;
	private LoginReceiver receiver;
	private SharedPreferences _preferences;
	private ProgressDialog pDialog;
	/**
	 * Holds the error text written by the background task and read in onPostExecute. An empty
	 * value there falls back to a generic connection error.
	 */
	private String err = "";
	/**
	 * Holds the follow-up step requested by the caller through the "action" extra, with "store" as
	 * the default. It is forwarded as the "after" extra to the register screen and in the success
	 * broadcast.
	 */
	private String actionAfterLogin = "store";

	/**
	 * Starts from the inverted "enableRegis" extra and is overwritten by the background task.
	 * While true, initView hides the register link and the link shows a contact dialog instead of
	 * opening registration.
	 */
	public boolean is_device_register = false;
	/**
	 * Set only when the device is not yet registered and the account's device list has five or
	 * more entries. It is reset once its message has been shown.
	 */
	public boolean max_device_register = false;
	/**
	 * Set only when the device is not yet registered and valid_time has reached max_valid_device.
	 * It is reset once its message has been shown.
	 */
	public boolean max_valid_time = false;
	private boolean isShowInfo = false;
	private SignInButton btnSignIn;
	/**
	 * Request code for the Google sign-in intent and for resolution intents; onActivityResult
	 * handles only this code.
	 */
	private static final int RC_SIGN_IN = 0;
	private boolean mIntentInProgress;
	private ConnectionResult mConnectionResult;
	/**
	 * Holds the Google ID token from the last successful sign-in. While it is empty, the Google
	 * button opens the account picker instead of logging in directly.
	 */
	private String tokenGG = "";
	private JSONArray jsonArr;
	private String userName = "";
	private String email = "";
	private List<ModelDeviceItem> deviceItemList;
	public GoogleSignInOptions gso;
	/**
	 * Cleared in onDestroy, so a sign-in result that arrives after destruction does not start a
	 * login task.
	 */
	private boolean enableContext = true;
	private boolean clickSignGG = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingUtil.saveDeviceSetting(CacheValueManager.getInstance().appContext);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		setContentView(R.layout.t_activity_login);
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// Any "action" value is copied into actionAfterLogin; the value "info" also sets
			// isShowInfo.
			if (extras.containsKey("action") && extras.getString("action").equals("info")) {
				isShowInfo = true;
			}
			if (extras.containsKey("action")) {
				actionAfterLogin = extras.getString("action");
			}
		}
		context = this;
		pDialog = new ProgressDialog(context);
		// Mode 0 is MODE_PRIVATE. The token, login_type and saved credentials that other code
		// reads are all kept in this file.
		_preferences = context.getSharedPreferences(context.getString(R.string.app_name), 0);

		// requestIdToken makes the returned account carry an ID token, which becomes tokenGG and
		// is posted as access_token.
		gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getString(R.string.default_web_client_id))
				.requestEmail()
				.build();
		FunctionHelper.googleSignInClient = GoogleSignIn.getClient(this, gso);

		receiver = new LoginReceiver();
		// The filter uses the same action string as the success broadcast sent in onPostExecute.
		// LoginReceiver ignores that broadcast because its "action" extra is neither access_fb nor
		// access_gg.
		FunctionHelper.registerReceiver(this, receiver, new IntentFilter("com.norvetro.classbook.app"));
		initView();
		// When the previous login was made through Facebook, ActivityLoginFacebook is started with
		// the "logout" action as soon as this screen opens.
		if (_preferences.getString("login_type", "normal").equals("facebook")) {
			Intent loginFacebookIntent = new Intent(context, ActivityLoginFacebook.class);
			loginFacebookIntent.putExtra("action", "logout");
			startActivity(loginFacebookIntent);

		}
	}




	private void initView() {
		ImageView ivBack = (ImageView) findViewById(R.id.btnBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		tvLinkRegis = (TextView) findViewById(R.id.linkRegis);
		ivLogin = (ImageView) findViewById(R.id.ivSubmidLogin);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etPassword = (EditText) findViewById(R.id.etPassword);
		cbSaveLogin = (CheckBox) findViewById(R.id.cbSaveLogin);
		tvForgotPwd = (TextView) findViewById(R.id.tvForgotPwd);
		ivFacebook = (ImageView) findViewById(R.id.ivFacebook);
		ivGoogle = (ImageView) findViewById(R.id.ivGoogle);
		btnLogin = (RelativeLayout) findViewById(R.id.btnLogin);
		layoutLink = (LinearLayout) findViewById(R.id.layout_link);
		tvNote = (TextView) findViewById(R.id.tvNote);

		ivGoogle.setOnClickListener(this);
		ivFacebook.setOnClickListener(this);
		tvLinkRegis.setOnClickListener(this);
		ivLogin.setOnClickListener(this);
		tvForgotPwd.setOnClickListener(this);
		btnLogin.setOnClickListener(this);

		String loginName = _preferences.getString("username", "");
		String typeLogin = loginName.substring(loginName.lastIndexOf(".") + 1, loginName.length());
		if (typeLogin.equals("gg")) {
			loginName = loginName.substring(0, loginName.lastIndexOf("."));
		}
		etEmail.setText(loginName);
		etPassword.setText(_preferences.getString("password", ""));

		// The Done key triggers the same path as tapping the login image. Returning false leaves
		// the event unconsumed.
		etPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					ivLogin.performClick();
				}
				return false;
			}
		});
		if (getIntent().getExtras() != null) {
			// When the extra is absent, the default of true makes the flag false. Only an explicit
			// enableRegis=false marks the device as registered.
			is_device_register = !getIntent().getExtras().getBoolean("enableRegis", true);
		}

		if (is_device_register) {
			layoutLink.setVisibility(View.GONE);
		}
		if (actionAfterLogin.equals("ss_gift")) {
			tvNote.setVisibility(View.VISIBLE);
		}
		// Defaults to true, so the save-login box is ticked on first use.
		cbSaveLogin.setChecked(_preferences.getBoolean("is_tick_save_login", true));
	}

	/**
	 * Hides the keyboard and checks connectivity before any request. THREAD_POOL_EXECUTOR lets the
	 * login run without waiting behind other AsyncTasks on the default serial executor.
	 */
	private void submitLogin() {
		CommonUtil.hideSoftWareInput((Activity)context);
		boolean isConnectingToInternet = ConnectionDetector
				.isConnectingToInternet(context);
		if (isConnectingToInternet) {
			// The typed username is saved before the request, so it is prefilled again even if the
			// login fails.
			_preferences.edit().putString("username", etEmail.getText().toString()).commit();
			new AsyntaskLogin()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "normal");
		} else {
			new DialogReport(context, context.getResources().getString(R.string.no_connection),
					"Không có kết nối internet").show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivGoogle:
				// The first tap starts the account picker; its result reaches onActivityResult,
				// which logs in through updateUI. Later taps reuse the stored token and call the
				// server directly.
				if (tokenGG.equals("")) {
					clickSignGG = true;
					Intent signInIntent = FunctionHelper.googleSignInClient.getSignInIntent();
					startActivityForResult(signInIntent, RC_SIGN_IN);
				} else {
					new AsyntaskLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "google");
				}
				break;
			case R.id.ivFacebook:
				Intent loginFacebookIntent = new Intent(context, ActivityLoginFacebook.class);
				startActivity(loginFacebookIntent);
				break;
			case R.id.linkRegis:

				// On a registered device, the register link shows a contact dialog instead of
				// opening registration. The owner email, with any ".gg" suffix stripped as in
				// initView, is shown when CacheValueManager has one.
				if (is_device_register) {
					final String email_register = CacheValueManager.getInstance().email_register;
					String msg = "Thiết bị của bạn đã được đăng ký  bởi 1 tài khoản khác. Vui lòng liên hệ với chúng tôi để được trợ giúp.";
					if (!email_register.equals("")) {
						String emailLogin = email_register.substring(email_register.lastIndexOf(".") + 1, email_register.length());
						String message = "";
						if (emailLogin.equals("gg")) {
							message = email_register.substring(0, email_register.lastIndexOf("."));
						} else {
							message = email_register;
						}
						msg = "Thiết bị của bạn đã được đăng ký bởi tài khoản " + message + ".\n" + "Nếu đó là tài khoản của bạn vui lòng Đăng nhập.\nNếu không, vui lòng liên hệ với chúng tôi để được trợ giúp.";
					}
					final DialogConfirm confirmContact = new DialogConfirm(context, msg, "Thông báo", false);
					confirmContact.btnYes.setText("Liên hệ");
					confirmContact.btnYes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmContact.dismiss();
							final Dialog dialog = new Dialog(context);
							dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.layout_contact);
							TextView website = (TextView) dialog.findViewById(R.id.website);
							website.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.bookstore.example/"));
									context.startActivity(i);
								}
							});
							dialog.show();
						}
					});
					confirmContact.btnNo.setText("Đóng");
					confirmContact.show();
				} else {
					Intent registerIntent = new Intent(context,
							ActivityRegister.class);
					registerIntent.putExtra("after", actionAfterLogin);
					startActivity(registerIntent);
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
					// The login screen finishes after handing actionAfterLogin to the register
					// screen, so Back does not return here.
					finish();
				}
				break;
			// The login image and the login button both run the same submit path.
			case R.id.ivSubmidLogin:
				submitLogin();
				break;
			case R.id.btnLogin:
				submitLogin();
				break;
			case R.id.tvForgotPwd:
				new DialogResetPwd(context).show();
				break;
		}
	}

	/**
	 * Takes one parameter, the login type: "normal", "facebook" or "google". It runs the
	 * sequential HTTP calls off the UI thread and writes its results into the activity's shared
	 * fields, which onPostExecute then reads.
	 */
	private class AsyntaskLogin extends AsyncTask<String, String, Boolean> {
		Boolean is_regis_device = false;
		String type_login = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The try block keeps a failure to show the progress dialog from stopping the login.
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
			boolean result = false;
			// Reset on every run, so a message left by an earlier attempt cannot reach this one's
			// result.
			err = "";
			type_login = params[0];

			JSONParser jsonParser = new JSONParser();
			try {
				String json = "";
				// Normal login posts the form fields. Facebook login sends a GET with the
				// facebook_token preference in the query. Google login posts the profile saved by
				// onActivityResult together with tokenGG.
				if (type_login.equals("normal")) {
					List<NameValuePair> parms = new ArrayList<NameValuePair>();
					parms.add(new BasicNameValuePair("username", etEmail.getText().toString()));
					parms.add(new BasicNameValuePair("password", etPassword.getText().toString()));
					json = jsonParser.getJSONFromUrl("http://app.bookstore.example/cbs/users/authentication.json", "post", parms);
				} else if (type_login.equals("facebook")) {
					Log.v("login_face", "devA login google: " + "http://app.bookstore.example/cbs20/users/authentication_gg.json?access_token=");
					json = jsonParser.getJSONFromUrl("http://app.bookstore.example/cbs20/users/authentication_fb.json?access_token=" +
							_preferences.getString("facebook_token", "") , "get", null);

				} else if (type_login.equals("google")) {

					List<NameValuePair> parms = new ArrayList<NameValuePair>();
					parms.add(new BasicNameValuePair("email", _preferences.getString("email_google", "")));
					parms.add(new BasicNameValuePair("given_name", _preferences.getString("givenname_google", "")));
					parms.add(new BasicNameValuePair("family_name", _preferences.getString("family_google", "")));
					parms.add(new BasicNameValuePair("access_token", tokenGG));
					json = jsonParser.getJSONFromUrl("http://app.bookstore.example/cbs20/users/authentication_gg.json" +
							_preferences.getString("google_token", ""), "post", parms);
				}

				// the response carries the session token, so only its size is logged
				Log.d("ActivityLogin", "JSON Login "+type_login+" :" + (json == null ? 0 : json.length()) + " chars");
				// A null or empty reply counts as a connection failure. The JSONException is
				// caught below with result still false and err empty, so the generic message is
				// shown.
				if (json == null || json.length() == 0) {
					throw new JSONException(
							"Can not connect to server!");
				}
				JSONObject jso = new JSONObject(json);
				// A reply counts as a success when "token" appears anywhere in its lowercased
				// text. If "token" or "display" is then missing, getString throws, and result
				// stays false even though the save-login flags were already written.
				if (json.toLowerCase().contains("token")) {
					_preferences.edit()
							.putBoolean("is_tick_save_login", cbSaveLogin.isChecked())
							.commit();
					_preferences.edit().putBoolean("is_save_login", true).commit();
					_preferences.edit().putString("token", jso.getString("token")).commit();
					_preferences.edit().putString("display_name", jso.getString("display")).commit();
					CacheValueManager.getInstance().token = jso.getString("token");
					// For Google, a returned username replaces login_type with "normal" and stores
					// a fixed password marker. Because of this, the next start does not trigger
					// the Facebook logout path.
					_preferences.edit().putString("login_type", type_login).commit();

					if (type_login.equals("normal")) {
						_preferences.edit().putString("username", etEmail.getText().toString()).commit();
						_preferences.edit().putString("password", etPassword.getText().toString()).commit();
					} else {
						if (jso.has("username")) {
							_preferences.edit().putString("username",jso.getString("username")).commit();
							if (type_login.equals("google")) {
								_preferences.edit().putString("password", "clsb_gg").commit();
								_preferences.edit().putString("login_type", "normal").commit();
							} else {
								_preferences.edit().putString("password", "").commit();
							}
						}
					}
					result = true;
				} else {
					// A code other than DEVICE_REGISTED sets the generic error. DEVICE_REGISTED
					// leaves err empty, which onPostExecute turns into the same generic text.
					// Without a code, the server's "error" field is used, and if that field is
					// missing too, err stays empty.
					if (jso.has("code")) {
						if (!jso.getString("code").equals("DEVICE_REGISTED")) {
							err = "Không thể kết nối đến máy chủ";
						}
					} else {
						err = jso.getString("error");
					}

					result = false;
				}
			} catch (JSONException e) {
				Log.d("BOOKSHELF", "JSON Error: " + e.getMessage());
			}

			// These steps run only after a successful authentication. Device check, account limits
			// and history each have their own try block, so one failure sets a blocking flag and
			// the later steps still run.
			if (result) {
				try {
					String device_code = FunctionHelper.getSerial();
					JSONParser jsonParser1 = new JSONParser();
					List<NameValuePair> params1 = new ArrayList<NameValuePair>();
					params1.add(new BasicNameValuePair("device_serial", device_code));
					params1.add(new BasicNameValuePair("token", CacheValueManager.getInstance().token));

					String urlCheck = "http://app.bookstore.example/cbs/devices/is_device_register.json";
					String json1 = jsonParser1.getJSONFromUrl(urlCheck, "post", params1);

					JSONObject jsonDevice = new JSONObject(json1);
					Log.d("devB", json1);
					// DEVICE_REGISTED marks the device as registered. DEVICE_REGISTED_USER also
					// caches the owner's email. Any other code clears the flag. No code, or any
					// exception, counts as registered, which blocks use in onPostExecute.
					if (jsonDevice.has("code")) {
						CacheValueManager.getInstance().code_register = jsonDevice.getString("code");
						if (jsonDevice.getString("code").equals("DEVICE_REGISTED")) {
							is_device_register = true;
						} else if (jsonDevice.getString("code").equals("DEVICE_REGISTED_USER")) {
							if (jsonDevice.has("email")) {
								CacheValueManager.getInstance().email_register = jsonDevice.getString("email");
							}
							is_device_register = true;
						} else {
							is_device_register = false;
						}
					} else {
						is_device_register = true;
					}
				} catch (Exception e) {
					is_device_register = true;
				}
				try {

					JSONParser jsonFooter = new JSONParser();
					// The username is URL-encoded, but the token is appended as it is.
					String url1 = "http://app.bookstore.example/cbs/users/select.json/" + Uri.encode(_preferences.getString("username", "")) + "/" + _preferences.getString("token", "");
					String json2 = jsonFooter.getJSONFromUrl(url1, "get", null);
					JSONObject jsonItem = new JSONObject(json2).getJSONObject("items");
					String deviceItemsJson = jsonItem.getString("devices");
					Integer validtime = jsonItem.getInt("valid_time");
					Integer maxdevice = jsonItem.getInt("max_valid_device");
					deviceItemList = new ArrayList<ModelDeviceItem>();

					// The limits are checked only for an unregistered device. For example, the
					// devices string "a#b#c#d#e" splits into 5 parts and trips the device limit.
					// With valid_time 3 and max_valid_device 3, the change limit is set.
					if (!is_device_register) {
						//check vuot qua max device
						if (!deviceItemsJson.trim().equalsIgnoreCase("") && deviceItemsJson.split("#").length >= 5) {
							max_device_register = true;
							is_device_register = true;
						}
						if (validtime >= maxdevice) {
							max_valid_time = true;
						}
					}
					Log.d("devC", "valid_time: " + validtime.toString());
					Log.d("devC", "max_valid_time: " + Boolean.toString(max_valid_time));
				} catch (Exception e) {
					// Missing keys or a bad reply here mark the device as registered, and that
					// blocks the login.
					is_device_register = true;
				}

				try {
					// History is fetched only when no blocking flag is set, and only the first
					// page (offset 0, PURCHASED_PER_PAGE items). Product codes are added to the
					// shared listProductHistory with no duplicates.
					if (!is_device_register && !max_device_register && !max_valid_time) {
						String urlGetHistoryProduct = "";
						JSONParser jParser = new JSONParser();
						String version_name = FunctionHelper.getAppVersion(context);
						String device_serial = FunctionHelper.getSerial();
						String token = _preferences.getString("token", "");
						int offset = 0;
						int limit = PURCHASED_PER_PAGE;
						urlGetHistoryProduct = "http://app.bookstore.example/cbs20/product/get_product_history_to_check.json/"
								+ version_name
								+ "/"
								+ device_serial
								+ "/"
								+ token
								+ "/"
								+ offset
								+ "/"
								+ limit;
						String jsonProductHistory = jParser.getJSONFromUrl(urlGetHistoryProduct, "get", null);
						JSONObject jso1 = new JSONObject(jsonProductHistory);
						jsonArr = jso1.getJSONArray("products");
						if (jsonArr.length() > 0) {
							for (int i = 0; i < jsonArr.length(); i++) {

								JSONObject jobj = jsonArr.getJSONObject(i);
								if (!CacheValueManager.getInstance().listProductHistory.contains(jobj
										.getString("product_code"))) {
									CacheValueManager.getInstance().listProductHistory.add(jobj
											.getString("product_code"));
								}
							}

						}
					}
				} catch (Exception e) {
					// A history failure is only logged; the login still succeeds.
					Log.v("devC", "listProductHistory: false");
				}

			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			pDialog.dismiss();
			if (result) {
				if (is_device_register && !CacheValueManager.getInstance().email_register.toLowerCase().equals(
						_preferences.getString("username", "").toLowerCase())
						|| max_device_register || max_valid_time) {
					// Blocking clears the token in both preferences and the cache, so the account
					// stays signed out on this device.
					CacheValueManager.getInstance().isRegisDevice = false;
					_preferences.edit().putString("token", "").commit();
					CacheValueManager.getInstance().token = "";
					final String email_register = CacheValueManager.getInstance().email_register;
					String msg = "Thiết bị của bạn đã được đăng ký  bởi 1 tài khoản khác. Vui lòng liên hệ với chúng tôi để được trợ giúp.";
					// The message is chosen in this order: device limit, then change limit, then
					// the owner's email (with Google wording when it ends in ".gg"), then a
					// generic text. Each limit flag is cleared as it is used.
					if (max_device_register) {
						max_device_register = false;
						msg = "Tài khoản của bạn đã đăng ký tối đa 5 thiết bị. Vui lòng liên hệ với chúng tôi để được trợ giúp.";
					} else if (max_valid_time) {
						max_valid_time = false;
						msg = "Tài khoản của bạn đã hết số lần thay đổi thiết bị. Vui lòng liên hệ với chúng tôi để được trợ giúp.";
					} else if (!email_register.equals("")) {
						String emailLogin = email_register.substring(email_register.lastIndexOf(".") + 1, email_register.length());
						String message = "";
						if (emailLogin.equals("gg")) {
							message = email_register.substring(0, email_register.lastIndexOf("."));
						} else {
							message = email_register;
						}

						if (email_register.endsWith(".gg")) {
							msg = "Thiết bị của bạn đã đăng ký bởi tài khoản được đăng kí qua Google Plus ("
									+ message
									+ ").\n"
									+ "Nếu đó là tài khoản của bạn vui lòng Đăng nhập.\n"
									+ "Nếu không, vui lòng liên hệ với chúng tôi để được trợ giúp.";
						} else {
							msg = "Thiết bị của bạn đã được đăng ký bởi tài khoản "
									+ message
									+ ".\n"
									+ "Nếu đó là tài khoản của bạn vui lòng Đăng nhập.\n"
									+ "Nếu không, vui lòng liên hệ với chúng tôi để được trợ giúp.";
						}
					}

					final DialogConfirm confirmContact = new DialogConfirm(context, msg, "Thông báo", false);
					confirmContact.btnYes.setText("Liên hệ");
					confirmContact.btnYes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmContact.dismiss();
							final Dialog dialog = new Dialog(context);
							dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.layout_contact);
							TextView website = (TextView) dialog.findViewById(R.id.website);
							website.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.bookstore.example/"));
									context.startActivity(i);
								}
							});
							dialog.show();
						}
					});
					confirmContact.btnNo.setText("Đóng");
					confirmContact.show();
				} else {
					// scan_barcode is passed as the action itself. Any other follow-up is sent as
					// login_success with an "after" extra and also sets first_time.
					Intent intent = new Intent();
					intent.setAction("com.norvetro.classbook.app");
					if (actionAfterLogin.equals("scan_barcode")) {
						intent.putExtra("action", actionAfterLogin);
					} else {
						intent.putExtra("action", "login_success");
						intent.putExtra("after", actionAfterLogin);
						_preferences.edit().putBoolean("first_time", true).commit();
					}
					intent.putExtra("isStore", true);
					intent.putExtra("is_device_register",
							is_device_register);
					context.sendBroadcast(intent);
					// finish only schedules destruction, so the isRegisDevice update below still
					// runs.
					setResult(RESULT_OK);
					finish();

					// isRegisDevice is true only when the cached owner email matches the saved
					// username, ignoring case.
					if (CacheValueManager.getInstance().email_register.toLowerCase().equals(_preferences.getString("username", "").toLowerCase())) {
						CacheValueManager.getInstance().isRegisDevice = true;
					} else {
						CacheValueManager.getInstance().isRegisDevice = false;
					}

				}
			} else {
				// An empty err, which covers network, parse and DEVICE_REGISTED failures, falls
				// back to the generic message.
				if (err.trim().equals("")) {
					err = "Không thể kết nối đến máy chủ";
				}
				DialogReport rDialog = new DialogReport(context, err, "Đăng nhập thất bại");
				rDialog.show();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onConnected(Bundle arg0) {

	}

	@Override
	public void onConnectionSuspended(int arg0) {

	}

	/**
	 * Expects mConnectionResult to be set, as onConnectionFailed does before calling this. The
	 * resolution reports back to onActivityResult under RC_SIGN_IN, and mIntentInProgress blocks a
	 * second resolution until then.
	 */
	private void resolveSignInError() {
		if (mConnectionResult.hasResolution()) {
			try {
				mIntentInProgress = true;
				mConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				mIntentInProgress = false;
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// A failure with no resolution shows the Play services error dialog. Otherwise a
		// resolution starts unless one is already running.
		if (!result.hasResolution()) {
			Log.v(TAG, "devA error: " + result.getErrorCode());
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
			return;
		}
		if (!mIntentInProgress) {
			mConnectionResult = result;
			resolveSignInError();
		}
	}

	/**
	 * Reacts to the shared action broadcast: access_fb starts a Facebook login that reads
	 * facebook_token from preferences, and access_gg starts a Google login with the current
	 * tokenGG.
	 */
	private class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras().containsKey("action")) {
				if (intent.getExtras().getString("action").equals("access_fb")) {
					new AsyntaskLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "facebook");
				}

				if (intent.getExtras().getString("action").equals("access_gg")) {
					new AsyntaskLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "google");
				}
			}
		}
	}

	/**
	 * Handles only RC_SIGN_IN, whatever the response code; the Task result itself tells success
	 * from failure. apply() updates the in-memory preferences at once, so the login task started
	 * through updateUI reads the new profile values.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		switch (requestCode) {
			case RC_SIGN_IN:
				mIntentInProgress = false;
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
				try {
					GoogleSignInAccount account = task.getResult(ApiException.class);
					tokenGG = account.getIdToken();
					_preferences.edit().putString("email_google", account.getEmail()).apply();
					_preferences.edit().putString("givenname_google", account.getGivenName()).apply();
					_preferences.edit().putString("family_google", account.getFamilyName()).apply();
					updateUI(true);
				} catch (ApiException e) {
					Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
					updateUI(false);
				}
				break;
		}
	}

	/**
	 * A success starts the Google login only while the activity is alive. A failure shows the
	 * Google button again and a failure toast.
	 */
	private void updateUI(boolean isLogedIn) {
		if (isLogedIn) {
			if (enableContext) {
				new AsyntaskLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "google");
			}
		} else {
			ivGoogle.setVisibility(View.VISIBLE);
			Toast.makeText(context, "Đăng nhập thất bại!!!", Toast.LENGTH_LONG).show();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the try block keeps onDestroy from failing.
		enableContext = false;
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}

	}
}
