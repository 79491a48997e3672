/*
 * A transparent overlay that draws, hit-tests and launches the clickable items of one page of a
 * book. setPageNumber reloads the page's items from DataSerialUtil, scaling them into view pixels.
 * onDraw paints each item by type and outlines the ones whose shared record is active. A confirmed
 * single tap picks the smallest item under the finger and dispatches on its type: page link,
 * text-to-speech, audio, video, image, HTML or external app. Audio and speech share one
 * MediaPlayer, a wake lock, the MainData.lastClickableObj marker and the active flags in the
 * all-items table, so starting one stops the other.
 */
package com.artifex.component;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.artifex.DBHelper.DataSerialUtil;
import com.artifex.mupdf.MainData;
import com.artifex.mupdf.MuPDFActivity;
import com.artifex.util.CommonDefineE;
import com.artifex.util.ControlTextToSpeech;
import com.artifex.util.WebViewActivity;
import com.artifex.util.ZipHelper;
import com.norvetro.classbook.app.ActivityMain;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.SoftwareUpdateManager;
import com.norvetro.classbook.model.ClickModel;
import com.bellavio.tvb.Ivona.TTSGoogleSDK;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import ly.count.android.api.Countly;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

public class ClickableLayer extends BaseLayer implements CommonDefineE {
    private static final String TAG = "ClickableLayer";
    /**
     * Fill alpha set only in init; onDraw overrides it with 40 on every item.
     */
    private final int ALPHA_ITEM = 30;
    private final int ALPHA_BODER = 180;
    private Context mContext;
    private Paint mPaint;
    private Paint mPaintFill;
    private Paint mPaintBoder;
    private OnMoveToPage mOnMoveToPage;
    private onHandleHideSysMenuBar mHandleHideSysMenuBar;

    /**
     * Items of the current page in view pixel coordinates, rebuilt on every page change. arrPos is
     * filled in the same loop, so arrPos.get(k) equals k and both lists always have the same size.
     */
    private ArrayList<ClickModel> arrClickModel = new ArrayList<>();
    private ArrayList<Integer> arrPos = new ArrayList<>();
    /**
     * When true, onDraw draws no items, but hit testing and taps still work.
     */
    private boolean drawPrevent = false;
    /**
     * Scratch reference overwritten by checkIsObject, onDraw, the tap handler and
     * getArrClickModelOfPage, so its value is only meaningful right after the line that assigned
     * it.
     */
    private ClickModel tempModel = new ClickModel();
    /**
     * Player shared with MuPDFActivity, so audio started here and elsewhere runs through one
     * instance.
     */
    private MediaPlayer mediaPlayer = MuPDFActivity.getMediaPlayer();
    private ControlTextToSpeech mControlTextToSpeech;
    private TTSGoogleSDK ttsGoogle;
    /**
     * Index into arrClickModel of the last tapped item, or -1 when the tap hit nothing or the page
     * was just reloaded.
     */
    private int currentObj = -1;

    /**
     * Callbacks into the host: page jumps, word translation on long press, and a refresh of all
     * pages after an item is opened.
     */
    public interface OnMoveToPage {
        void onMoveToPage(int pageNumber);

        void translateWord(MotionEvent event);

        void validateAllPage();
    }

    /**
     * Lets the TTS controller ask this layer to stop its media.
     */
    public interface OnHandleStopMedia {
        public void onHandleStop();
    }

    public boolean isDrawPrevent() {
        return drawPrevent;
    }

    public void setDrawPrevent(boolean drawPrevent) {
        this.drawPrevent = drawPrevent;
    }

    /**
     * Empty hook, run just before a video intent is started and before a page link jumps.
     */
    protected void onStartVideo() {

    }

    public void setOnMoveToPage(OnMoveToPage mOnMoveToPage) {
        this.mOnMoveToPage = mOnMoveToPage;
    }

    public interface onHandleHideSysMenuBar {
        public void hideMenuBar();
    }

    public void setHandleHideSysMenuBar(onHandleHideSysMenuBar mHandleHideSysMenuBar) {
        this.mHandleHideSysMenuBar = mHandleHideSysMenuBar;
    }

