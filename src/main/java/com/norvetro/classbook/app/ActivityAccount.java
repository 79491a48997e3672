/*
 * Shows the signed-in user's account screen (profile fields, balance and registered devices)
 * filled from a web service and refreshed by broadcasts. onCreate wires view clicks to dialogs and
 * starts LoadUserInfo, which fetches the user record with the stored username and token. On a
 * failed load, LoadUserInfo starts AsyntaskLogin with LOAD_INFO, at most once per run of failures;
 * that task stores a fresh token and restarts the load. Gift-code and profile-edit tasks reload
 * the info on success, and the gift task can detour through AsyntaskLogin, which carries the code
 * in its action string. InfoReceiver maps each broadcast "action" extra to a reload or a local
 * change of deviceItemList or fund.
 */
package com.norvetro.classbook.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvetro.classbook.app.adapter.AdapterListDevice;
import com.norvetro.classbook.app.component.DialogChangePwd;
import com.norvetro.classbook.app.component.DialogCode;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogDeviceName;
import com.norvetro.classbook.app.component.DialogGiftCode;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.model.ModelDeviceItem;
import com.norvetro.classbook.app.model.ModelUser;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.ConnectionDetector;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAccount extends Activity implements CommonDefine
{
	
	private RelativeLayout rlGift;
	private ImageView ivGift;
	private TextView tvGiftCode;
	private TextView tvDeviceChange;
	private TextView tvCode;

	private final String TAG=ActivityAccount.class.getSimpleName();
	
	private Button btnLogOut;
	private TextView deviceId;
	private String deviceName;
	private InfoReceiver receiver;
	private TextView tvUserName;
	private TextView tvEmail;
	private TextView tvAddress;
	private TextView tvPhone;
	private ListView lvListDevice;
	private TextView tvRegisDevice;
	private TextView tvUrl;
	private LinearLayout llcontent;
	private RelativeLayout layoutHelp;
	private ProgressBar pbLoading;
	private ImageView btnEdit;
	private ProgressDialog pDialog;
	/**
	 * Replaced with a new list by each successful LoadUserInfo; InfoReceiver and changeDeviceName
	 * edit that current list in place.
	 */
	private List<ModelDeviceItem> deviceItemList;
	private Button btnChangePwd;
	/**
	 * Set only by changeDeviceName when it is null; LoadUserInfo gives the ListView a local
	 * adapter and does not touch this field.
	 */
	private AdapterListDevice adap;
	private Context mContext;
	/**
	 * Action tag handed to AsyntaskLogin so its onPostExecute knows to restart LoadUserInfo after
	 * logging in again.
	 */
	private final String LOAD_INFO = "load_info";
	private SharedPreferences _preferences;
	
	/**
	 * Counts failed loads in a row: a re-login is started only while it is 0, so with two failures
	 * the first starts a login (count becomes 1) and the second just moves it to 2. A success or
	 * onResume sets it back to 0.
	 */
	private int countErr = 0;
    /**
     * Balance from the last successful load; reload_fund broadcasts subtract from it locally, e.g.
     * 50000 minus a pay of 20000 shows 30000 without a request.
     */
    private int fund = 0;
	
	/**
	 * These keys name both the entries of the map built in showDialogUpdate and the POST
	 * parameters in AsyncTaskUpdateInfo, so each side reads what the other wrote.
	 */
	private final String KEY_NAME = "lastName";
	private final String KEY_ADDRESS = "address";
	private final String KEY_PHONE = "phoneNumber";
	
	/**
	 * Replaced by the server's type_user on each load; any value other than "normal" greys out and
	 * disables the change-password button.
	 */
	private String typeUser = "normal";
	
	@Override
	public void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		setContentView(R.layout.t_fragment_info);
		mContext = this;
		Log.v("devinfo", "check get info");
		pDialog = new ProgressDialog(mContext);
		_preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
		receiver = new InfoReceiver();
		IntentFilter intentFilter = new IntentFilter("com.norvetro.classbook.app");
		// Registered here and unregistered in onDestroy; actionLogout broadcasts on the same
		// action string, so this receiver also gets that intent.
		FunctionHelper.registerReceiver(this, receiver, intentFilter);
		_preferences=mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE);
		
		tvEmail = (TextView) findViewById(R.id.txtUserEmail);
		tvFund=(TextView) findViewById(R.id.txtFund);
		tvUserName=(TextView) findViewById(R.id.txtFirstName);
		tvLastLoginTime=(TextView) findViewById(R.id.txtLastLoginTime);
		tvAddress=(TextView) findViewById(R.id.txtAddress);
		tvPhone=(TextView) findViewById(R.id.txtPhone);
		tvDeviceChange = (TextView) findViewById(R.id.tvDeviceChange);
		lvListDevice=(ListView) findViewById(R.id.lvDeviceList2);
		deviceId=(TextView) findViewById(R.id.tvDeviceId);
		
		tvGiftCode=(TextView) findViewById(R.id.txtGiftCode);
		tvGiftCode.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDialogGiftCode();
			}
		});
		
		tvCode=(TextView) findViewById(R.id.tvCode);
		tvCode.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogCode dlCode=new DialogCode(mContext);
				dlCode.show();
			}
		});
		
		tvRegisDevice=(TextView) findViewById(R.id.tvRegisdevice);
		tvRegisDevice.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				DialogDeviceName dialogDeviceName=new DialogDeviceName(mContext, false);
				dialogDeviceName.show();
			}
		});
		
		tvUrl=(TextView) findViewById(R.id.txtUri);
		tvUrl.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				com.artifex.util.Log.v(TAG, "devtrace: http://app.reader-portal.example/nganluong?username="+_preferences.getString("username", "")+"&autologin=true");
				// Opens the account's web page in a browser, with the username URL-encoded and the
				// stored token appended as query parameters.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.reader-portal.example/nganluong?username="+Uri.encode(_preferences.getString("username", ""))+"&usertoken="+_preferences.getString("token", "")+"&autologin=true"));
				startActivity(intent);
			}
		});
		
		btnChangePwd = (Button)findViewById(R.id.btnChangePwd);
		btnChangePwd.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The password dialog opens only with a connection; otherwise a report dialog asks
				// the user to turn on mobile data or wifi.
				if(ConnectionDetector.isConnectingToInternet(mContext))
				{
					DialogChangePwd dialogChangePwd;
					dialogChangePwd = new DialogChangePwd(mContext);			
					dialogChangePwd.setCanceledOnTouchOutside(true);
					dialogChangePwd.show();
				}
				else{
					DialogReport report = new DialogReport(mContext, "Bạn hãy bật 3G hoặc wifi để tiếp tục sử dụng","Không có kết nối internet");
					report.show();
				}
			}
		});
		
		btnLogOut = (Button) findViewById(R.id.btnLogout);
		btnLogOut.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				final DialogConfirm dialogConfirm = new DialogConfirm(mContext, getResources().getString(
						R.string.confirm_log_out), getResources().getString(R.string.log_out), false);
				// Replaces the Yes button's listener so confirming runs the logout steps below
				// before the dialog closes.
				dialogConfirm.btnYes.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						CacheValueManager.getInstance().listProductHistory = new ArrayList<>();
						// When a Google sign-in client has been set, it is signed out and the
						// saved Google email and name fields are blanked.
						if(FunctionHelper.googleSignInClient!=null)
						{
							FunctionHelper.googleSignInClient.signOut();
							_preferences.edit().putString("email_google", "").apply();
							_preferences.edit().putString("givenname_google", "").apply();
							_preferences.edit().putString("family_google", "").apply();
						}
						actionLogout();
						dialogConfirm.dismiss();
					}
				});
				dialogConfirm.show();
			}
		});
		
		btnEdit=(ImageView) findViewById(R.id.btn_edit);
		btnEdit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showDialogUpdate();
			}
		});
        // The task may start before llcontent and pbLoading are looked up below because
        // onPostExecute is posted to the UI thread and cannot run until onCreate returns.
        // onResume, which follows, starts a second load.
        new LoadUserInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		rlGift=(RelativeLayout) findViewById(R.id.rlGift);
        ivGift=(ImageView) findViewById(R.id.ivGift);
        ivGift.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogGiftCode();
			}
		});
        llcontent=(LinearLayout) findViewById(R.id.llContent);
        pbLoading=(ProgressBar) findViewById(R.id.pbLoading);
        
        // Content stays hidden behind the spinner until a load succeeds; failed loads leave it
        // hidden.
        llcontent.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Resetting here lets a return to the screen try one more re-login even after earlier
		// failures.
		countErr = 0;
		new LoadUserInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * check if this device is registered
	 */
	private void checkDeviceRegis()
	{
		// The flag stays true only when no listed serial equals this device's serial, and then the
		// register link is shown; e.g. list [A, B] on device C shows it, on device B hides it.
		boolean isRegis=true;
	    for (int i = 0; i < deviceItemList.size(); i++)
	    {
	    	com.artifex.util.Log.v(TAG, "devtrace Device list: "+deviceItemList.get(i).deviceSerial);
	    	if(deviceItemList.get(i).deviceSerial.equals(FunctionHelper.getSerial()))
	    	{
	    		isRegis=false;
	    	}
	    }
	    com.artifex.util.Log.v(TAG, "devtrace show regis: "+isRegis);
	    if(isRegis)
	    {
	    	tvRegisDevice.setVisibility(View.VISIBLE);
	    }
	    else{
	    	tvRegisDevice.setVisibility(View.GONE);
	    }
	}
	/**
	 * Renames the first device whose serial matches ignoring case; with no match nothing is
	 * renamed but the list is still refreshed. Creates and attaches an adapter if none exists,
	 * then recomputes the list height through FunctionHelper since the rows changed.
	 */
	public void changeDeviceName(String deviceSerial,String newDeviceName)
	{
		int i=0;
		for(ModelDeviceItem item:deviceItemList)
		{
			if(item.getDeviceSerial().equalsIgnoreCase(deviceSerial))
			{
				item.setDeviceName(newDeviceName);
				deviceItemList.set(i, item);
				break;
			}
			i++;
		}
		if(adap==null)
		{
			adap=new AdapterListDevice(mContext, deviceItemList);
			lvListDevice.setAdapter(adap);
		}
		else{
			adap.notifyDataSetChanged();
		}
		FunctionHelper.setListViewHeightBasedOnChildren(lvListDevice);
	}
	private void reloadBtnRegis()
	{
		boolean isRegisDevice=CacheValueManager.getInstance().isRegisDevice;
	}
	public void updateRegisDevice()
	{
		boolean isRegisDevice=CacheValueManager.getInstance().isRegisDevice;
	}
	/**
	 * Broadcasts log_out, removes only the saved-login flag, token and login type (username and
	 * password keys remain), logs out of Facebook and blanks the shown fields. The activity itself
	 * stays open.
	 */
	private void actionLogout()
	{
		Intent intent = new Intent();
		intent.setAction("com.norvetro.classbook.app");
		intent.putExtra("action", "log_out");
		mContext.sendBroadcast(intent);
		
		_preferences.edit().remove("is_save_login").apply();
		_preferences.edit().remove("token").apply();
		_preferences.edit().remove("login_type").apply();
		
		FacebookSdk.clearLoggingBehaviors();
		LoginManager.getInstance().logOut();
		
		tvEmail.setText("");
		tvAddress.setText("");
		tvUserName.setText("");
		tvPhone.setText("");
		tvFund.setText("");
		deviceId.setText("");
		tvDeviceChange.setText("");
		lvListDevice.setVisibility(View.GONE);
	}
	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}
	
	@Override
	public void onDestroy()
	{
		// Pairs with the registration in onCreate; the same receiver object must be passed.
		mContext.unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	private class InfoReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every branch keys off the "action" extra; intents without it are ignored, as are
			// actions with no branch here, such as log_out.
			if( !intent.getExtras().containsKey("action"))
				return;
			if (intent.getExtras().getString("action").equals("regis_device_sc"))
			{
				setDeviceName(intent.getExtras().getString("deviceName"));
				new LoadUserInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else if (intent.getExtras().getString("action").equals("load_user_info"))
			{
				// A load_user_info request reloads only when a connection is present.
				if(ConnectionDetector.isConnectingToInternet(mContext))
				{
					new LoadUserInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}else if (intent.getExtras().getString("action").equals("regis_device_fail")) {
				reloadBtnRegis();
			}
			else if (intent.getExtras().getString("action").equalsIgnoreCase("delete_device_sc"))
			{
				updateRegisDevice();
				// Removes the first device matching the deleted serial ignoring case, then
				// reloads, which rebuilds the list from the server anyway.
				String deviceSerialDelete=intent.getExtras().getString("deviceSerial");
				for(int i =0;i<deviceItemList.size();i++)
				{
					ModelDeviceItem item = deviceItemList.get(i);
					if(deviceSerialDelete.equalsIgnoreCase(item.getDeviceSerial()))
					{
						deviceItemList.remove(i);
						break;
					}
				}
				//this device is deleted
			
				new LoadUserInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else if(intent.getExtras().getString("action").equals("regis_change_device_name_sc"))
			{
				changeDeviceName(
						intent.getExtras().getString("deviceSerial"), 
						intent.getExtras().getString("deviceName"));
			}
			else if(intent.getExtras().getString("action").equals("reload_fund"))
			{
				// Bundle.getInt gives 0 when "pay" is absent, leaving the balance unchanged.
				int pay=intent.getExtras().getInt("pay");
                fund=fund-pay;
                tvFund.setText(FunctionHelper.formatCurrency(""+fund)+" ₫");
			}else if(intent.getExtras().getString("action").equals("back_to_shelf"))
			{
			}

		}
	}
	/**
	 * Class load thong tin
	 *
	 */
	private class LoadUserInfo extends AsyncTask<String, String, Boolean>
	{
		/**
		 * Filled in doInBackground and read in onPostExecute; success decides which branch runs
		 * there.
		 */
		JSONObject jsonObj;
		JSONObject jsonInfo;
		boolean success=false;

		@Override
		protected Boolean doInBackground(String... params)
		{
			JSONParser jsonParser = new JSONParser();
			 try
			 {
				 Log.v("devinfo", "get info: ");
				 	// The username is URL-encoded in the path while the token is appended as
				 	// stored.
				 	String service = "http://app.reader-portal.example/cbs/users/select.json/"
						+ Uri.encode(_preferences.getString("username", "")) + "/"
						+ _preferences.getString("token", "");
					com.artifex.util.Log.v("FRAGMENT INFO", "devtrace service get info for: "+_preferences.getString("username", ""));
					String respond=jsonParser.getJSONFromUrl(service,"get", null);
					com.artifex.util.Log.v("FRAGMENT INFO", "devtrace: "+respond);
					
					// A response that is not JSON or lacks "items" throws JSONException, which is
					// caught with success still false, so it counts as a failed load.
					jsonObj = new JSONObject(respond);
					jsonInfo = jsonObj.getJSONObject("items");
					
					// Finding CB_0011 anywhere in the raw text marks the load as failed even when
					// "items" parsed.
					if(!respond.contains("CB_0011"))
					{
						success=true;
					}
					
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			try
			{
				Log.v("devinfo", "get info: 1");
				if(!success)
				{
					Log.v("devinfo", "get info: 2");
					// Only the first failure in a run starts a re-login with LOAD_INFO; that
					// login's success starts a fresh load.
					if(countErr < 1)
					{
						new AsyntaskLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LOAD_INFO);
					}
					countErr++;
				}
				else
				{
					countErr = 0;
					llcontent.setVisibility(View.VISIBLE);
					pbLoading.setVisibility(View.GONE);
					
					ModelUser user = new ModelUser();
					deviceItemList=new ArrayList<ModelDeviceItem>();
                    // Devices come as one '#'-separated string of serials, e.g. "S1#S2" gives two
                    // items; a blank string leaves the list empty.
                    final String serial=jsonInfo.getString("devices");
                    if(!serial.trim().equalsIgnoreCase(""))
                    {
                    	Log.v("devinfo", "get info: 3");
                        String[] txts=serial.split("#");
                        for (int i = 0; i < txts.length; i++)
                        {
							ModelDeviceItem deviceItem = new ModelDeviceItem();
							deviceItem.setDeviceSerial(txts[i]);
							deviceItemList.add(deviceItem);
                            txts[i].equalsIgnoreCase( FunctionHelper.getSerial() );
                        }
                    }
                    try
                    {
	                    // Names are a parallel '#' list applied by index up to the shorter list:
	                    // names "N1" with serials "S1#S2" name only S1. A missing key skips the
	                    // adapter and checkDeviceRegis via this inner catch, while the profile
	                    // fields below still load.
	                    String txts1=jsonInfo.getString("device_name");
	                    if(!txts1.trim().equalsIgnoreCase(""))
	                    {
		                    String[] txts=txts1.split("#");
		                    for (int i = 0; i < txts.length && i < deviceItemList.size(); i++)
		                    {
		                    	deviceItemList.get(i).setDeviceName(txts[i]);
		                    }
	                    }
	                    user.setDeviceList(deviceItemList);
	                    AdapterListDevice adap = new AdapterListDevice(mContext, deviceItemList);
	                    lvListDevice.setVisibility(View.VISIBLE);
	                    lvListDevice.setAdapter(adap);
	                    FunctionHelper.setListViewHeightBasedOnChildren(lvListDevice);
	                    
	                    checkDeviceRegis();
                    } catch (Exception e)
                    {
                    	e.printStackTrace();
                    }
					// Shows this device's own serial from FunctionHelper, not a value from the
					// server.
					deviceId.setText(FunctionHelper.getSerial());
					user.setDeviceId(FunctionHelper.getSerial());

					tvAddress.setText(jsonInfo.getString("address"));
					user.setAddress(jsonInfo.getString("address"));

					tvPhone.setText(jsonInfo.getString("phoneNumber"));
					user.setPhone(jsonInfo.getString("phoneNumber"));

					String xEmail=jsonInfo.getString("email");
					typeUser=jsonInfo.getString("type_user");
					if(!typeUser.equals("normal"))
					{
						btnChangePwd.setEnabled(false);
						btnChangePwd.setBackgroundColor(Color.GRAY);
					}
					if(typeUser.equals("facebook"))
					{
						xEmail=jsonInfo.getString("firstName")+" "+jsonInfo.getString("lastName");
					}else if(typeUser.equals("google"))
					{
						xEmail=xEmail.substring(0, xEmail.lastIndexOf("."));
					}
					tvEmail.setText(xEmail);
					user.setEmail(jsonInfo.getString("email"));
					
					// The integer balance feeds later reload_fund subtractions; the string form is
					// formatted for display.
					fund=jsonInfo.getInt("fund");
					tvFund.setText(FunctionHelper.formatCurrency(jsonInfo.getString("fund"))+" ₫");
					user.setFund(FunctionHelper.formatCurrency(jsonInfo.getString("fund"))+" ₫");
					
					tvLastLoginTime.setText(FunctionHelper.formatDateTime(jsonInfo.getString("lastLoginTime")));
					user.setLastLoginTime(jsonInfo.getString("lastLoginTime"));
					
					// The name view shows only lastName, which showDialogUpdate then pre-fills and
					// sends back under KEY_NAME.
					tvUserName.setText(jsonInfo.getString("lastName"));
					user.setFullName(jsonInfo.getString("firstName")+" "+jsonInfo.getString("lastName"));
					tvDeviceChange.setText(Html.fromHtml(jsonInfo.getString("valid_device_time_message")));
					// The cached user is replaced only when every field above was read; a missing
					// field throws into the outer catch, leaving earlier views updated and this
					// cache unchanged.
					CacheValueManager.getInstance().user=user;
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	private class AsyntaskLogin extends AsyncTask<String, String, Boolean> 
	{
		/**
		 * Set from the first parameter; onPostExecute uses it to decide which task to resume after
		 * login.
		 */
		String action = "";
		@Override
		protected Boolean doInBackground(String... params)
		{
			boolean success = false;
			action=params[0];
			JSONParser jsonParser = new JSONParser();
			// Normal logins post the stored username and password; facebook and google send their
			// stored access token as a query parameter. Any other type leaves the response empty
			// and fails below.
			final String LoginType = _preferences.getString("login_type", "normal");
			String jsonStr = "";
			try
			{
				JSONObject jsonObj;
				if(LoginType.equals("normal"))
				{
					List<NameValuePair> args = new ArrayList<NameValuePair>();
					args.add(new BasicNameValuePair("username", _preferences.getString("username", "")));
					args.add(new BasicNameValuePair("password", _preferences.getString("password", "")));
					
					jsonStr = jsonParser.getJSONFromUrl("http://app.reader-portal.example/cbs/users/authentication.json", "post", args);
				}else if(LoginType.equals("facebook"))
				{
					jsonStr = jsonParser.getJSONFromUrl("http://app.reader-portal.example/cbs20/users/authentication_fb.json?access_token="+ _preferences.getString("facebook_token", ""), "get", null);

				}
				else if(LoginType.equals("google"))
				{
					jsonStr = jsonParser.getJSONFromUrl("http://app.reader-portal.example/cbs20/users/authentication_gg.json?access_token="+ _preferences.getString("google_token", ""), "get", null);
				}
				com.artifex.util.Log.d("BOOKSHELF","JSON Login " + LoginType);
				// An empty or null response is turned into a JSONException so it takes the same
				// failure path as bad JSON.
				if (jsonStr == null || jsonStr.length() == 0)
				{
					throw new JSONException("Can not connect to server!");
				}
				jsonObj = new JSONObject(jsonStr);
				// The token and display name are read only when "token" appears in the text,
				// checked ignoring case; commit writes them before the next task reads the token.
				if (jsonStr.toLowerCase().contains("token"))
				{
					_preferences.edit().putString("token", jsonObj.getString("token")).commit();
					CacheValueManager.getInstance().token=jsonObj.getString("token");
					_preferences.edit().putString("display_name", jsonObj.getString("display")).commit();
					success = true;
				}
			} catch (JSONException e)
			{
				com.artifex.util.Log.d("BOOKSHELF","JSON Error: " + e.getMessage());

			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if(result)
			{
				// LOAD_INFO restarts the load; "verify_gift_code/<code>" is split on "/" and
				// element 1 is resubmitted, e.g. "verify_gift_code/AB12" resubmits "AB12".
				if (action.equals(LOAD_INFO))
				{
					new LoadUserInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else if(action.contains("verify_gift_code"))
				{
					String giftCode=action.split("/")[1];
                    new AsyncTaskGiftCode().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, giftCode); 
				}
			}
			else
			{
				// Dismisses the progress dialog a gift check may have left open, then toasts that
				// account info could not be fetched; the toast call is guarded.
				pDialog.dismiss();
				try
				{
					Toast.makeText(mContext, "Không thể lấy thông tin tài khoản", Toast.LENGTH_SHORT).show();
				} catch (Exception e)
				{
				}
			}
		}

	}
	private void showDialogGiftCode()
	{
		final DialogGiftCode dlGift=new DialogGiftCode(mContext);
		dlGift.show();
		// The OK listener is attached after show; an empty code only toasts and leaves the dialog
		// open.
		dlGift.btnOk.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String giftCode=dlGift.etGiftCode.getText().toString().trim();
				if(giftCode.equals(""))
				{
					Toast.makeText(mContext, "Bạn chưa nhập mã quà tặng", Toast.LENGTH_SHORT).show();
				}
				else
				{
					
			        new AsyncTaskGiftCode().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, giftCode);   
					
					dlGift.dismiss();
				}
			}
		});
	}
	/**
	 * dialog update tai khoan
	 */
	private void showDialogUpdate()
	{
		// Fields are pre-filled from the current views; Yes closes the dialog, puts the three
		// values in the map and hands it to AsyncTaskUpdateInfo.
		final HashMap<String, String> map=new HashMap<String, String>();
		final Dialog dlUpdate=new Dialog(mContext);
		dlUpdate.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlUpdate.setContentView(R.layout.t_dialog_edit_account);
		final EditText edtName=(EditText) dlUpdate.findViewById(R.id.edtName);
		final EditText edtAddress=(EditText) dlUpdate.findViewById(R.id.edtAddress);
		final EditText edtPhone=(EditText) dlUpdate.findViewById(R.id.edtPhone);
		
		Button btnYes=(Button) dlUpdate.findViewById(R.id.btnYes);
		Button btnNo=(Button) dlUpdate.findViewById(R.id.btnNo);
		
		edtName.setText(tvUserName.getText().toString());
		edtAddress.setText(tvAddress.getText().toString());
		edtPhone.setText(tvPhone.getText().toString());
		btnNo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dlUpdate.dismiss();
			}
		});
		btnYes.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dlUpdate.dismiss();
				map.put(KEY_NAME, edtName.getText().toString());
				map.put(KEY_ADDRESS, edtAddress.getText().toString());
				map.put(KEY_PHONE, edtPhone.getText().toString());
				new AsyncTaskUpdateInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, map);
			}
		});
		dlUpdate.show();
	}
	/**
	 * Cap nhat thong tin tai khoan
	 *
	 */
	private class AsyncTaskUpdateInfo extends AsyncTask<HashMap<String, String>, String, Boolean>
	{



		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// pDialog is shared by the update and gift tasks, so each sets its own message before
			// showing it.
			pDialog.setMessage("Đang cập nhật...");
			pDialog.show();
		}

		@Override
		protected Boolean doInBackground(HashMap<String, String>... params)
		{
			boolean success = false;
			JSONObject jsonObj;
			try
			{
				JSONParser jsonParser = new JSONParser();

				List<NameValuePair> args = new ArrayList<NameValuePair>();
				args.add(new BasicNameValuePair("username", _preferences.getString("username", "")));
				// The stored token is sent as user_token next to the username.
				args.add(new BasicNameValuePair("user_token", _preferences
						.getString("token", "")));
				com.artifex.util.Log.v(TAG, "devtrace token present: "+!_preferences.getString("token", "").isEmpty());
				args.add(new BasicNameValuePair(KEY_NAME, params[0].get(KEY_NAME)));
				args.add(new BasicNameValuePair(KEY_ADDRESS, params[0].get(KEY_ADDRESS)));
				args.add(new BasicNameValuePair(KEY_PHONE, params[0].get(KEY_PHONE)));
				String service = "http://app.reader-portal.example/cbs/users/update.json";

				String jsonStr = jsonParser.getJSONFromUrl(service, "post", args);
				
				com.artifex.util.Log.i(TAG, "devtrace: " + jsonStr);
				
				jsonObj = new JSONObject(jsonStr);
				// Success needs an "item" key; any exception, including a null or non-JSON
				// response, leaves success false.
				if (jsonObj.has("item")) {
					success = true;
				} else {
					success = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			if (result) {
				pDialog.dismiss();
				pbLoading.setVisibility(View.GONE);
				// A successful update reloads the info so the views show the saved values.
				new LoadUserInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				Toast.makeText(mContext, "Cập nhật thành công!", Toast.LENGTH_LONG)
						.show();
			} else {
				new DialogReport(mContext, "Cập nhật thất bại!", "Thông báo").show();
			}
		}
	}
	private class AsyncTaskGiftCode extends AsyncTask<String, String, Boolean>
	{
		/**
		 * error and mess are filled in doInBackground from a failed response and read in
		 * onPostExecute; after an exception both stay empty.
		 */
		String error="";
		String mess="";
		String giftCode="";
		
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Đang kiểm tra ...");
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... args) {
        		boolean success=false;
        		// The code goes through FunctionHelper.convertGiftCode before entering the URL;
        		// spaces in the whole URL, token included, become %20.
        		giftCode=FunctionHelper.convertGiftCode(args[0]);
            	JSONParser jsonParser = new JSONParser();
				String service = "http://app.reader-portal.example/cbs20/gcv/verify_with_token.json/"
						+ giftCode + "/"
						+ _preferences.getString("token", "");
				service=service.replaceAll(" ", "%20");
				JSONObject jsonObj;
				com.artifex.util.Log.v(TAG, "devtrace service gift: "+giftCode);
            try {
	            	String jsonStr = jsonParser.getJSONFromUrl( service, "get", null);
	            	com.artifex.util.Log.v(TAG, "devtrace: "+jsonStr);
					jsonObj = new JSONObject(jsonStr);
					// A "result" key means the code was accepted; otherwise "error" and "mess" are
					// read, and a missing one throws into the catch.
					if(jsonObj.has("result")){
						success=true;
					}
					else{
						success=false;
						error=jsonObj.getString("error");
						mess=jsonObj.getString("mess");
					}
            }catch (Exception e) {
            	e.printStackTrace();
			}
            return success;
        }



        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result == true) {
            	pDialog.dismiss();
            	// Success sets two gift preference flags, reloads the account to show the new
            	// balance and reports success.
            	_preferences.edit().putBoolean("show_note_gift", false).commit();
            	_preferences.edit().putBoolean("get_samsung_gift", true).commit();
            	new LoadUserInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            	new DialogReport(mContext, "Bạn đã nạp tiền vào tài khoản thành công", "Thành công").show();
            	} else {
            		if (error.equals("CB_0012")) {
            			// CB_0012 leads to a re-login that carries the code; the progress dialog
            			// stays open until the retried check or a failed login dismisses it.
            			new AsyntaskLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "verify_gift_code/"+giftCode);
					}else	if (error.equals("CB_GCV_0001")) {
						pDialog.dismiss();
						new DialogReport(mContext, "Tài khoản của bạn đã sử dụng mã ưu đãi rồi", "Thất bại").show();
						// CB_GCV_0001 also sets the same two gift preference flags as a success
						// does.
						_preferences.edit().putBoolean("show_note_gift", false).commit();
		            	_preferences.edit().putBoolean("get_samsung_gift", true).commit();
		            			
					}else if (error.equals("CB_GCV_0002")) {
						pDialog.dismiss();
						new DialogReport(mContext, "Mã ưu đãi không hợp lệ", "Thất bại").show();
					}else if (error.equals("CB_GCV_0003")) {
						pDialog.dismiss();
						new DialogReport(mContext, "Mã ưu đãi đã được sử dụng", "Thất bại").show();
					} else if (error.equals("CB_0004")) {
						pDialog.dismiss();
						// CB_0004 shows the server's own message text.
						new DialogReport(mContext, mess, "Thất bại").show();
					}
            		else{
            			// Any other error, including the empty one left by an exception, gets a
            			// generic failure report.
            			pDialog.dismiss();
            			new DialogReport(mContext, "Không thể kiểm tra mã ưu đãi", "Thất bại").show();
					}
		}
        }
	}
	
	private TextView tvLastLoginTime;
	private TextView tvFund;

	/**
	 * Set by the first back press and cleared by a Handler after 2000 ms; a second press inside
	 * that window exits.
	 */
	boolean doubleBackToExitPressedOnce=false;
	
	@Override
	public void onBackPressed() 
	{
		// With downloads pending, back asks for confirmation and Yes finishes the activity,
		// bypassing the double-press check.
		if(CacheValueManager.getInstance().listPurchasedDownload.size()>0)
		{
						final DialogConfirm exitConfirm = new DialogConfirm(mContext,
								"Vẫn còn sách hoặc ứng dụng đang tải\n"+
								" Bạn có chắc chắn muốn thoát và dừng lại việc tải sách hoặc ứng dụng" , "Thoát ứng dụng", false);
						exitConfirm.btnYes.setOnClickListener(new OnClickListener()
						{
							public void onClick(View v)
							{
								exitConfirm.dismiss();
								finish();
							}
						});
						exitConfirm.show();
		}
		else
		{
			if (doubleBackToExitPressedOnce)
		    {
		        super.onBackPressed();
		        return;
		    }
		    this.doubleBackToExitPressedOnce = true;
		    Toast.makeText(this, getString(R.string.exit_confirm), Toast.LENGTH_SHORT).show();
		    new Handler().postDelayed(new Runnable() {

		        @Override
		        public void run() {
		            doubleBackToExitPressedOnce=false;                       
		        }
		    }, 2000);
		}
	}
}
