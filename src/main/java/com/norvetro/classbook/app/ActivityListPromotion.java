/*
 * Offers two promotions on one screen: a gift-code entry and a check of whether this device and
 * account can still claim a promotion. A tap on either one proceeds only when the saved login flag
 * is set. Otherwise it opens the login screen with "after" and "action" extras, and
 * PromotionReceiver, registered in onCreate for the app's broadcast action, resumes the matching
 * step when "login_success" arrives. When verifying a code returns CB_0012, AsyntaskLogin fetches
 * a new token from the stored credentials and on success retries the code carried in its action
 * string. The tasks share the static preferences and the single progress dialog, which the
 * gift-code task shows and each result branch dismisses.
 */
package com.norvetro.classbook.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norvetro.classbook.app.component.DialogGiftCode;
import com.norvetro.classbook.app.component.DialogReport;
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

public class ActivityListPromotion extends Activity implements CommonDefine, View.OnClickListener {
	private final String TAG = "ActivityListPromotion"; 
	private Context mContext;
	private ImageView btnBack;
	private LinearLayout layoutPromotion1, layoutPromotion2;
	/**
	 * Static and assigned in onCreate; the nested tasks and the receiver read it, so they rely on
	 * onCreate having run first.
	 */
	public static SharedPreferences _preferences;
	/**
	 * One dialog shared by all tasks: AsyncTaskGiftCode shows it in onPreExecute, and its result
	 * branches or a failed AsyntaskLogin dismiss it.
	 */
	private ProgressDialog pDialog;
	/**
	 * Kept so onDestroy can unregister the same instance.
	 */
	private PromotionReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		setContentView(R.layout.t_activity_list_promotion);
		mContext = this;
		// Preferences file named after the app name string, mode 0 (private); the login flag, the
		// credentials and the token are read from here.
		_preferences = getSharedPreferences(getString(R.string.app_name), 0);
		pDialog = new ProgressDialog(mContext);
		layoutPromotion1 = (LinearLayout) findViewById(R.id.layout_promotion1);
		layoutPromotion1.setOnClickListener(this);
		layoutPromotion2 = (LinearLayout) findViewById(R.id.layout_promotion2);
		layoutPromotion2.setOnClickListener(this);
		
		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		// Listens on the app-wide action string so a login finished on ActivityLogin can resume
		// the step chosen here.
		receiver = new PromotionReceiver();
		FunctionHelper.registerReceiver(this, receiver, new IntentFilter("com.norvetro.classbook.app"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_promotion1:
			// The flag defaults to false, so with nothing saved the tap always leads to the login
			// screen.
			if (_preferences.getBoolean("is_save_login", false)){
				showDialogGiftCode();
			} else {
				Intent i = new Intent(mContext, ActivityLogin.class);
				// The receiver below matches these same "after" values, "samsung_gift" and
				// "promotion", when a login_success broadcast arrives.
				i.putExtra("enableRegis", true);
				i.putExtra("after", "samsung_gift");
				i.putExtra("action", "samsung_gift");
				startActivity(i);
			}
			break;
		case R.id.layout_promotion2:
			if(_preferences.getBoolean("is_save_login", false)){
				// kiem tra thiet bi va tai khoan co dc khuyen mai hay khong
				checkAvailableGift(true);
			} else {
				Intent i = new Intent(mContext, ActivityLogin.class);
				i.putExtra("enableRegis", true);
				i.putExtra("after", "promotion");
				i.putExtra("action", "promotion");
				startActivity(i);
			}
			break;
		case R.id.btnBack:
			finish();
			break;
		}
	}
	
	
	// AsyncTask login lay token
	private class AsyntaskLogin extends AsyncTask<String, String, Boolean> {
		/**
		 * Holds params[0], either "verify_gift_code/<code>" or "samsung_gift"; onPostExecute uses
		 * it to choose what runs after a successful login.
		 */
		String action = "";
		
