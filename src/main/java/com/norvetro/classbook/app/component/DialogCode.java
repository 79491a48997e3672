/*
 * Takes a payment code from the user and redeems it: OK starts a background task that posts the
 * trimmed code with the stored token and a fixed project tag, then shows the server's message. A
 * successful answer also closes this dialog and broadcasts load_user_info on the app's action. The
 * dialog closes only through its Cancel button or on success, and a long press on the field offers
 * a paste menu.
 */
package com.norvetro.classbook.app.component;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DialogCode extends Dialog implements CommonDefine {

    public EditText edtCode;
    public Button btnOk;
    public Button btnCancel;
    private Context mContext;
    private SharedPreferences _preferences;
    /**
     * The context must be an Activity, because it is cast to one to open preferences.
     */
    public DialogCode(Context context) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.t_dialog_code);
        mContext = context;
        _preferences = ((Activity) context).getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);

        edtCode = (EditText) this.findViewById(R.id.edtCode);
        btnOk = (Button) this.findViewById(R.id.btnOk);
        btnCancel = (Button) this.findViewById(R.id.btnCancel);

        // Neither the back key nor a touch outside closes the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = edtCode.getText().toString().trim();
                // A blank or whitespace-only code is ignored, so no request is sent.
                if (!code.equals("")) {
                    new AsyncTaskCode().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code);
                }
            }
        });

        edtCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The paste item appends the clipboard's first item to the current text rather
                // than replacing it. A missing clip or a non-text item makes the chain throw, and
                // the exception is only logged.
                PopupMenu popMenu = new PopupMenu(context, edtCode);
                popMenu.getMenuInflater().inflate(R.menu.popup_paste, popMenu.getMenu());
                //registering popup with OnMenuItemClickListener
                popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString(); // Paste your copied text in the EditText.
                            edtCode.setText(edtCode.getText().toString() + text);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
                popMenu.show();
                // Returning false leaves the long press unconsumed, so the field's own long-click
                // handling can still run.
                return false;
            }
        });
    }

    /**
     * Each OK press with a non-blank code creates a new task, and mess carries the text for the
     * final report.
     */
    private class AsyncTaskCode extends AsyncTask<String, String, Boolean> {
        ProgressDialog pDialog;
        String mess = "";

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String code = params[0];
                JSONParser jParser = new JSONParser();
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("code", code));
                nameValuePairs.add(new BasicNameValuePair("user_token", _preferences.getString("token", "")));
                nameValuePairs.add(new BasicNameValuePair("project", "SS2016"));
                String responseString = jParser.getJSONFromUrl("https://app.school-shelf.example/cbs20/gcv/payment_code.json", "post", nameValuePairs);
                Log.v("", "lehm pay code: " + responseString);
                JSONObject jsonObject = new JSONObject(responseString);
                // The response must carry a mess key. Without it, getString throws and the catch
                // reports a connection error instead.
                mess = jsonObject.getString("mess");
                // Success means only that a result key is present, whatever its value.
                return jsonObject.has("result");
            } catch (Exception e) {
                e.printStackTrace();
                mess = mContext.getString(R.string.err_connection);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            pDialog.dismiss();
            // The report is shown in both cases, after this dialog has closed on success.
            if (result) {
                dismiss();
                Intent intent = new Intent();
                intent.setAction("com.norvetro.classbook.app");
                intent.putExtra("action", "load_user_info");
                mContext.sendBroadcast(intent);
            }
            DialogReport dialogReport = new DialogReport(mContext, mess, mContext.getString(R.string.report));
            dialogReport.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created here on the UI thread and dismissed in onPostExecute, which relies on this
            // step having run first.
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage("Đang kiểm tra");
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }
}
