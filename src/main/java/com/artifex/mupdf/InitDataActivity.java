/*
 * Shows a loading screen, resets the shared reader state, and hands the same intent on to
 * MuPDFActivity. The work runs on a worker thread. For a student book (extra isTeacher 0) opened
 * with a data URI, setCurrentPath derives the book's folder and the DataSerialUtil loaders run;
 * the static path helpers depend on that folder. An intent without data sends a version-update
 * broadcast instead. finishLoadData runs in a finally block, so the screen moves on to the viewer
 * even when loading fails.
 */
package com.artifex.mupdf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;

import com.artifex.DBHelper.DataSerialUtil;
import com.artifex.exception.OpenExerciseSqliteException;
import com.norvetro.classbook.app.R;

import java.io.File;

public class InitDataActivity extends Activity {
    protected static final String TAG = "InitDataActivity";
    public static String currentPath;
    /**
     * Read from the isTeacher extra, which defaults to 0, the student-book case.
     */
    private static int bookType;
    Intent intent;
    /**
     * Shifting 1 left by 31 sets only the sign bit, so the value equals Integer.MIN_VALUE.
     */
    public final static int SYSTEM_UI_FLAG_HIDE_STATUS_BAR = (1 << 31);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_data);
        TextView tv = (TextView) findViewById(R.id.txtloading);
        tv.setText(getResources().getString(R.string.txtloading));
        // The draw and clickable statuses are reset before anything else runs, so state left from
        // a previous book does not reach the viewer.
        MainData.setDefault();
        intent = getIntent();
        DataSerialUtil.releaseSerialData();
        bookType = intent.getIntExtra("isTeacher", 0);

        new Thread(new Runnable() {
            public void run() {
                try {
                    // Teacher books, and intents without data, skip path resolution and data
                    // loading entirely.
                    if (bookType == 0 && intent.getData() != null) {
                        setCurrentPath();

                        // Load All ClickableData
                        DataSerialUtil.getAllSerialData();
                        //get data quiz  from xml check quiz,fillin,dic
                        DataSerialUtil.getDataQuiz();
                    }

                    if (intent.getData() == null) {
                        // update tbl_version
                        Intent local = new Intent();
                        local.setAction("com.bellavio.tvb.bookshelf.action.update_tbl_version");
                        local.putExtra("software", "EREADER");
                        local.putExtra("lastest_version", "2.0.0.1");
                        local.putExtra("release_date", "2014-04-26 14:52");
                        local.putExtra("description", "com.bellavio.tvb.classbook");
                        getApplicationContext().sendBroadcast(local);
                    }
                } catch (OpenExerciseSqliteException oese) {
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {

                    finishLoadData();
                }
            }
        }).start();
    }

    private void finishLoadData() {
        // The incoming intent is reused, so its action, data URI and extras, including isTeacher,
        // reach MuPDFActivity. finish removes the loading screen from the back stack.
        intent.setClass(getApplicationContext(), MuPDFActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Requires currentPath to have been set. For example, "/sdcard/books/B01" gives
     * "/sdcard/books/B01/B01.zip".
     */
    public static String getCurrentZippedFilePath() {

        return new StringBuilder(currentPath).append(File.separator).append(getCurrentBookID()).append(".zip").toString();
    }

    public static String getCurrentBookID() {
        String rs;
        // The part after the last '/' is the book ID, so "/sdcard/books/B01" gives "B01". A path
        // with no slash is returned whole, and a trailing slash gives an empty ID.
        int idx = currentPath.lastIndexOf('/');
        if (idx == -1)
            rs = currentPath;
        else
            rs = currentPath.substring(idx + 1);
        return new String(rs);
    }

    public void setCurrentPath() {
        String action = intent.getAction();

        // For any action other than ACTION_VIEW, currentPath keeps its previous value.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            String uriType = uri.toString();
            // A media-store content URI is turned into a filesystem path through its DATA column.
            // If the cursor is null or empty, the URI is left as it is.
            if (uriType.startsWith("content://media/external/file")) {
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null);

                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst())
                            uri = Uri.parse(cursor.getString(0));
                    } finally {
                        cursor.close();
                    }
                }
            }

            // Percent-escapes are decoded, and everything before the last '/' is kept. For
            // example, "/sdcard/books/B01/book.pdf" gives "/sdcard/books/B01". A path without a
            // '/' would make substring throw.
            String fromIntent = Uri.decode(uri.getEncodedPath());
            int filenameIndex = fromIntent.lastIndexOf('/');
            currentPath = fromIntent.substring(0, filenameIndex);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

}
