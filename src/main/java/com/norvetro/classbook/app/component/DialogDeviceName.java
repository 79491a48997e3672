/*
 * Shows a title-less dialog where the user names the current device, prefilled from the stored
 * display name. Pressing OK closes the dialog at once and hands the typed name to a background
 * task. That task posts the user's credentials, the device serials and the name to a registration
 * endpoint, then turns the JSON reply into a success flag and a message. Back on the UI thread it
 * records the outcome in the shared CacheValueManager flag and sends an app-wide broadcast. After
 * that it either opens the store screen or may show the failure in a DialogReport. The context
 * must be an Activity because it is cast during setup.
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

import com.norvetro.classbook.app.ActivityBookShelf;
import com.norvetro.classbook.app.ActivityStore;
import com.norvetro.classbook.app.FragmentInfo;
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

public class DialogDeviceName extends Dialog implements
        View.OnClickListener, CommonDefine {
    
    /**
     * Opened in onCreate and read again by the task, which takes username and token from it; the
     * prefill uses display_name.
     */
    private SharedPreferences _preferences;
    private final String TAG = "DialogDeviceName";
    private Button btnCancel;
    private Context context;
    /**
     * Static, so it affects every instance; when false, a failed registration outside the store
     * path shows no report.
     */
    public static boolean showReport = true;
    
    private EditText etDeviceName;
    public Button btnOk;
    private String deviceName;
    private FragmentInfo fragInfo;
    /**
     * Static, read only when the success broadcast is built, so its value at that moment goes out
     * as the "buy" extra.
     */
    public static boolean isBuy = false;
    /**
     * When true, the store screen opens after the request whatever its outcome, and no failure
     * report is shown.
     */
    private boolean isStore = false;
    /**
     * Setup runs inside the constructor, so the views and listeners exist before the caller calls
     * show().
     */
    public DialogDeviceName(Context context, boolean isStore) {
        super(context);
        this.isStore = isStore;
        onCreate(context);
    }

    private void onCreate(Context context) {
        this.context = context;
        // Mode 0 is private mode; a context that is not an Activity makes this cast throw.
        _preferences = ((Activity) context).getSharedPreferences(
                context.getString(R.string.app_name), 0);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.p_dialog_device_name);
        etDeviceName = (EditText) findViewById(R.id.et_device_name);
        btnOk = (Button) findViewById(R.id.btnOkDeviceName);
        btnOk.setOnClickListener(this);
        btnCancel = (Button) findViewById(R.id.btnCancelDeviceName);
        btnCancel.setOnClickListener(this);
        // Any exception while building the prefill is swallowed, leaving the layout's own text in
        // the field.
        try {
            etDeviceName.setText("Thiết bị của "+_preferences.getString("display_name", ""));	
		} catch (Exception e) {
		}
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnOkDeviceName:
            // Read on the UI thread before the task starts; an empty name is sent as it is.
            deviceName = etDeviceName.getText().toString();
            AsynRegisDevice asyn = new AsynRegisDevice();
            // The thread-pool executor keeps the task from queuing behind other AsyncTasks;
            // cancel() closes the dialog while the task still holds the outer context and
            // preferences.
            asyn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceName);
            cancel();
            break;
        case R.id.btnCancelDeviceName:
            cancel();
            break;
        case R.id.et_device_name:
            Log.d("TestUser", "dung roi");
            // Clear the default placeholder name so the user can type a new one
            if(etDeviceName.getText().toString().trim().equalsIgnoreCase("Thiết bị của tôi")){
            	etDeviceName.setText("");
            }
            

        default:
            break;
        }
    }

    private class AsynRegisDevice extends
            AsyncTask<String, String, Boolean> {

        /**
         * Starts true, so a reply that matches none of the checked markers counts as success.
         */
        boolean sc = true;
        String deviceName = "";
        String mess;
        JSONParser jParser = new JSONParser();
        JSONObject jsonObj;

        @Override
        protected Boolean doInBackground(String... params) {
            // The device serial and ActivityBookShelf's static serial_no are read at request time
            // and sent as two separate fields.
            String deviceSerial = FunctionHelper.getSerial();
            deviceName = params[0];
            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
            nvp.add(new BasicNameValuePair("username", _preferences
                    .getString("username", "")));
            nvp.add(new BasicNameValuePair("device_serial", deviceSerial));
            nvp.add(new BasicNameValuePair("serial_no",
                    ActivityBookShelf.serial_no));
            nvp.add(new BasicNameValuePair("user_token", _preferences.getString(
                    "token", "")));
            nvp.add(new BasicNameValuePair("device_name", params[0]));
            nvp.add(new BasicNameValuePair("device_type", "OTHER"));
            String url = "http://app.studyshelf.example/cbs/users/adddevice.json";
            // Blocking POST on the worker thread; the raw reply text drives every check below.
            String jsString = jParser.getJSONFromUrl(url, "post", nvp);
            Log.v(TAG, "testuser "+jsString);
            try {
            	jsonObj = new JSONObject(jsString);
    			// These test the raw text, not JSON keys, in a fixed order: "error" wins, then
    			// "message". For example, a reply containing both "message" and "CB-0018" fails
    			// with the common error text.
    			if (jsString.contains("error")) {
    				mess = jsonObj.getString("error");
    				sc = false;
    			} else if (jsString.contains("message")) {
    				mess = context.getResources().getString(R.string.error_common);
    				sc = false;
    			} else if (jsString.contains("CB-0018")) {
    				CacheValueManager.getInstance().isRegisDevice = true;
    				sc = true;
    			}
            } catch (JSONException e) {
                // A reply that is not valid JSON fails with the common error text before any
                // marker is checked.
                sc = false;
                mess = context.getResources().getString(R.string.error_common);
                e.printStackTrace();
            }
            return sc;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Tests the field sc, which always equals the returned result.
            if (!sc) {
            	// Both branches overwrite the shared flag, so it reflects the latest attempt.
            	CacheValueManager.getInstance().isRegisDevice = false;
            	Intent i = new Intent();
                i.setAction("com.norvetro.classbook.app");
                i.putExtra("action", "regis_device_fail");
                context.sendBroadcast(i);
            } else {
            	CacheValueManager.getInstance().isRegisDevice = true;
                Intent j = new Intent();
                j.putExtra("buy", isBuy);
                j.setAction("com.norvetro.classbook.app");
                j.putExtra("action", "regis_device_sc");
                j.putExtra("deviceName", deviceName);
                context.sendBroadcast(j);
            }
            // Any exception in this block is swallowed, for example if the context is not an
            // ActivityBookShelf, and then the store screen is skipped.
            try {
            	if(isStore  == true){
            		((ActivityBookShelf) context).isOnCreat = false;
            		Intent intent = new Intent(context,ActivityStore.class);
            		context.startActivity(intent);
					ActivityBookShelf.isSaveDeviceSetting = false;
            	}else if(sc == false && showReport== true){
            		// The message comes from the server's error field or the common error string.
            		DialogReport d = new DialogReport(context, mess, "Thông báo");
            		d.show(); 
            	}
            } catch (Exception e) {
            }
            
        }

    }

    /**
     * Stored only; nothing in this class reads it.
     */
    public void setFragmentInfo(FragmentInfo frag) {
        fragInfo = frag;
        Log.d("fragInfo", "set success");
    }
}
