/*
 * Shows the account's details and registered devices and keeps them in step with app-wide
 * broadcasts. onCreate registers InfoReceiver for the "com.norvetro.classbook.app" action and
 * opens the preferences holding the stored login data, and onCreateView wires the buttons. A
 * "load_user_info" broadcast starts LoadUserInfo, which fetches the account JSON and fills the
 * views, the device list and the cached ModelUser. When that fails, AsyntaskLogin logs in again,
 * saves a new token and reruns LoadUserInfo; after three re-logins, or when a re-login fails, the
 * user is logged out. Other broadcasts add, rename or remove devices, or lower the shown fund.
 */
package com.norvetro.classbook.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.norvetro.classbook.app.adapter.AdapterListDevice;
import com.norvetro.classbook.app.component.DialogChangePwd;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogDeviceName;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.model.ModelDeviceItem;
import com.norvetro.classbook.app.model.ModelUser;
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

public class FragmentInfo extends Fragment implements CommonDefine {
	private TextView tvEmail, tvFund, tvUserName, tvLastLoginTime, tvUrl,
			tvAddress, deviceId, tvDeviceChange, tvRegisDevice;
	private RelativeLayout btnChangePwd, btnLogOut;
	private ImageView btnClose;
	private ListView lvListDevice;
	private List<String> deviceList;
	private AdapterListDevice adap;
	private InfoReceiver receiver;
	/**
	 * Set to this in onCreateView and handed to each AdapterListDevice through setFragInfo.
	 */
	private FragmentInfo fragInfo;
	/**
	 * Replaced with a new list on each successful LoadUserInfo. refreshUserInfo, changeDeviceName
	 * and the "delete_device_sc" branch all edit it in place.
	 */
	private List<ModelDeviceItem> deviceItemList;
	private SharedPreferences _preferences;
	/**
	 * countErr counts re-login attempts after a failed user-info load and is never reset here.
	 * fund holds the balance as an int so "reload_fund" can subtract from it.
	 */
	private int countErr = 0, fund = 0;
	/**
	 * Stored by setDeviceName and read by refreshUserInfo when it adds this device's entry.
	 */
	private String deviceName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		receiver = new InfoReceiver();
		// The receiver lives from onCreate until onDestroy, so it is registered and unregistered
		// in matching lifecycle calls.
		FunctionHelper.registerReceiver(getActivity(), receiver, new IntentFilter("com.norvetro.classbook.app"));
		_preferences = getActivity().getSharedPreferences(
				getActivity().getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	@Override
	public void onDestroy() {
		// Unregisters before super.onDestroy(), while getActivity() still returns the host
		// activity.
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragInfo = this;
		View layoutView = inflater.inflate(R.layout.t_fragment_info, null);
		tvEmail = (TextView) layoutView.findViewById(R.id.txtUserEmail);// email
		tvFund = (TextView) layoutView.findViewById(R.id.txtFund);// fund
		tvUserName = (TextView) layoutView.findViewById(R.id.txtFirstName);// first
																			// name
		tvLastLoginTime = (TextView) layoutView
				.findViewById(R.id.txtLastLoginTime);// last login
		tvAddress = (TextView) layoutView.findViewById(R.id.txtAddress);// address
		tvDeviceChange = (TextView) layoutView
				.findViewById(R.id.tvDeviceChange);// Number change device

		lvListDevice = (ListView) layoutView.findViewById(R.id.lvDeviceList2);
		deviceId = (TextView) layoutView.findViewById(R.id.tvDeviceId);// deviceId
		btnChangePwd = (RelativeLayout) layoutView
				.findViewById(R.id.btnChangePwd);
		tvRegisDevice = (TextView) layoutView
				.findViewById(R.id.tvRegisdevice);
		tvRegisDevice.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				new DialogDeviceName(getActivity(),false).show();
				
			}
			
		});
		btnClose = (ImageView) layoutView.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			}
			
		});
		tvUrl = (TextView) layoutView.findViewById(R.id.txtUri);
		tvUrl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds a VIEW intent whose query carries the cached user's email, encoded with
				// Uri.encode, the stored token and an auto-login flag. CacheValueManager's user
				// must already be set, which happens at the end of a successful LoadUserInfo.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.bookstore.example/nganluong?username=" +
								Uri.encode(CacheValueManager.getInstance().user.getEmail()) + "&usertoken="
								+ _preferences.getString("token", "")+"&autologin=true"));
				startActivity(intent);
			}

		});
		btnChangePwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Offline, the password dialog is not opened and a DialogReport explaining that a
				// connection is needed is shown instead.
				if (ConnectionDetector
						.isConnectingToInternet(getActivity())) {
					DialogChangePwd change = new DialogChangePwd(
							getActivity());
					change.setCanceledOnTouchOutside(true);
					change.show();
				} else {
					DialogReport report = new DialogReport(
							getActivity(),
							"Bạn hãy bật 3G hoặc wifi để tiếp tục sử dụng",
							"Không có kết nối internet");
					report.show();

				}
			}
		});
		btnLogOut = (RelativeLayout) layoutView.findViewById(R.id.btnLogout);

		btnLogOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final DialogConfirm confirm = new DialogConfirm(getActivity(),
						getResources().getString(R.string.confirm_log_out),
						getResources().getString(R.string.log_out), false);
				// Only the confirm dialog's yes button is wired here, and it leads to
				// actionLogout.
				confirm.btnYes.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						actionLogout();
					}
				});
				confirm.show();

			}
		});
		return layoutView;
	}

	/**
	 * Dispatches on the "action" extra and assumes the intent has extras. An intent without the
	 * "action" key is ignored, and so is an unlisted action such as the "log_out" that
	 * actionLogout sends.
	 */
	private class InfoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras().containsKey("action")) {
				if (intent.getExtras().getString("action")
						.equals("regis_device_sc")) {
					// The name must be stored before refreshUserInfo runs, because that method
					// reads the deviceName field when it adds the entry.
					setDeviceName(intent.getExtras().getString("deviceName"));
					refreshUserInfo();
				} else if (intent.getExtras().getString("action")
						.equals("load_user_info")) {
					if (ConnectionDetector
							.isConnectingToInternet(getActivity())) {
						new LoadUserInfo()
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} else if (intent.getExtras().getString("action")
						.equals("regis_device_fail")) {
					reloadBtnRegis();
				}

				else if (intent.getExtras().getString("action")
						.equalsIgnoreCase("delete_device_sc")) {
					updateRegisDevice();
					String deviceSerial = intent.getExtras().getString(
							"deviceSerial");
					// Removes only the first entry whose serial matches, compared without case.
					// deviceItemList must already exist.
					for (int i = 0; i < deviceItemList.size(); i++) {
						if (deviceSerial.equalsIgnoreCase(deviceItemList.get(i)
								.getDeviceSerial())) {
							deviceItemList.remove(i);
							break;
						}
					}

				} else if (intent.getExtras().getString("action")
						.equals("regis_change_device_name_sc")) {
					changeDeviceName(intent.getExtras().getString("deviceSerial"),
							intent.getExtras().getString("deviceName"));
				} else if (intent.getExtras().getString("action")
						.equals("reload_fund")) {
					int pay = intent.getExtras().getInt("pay");
					// The int balance is lowered and reformatted; for example, fund 50000 and pay
					// 20000 show the formatted form of "30000".
					fund = fund - pay;
					tvFund.setText(FunctionHelper.formatCurrency(fund + "")
							+ " ₫");
				}

			}
		}
	}

	/**
	 * Fetches the account for the stored username and token on a pool thread, then fills the UI in
	 * onPostExecute. The sc field, not the returned value, decides which path onPostExecute takes.
	 */
	private class LoadUserInfo extends AsyncTask<String, String, Boolean> {
		JSONObject jsonObj, jsonInfo;
		boolean sc = false;

		@Override
		protected Boolean doInBackground(String... params) {
			JSONParser parser = new JSONParser();

			try {
				String url = "http://app.bookstore.example/cbs/users/select.json/"
						+ Uri.encode(_preferences.getString("username", "")) + "/"
						+ _preferences.getString("token", "");
				// the token is the last path segment and stays out of the log
				Log.v("FRAGMENT INFO", "ducnm service get info: "
						+ url.substring(0, url.lastIndexOf('/') + 1));

				String json = parser.getJSONFromUrl(url, "get", null);
				Log.v("FRAGMENT INFO", "ducnm: " + json);

				jsonObj = new JSONObject(json);
				// A response without an "items" object throws JSONException here and leaves sc
				// false. A response containing the text CB_0011 also returns false before sc is
				// set.
				jsonInfo = jsonObj.getJSONObject("items");
				if (json.contains("CB_0011")) {
					return sc;
				}
				sc = true;

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return sc;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (!sc) {
					// log in again up to three times before giving up
					if (countErr < 3) {
						new AsyntaskLogin()
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						countErr += 1;
					} else {
						Toast.makeText(getActivity(),
								"Không thể lấy thông tin tài khoản",
								Toast.LENGTH_SHORT).show();
						actionLogout();
					}
				} else {

					ModelUser user = new ModelUser();
					deviceItemList = new ArrayList<ModelDeviceItem>();

					String deviceNames, serialNumbers;
					serialNumbers = jsonInfo.getString("devices");// get list
																	// device
																	// serial of
																	// account
					if (!serialNumbers.trim().equalsIgnoreCase("")) {
						
						// Serials come from one "#"-separated string, so "A#B#C" becomes three
						// entries; an empty or blank string yields an empty list.
						String[] deviceSerials = serialNumbers.split("#");
						for (String item : deviceSerials) {
							ModelDeviceItem  md = new ModelDeviceItem();
							md.setDeviceSerial(item);
							deviceItemList.add(md);
						}
					}
					try {
						deviceNames = jsonInfo.getString("device_name");
						if (!deviceNames.trim().equalsIgnoreCase("")) {
							String[] deviceNameial = deviceNames.split("#");
							// Names are matched to serials by position and the loop stops at the
							// shorter array. For "A#B#C" with names "x#y", A gets x, B gets y and
							// C keeps no name.
							for (int i =0;i<deviceNameial.length && i<deviceItemList.size();i++) {
								deviceItemList.get(i).setDeviceName(deviceNameial[i]);
							}
						}
						user.setDeviceList(deviceItemList);
						AdapterListDevice device = new AdapterListDevice(getActivity(),
								deviceItemList);
						device.setFragInfo(fragInfo);
						lvListDevice.setAdapter(device);

						FunctionHelper.setListViewHeightBasedOnChildren(lvListDevice);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The shown device id is this device's serial from FunctionHelper, not a value
					// from the response.
					deviceId.setText(FunctionHelper.getSerial());
					user.setDeviceId(FunctionHelper.getSerial());
					tvAddress.setText(jsonInfo.getString("address"));
					user.setAddress(jsonInfo.getString("address"));
					tvEmail.setText(jsonInfo.getString("email"));
					user.setEmail(jsonInfo.getString("email"));
					// The fund is parsed as an int for later subtraction, while the views show the
					// formatted string form.
					fund = jsonInfo.getInt("fund");
					tvFund.setText(FunctionHelper.formatCurrency(jsonInfo
							.getString("fund")) + " ₫");
					user.setFund(FunctionHelper.formatCurrency(jsonInfo
							.getString("fund")) + " ₫");
					tvLastLoginTime.setText(FunctionHelper
							.formatDateTime(jsonInfo.getString("lastLoginTime")));
					user.setLastLoginTime(jsonInfo.getString("lastLoginTime"));
					tvUserName.setText(jsonInfo.getString("lastName"));
					user.setFullName(jsonInfo.getString("firstName") + " "
							+ jsonInfo.getString("lastName"));
					
					tvDeviceChange.setText(Html.fromHtml(jsonInfo.getString("valid_device_time_message")));
					// Replaces the cached user that the tvUrl click reads for the email.
					CacheValueManager.getInstance().user = user;

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Logs in again with the method named by the "login_type" preference: username and password by
	 * POST for "normal", or a stored access token by GET for "facebook" and "google". On success
	 * it saves the returned token and starts LoadUserInfo again.
	 */
	private class AsyntaskLogin extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			JSONParser parser = new JSONParser();
			String loginType = _preferences.getString("login_type", "normal");
			// Despite its name, url holds the response body. It stays empty for an unknown login
			// type, which ends in the JSONException below.
			String url = "";
			try {
				if (loginType.equals("normal")) {
					List<NameValuePair> params2 = new ArrayList<NameValuePair>();
					params2.add(new BasicNameValuePair("username",
							_preferences.getString("username", "")));
					params2.add(new BasicNameValuePair("password",
							_preferences.getString("password", "")));

					url = parser.getJSONFromUrl("http://app.bookstore.example/cbs/users/authentication.json", "post", params2);
				} else if (loginType.equals("facebook")) {
					url = parser
							.getJSONFromUrl("http://app.bookstore.example/cbs20/users/authentication_fb.json"
									+ "?access_token="
									+ _preferences.getString("facebook_token",
											""), "get", null);
				} else if (loginType.equals("google")) {
					url = parser
							.getJSONFromUrl("http://app.bookstore.example/cbs20/users/authentication_gg.json"
									+ "?access_token="
									+ _preferences.getString("google_token", ""),
									"get", null);
				}

				// the response carries the session token, so it is not logged
				Log.d("BOOKSHELF", "JSON Login " + loginType);

				if (url != null && url.length() != 0) {
					JSONObject j = new JSONObject(url);
					// The body only needs to contain "token" anywhere, in any case. If no "token"
					// key can be read, getString throws, and the method returns false.
					if (url.toLowerCase().contains("token")) {
						// commit() writes synchronously, so the new token is saved before
						// LoadUserInfo reads it again.
						_preferences.edit()
								.putString("token", j.getString("token"))
								.commit();
						return true;
					}
				} else {
					throw new JSONException("Can not connect to server!");
				}

			} catch (JSONException e) {
				Log.d("BOOKSHELF", "JSON Error: " + e.getMessage());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				new LoadUserInfo()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// Any exception from the toast or the logout is swallowed.
				try {
					Toast.makeText(getActivity(),
							"Không thể lấy thông tin tài khoản",
							Toast.LENGTH_SHORT).show();
					actionLogout();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Appends this device, using its serial and the stored deviceName, to deviceItemList and
	 * refreshes the list. LoadUserInfo installs its own adapter without storing it in adap, so the
	 * first call here with adap null sets a new adapter over the current list. Any exception is
	 * swallowed.
	 */
	public void refreshUserInfo() {
		try {
			Log.d("LamTV", "call me to refresh");
			if (deviceItemList == null) {
				deviceItemList = new ArrayList<ModelDeviceItem>();
			}
			deviceItemList.add(new ModelDeviceItem(FunctionHelper.getSerial(), deviceName));
			if (adap == null) {
				adap = new AdapterListDevice(getActivity(), deviceItemList);
				adap.setFragInfo(fragInfo);
				lvListDevice.setAdapter(adap);
			}else{
				adap.notifyDataSetChanged();
			}
			// Resizes the ListView to fit all rows after the data changes.
			FunctionHelper.setListViewHeightBasedOnChildren(lvListDevice);

			boolean isRegisDevice = CacheValueManager.getInstance().isRegisDevice;

		} catch (Exception e) {
			
		}
	}
	/**
	 * Renames the first device whose serial matches, compared without case, then refreshes the
	 * adapter in the same way as refreshUserInfo. deviceItemList must not be null.
	 */
	public void changeDeviceName(String deviceSerial, String deviceName) {
		for (ModelDeviceItem item: deviceItemList) {
			if (item.getDeviceSerial().equalsIgnoreCase(deviceSerial)) {
			
				item.setDeviceName(deviceName);
				deviceItemList.set(deviceItemList.indexOf(item), item);
				break;
			}
		}
		if (adap == null) {
			adap = new AdapterListDevice(getActivity(), deviceItemList);
			adap.setFragInfo(fragInfo);
			lvListDevice.setAdapter(adap);
		}else{
			adap.notifyDataSetChanged();
		}
		FunctionHelper.setListViewHeightBasedOnChildren(lvListDevice);
	}

	private void reloadBtnRegis() {
		boolean isRegisDevice = CacheValueManager.getInstance().isRegisDevice;

	}

	public void updateRegisDevice() {
		boolean isRegisDevice = CacheValueManager.getInstance().isRegisDevice;

	}

	/**
	 * Broadcasts a "log_out" action on the same action string this fragment listens to, then
	 * finishes the host activity.
	 */
	private void actionLogout() {
		Intent job_intent = new Intent();
		job_intent.setAction("com.norvetro.classbook.app");
		job_intent.putExtra("action", "log_out");
		getActivity().sendBroadcast(job_intent);
		getActivity().finish();
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

}
