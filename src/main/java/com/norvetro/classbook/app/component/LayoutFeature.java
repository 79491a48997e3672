/*
 * Shows one banner image downloaded from a given address. The constructor stores the address and
 * inflates a layout holding one ImageView, then starts a background task that decodes the response
 * into a bitmap, saves a PNG copy in the app cache directory and returns the bitmap to the UI
 * thread, where it replaces the image only when non-null.
 */
package com.norvetro.classbook.app.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LayoutFeature extends LinearLayout implements CommonDefine {

    private Context mContext;
    private View vi;

    private ImageView ivFeature;
    private String imgUrl;

    public LayoutFeature(Context context, String imgUrl) {
        super(context);
        mContext = context;
        this.imgUrl = imgUrl;
        init();
    }

    public void init() {
        try {
            if (vi == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.t_layout_feature, null);
                ivFeature = (ImageView) vi.findViewById(R.id.ivFeature);

                this.addView(vi, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                // Runs on the thread-pool executor rather than AsyncTask's default serial one, so
                // several banners can download at once; being inside the guard, one download
                // starts per inflation.
                new AsyntaskLoadCover().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class AsyntaskLoadCover extends AsyncTask<String, String, Bitmap> {
        /**
         * Ignores its arguments and reads the imgUrl field instead.
         */
        @Override
        protected Bitmap doInBackground(String... arg0) {
            Bitmap bmp = null;
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream out = null;
            try {
                URL url_value = new URL(imgUrl);
                conn = (HttpURLConnection) url_value.openConnection();
                conn.connect();
                is = conn.getInputStream();

                // cache the downloaded image as a png named after the last url segment
                File rootSD = mContext.getCacheDir();
                // The cache name is "wpta_", the last path segment and ".png": a path ending in
                // "/covers/banner1.jpg" gives "wpta_banner1.jpg.png". Because split drops trailing
                // empty strings, an address ending in "/" still uses its last non-empty segment.
                File pictureFile = new File(rootSD.getPath() + "/" + "wpta_" + imgUrl.split("/")[imgUrl.split("/").length - 1] + ".png");
                out = new FileOutputStream(pictureFile);
                // If decodeStream returns null, compress throws, the catch logs it and the task
                // returns null, leaving the image view as the layout set it.
                bmp = BitmapFactory.decodeStream(is);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                conn.disconnect();

            } catch (Exception e) {
                Log.e("LoadImage", e.toString());
                return null;
            } finally {
                // These run on both paths, so the file stream, response stream and connection are
                // released even when decoding fails.
                FunctionHelper.closeQuietly(out);
                FunctionHelper.closeQuietly(is);
                if (conn != null) conn.disconnect();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                ivFeature.setImageBitmap(result);
            }
        }
    }

}
