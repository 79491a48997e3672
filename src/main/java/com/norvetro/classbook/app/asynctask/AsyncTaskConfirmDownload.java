/*
 * Reports a product download to the server in the background. It builds a GET link from the device
 * serial, the product id passed as the first argument and the cached token, fetches it with
 * JSONParser and parses the reply into a JSONObject. The result is false on every path.
 */
package com.norvetro.classbook.app.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTaskConfirmDownload extends AsyncTask<String, String, Boolean> implements CommonDefine {

    private Context context;

    public AsyncTaskConfirmDownload(){
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(final String... arg0) {

        // The task must be executed with at least one argument, or this throws
        // ArrayIndexOutOfBoundsException.
        String product_id = arg0[0];

        JSONParser jParser = new JSONParser();

        try {
            String baseLink = "http://api.storeapp.example/cbs20/download/confirm_download.json/"
                    + FunctionHelper.getSerial() + "/" + product_id + "/";
            String link = baseLink + CacheValueManager.getInstance().token;

            // Logs the link without the token.
            Log.v("CONFIRM", "devname: " + baseLink);

            // Only JSONException is caught; any other exception from fetching or logging escapes
            // doInBackground.
            String json = jParser.getJSONFromUrl(link, "get", null);
            Log.i("JSON Login", json);
            JSONObject jObj = new JSONObject(json);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }
}
