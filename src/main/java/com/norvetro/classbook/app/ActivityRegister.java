/*
 * Runs the sign-up screen: it loads provinces from the server, then the districts of the selected
 * province, checks the form and posts it to the register endpoint. Three AsyncTask subclasses do
 * the network work off the UI thread. They hand results back through shared fields: listProvince,
 * listDistrict, currentProvince, and the districtRequest counter that lets only the newest
 * district load win. On success the credentials go into the preferences file named after the app,
 * a package-limited broadcast announces the registration with the follow-up action, and the screen
 * closes. On failure a dialog shows the server's error text.
 */
package com.norvetro.classbook.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.artifex.util.Log;
import com.norvetro.classbook.app.adapter.AdapterDistrict;
import com.norvetro.classbook.app.adapter.AdapterProvince;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.model.ModelDistrict;
import com.norvetro.classbook.app.model.ModelProvince;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.ConnectionDetector;
import com.norvetro.classbook.app.util.JSONParser;
import com.norvetro.classbook.app.util.SettingUtil;
import com.norvetro.classbook.app.util.StringU;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegister extends Activity implements CommonDefine {
    private static final String TAG = "ActivityRegister";
    private List<ModelProvince> listProvince = new ArrayList<>();
    private List<ModelDistrict> listDistrict = new ArrayList<>();
    private EditText etFullName, etAddress, etEmail, etPassword, etConfirm,
            etPhoneNumber;
    private RelativeLayout btnRegis;
    private TextView linklogin;
    private Spinner spProvince, spDistrict;
    private Context context;
    /**
     * Spinner position of the chosen province; each district load copies it when constructed, so a
     * later selection does not change a load already running.
     */
    private int currentProvince = 0;
    /**
     * Counts district loads started; a load whose number is no longer the latest drops its result.
     */
    private int districtRequest = 0;
    private ProgressDialog pDialog;
    /**
     * True until the first onStart, which then skips saving device settings because onCreate has
     * just saved them.
     */
    private boolean isOnCreat = true;
    /**
     * Error text from the last failed registration response; a failure whose response has no
     * 'error' field leaves the earlier text in place.
     */
    private String err = "";
    private SharedPreferences _preferences;
    /**
     * Follow-up action sent along in the success broadcast; 'store' unless the starting intent
     * carries an 'after' extra.
     */
    private String actionAfterLogin = "store";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingUtil.saveDeviceSetting(CacheValueManager.getInstance().appContext);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.t_activity_regis);
        this.context = this;
        // Mode 0 is private mode; this is the same preferences file, named by the app_name string,
        // that the splash screen reads 'first_time' from.
        _preferences = ((Activity)context).getSharedPreferences(context.getString(R.string.app_name), 0);
        initView();
        // Without a connection no provinces load and the district list stays empty, so submitRegis
        // rejects the form; nothing here retries the load later.
        if(ConnectionDetector.isConnectingToInternet(this)){
            new AsyntaskGetProvince().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Lay bien action sau khi dang ky xong
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if (extras.containsKey("after")) {
                actionAfterLogin = extras.getString("after");
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the decrement in onStop, so the shared counter tracks how many screens are
        // visible.
        ActivityBookShelf.COUNT_VISIBLE_ACTIVITY ++;
        Log.i(TAG, "devuser onStart " + ActivityBookShelf.COUNT_VISIBLE_ACTIVITY);
        // Later starts save device settings again, using this activity rather than the application
        // context used in onCreate.
        if(!isOnCreat) {
            SettingUtil.saveDeviceSetting(this);
        }
        else{
            isOnCreat = false;
        }
        SettingUtil.restoreAppSetting(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityBookShelf.COUNT_VISIBLE_ACTIVITY --;
        Log.i(TAG, "devuser onStop " + ActivityBookShelf.COUNT_VISIBLE_ACTIVITY);
    }

    private void initView() {

        ((ImageView) findViewById(R.id.btnBack)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without opening the login screen, unlike the back key.
                finish();
            }
        });
        // The full-name field is the view with id etLastName; its text is sent whole as lastName
        // and also split for firstName.
        etFullName = (EditText) findViewById(R.id.etLastName);
        etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
        etAddress = (EditText) findViewById(R.id.etAddress);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etConfirm = (EditText) findViewById(R.id.etConfirm);
        spProvince = (Spinner) findViewById(R.id.spProvince);
        spDistrict = (Spinner) findViewById(R.id.spDistrict);
        btnRegis = (RelativeLayout) findViewById(R.id.btnRegis);

        btnRegis.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRegis();
            }
        });

        RelativeLayout rlSubmitRegis = (RelativeLayout) findViewById(R.id.rlSubmidRegis);
        linklogin = (TextView) findViewById(R.id.linklogin);

        // Viet hoa chu cai dau tien
        etFullName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Capitalizing runs only when the field loses focus, so text is not rewritten
                // while being typed; an exception shows a toast instead.
                if (!hasFocus) {
                    try {
                        String currentStr = etFullName.getText().toString().trim();
                        String capitalizeStr = StringU.captializeAllFirstLetter(currentStr);
                        Log.d(TAG, "devuser " + capitalizeStr);
                        etFullName.setText(capitalizeStr);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_not_recognized_text), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        spProvince.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                currentProvince = position;
                // Emptying the district list first makes submitRegis reject the form until
                // districts for the new province arrive.
                listDistrict = new ArrayList<>();
                // A spinner also reports its initial selection once an adapter is set, so this can
                // overlap the load started after provinces arrive; the request counter keeps only
                // the newest.
                new AsyntaskGetDistrict().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        rlSubmitRegis.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRegis();
            }
        });

        linklogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityRegister.this, ActivityLogin.class);
                // Login receives action 'ss_gift_note', and this screen finishes so back does not
                // return to it.
                intent.putExtra("action", "ss_gift_note");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                finish();
            }
        });

        etConfirm.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the Done action submits; returning false for other actions lets the editor
                // handle them normally.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitRegis();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Checks run in a fixed order and the first failure shows one toast. The order is: connection;
     * a loaded district list plus non-empty email, password and confirmation (name, phone and
     * address may be empty); email format; matching passwords; a password of at least 6
     * characters; and an email holding both '@' and '.'. For example, password and confirmation
     * both 'abc12' get the length message once the email passes.
     */
    public void submitRegis() {
        if (ConnectionDetector.isConnectingToInternet(this)) {
            if (listDistrict.size() != 0 && !etEmail.getText().toString().equals("")
                    && !etPassword.getText().toString().equals("") && !etConfirm.getText().toString().equals("")) {

                if (!StringU.checkValidEmail(etEmail.getText().toString().trim())) {
                    Toast.makeText(ActivityRegister.this, "Email chỉ được phép chứa các kí tự a-z 0-9 '@' '.'", Toast.LENGTH_LONG).show();
                } else if (!etPassword.getText().toString().equals(etConfirm.getText().toString())) {
                    Toast.makeText(ActivityRegister.this, "Mật khẩu xác nhận không khớp", Toast.LENGTH_LONG).show();
                } else if (etPassword.getText().toString().length() < 6) {
                    Toast.makeText(ActivityRegister.this, "Mật khẩu phải chứa ít nhất 6 kí tự", Toast.LENGTH_LONG).show();
                } else if (etEmail.getText().toString().contains("@") && etEmail.getText().toString().contains(".")) {
                    new AsyntaskRegis().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                        Toast.makeText(ActivityRegister.this, "Email không hợp lệ", Toast.LENGTH_LONG).show();
                    }
            } else {
                    Toast.makeText(ActivityRegister.this, "Bạn cần điền đầy đủ thông tin những mục có (*)", Toast.LENGTH_LONG).show();
                }
        }
       else {
            // No connection shows a dialog instead of a toast and skips every field check.
            new DialogReport(this, getResources().getString(R.string.no_connection), "Không có kết nối internet").show();
        }
    }

    /**
     * Posts the form; the progress dialog cannot be cancelled, so the screen stays blocked until
     * the response is handled.
     */
    private class AsyntaskRegis extends AsyncTask<String, String, Boolean> {

        /**
         * Holds the outcome for onPostExecute, which reads this field rather than its result
         * argument; both carry the same value.
         */
        boolean success;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ActivityRegister.this);
            pDialog.setMessage("Đang gửi đăng ký ...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            JSONParser jParser = new JSONParser();
            success = false;
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The email doubles as the username.
                params.add(new BasicNameValuePair("username", etEmail.getText().toString()));
                params.add(new BasicNameValuePair("email", etEmail.getText().toString()));

                // firstName is the last word of the name while lastName carries the whole name,
                // e.g. 'Tran Thi Mai' sends firstName 'Mai' and lastName 'Tran Thi Mai'.
                String firstName = getFirstName(etFullName.getText().toString());
                params.add(new BasicNameValuePair("firstName", firstName));
                params.add(new BasicNameValuePair("lastName", etFullName.getText()
                        .toString()));
                params.add(new BasicNameValuePair("phoneNumber", etPhoneNumber.getText()
                        .toString()));
                params.add(new BasicNameValuePair("address", etAddress.getText()
                        .toString()));
                params.add(new BasicNameValuePair("password", etPassword.getText()
                        .toString()));
                // submitRegis starts this task only with a non-empty district list, and the
                // district spinner's adapter is built from that list, so the selected position
                // indexes into it.
                params.add(new BasicNameValuePair("district", listDistrict.get((int) (spDistrict
                        .getSelectedItemPosition())).getId()));
                params.add(new BasicNameValuePair("register_from", "CBA_SAMSUNG"));

                String text = jParser.getJSONFromUrl("http://api.shelfnet.example/cbs/users/register.json", "post", params);
                Log.i("JSON REGIS", text);
                JSONObject json = new JSONObject(text);
                // Success needs both no 'error' key and 'OK' somewhere in the upper-cased
                // response, e.g. {"status":"ok"} passes. Otherwise the 'error' value becomes err;
                // if that key is absent, getString throws, the catch leaves success false and err
                // keeps its earlier text.
                if (!json.has("error") && text.toUpperCase().contains("OK")) {
                    success = true;
                } else {
                    err = json.getString("error");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            pDialog.dismiss();
            if (success) {
                // Each value is written with its own commit, so all four are stored before the
                // broadcast goes out.
                _preferences.edit().putString("username", etEmail.getText().toString()).commit();
                _preferences.edit().putString("password", etPassword.getText().toString()).commit();
                _preferences.edit().putString("login_type", "normal").commit();
                // Once 'first_time' is true, the splash screen's endSplash no longer opens
                // ActivityFirst.
                _preferences.edit().putBoolean("first_time", true).commit();
                Intent intent = new Intent();
                intent.setAction("com.norvetro.classbook.app");
                // setPackage limits delivery to receivers in this app's package.
                intent.setPackage(getPackageName());
                intent.putExtra("action", "regis_success");
                intent.putExtra("email", etEmail.getText().toString());
                intent.putExtra("pass", etPassword.getText().toString());
                Log.v(TAG, "after regist: " + actionAfterLogin);
                intent.putExtra("after", actionAfterLogin);
                // Receivers get the email, the password and the 'after' action; this screen does
                // not log in itself.
                sendBroadcast(intent);

                intent = new Intent(ActivityRegister.this, ActivityLogin.class);

                ActivityRegister.this.finish();
            } else {
                // err is shown as is, with whatever text the last failure left.
                new DialogReport(ActivityRegister.this, "Đăng kí thất bại: " + err, "Thông báo").show();
            }
        }
    }

    /**
     * Loads the districts of the province that was selected when the task was created.
     */
    private class AsyntaskGetDistrict extends AsyncTask<String, String, Boolean> {
        // each load fills a list of its own: two loads at once listed the districts twice
        private List<ModelDistrict> districts = new ArrayList<>();
        /**
         * Field initializers run when the task is constructed on the UI thread, so each load takes
         * the next number at once. Picking province 2 then province 5 quickly creates loads 1 and
         * 2; if load 1 finishes last, its check 1 != 2 discards it.
         */
        private final int request = ++districtRequest;
        private final int province = currentProvince;

        @Override
        protected Boolean doInBackground(String... params) {
            JSONParser jParser = new JSONParser();
            // Indexes listProvince with the captured position; the province spinner's adapter
            // holds that same list.
            String text = jParser.getJSONFromUrl("http://api.shelfnet.example/district.json/" + listProvince.get(province).getId(), "get", null);
            Log.v("JSON DISTRICT", text);
            try {
                JSONObject jsonObject = new JSONObject(text);

                JSONArray array = jsonObject.getJSONArray("districts");

                for (int i = 0; i < array.length(); i++) {
                    ModelDistrict district = new ModelDistrict();
                    district.setId(array.getJSONObject(i).getString(
                            "district_id"));
                    district.setCode(array.getJSONObject(i).getString(
                            "district_code"));
                    district.setName(array.getJSONObject(i).getString(
                            "district_name"));
                    district.setDescription(array.getJSONObject(i).getString(
                            "district_description"));
                    districts.add(district);
                }
            } catch (JSONException e) {
                // A parse failure keeps the districts read so far, possibly none, and that list is
                // still shown if this is the newest load.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Only the newest load may replace listDistrict and the district spinner, so an older
            // province's districts never overwrite a newer choice.
            if (request != districtRequest) return;
            listDistrict = districts;
            spDistrict.setAdapter(new AdapterDistrict(ActivityRegister.this,
                    listDistrict));
        }
    }

    private class AsyntaskGetProvince extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            JSONParser jParser = new JSONParser();
            String text = jParser.getJSONFromUrl("http://api.shelfnet.example/province.json", "get", null);
            Log.v("JSON PROVINCE", text);
            try {
                JSONObject jsonObject = new JSONObject(text);

                JSONArray array = jsonObject.getJSONArray("provinces");

                for (int i = 0; i < array.length(); i++) {
                    ModelProvince province = new ModelProvince();
                    province.setCode(array.getJSONObject(i).getString(
                            "province_code"));
                    province
                            .setId(array.getJSONObject(i).getString("province_id"));
                    province.setName(array.getJSONObject(i).getString(
                            "province_name"));
                    province.setDescription(array.getJSONObject(i).getString(
                            "province_description"));
                    // Provinces are appended to the shared list; a parse error keeps those already
                    // added.
                    listProvince.add(province);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Setting the adapter makes the spinner select its first entry, which can also start a
            // district load through its listener.
            spProvince.setAdapter(new AdapterProvince(ActivityRegister.this,
                    listProvince));
            // With no provinces, for example after a failed request or bad JSON, another province
            // load starts at once, and this repeats until the server returns at least one.
            if(listProvince.size()>0)
                new AsyntaskGetDistrict().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else new AsyntaskGetProvince().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Returns the last space-separated word of a name with more than one word, else an empty
     * string: 'Le Van Hung' gives 'Hung', while 'Hung', blank or null give nothing. Splitting on a
     * single space turns 'Le  Hung' into ['Le', '', 'Hung'], which still returns 'Hung'.
     */
    private String getFirstName(String fullName){
        if (fullName == null)return "";
        fullName = fullName.trim();
        String firstName = "";
        if (fullName.length() == 0) return firstName;
        String[] temp = fullName.split(" ");
        if (temp.length > 1) {
            firstName = temp[temp.length - 1];
        }
        return firstName;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }
    @Override
    public void onBackPressed() {
        startActivity(new Intent(ActivityRegister.this, ActivityLogin.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        finish();
    }
}
