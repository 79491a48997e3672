/*
 * Shows an onboarding pager whose three indicator images track the selected page, with skip,
 * register and login buttons that close this screen. Each exit path sends a broadcast with action
 * "com.norvetro.classbook.app" and an "action" extra, so a receiver elsewhere decides what happens
 * next. Register and login check connectivity first and show a report dialog instead when offline.
 * The inner task posts the device serial to the server and caches the returned code and email in
 * the CacheValueManager singleton. Its post-execute step then either broadcasts a route or shows a
 * dialog.
 */
package com.norvetro.classbook.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.norvetro.classbook.app.adapter.AdapterFisrtPage;
import com.norvetro.classbook.app.component.DialogConfirm;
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
import org.json.JSONObject;

public class ActivityFirst extends FragmentActivity implements CommonDefine{

	private ViewPager mPager;
	private AdapterFisrtPage adapterFirst;
	private ImageView ivMove1, ivMove2, ivMove3, ivLogin, ivRegis;
	/**
	 * Indicator images in page order; setPageView indexes into this list, so only indexes 0 to 2
	 * are valid.
	 */
	private List<ImageView> listIvMove;
	private TextView tvSkip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		setContentView(R.layout.t_activity_first);

		// The list must exist before the three adds below and before the first setPageView call
		// reads it.
		listIvMove = new ArrayList<ImageView>();

		mPager = (ViewPager) findViewById(R.id.pager);
		adapterFirst = new AdapterFisrtPage(getSupportFragmentManager());
		mPager.setAdapter(adapterFirst);

		// skip
		tvSkip = (TextView) findViewById(R.id.tvSkip);
		tvSkip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Skipping sends "back_from_first" with no "after" extra, unlike the register and
				// login buttons.
				Intent i = new Intent();
				i.setAction("com.norvetro.classbook.app");
				i.putExtra("action", "back_from_first");
				sendBroadcast(i);
						 
