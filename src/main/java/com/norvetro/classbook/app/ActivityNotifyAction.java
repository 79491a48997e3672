/*
 * Handles a tap on a notification: it reads the code, id and type extras, broadcasts
 * "open_new_book", cancels the notification with that id and then opens content by type. For
 * "book" it opens the PDF stored under the code's folder in InitDataActivity after 200 ms, or
 * shows a toast and closes if the file is missing. For "app" it hands the code to
 * FunctionHelper.openApp and closes. onStart and onStop move ActivityBookShelf's shared count of
 * visible activities up and down.
 */
package com.norvetro.classbook.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.artifex.mupdf.InitDataActivity;
import com.norvetro.classbook.app.util.FunctionHelper;

import java.io.File;

public class ActivityNotifyAction extends Activity{

    private static final String TAG = "ActivityNotifyAction";
    Context context;
    private NotificationManager notificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide on screen title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.t_activity_notify);

        context = ActivityNotifyAction.this;
        Log.i(TAG, "Dev01 onCreat ActivityNotifyAction");

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String code = getIntent().getExtras().getString("code");
        // getInt returns 0 when "id" is absent, so notification 0 would be cancelled.
        final int id = getIntent().getExtras().getInt("id");
        String type = getIntent().getExtras().getString("type");
        Intent intent = new Intent();
        intent.setAction("com.norvetro.classbook.app");
        intent.putExtra("action","open_new_book");
        sendBroadcast(intent);
        //remove the notification with the specific id
        notificationManager.cancel(id);

        // Matching is case-insensitive, so "Book" and "BOOK" both take this branch; any other type
        // leaves the activity open.
        if(type.toLowerCase().equals("book")){
            // The folder and file are both named after the code, so a code of "abc" gives
            // /sdcard/Classbook/abc/abc.pdf.
            final File pdf_file = new File("/sdcard/Classbook/" + code +"/" +code +".pdf");
            Log.i(TAG, "Dev01 File open: " + pdf_file );
            if (pdf_file.exists()) {
                Log.i(TAG,pdf_file.getAbsolutePath());
                // Tao intent mo file
                try{

                    // The viewer opens 200 ms later on the main thread, and the activity finishes
                    // right after starting it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent desire_intent = new Intent(context, InitDataActivity.class);
                            desire_intent.setData(Uri.parse(pdf_file.getAbsolutePath()));
                            desire_intent.setAction(Intent.ACTION_VIEW);
                            openFile(desire_intent);
                            finish();
                        }
                    }, 200);
                }catch (Exception e){

                }
            }else {
                Toast.makeText(context, "Can not open this file!", Toast.LENGTH_SHORT).show();
                finish();
            }
        }else if(type.toLowerCase().equals("app")){
            FunctionHelper.openApp(context,code);
            finish();

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Incremented on start and decremented on stop, so the counter tracks started activities
        // rather than created ones.
        ActivityBookShelf.COUNT_VISIBLE_ACTIVITY++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityBookShelf.COUNT_VISIBLE_ACTIVITY--;
    }

    /**
     * Starts the viewer with isTeacher set to 0, and only while context is non-null.
     */
    private synchronized void openFile(Intent intent) {
        if (context != null) {
            intent.putExtra("isTeacher", 0);
            startActivity(intent);
        }
    }
}