    /**
     * Links store 1-based page numbers while the host takes 0-based ones, so page 12 becomes
     * onMoveToPage(11). Both listeners must be set before a link is tapped.
     */
    private void moveToPage(int page) {
        mOnMoveToPage.onMoveToPage(page - 1);
        mHandleHideSysMenuBar.hideMenuBar();
    }

    /**
     * mHandleStopMedia is a field initializer, so it is already non-null here and is passed to the
     * controller whenever one exists.
     */
    public ClickableLayer(Context context) {
        super(context);
        mControlTextToSpeech = MainData.getTTSIvona();
        mContext = context;
        ttsGoogle = ActivityMain.mConnectionTextToSpeech.getService().getTTSGoogleSDK();
        init();
        if (mControlTextToSpeech != null && mHandleStopMedia != null) {
            mControlTextToSpeech.setHandleStopMedia(mHandleStopMedia);
        }
    }

    /**
     * Unlike the one-argument constructor, this one does not hand the stop handler to the TTS
     * controller.
     */
    public ClickableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mControlTextToSpeech = MainData.getTTSIvona();
        mContext = context;
        ttsGoogle = ActivityMain.mConnectionTextToSpeech.getService().getTTSGoogleSDK();
        init();
    }

    public void readFromNoteXML(InputStream input) {
    }

    /**
     * Stored coordinates are thousandths of the page dimension given as type. Example: input 250
     * with width 800 and scale 2 gives 250*800/1000 = 200, then 200/2 = 100 pixels.
     */
    public int getCoordinateInPage(double input, int type) {
        return (int) ((input * type / 1000) / scale);
    }

    /**
     * Reads the book's config entry from the current zip and passes it to readFromNoteXML, which
     * is empty here. It then loads the page's items and builds the three paints.
     */
    private void init() {
        String entryName = "data" + "/" + "book_config" + "/";
        // Returns null when the entry cannot be read; then the config step is skipped.
        InputStream input = ZipHelper.getDataFromZippedFile(MuPDFActivity.getCurrentZippedFilePath(), entryName);
        if (input != null) {
            readFromNoteXML(input);
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        getArrClickModelOfPage(getPageNumber());

        mPaint = new Paint();
        mPaint.setStrokeWidth(3);
        mPaint.setColor(Color.GREEN);

        mPaintFill = new Paint();
        mPaintFill.setColor(Color.GREEN);
        mPaintFill.setAlpha(ALPHA_ITEM);
        mPaintFill.setStyle(Paint.Style.FILL_AND_STROKE);

        mPaintBoder = new Paint();
        mPaintBoder.setStrokeWidth(2);
        mPaintBoder.setColor(Color.GREEN);
        mPaintBoder.setAlpha(ALPHA_BODER);
        mPaintBoder.setStyle(Paint.Style.STROKE);

        /***set static*****/
        MainData.setLast_song(-1);
        MainData.setLast_TTS(-1);
    }

    @Override
    public boolean isHandlerTouch(MotionEvent event) {
        if (MainData.getDrawStatus() == 3) {
            return false;
        }
        if (checkIsObject((int) (event.getX() / scale), (int) (event.getY() / scale)) >= 0) {
            return true;
        } else
            return false;
    }

    /**
     * Clears the page state, looks the page up by its number as a string key and copies each item
     * with its coordinates converted by getCoordinateInPage. With a view width or height of 0,
     * every converted coordinate is 0.
     */
    void getArrClickModelOfPage(int pageNumber) {
        arrClickModel.clear();
        arrPos.clear();
        currentObj = -1;
        // Redraw after clearing, so the old page's items disappear even when the new page has no
        // entry and the method returns early.
        invalidate();
        ArrayList<ClickModel> tam = DataSerialUtil.getHashtableClickableData().get("" + pageNumber);
        if (tam == null)
            return;
        for (int i = 0; i < tam.size(); i++) {
            tempModel = new ClickModel(
                    tam.get(i).getId(),
                    tam.get(i).getClickable_type(),
                    tam.get(i).getPage_index(),
                    getCoordinateInPage(tam.get(i).getX(), getWidth()),
                    getCoordinateInPage(tam.get(i).getY(), getHeight()),
                    getCoordinateInPage(tam.get(i).getWidth(), getWidth()),
                    getCoordinateInPage(tam.get(i).getHeight(), getHeight()),
                    tam.get(i).getFile_path(),
                    tam.get(i).getActive(),
                    tam.get(i).getTts_type());
            arrClickModel.add(tempModel);
            arrPos.add(i);
        }
        invalidate();
    }

    /**
     * Returns the index of the item containing (x, y), or -1. Bounds are strict, so a point
     * exactly on an edge misses. Both type branches test the same bounds.
     */
    private int checkIsObject(int x, int y) {
        ArrayList<Integer> curentList = new ArrayList<>();
        for (int i = 0; i < arrClickModel.size(); i++) {
            tempModel = arrClickModel.get(i);

            if (tempModel.getClickable_type() == 1) {
                if (tempModel.getX() < x && x < tempModel.getX() + tempModel.getWidth()) {
                    if (tempModel.getY() + tempModel.getHeight() > y && y > tempModel.getY()) {
                        curentList.add(i);
                    }
                }
            } else {
                if (tempModel.getX() < x && x < tempModel.getX() + tempModel.getWidth()) {
                    if (tempModel.getY() < y && y < tempModel.getY() + tempModel.getHeight()) {
                        curentList.add(i);
                    }
                }
            }
        }
        // On overlap the smallest area wins. Example: a 100x100 item at index 0 and a 40x30 item
        // at index 2 both contain the point; areas 10000 and 1200 make it return 2.
        if (curentList.size() > 1) {
            int res = curentList.get(0);
            tempModel = arrClickModel.get(res);
            double winnerArea = tempModel.getWidth() * tempModel.getHeight();
            // -- Get over Area
            for (int a = 1; a < curentList.size(); a++) {
                tempModel = arrClickModel.get(curentList.get(a));
                double areaItem = tempModel.getWidth() * tempModel.getHeight();
                // Strict comparison keeps the earlier item when two areas are equal.
                if (winnerArea > areaItem) {
                    winnerArea = areaItem;
                    res = curentList.get(a);
                }
            }
            return res;
        } else if (curentList.size() == 1) {
            return curentList.get(0);
        }

        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawPrevent) return;
        for (int position = 0; position < arrClickModel.size(); position++) {
            tempModel = arrClickModel.get(position);
            switch (tempModel.getClickable_type()) {
                case 110: {
                    //html text
                    mPaintFill.setColor(Color.MAGENTA);
                    mPaintBoder.setColor(Color.MAGENTA);
                    break;
                }
                case 109: {
                    //html
                    mPaintFill.setColor(Color.MAGENTA);
                    mPaintBoder.setColor(Color.MAGENTA);
                    break;
                }
                case 108: {
                    //app
                    mPaintFill.setColor(Color.DKGRAY);
                    mPaintBoder.setColor(Color.DKGRAY);
                    break;
                }
                case 1: {
                    //link
                    mPaintFill.setColor(Color.RED);
                    mPaintBoder.setColor(Color.RED);
                    break;
                }
                case 2: {
                    //tts
                    mPaintFill.setColor(Color.CYAN);
                    mPaintBoder.setColor(Color.CYAN);
                    break;
                }
                case 3: {
                    //Sound
                    mPaintFill.setColor(Color.BLUE);
                    mPaintBoder.setColor(Color.BLUE);
                    break;
                }
                case 4: {
                    //Video
                    mPaintFill.setColor(Color.YELLOW);
                    mPaintBoder.setColor(Color.YELLOW);
                    break;
                }
                case 6: {
                    //image
                    mPaintFill.setColor(Color.GREEN);
                    mPaintBoder.setColor(Color.GREEN);
                    break;
                }
                default:
                    break;
            }
            // setColor also overwrites the alpha with the opaque color's alpha, so the fill and
            // border alphas have to be set again after the switch.
            mPaintFill.setAlpha(40);
            mPaintBoder.setAlpha(ALPHA_BODER);
            int x = (int) (tempModel.getX());
            int y = (int) (tempModel.getY());


            int width = (int) tempModel.getWidth();
            int height = (int) tempModel.getHeight();

            Rect rect = new Rect(x, y, x + width, y + height);
            canvas.drawRect(rect, mPaintFill);

            // The border appears only while the item's record in the all-items table has active ==
            // 1, that is while its audio or speech is running. A missing record throws, which is
            // caught, so the item is just drawn without a border.
            try {
                int id = tempModel.getId();
                if (DataSerialUtil.getHashtableAllClickableData().get("" + id).getActive() == 1) {
                    canvas.drawRect(rect, mPaintBoder);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    protected void onZoomFromClickableLayer(MotionEvent event) {
    }

    @Override
    protected void handleOnDoubleTap(MotionEvent event) {
        super.handleOnDoubleTap(event);
    }

    @Override
    protected void handleOnDoubleTapEvent(MotionEvent event) {
    }

    @Override
    protected void handleOnSingleTapConfirmed(MotionEvent event) {
        int lastObj = currentObj;
        currentObj = getModelIdByEvent(event);

        if (currentObj >= 0) {
            try {
                // Counts the media open under the opened item's path. Failures are caught, so
                // tracking never blocks the action.
                Countly.sharedInstance().recordEvent(CacheValueManager.getInstance().itemOpened.getPath() + ".media", 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The start methods get the record from the all-items table, not the scaled page copy.
            // File path and type come from that record, and its active flag drives the border.
            tempModel = DataSerialUtil.getHashtableAllClickableData().get("" + arrClickModel.get(currentObj).getId());
            switch (tempModel.getClickable_type()) {
                case 110: {
                    //html text
                    startHtmlText(tempModel);
                    break;
                }
                case 109: {
                    //html
                    startHtml(tempModel);
                    break;
                }
                case 108: {
                    //app
                    startApp(tempModel);
                    break;
                }
                case 6: {
                    //Image
                    startImage(tempModel);
                    break;
                }
                case 1: {
                    //Link to page
                    startLink(tempModel);
                    break;
                }
                case 2: {
                    //TTS
                    startTts(tempModel);
                    break;
                }
                case 4: {
                    //Video
                    startVideo(tempModel);
                    break;
                }
                case 3: {
                    //Audio
                    startSound(tempModel);
                    break;
                }
                default:
                    break;
            }
            // Runs only after a hit, whatever the item type.
            mOnMoveToPage.validateAllPage();
        }
        invalidate();
    }

    @Override
    protected void handleOnLongPress(MotionEvent event) {
        // Long press is forwarded for word translation only when dictionary support is on.
        if (MuPDFActivity.DIC_SUPPORT) {
            mOnMoveToPage.translateWord(event);
        }
    }

    /**
     * Returns a list index into arrClickModel, or -1, not an item id.
     */
    private int getModelIdByEvent(MotionEvent event) {
        return checkIsObject((int) (event.getX() / scale), (int) (event.getY() / scale));
    }

    @Override
    public void setPageNumber(int pageNumber) {
        super.setPageNumber(pageNumber);
        getArrClickModelOfPage(getPageNumber());
    }

    private PowerManager mPowerManager = null;
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Creates the power manager and a dim-screen wake lock on first use. Because a wake lock
     * counts acquisitions by default, it releases any hold before acquiring, so repeated plays
     * keep a single hold. Completion, TTS done, stopMedia and closeMediaFile release it.
     */
    private void wakeupScreen() {

        if (mPowerManager == null) {
            mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        }
        if (mWakeLock == null) {
            mWakeLock = mPowerManager.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), TAG);
        }
        if (mWakeLock != null) {
            if (mWakeLock.isHeld())
                mWakeLock.release();
            mWakeLock.acquire();
        }
    }

    private void startVideo(ClickModel tempModel) {
        try {
            // Stop audio
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                if (mWakeLock != null && mWakeLock.isHeld())
                    mWakeLock.release();
                if (MainData.getLast_song() != -1)
                    MainData.setStateItem(MainData.getLast_song(), 2);
            }
            // Stop TTS
            if (mControlTextToSpeech != null && mControlTextToSpeech.isStatus()) {
                mControlTextToSpeech.stop();
                MainData.setStateItem(MainData.getLast_TTS(), 2);
            }

            // arrPos maps the page index to the position that MainData tracks state for.
            MainData.setStateItem(arrPos.get(currentObj), 2);
            // The path is plain concatenation; Uri.parse is used only to carry the string and test
            // its ending.
            Uri uri = Uri.parse(MuPDFActivity.getCurrentPath() + java.io.File.separator + tempModel.getFile_path());

            if (uri.toString().toLowerCase().endsWith(".swf")) {
                Intent i_video = new Intent(mContext, WebViewActivity.class);
                i_video.putExtra("url", "file://" + uri.toString());
                mContext.startActivity(i_video);
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(uri.toString())), "video/*");
                onStartVideo();
                mContext.startActivity(intent);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            Toast.makeText(mContext, "Video Error " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void startImage(ClickModel tempModel) {
        try {
            String path = MuPDFActivity.getCurrentPath() + java.io.File.separator + tempModel.getFile_path();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
            mContext.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(mContext, "Image Error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the book's zip, named by the book id, sets a password only when the archive is
     * encrypted, and streams the entry named by the item's file path into a web dialog. The file
     * path doubles as the name the dialog gets with the stream.
     */
    private void startHtml(ClickModel tempModel) {

        try {
            String pathZip = MuPDFActivity.getCurrentPath() + File.separator + MuPDFActivity.getCurrentBookID() + ".zip";
            ZipFile zipFile = new ZipFile(new File(pathZip));
            if (zipFile.isEncrypted()) {
                zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
            }
            FileHeader fileHeader = zipFile.getFileHeader(tempModel.getFile_path());
            ZipInputStream inputStream = zipFile.getInputStream(fileHeader);

            DialogWebview dialog = new DialogWebview(mContext);
            dialog.setHeader(R.string.chu_thich);
            dialog.loadHtmlFromStream(inputStream, tempModel.getFile_path(), "utf-8");

        } catch (IOException e) {
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (ZipException e) {
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For this type the file path field holds the HTML markup itself, not a path.
     */
    private void startHtmlText(ClickModel tempModel) {
        try {
            DialogWebview dialog = new DialogWebview(mContext);
            dialog.setHeader(R.string.chu_thich);
            dialog.loadHtmlString(tempModel.getFile_path());

        } catch (Exception e) {
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The file path has the form "package?subpath". For "com.example.app?lesson/1", split[0] is
     * the package to launch and "lesson/1" is appended to the path extra. With no '?', split[1]
     * throws, the inner catch skips the extra and the app still opens.
     */
    private void startApp(ClickModel tempModel) {
        try {
            PackageManager manager = mContext.getPackageManager();
            String[] split = tempModel.getFile_path().split("\\?");
            // This one package gets special handling: if missing, the user is offered an install;
            // if installed but newInteractive is set, an update. Otherwise it is launched.
            if (split[0].equals("com.norvetro.interactive")) {
                if (FunctionHelper.appInstalledOrNot(mContext, split[0])) {
                    if (CacheValueManager.getInstance().newInteractive) {
                        final DialogConfirm dlConfirm = new DialogConfirm(mContext, "Bạn cần cập nhật lại ứng dụng tương tác để sử dụng chức năng này. Bạn có muốn cài ngay không?", "Thông báo", false);
                        dlConfirm.btnYes.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dlConfirm.dismiss();
                                SoftwareUpdateManager manager = new SoftwareUpdateManager(mContext);
                                manager.downloadAndInstallInteractive();
                            }
                        });
                        dlConfirm.show();
                    } else {
                        //--- open app
                        Intent i = manager.getLaunchIntentForPackage(split[0]);
                        try {
                            i.putExtra("path", "/sdcard/Classbook/" + split[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(i);
                    }
                } else {
                    final DialogConfirm dlConfirm = new DialogConfirm(mContext, "Bạn cần cài thêm ứng dụng tương tác để dử dụng chức năng này. Bạn có muốn cài ngay không?", "Thông báo", false);
                    dlConfirm.btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlConfirm.dismiss();
                            SoftwareUpdateManager manager = new SoftwareUpdateManager(mContext);
                            manager.downloadAndInstallInteractive();
                        }
                    });
                    dlConfirm.show();
                }
            } else {
                //--- open app
                Intent i = manager.getLaunchIntentForPackage(split[0]);
                try {
                    i.putExtra("path", "/sdcard/Classbook/" + split[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Không tìm thấy ứng dụng", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Toggles audio. If the player is running, it is stopped and the last item's flag cleared;
     * tapping that same item again ends here. Otherwise the previous item is cleared, this item's
     * shared record is set active, recorded as last song, and its file is played. Example: item 12
     * playing, tap 15: 12 stops, 15 starts. Tap 12 again: it stops and returns.
     */
    private void startSound(ClickModel tempModel) {
        if (ttsGoogle != null && ttsGoogle.isSpeaking())
            ttsGoogle.stop();
        // current is playing
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            DataSerialUtil.getHashtableAllClickableData().get(MainData.lastClickableObj.getId() + "").setActive(0);
            Log.i(TAG, "jdoe setnormal at 1 " + MainData.lastClickableObj.getId());
            postInvalidate();
            if (mWakeLock != null && mWakeLock.isHeld())
                mWakeLock.release();
            // DOUBLE CLICK SAME
            if (currentObj != -1 && arrClickModel.get(currentObj).getId() == MainData.lastClickableObj.getId()) {
                return;
            }
        }
        //--- check double click
        if (arrClickModel.get(currentObj) == null || MainData.lastClickableObj == null || !(MainData.lastClickableObj.getId() == arrClickModel.get(currentObj).getId() && MainData.lastClickableObj.getActive() == 1)) {
            //--- not 1 player
            if (MainData.lastClickableObj != null) {
                Log.i(TAG, "jdoe setnormal at 3 " + MainData.lastClickableObj.getId());
                DataSerialUtil.getHashtableAllClickableData().get(MainData.lastClickableObj.getId() + "").setActive(0);
            }
            ClickModel thisClick = arrClickModel.get(currentObj);
            thisClick = DataSerialUtil.getHashtableAllClickableData().get(thisClick.getId() + "");
            thisClick.setActive(1);
            // Here the page copy, not the shared record, becomes lastClickableObj. Later lookups
            // go through its id, so the two stay linked.
            MainData.lastClickableObj = arrClickModel.get(currentObj);
            MainData.setLast_song(arrPos.get(currentObj));
            wakeupScreen();
            playMediaFile(MuPDFActivity.getCurrentPath() + java.io.File.separator + tempModel.getFile_path());
        } else {
            if (MainData.lastClickableObj != null) {
                Log.i(TAG, "jdoe setnormal at startsound 2 " + MainData.lastClickableObj.getId());
                DataSerialUtil.getHashtableAllClickableData().get(MainData.lastClickableObj.getId() + "").setActive(0);
            }
        }
    }

    /**
     * Variant of startSound that stops the other TTS controller and keeps the active flag on the
     * page copies, comparing references instead of ids.
     */
    private void startSound_bk(ClickModel tempModel) {
        if (mControlTextToSpeech != null && mControlTextToSpeech.isStatus())
            mControlTextToSpeech.stop();
        // current is playing
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        //--- check double click
        if (MainData.lastClickableObj != arrClickModel.get(currentObj) || MainData.lastClickableObj.getActive() != 1) {
            //--- not 1 player
            if (MainData.lastClickableObj != null) {
                Log.i(TAG, "jdoe setnormal at 5 " + MainData.lastClickableObj.getId());
                MainData.lastClickableObj.setActive(0);
            }
            arrClickModel.get(currentObj).setActive(1);
            MainData.lastClickableObj = arrClickModel.get(currentObj);
            MainData.setLast_song(arrPos.get(currentObj));
            wakeupScreen();
            playMediaFile(MuPDFActivity.getCurrentPath() + java.io.File.separator + tempModel.getFile_path());
        } else {
            if (MainData.lastClickableObj != null) {
                Log.i(TAG, "jdoe setnormal at 4 " + MainData.lastClickableObj.getId());
                MainData.lastClickableObj.setActive(0);
            }
        }
    }

    /**
     * The file path holds a 1-based page number as text. A non-numeric value throws
     * NumberFormatException, which is not caught here.
     */
    private void startLink(ClickModel tempModel) {
        int page = Integer.parseInt(tempModel.getFile_path());
        onStartVideo();
        moveToPage(page);
    }

    /**
     * Toggles speech of the text stored in the item's file path. It stops the audio player, then
     * stops speech if the same item is still speaking. Otherwise it marks this item active,
     * installs the listener and speaks with the item id as utterance id, so onDone can clear the
     * right record.
     */
    private void startTts(ClickModel tempModel) {
        String last = "null";
        if (MainData.lastClickableObj != null)
            last = MainData.lastClickableObj.getId() + "";
        Log.i(TAG, "jdoe current is " + arrClickModel.get(currentObj).getId() + "  last is " + last);
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            DataSerialUtil.getHashtableAllClickableData().get(MainData.lastClickableObj.getId() + "").setActive(0);
            postInvalidate();
        }
        // Same item tapped while speaking: clear its flag, stop speech and return without speaking
        // again.
        if (currentObj != -1 && MainData.lastClickableObj != null && arrClickModel.get(currentObj).getId() == MainData.lastClickableObj.getId() && ttsGoogle.isSpeaking()) {
            Log.i(TAG, "jdoe setnormal at 5 " + MainData.lastClickableObj.getId());
            DataSerialUtil.getHashtableAllClickableData().get(MainData.lastClickableObj.getId() + "").setActive(0);
            postInvalidate();
            if (ttsGoogle != null && ttsGoogle.isSpeaking())
                ttsGoogle.stop();
            return;
        }
        //--- check double click
        if (arrClickModel.get(currentObj) == null || MainData.lastClickableObj == null || !(MainData.lastClickableObj.getId() == arrClickModel.get(currentObj).getId() && DataSerialUtil.getHashtableAllClickableData().get(MainData.lastClickableObj.getId() + "").getActive() == 1)) {
            //--- not 1 player
            if (MainData.lastClickableObj != null && ttsGoogle != null && ttsGoogle.isSpeaking()) {
                Log.i(TAG, "jdoe tts stop 2");
                ttsGoogle.stop();
            }
            // The text must be read before tempModel is reassigned to the page copy, whose file
            // path is not used.
            String textSpeak = tempModel.getFile_path();
            tempModel = arrClickModel.get(currentObj);

            tempModel.setActive(1);
            tempModel = DataSerialUtil.getHashtableAllClickableData().get(tempModel.getId() + "");
            tempModel.setActive(1);
            MainData.lastClickableObj = tempModel;
            invalidate();
            // The listener is installed before speak so onDone is in place for this utterance.
            setTtsListener();

            Log.i(TAG, "jdoe tts speak at currentObj=" + tempModel.getId());
            ttsGoogle.speak(textSpeak, tempModel.getId() + "");
        } else {
            if (MainData.lastClickableObj != null) {
                Log.i(TAG, "jdoe setnormal at 6 " + MainData.lastClickableObj.getId());
                MainData.lastClickableObj.setActive(0);
                Log.i(TAG, "jdoe setnormal at 7 " + MainData.lastClickableObj.getId());
                DataSerialUtil.getHashtableAllClickableData().get(MainData.lastClickableObj.getId() + "").setActive(0);
                invalidate();
            }
            Log.i(TAG, "jdoe stop 1");
            if (ttsGoogle.isSpeaking()) {
                ttsGoogle.stop();
            }
        }
    }

    /**
     * Installs a fresh listener on each call, replacing the previous one. From API 15 on, onDone
     * releases the wake lock and clears the active flag of the record whose id equals the
     * utterance id, then uses postInvalidate because the callback may run off the UI thread. Older
     * versions get an empty listener.
     */
    public void setTtsListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            int listenerResult = ttsGoogle.getmTextToSpeech().setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    Log.d(TAG, "jdoe tts Speak start " + utteranceId);
                }

                @Override
                public void onError(String utteranceId) {
                    Log.d(TAG, "jdoe tts Speak Error at " + utteranceId);
                }

                @Override
                public void onDone(String utteranceId) {
                    Log.d(TAG, "jdoe tts onDone " + utteranceId);
                    if (mWakeLock != null && mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                    Log.i(TAG, "jdoe tts setnormal at 12 " + utteranceId);
                    ClickModel done = DataSerialUtil.getHashtableAllClickableData().get(utteranceId);
                    if (done != null)
                        done.setActive(0);
                    postInvalidate();
                }
            });
            if (listenerResult != TextToSpeech.SUCCESS) {
                Log.e(TAG, "failed to add utterance progress listener");
            }
        } else {
            int listenerResult = ttsGoogle.getmTextToSpeech().setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                }
            });
            if (listenerResult != TextToSpeech.SUCCESS) {
                Log.e(TAG, "failed to add utterance completed listener");
            }
        }
    }

    /*******************
     * core function
     **********************/
    private void playMediaFile(String url) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.prepare();
            mediaPlayer.start();
            ClickModel tmp = arrClickModel.get(currentObj);
            tmp = DataSerialUtil.getHashtableAllClickableData().get(tmp.getId() + "");
            // The active flag is set only after start succeeds. A failure is caught below, which
            // clears the flag and releases the wake lock.
            tmp.setActive(1);

            // Detect when audio is completed
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (MainData.lastClickableObj != null) {
                        ClickModel tmpLast = DataSerialUtil.getHashtableAllClickableData().get(MainData.lastClickableObj.getId() + "");
                        Log.i(TAG, "jdoe setnormal at 13 " + tmpLast.getId());
                        tmpLast.setActive(0);
                        invalidate();
                    }
                    if (mWakeLock != null && mWakeLock.isHeld())
                        mWakeLock.release();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (mWakeLock != null && mWakeLock.isHeld())
                mWakeLock.release();
            if (MainData.lastClickableObj != null)
                DataSerialUtil.getHashtableAllClickableData().get(MainData.lastClickableObj.getId() + "").setActive(0);
            postInvalidate();
        }
    }

    /**
     * Two separate try blocks: if clearing the flag fails, for example with no last item, the
     * player is still stopped and the wake lock released.
     */
    public void closeMediaFile() {
        try {
            Log.i(TAG, "jdoe setnormal at 14 " + MainData.lastClickableObj.getId());
            DataSerialUtil.getHashtableAllClickableData().get(MainData.lastClickableObj.getId() + "").setActive(0);
            if (ttsGoogle != null && ttsGoogle.isSpeaking()) {
                ttsGoogle.stop();
            }
            if (mControlTextToSpeech != null && mControlTextToSpeech.isStatus()) {
                mControlTextToSpeech.stop();
            }
            postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            if (mWakeLock != null && mWakeLock.isHeld())
                mWakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the player. Only when a last song is recorded does it mark that song with state 2 and
     * clear the current item's active flag. The wake lock is released either way.
     */
    public void stopMedia() {
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.stop();
        if (MainData.getLast_song() != -1) {
            MainData.setStateItem(MainData.getLast_song(), 2);
            if (currentObj != -1) {
                Log.i(TAG, "jdoe setnormal at 15 " + arrClickModel.get(currentObj).getId());
                DataSerialUtil.getHashtableAllClickableData().get(arrClickModel.get(currentObj).getId() + "").setActive(0);
                postInvalidate();
            }

        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Handed to the TTS controller in the one-argument constructor, so the controller can stop
     * this layer's audio.
     */
    private OnHandleStopMedia mHandleStopMedia = new OnHandleStopMedia() {
        @Override
        public void onHandleStop() {
            stopMedia();
        }
    };

}