				finish();
			}
		});

		ivMove1 = (ImageView) findViewById(R.id.ivMove1);
		ivMove2 = (ImageView) findViewById(R.id.ivMove2);
		ivMove3 = (ImageView) findViewById(R.id.ivMove3);

		listIvMove.add(ivMove1);
		listIvMove.add(ivMove2);
		listIvMove.add(ivMove3);

		// Marks the first indicator up front, because the page listener below reports only later
		// selections.
		setPageView(0);
		mPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				setPageView(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Button
		ivRegis = (ImageView) findViewById(R.id.ivRegis);
		ivLogin = (ImageView) findViewById(R.id.ivLogin);

		ivRegis.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Offline taps keep this screen open and show a report dialog; online taps close
				// it and send "back_to_regis" with "after" set to "info".
				if (ConnectionDetector.isConnectingToInternet(ActivityFirst.this)) {
					finish();
					Intent i = new Intent();
					i.setAction("com.norvetro.classbook.app");
					i.putExtra("action", "back_to_regis");
					i.putExtra("after", "info");
					sendBroadcast(i);
				} else {
					DialogReport dialogReport = new DialogReport(
							ActivityFirst.this,
							"Không có kết nối intenet", "Thông báo");
					dialogReport.show();
				}
			}
		});

		ivLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same check as register, but it sends "back_to_login" on success.
				if (ConnectionDetector.isConnectingToInternet(ActivityFirst.this)) {
					finish();
					Intent i = new Intent();
					i.setAction("com.norvetro.classbook.app");
					i.putExtra("action", "back_to_login");
					i.putExtra("after", "info");
					sendBroadcast(i);
				} else {
					DialogReport dialogReport = new DialogReport(
							ActivityFirst.this,
							"Không có kết nối intenet", "Thông báo");
					dialogReport.show();
				}
			}
		});

	}

	/**
	 * Clears every indicator, then highlights one. For index 1, all three images get move_d and
	 * then ivMove2 gets move_e.
	 */
	public void setPageView(int index) {
		resetMove();
		listIvMove.get(index).setBackgroundResource(R.drawable.move_e);
	}

	private void resetMove() {
		for (ImageView iv : listIvMove) {
			iv.setBackgroundResource(R.drawable.move_d);
		}
	}

	@Override
	public void onBackPressed() {
		// The default handling finishes the activity, and the "action_finish" broadcast is still
		// sent afterwards.
		super.onBackPressed();
		Intent i = new Intent();
		i.setAction("com.norvetro.classbook.app");
		i.putExtra("action", "action_finish");
		sendBroadcast(i);
	}
	
	// Result is true when the device is not registered yet
	private class AsyncTaskCheckDevice extends AsyncTask<String, String, Boolean>{
		
		/**
		 * action holds params[0] and picks the route after the request ends. code becomes
		 * "no_connect" only when the reply has no "code" key.
		 */
		ProgressDialog pDialog;
		String code = "", action = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Showing can fail if the window is gone; the catch lets the request run anyway,
			// leaving pDialog possibly unshown.
			try {
				// create dialog waitting
				pDialog = new ProgressDialog(ActivityFirst.this);
				pDialog.setMessage("Đang kiểm tra");
				pDialog.setCancelable(false);
				pDialog.show();
			} catch (Exception e) {
			}
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			// Expected values are "login", "regis" or anything else, which routes to login with
			// "after" set to "info".
			action = params[0];
			
			JSONParser jParser = new JSONParser();
			Boolean result = true;
			try{
				String deviceSerial = FunctionHelper.getSerial();
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("device_serial",deviceSerial));
				nameValuePairs.add(new BasicNameValuePair("token",""));
				String jsonString = jParser.getJSONFromUrl("http://app.bookshelf.example/cbs/devices/is_device_register.json", "post", nameValuePairs);
				JSONObject rs = new JSONObject(jsonString);
				Log.d("DevTagA", jsonString);
				// DEVICE_REGISTED and DEVICE_REGISTED_USER return false, the second also caching
				// the email if present. Any other code returns true. A reply without "code" marks
				// "no_connect" and returns false.
				if(rs.has("code")){
					CacheValueManager.getInstance().code_register = rs.getString("code");
					
					if(rs.getString("code").equals("DEVICE_REGISTED")){
						return false;
					}else if(rs.getString("code").equals("DEVICE_REGISTED_USER")){
						if(rs.has("email")){
							CacheValueManager.getInstance().email_register = rs.getString("email");
						}
						
						return false;
					}
					return true;
				}else{
					code = "no_connect";
				}
				
				return false;
			}catch(Exception ex){
				
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			// Wrapped because pDialog may never have been created or shown.
			try{
				pDialog.dismiss();
			}catch(Exception ex){}
			
			// A "login" request always routes to login and passes the result as
			// "is_register_device", whatever it is.
			if(action.equals("login")){
				finish();
				Intent i = new Intent();
				i.setAction("com.norvetro.classbook.app");
				i.putExtra("action", "back_to_login");
				i.putExtra("is_register_device", result);
				sendBroadcast(i);
			}else{
				if(result){
					if(action.equals("regis")){
						finish();
						Intent i = new Intent();
						i.setAction("com.norvetro.classbook.app");
						i.putExtra("action", "back_to_regis");
						i.putExtra("after", "info");
						sendBroadcast(i);
					}else{
						finish();
						Intent i = new Intent();
						i.setAction("com.norvetro.classbook.app");
						i.putExtra("action", "back_to_login");
						i.putExtra("is_register_device", result);
						i.putExtra("after", "info");
						sendBroadcast(i);
					}
				}else{
					// A missing code shows a server-connection error whose OK button closes this
					// screen.
					if(code.equals("no_connect")){
						DialogReport dialog = new DialogReport(ActivityFirst.this, "Không thể kết nối đến máy chủ", "Thông báo");
						dialog.btnOK.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								finish();
							}
						});
						
						dialog.show();
					}else{
						// When an email was cached for the registering account, the message names
						// it; otherwise a generic already-registered message is used.
						final String content = CacheValueManager.getInstance().email_register.equals("") ? "Thiết bị của bạn đã được đăng ký  bởi 1 tài khoản khác. Vui lòng liên hệ với chúng tôi để được trợ giúp."
								: "Thiết bị của bạn đã được đăng ký bởi tài khoản " + CacheValueManager.getInstance().email_register + ".\nNếu đó là tài khoản của bạn vui lòng Đăng nhập.\nNếu không, vui lòng liên hệ với chúng tôi để được trợ giúp.";
						
						final DialogConfirm confirmContact = new DialogConfirm(ActivityFirst.this, content,
								"Thông báo", false);
						confirmContact.btnYes.setText("Liên hệ");
						// "Liên hệ" closes the confirm dialog and opens the contact layout. Its
						// website view opens the site through ACTION_VIEW.
						confirmContact.btnYes.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										confirmContact.dismiss();
										final Dialog dialog = new Dialog(ActivityFirst.this);
										dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
										dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
										dialog.setContentView(R.layout.layout_contact);
										
										TextView webSite = (TextView) dialog.findViewById(R.id.website);
										webSite.setOnClickListener(new OnClickListener() {
													
													@Override
													public void onClick(View v) {
														Intent intent = new Intent(Intent.ACTION_VIEW);
												        intent.setData(Uri.parse("http://app.bookshelf.example/"));
												        startActivity(intent);
													}
												});
										dialog.show();
									}
								});
						confirmContact.btnNo.setText("Đóng");
						// "Đóng" dismisses the confirm dialog and closes this screen without any
						// broadcast.
						confirmContact.btnNo.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										confirmContact.dismiss();
										finish();
									}
								});
						confirmContact.show();
					}
				}
			}
		}
	}

}
