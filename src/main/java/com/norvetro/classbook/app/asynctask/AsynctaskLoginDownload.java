/*
 * Logs the user in again with the stored login type, posting username and password or passing a
 * stored Facebook or Google token as a query parameter. When the response holds a token, it is
 * saved to shared preferences and to the cache manager. onPostExecute then resumes the download
 * queue unless its head is already downloading; on failure it starts a fresh instance with retry
 * one higher, so at most four attempts run.
 */
package com.norvetro.classbook.app.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AsynctaskLoginDownload extends AsyncTask<String, String, Boolean>
		implements CommonDefine {
	private Context context;
	private SharedPreferences _preferences;
	private String err = "";
	/** Failed logins retried before this one; the queue then waits for the next connection. */
	private int retry;

	public AsynctaskLoginDownload(Context context) {
		this.context = context;
		// The context must be an Activity, as with the download task.
		_preferences = ((Activity) context).getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	@Override
	protected Boolean doInBackground(String... empty) {
		// Parsing data
		JSONParser jParser = new JSONParser();
		String json = "";
		boolean test = false;
		// An unknown login type leaves json empty, which is treated below like a failed
		// connection.
		String loginType = _preferences.getString("login_type", "normal");

		try {
			if (loginType.equals("normal")) {
				// Building Parameters
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username",
                        _preferences.getString("username", "")));
                params.add(new BasicNameValuePair("password",
                        _preferences.getString("password", "")));

                json = jParser.getJSONFromUrl(
                        "http://app.quizshop.example/cbs/users/authentication.json", "post", params);
			} else if (loginType.equals("facebook")) {

				json = jParser.getJSONFromUrl("http://app.quizshop.example/cbs20/users/authentication_fb.json"
						+ "?access_token="
						+ _preferences.getString("facebook_token",
								""), "get", null);

			} else if (loginType.equals("google")) {

				json = jParser.getJSONFromUrl("http://app.quizshop.example/cbs20/users/authentication_gg.json"
						+ "?access_token="
						+ _preferences.getString("google_token", ""),
						"get", null);

			}
			Log.d("BOOKSHELF", "JSON Login " + loginType);

			// An empty response is thrown as JSONException so the single catch below handles it
			// and the task returns false.
			if (json == null || json.length() == 0) {
				throw new JSONException("Can not connect to server!");
			} else {

				// Getting JSON Object
				JSONObject data_person = new JSONObject(json);

				// Check for login response
				if (json.toLowerCase().contains("token")) {
					_preferences
							.edit()
							.putString("token",
									data_person.getString("token"))
							.commit();
					CacheValueManager.getInstance().token = data_person
							.getString("token");
					test = true;
				} else if (data_person.has("code")) {
					if (!data_person.getString("code").equals(
							"DEVICE_REGISTED"))
						err = "Không thể kết nối đến máy chủ";
				} else {
					err = data_person.getString("error");
				}
			}

		} catch (JSONException e) {
			Log.d("BOOKSHELF", "JSON Error: " + e.getMessage());
		}
		return test;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (result) {
			// login successfully, download the next book
			try {
				// check if book is downing?
				if (!CacheValueManager.getInstance().hmDowning
						.containsKey(CacheValueManager.getInstance().listPurchasedDownload
								.get(0).getCode())) {
					FunctionHelper.continueDownload(context, true);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (retry < 3) {
			// fail, run a new task to get token
			try {
				AsynctaskLoginDownload again = new AsynctaskLoginDownload(context);
				// retry is set before execution so the new task sees the count when it finishes.
				again.retry = retry + 1;
				again.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {
				Log.e("CLASSBOOK", "AsynctaskLoginDownload Error: " + e.getMessage());
			}
		}
	}
}