		@Override
    	protected Boolean doInBackground(String... params) {
			boolean rs = false;
			action = params[0];
			String json = null;
			JSONParser jsonParser = new JSONParser();
			// An unrecognised login_type matches no branch and leaves json null, which the check
			// below turns into a failure.
			final String type = _preferences.getString("login_type", "normal");
			try {
				if (type.equals("normal")) {
					List<NameValuePair> params1 = new ArrayList<NameValuePair>();
					params1.add(new BasicNameValuePair("username", _preferences.getString("username", "")));
					params1.add(new BasicNameValuePair("password", _preferences.getString("password", "")));
					json = jsonParser.getJSONFromUrl("http://app.service.example/cbs/users/authentication.json", "post", params1);
				} else if (type.equals("facebook")){
					json = jsonParser.getJSONFromUrl("http://app.service.example/cbs20/users/authentication_fb.json" + "?access_token=" + _preferences.getString("facebook_token", ""), "get",  null);
				} else if (type.equals("google")){
					json = jsonParser.getJSONFromUrl("http://app.service.example/cbs20/users/authentication_gg.json" + "?access_token=" + _preferences.getString("google_token", ""), "get",  null);
				}
				
				Log.d("BOOKSHELF", "JSON Login " + type + " :" + (json == null ? 0 : json.length()));
				// A null or empty response is thrown as JSONException so the single catch handles
				// it and rs stays false.
				if (json == null || json.length() == 0) {
					throw new JSONException("Can not connect to server!");
				}
				JSONObject jsonObject = new JSONObject(json);
				// The raw text is tested for "token" in any case; if the word appears but the key
				// is missing, getString throws, the catch runs and the result is false.
				if(json.toLowerCase().contains("token")){
					// The token goes both to preferences, which the gift-code and promotion URLs
					// read, and to the shared cache.
					_preferences.edit().putString("token", jsonObject.getString("token")).commit();
					CacheValueManager.getInstance().token = jsonObject.getString("token");
					rs = true;
				} 
			} catch (JSONException e) {
				Log.d("BOOKSHELF", "JSON Error: " + e.getMessage());
			}
			return rs;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result){
				if (action.contains("verify_gift_code")){
					// For example "verify_gift_code/AB12" splits on "/" into ["verify_gift_code",
					// "AB12"], so index 1 is the code.
					String giftCode = action.split("/")[1];
					// A new task is needed because an AsyncTask runs only once; its onPreExecute
					// shows the progress dialog again.
					new AsyncTaskGiftCode().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, giftCode);
				} else if (action.equals("samsung_gift")){
					showDialogGiftCode();
				}
			} else {
				// Any exception from the toast, the dismiss or finish is ignored.
				try{
					Toast.makeText(mContext, "Không thể lấy thông tin tài khoản", Toast.LENGTH_SHORT).show();
					pDialog.dismiss();
					finish();
				}catch(Exception e){
				}
			}
		}
	}
	
	private void showDialogGiftCode(){
		// A new dialog each call; only its OK button gets a handler here.
		final DialogGiftCode dlGift = new DialogGiftCode(mContext);
		dlGift.show();
		dlGift.btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String giftCode = dlGift.etGiftCode.getText().toString().trim();
				// After trimming, an empty entry only shows a toast and leaves the dialog open for
				// another try.
				if (giftCode.equals("")){
					Toast.makeText(mContext, "Bạn chưa nhập mã quà tặng", Toast.LENGTH_SHORT).show();
				} else {
					 new AsyncTaskGiftCode().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, giftCode);
					 dlGift.dismiss();
				}
			}
		});
	}
	
	// Asyntask nhap giftcode
	private class AsyncTaskGiftCode extends AsyncTask<String, String, Boolean> {
		
		/**
		 * Set only when the response lacks "result"; onPostExecute picks its branch from error,
		 * and empty error means a connection or parse failure.
		 */
		String error = "", mess = "";
		/**
		 * Holds the converted code, so a retry after a token refresh sends it through
		 * convertGiftCode a second time.
		 */
		String giftCode = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog.setMessage("Đang kiểm tra ...");
			pDialog.show();
		}
		
		@Override
    	protected Boolean doInBackground(String... id) {
			boolean rs = false;
			giftCode = FunctionHelper.convertGiftCode(id[0]);
			String json = null;
			JSONParser jsonParser = new JSONParser();
			// Path is converted code, stored token (empty if none saved) and a fixed trailing
			// segment.
			String url = "http://app.service.example/cbs20/gcv/verify_with_token.json/" + giftCode + "/" + _preferences.getString("token", "") + "/SS2016";
			// Only spaces are escaped: "AB 12" becomes "AB%2012".
			url = url.replaceAll(" ", "%20");
			Log.v(TAG, "tiench service gift: " + giftCode);
			try {
				
					json = jsonParser.getJSONFromUrl(url, "get",  null);
				Log.v(TAG, "tiench: " + json);
				if (json != null){
					JSONObject jsonObject = new JSONObject(json);
					// The key's presence alone counts as success; its value is never read.
					if (jsonObject.has("result")){
						rs = true;
					} else {
						// error is assigned before mess is read, so a reply with "error" but no
						// "mess" still reaches the matching branch after the exception is caught.
						error = jsonObject.getString("error");
						mess = jsonObject.getString("mess");
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rs;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result){
				// update lai thong tin user
				Intent intent = new Intent();
				// Sent on the same action this screen listens to, but PromotionReceiver ignores
				// the "load_user_info" value.
				intent.setAction("com.norvetro.classbook.app");
				intent.putExtra("action", "load_user_info");
				sendBroadcast(intent);
				pDialog.dismiss();
				// khong hien thi thong bao tang qua
				_preferences.edit().putBoolean("show_note_gift", false).commit();
				_preferences.edit().putBoolean("get_samsung_gift", true).commit();
				DialogReport report = new DialogReport(mContext, "Bạn đã sử dụng mã quà tặng thành công.\n Tài khoản của bạn đã được cộng thêm 150.000đ", "Thành công");
				// OK broadcasts "go_user" and closes this screen, so the success dialog is the
				// last thing shown here.
				report.btnOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.setAction("com.norvetro.classbook.app");
						intent.putExtra("action", "go_user");
						sendBroadcast(intent);
						finish();
					}
				});
				report.show();
			} else if ((error.equals("CB_0012"))) {
				// token het han
				new AsyntaskLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "verify_gift_code/" + giftCode);
			} else if (error.equals("CB_GCV_0001")){
				// Already-used accounts get the same two flags as a success, so the gift note
				// stays hidden for them too.
				pDialog.dismiss();
				DialogReport report = new DialogReport(mContext, "Tài khoản của bạn đã sử dụng Gift Code rồi", "Thất bại");
				report.show();
				_preferences.edit().putBoolean("show_note_gift", false).commit();
				_preferences.edit().putBoolean("get_samsung_gift", true).commit();
			} else if (error.equals("CB_GCV_0002")){
				pDialog.dismiss();
				DialogReport report = new DialogReport(mContext, "Gift Code không hợp lệ", "Thất bại");
				report.show();
			} else if (error.equals("CB_GCV_0003")){
				pDialog.dismiss();
				DialogReport report = new DialogReport(mContext, "Gift Code đã được sử dụng", "Thất bại");
				report.show();
			} else if (error.equals("CB_0004")){
				pDialog.dismiss();
				// For CB_0004 the text shown is the server's own "mess".
				DialogReport report = new DialogReport(mContext, mess, "Thất bại");
				report.show();
			} else {
				// loi khac thi thong bao cho nguoi dung
				pDialog.dismiss();
				Toast.makeText(mContext, "Không thể kết nối tới máy chủ", Toast.LENGTH_SHORT).show();
			}
		} 
	} 
	
	
	// Asynctask kiem tra xem thiet bi va tai khoan co dc khuyen mai hay khong
	private class AsyncTaskPromotion extends AsyncTask<Boolean, String, Boolean> {
		
		/**
		 * When true, failures and ineligibility are reported to the user; when false, the check
		 * only updates the preference. Every caller here passes true.
		 */
		boolean notify = false;
		/**
		 * Separates a failed request from a false result, so a failure never overwrites
		 * "enable_promotion".
		 */
		boolean failed = false;
		
		@Override
    	protected Boolean doInBackground(Boolean... id) {
			boolean rs = false;
			notify = id[0];
			try {
				String json = null;
				JSONParser jsonParser = new JSONParser();
				// Asks the server about this device's serial together with the stored token.
				String url = "http://app.service.example/cbs20/product/check_samsung_promotion.json/" + FunctionHelper.getSerial() + "/" + _preferences.getString("token", "");
				json = jsonParser.getJSONFromUrl(url, "get",  null);
				Log.v(TAG, "tiench check promotion: " + FunctionHelper.getSerial());
				Log.v(TAG, "tiench check promotion: " + json);
				
				// Any exception here, including one from a missing response or a missing "result"
				// key, sets failed.
				JSONObject jsonObject = new JSONObject(json);
				rs = jsonObject.getBoolean("result");
				
			} catch (Exception e) {
				failed = true;
				e.printStackTrace();
			} 
			return rs;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Returning early keeps the previously saved "enable_promotion" value.
			if (failed){
				if (notify){
					Toast.makeText(mContext, "Không thể kết nối tới máy chủ", Toast.LENGTH_SHORT).show();
				}
				return;
			}
			_preferences.edit().putBoolean("enable_promotion", result).commit();
			Log.v(TAG, "tiench notify promotion: " + notify);
			// Eligible users go straight to ActivityChooseGift; this screen stays open underneath.
			if (result){
				Intent i = new Intent(mContext, ActivityChooseGift.class);
				startActivity(i);
			} else {
				if (notify){
					DialogReport report = new DialogReport(mContext, "Tài khoản hoặc thiết bị của bạn đã sử dụng chương trình khuyến mãi này.", "Thông báo");
					report.show();
				}
			}
		} 
	} 
	
	
	/**
	 * Without a connection nothing happens at all, and no message appears even when notify is
	 * true.
	 */
	public void checkAvailableGift(boolean notify){
		if (ConnectionDetector.isConnectingToInternet(mContext)){
			new AsyncTaskPromotion().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notify);
		}
	} 
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			// Any exception from unregistering is ignored.
			unregisterReceiver(receiver);
		} catch(Exception e){
			
		}
	}
	
	
	// receiver xu ly ket qua dang nhap va dong man hinh
	private class PromotionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts without an "action" extra are ignored.
			if (intent.getExtras().containsKey("action")) {
				if (intent.getExtras().getString("action").equals("login_success")) {
					// The "after" extra picks what to resume: "promotion" runs the eligibility
					// check and "samsung_gift" opens the gift-code dialog.
					if (intent.getExtras().containsKey("after") && intent.getExtras().getString("after").equals("promotion")){
						checkAvailableGift(true);
					} else if (intent.getExtras().containsKey("after") && intent.getExtras().getString("after").equals("samsung_gift")){
						showDialogGiftCode();
					}
				} else if (intent.getExtras().getString("action").equals("action_get_gift")) {
					// "action_get_gift" closes this screen.
					finish();
				} 
			}
		}
	}
	
	
}
