/*
 * Holds the reader's global state in static fields: the draw and clickable statuses, the active
 * layer derived from them, the last audio and TTS markers, fonts, text-to-speech handles and the
 * list of clickable items. Every screen reads and writes the same values, so the order of updates
 * between callers matters. calculateActiveLayer turns the two statuses into one of the focus
 * numbers 1 to 8. setStateItem and getStateItem look up an item by its list position, but read or
 * write the active state of the ClickModel stored under its id in DataSerialUtil's table.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Typeface;
import android.speech.tts.TextToSpeech;

import com.artifex.DBHelper.DataSerialUtil;
import com.artifex.model.TTSModel;
import com.artifex.util.CommonDefineE;
import com.artifex.util.ControlTextToSpeech;
import com.artifex.util.DicParams;
import com.artifex.util.Log;
import com.norvetro.classbook.model.ClickModel;

import java.util.ArrayList;

public class MainData implements CommonDefineE{
    public static String TTS_ENGINE = "com.ivona.tts";
    /**
     * Both markers start at -1, which no list index can equal.
     */
    public static int last_song = -1;
    public static int last_TTS = -1;

    public static final float BUFFER_LANDSCAPE_TO_PORTRAIT = 1.3575639f;
    private static TextToSpeech myTextToSpeech;
    private static ControlTextToSpeech mControlTextToSpeech;
    public static int INDEX_ACTIVE;
    public static DicParams mDicParams = new DicParams();
    private static boolean onStopByLockey = false;
    public static final int PORTRAIT = 1, LANDSCAPE = 2;
    /**
     * These focus numbers, 1 to 8, are the values calculateActiveLayer assigns to active_layer.
     */
    public static final int ONE_PDF_FOCUS = 1;
    public static final int TWO_NOTE_FOCUS_ACTIVE = 2;
    public static final int THREE_DRAW_FOCUS_ACTIVE = 3;
    public static final int FOUR_NOTE_FOCUS_READ_ONLY = 4;
    public static final int FIVE_CLICKABLE_NOTE_FOCUS_READ_ONLY = 5;
    public static final int SIX_NOTE_FOCUS_ACTIVE = 6;
    public static final int SEVEN_DRAW_FOCUS_ACTIVE = 7;
    public static final int EIGHT_CLICKABLE_FOCUS = 8;


    /**
     * Clickable codes 1 to 4 overlap numerically with the draw codes below, so a status must only
     * be compared against its own group.
     */
    public static final int STATUS_CLICKABLE_ACTIVE = 1;
    public static final int STATUS_CLICKABLE_HIDE = 2;
    public static final int STATUS_CLICKABLE_DISABLE = 3;
    public static final int STATUS_CLICKABLE_NONE_ACTIVE = 4;

    public static final int STATUS_DRAW_READ_ONLY = 1;
    public static final int STATUS_DRAW_HIDE = 2;
    public static final int STATUS_DRAW_DRAW_ACTIVE = 3;
    public static final int STATUS_DRAW_NOTE_ACTIVE = 4;
    /**
     * These media draw statuses match none of the cases in calculateActiveLayer, so setting one
     * leaves active_layer unchanged.
     */
    public static final int STATUS_DRAW_VIDEO_ACTIVE = 1045;
    public static final int STATUS_DRAW_AUDIO_ACTIVE = 1046;
    public static final int STATUS_DRAW_IMG_ACTIVE = 1044;

    public static final String KEY_DRAW = "drawable";
    public static final String KEY_ONOFF_DRAW = "onoffdraw";
    public static final String KEY_CLICKABLE = "clickable";
    public static final String KEY_LAST_DRAW_STATUS = "lasdrawstatus";
    public static final String KEY_LAST_TOP_MENU_ITEM_FOCUS = "lasttopmnufocus";

    public static final int FREE_DRAW_BUTTON = 2;
    public static final int FREE_EASY_BUTTON = 3;
    public static final int OPTION_DRAW_BUTTON = 4;
    public static final int NOTE_BUTTON = 5;
    /**
     * NONE_CHOOSE (6) is the starting value of lastTopMenuForcus.
     */
    public static final int NONE_CHOOSE = 6;
    public static final int AUDIO_BUTTON = 1057;
    public static final int VIDEO_BUTTON = 1056;
    public static final int IMG_BUTTON = 1055;
    public static final int SELECTED_VIEW = 2;


    /**
     * Starts at 0 and is only changed by calculateActiveLayer.
     */
    public static int active_layer;
    /**
     * Starts as 2, which is STATUS_DRAW_HIDE.
     */
    private static int drawStatus = 2;
    private static int lastTopMenuForcus = 6;
    private static int lastDrawStatus;
    /**
     * Kept apart from clickableStatus; calculateActiveLayer does not read it.
     */
    private static boolean isClickableActive = false;// Open file default set close
    private static int clickableStatus = STATUS_CLICKABLE_HIDE;
    /**
     * Toggled by onOffDraw and read by isShowdrawlayer.
     */
    private static boolean isShowBitmap = false;
    /**
     * Toggled by onOffTts and read by isShowClick.
     */
    private static boolean isShowTTs = false;
    private static int indexDrawing;
    /**
     * getArrClickAble and getArrClick_Alldata return this same live list. setArrClick_Alldata
     * replaces the reference, so any list fetched earlier keeps pointing at the old contents.
     */
    private static ArrayList<ClickModel> arrClick_Alldata = new ArrayList<ClickModel>();
    public static boolean dic_mode = false;
    public static Typeface fontNormalArial, fontBoldArial;
    public static ClickModel lastClickableObj;
    public static boolean IS_PLAYED_FROM_DIALOG = false;
    public static TTSModel myTTSpeech;
    /**
     * Stays 0 until setLimitScaleLandscape is called.
     */
    private static float limitScaleLandscape = 0;

    public static int getIndexDrawing() {
        return indexDrawing;
    }

    public static void setIndexDrawing(int indexDrawing) {
        MainData.indexDrawing = indexDrawing;
    }

    public static ArrayList<ClickModel> getArrClickAble() {
        return arrClick_Alldata;
    }

    public static void setLimitScaleLandscape(float s) {
        limitScaleLandscape = s;
    }

    public static float getLimitScaleLandscape() {
        return limitScaleLandscape;
    }

    /**
     * Does not recompute active_layer, and leaves isClickableActive, lastDrawStatus and
     * lastTopMenuForcus as they are. Clickable NONE_ACTIVE with draw HIDE matches no case in
     * calculateActiveLayer, so the layer keeps its previous value even after a later recompute.
     */
    public static void setDefault() {
        setDrawStatus(STATUS_DRAW_HIDE);
        setClickableStatus(STATUS_CLICKABLE_NONE_ACTIVE);
        isShowBitmap = false;
        isShowTTs = false;
    }

    public static void setStopByLockey(boolean isStop) {
        onStopByLockey = isStop;
    }

    public static boolean getStopByLockey() {
        return onStopByLockey;
    }

    public static int getLastDrawStatus() {
        return lastDrawStatus;
    }

    public static void setLastDrawStatus(int drawstatus) {
        Log.i("MainData", "devname someone called setLastDrawStatus " + drawstatus);
        lastDrawStatus = drawstatus;
    }

    public static int getDrawStatus() {
        return drawStatus;
    }

    /**
     * Does not update active_layer; callers must call calculateActiveLayer afterwards for the new
     * status to take effect.
     */
    public static void setDrawStatus(int drawstatus) {
        drawStatus = drawstatus;

    }

    public static boolean isClickable() {
        return isClickableActive;
    }

    public static void setClickableActive(boolean active) {
        isClickableActive = active;

    }

    public static int getClickableStatus() {
        return clickableStatus;
    }

    public static void setLastMenuTopForcus(int f) {
        lastTopMenuForcus = f;
    }

    public static int getLastTopMenuForcus() {
        return lastTopMenuForcus;
    }

    public static void setClickableStatus(int drawstatus) {
        clickableStatus = drawstatus;
    }

    public static void onOffDraw(boolean isDraw) {
        isShowBitmap = isDraw;
    }

    public static void onOffTts(boolean isClickable) {
        isShowTTs = isClickable;
    }

    public static boolean isShowdrawlayer() {
        return isShowBitmap;
    }

    public static boolean isShowClick() {
        return isShowTTs;
    }

    /**
     * Walks the cases in order and assigns the first match. For example, clickable HIDE (2) with
     * draw DRAW_ACTIVE (3) gives 3, and clickable ACTIVE (1) with draw HIDE (2) gives 8. Clickable
     * NONE_ACTIVE, or a media draw status, matches nothing, so active_layer keeps its previous
     * value, which is 0 before the first match.
     */
    public static void calculateActiveLayer() {
        if ((clickableStatus == STATUS_CLICKABLE_HIDE || clickableStatus == STATUS_CLICKABLE_DISABLE)
                && drawStatus == STATUS_DRAW_HIDE) {
            active_layer = 1;
        } else if ((clickableStatus == STATUS_CLICKABLE_HIDE || clickableStatus == STATUS_CLICKABLE_DISABLE)
                && drawStatus == STATUS_DRAW_NOTE_ACTIVE) {
            active_layer = 2;
        } else if ((clickableStatus == STATUS_CLICKABLE_HIDE || clickableStatus == STATUS_CLICKABLE_DISABLE)
                && drawStatus == STATUS_DRAW_DRAW_ACTIVE) {
            active_layer = 3;
        } else if ((clickableStatus == STATUS_CLICKABLE_HIDE || clickableStatus == STATUS_CLICKABLE_DISABLE)
                && drawStatus == STATUS_DRAW_READ_ONLY) {
            active_layer = 4;
        } else if (clickableStatus == STATUS_CLICKABLE_ACTIVE
                && drawStatus == STATUS_DRAW_READ_ONLY) {
            active_layer = 5;
        } else if (clickableStatus == STATUS_CLICKABLE_ACTIVE
                && drawStatus == STATUS_DRAW_NOTE_ACTIVE) {
            active_layer = 6;
        } else if (clickableStatus == STATUS_CLICKABLE_ACTIVE
                && drawStatus == STATUS_DRAW_DRAW_ACTIVE) {
            active_layer = 7;
        } else if (clickableStatus == STATUS_CLICKABLE_ACTIVE
                && drawStatus == STATUS_DRAW_HIDE) {
            active_layer = 8;
        }
    }

    public static int getLast_song() {
        return last_song;
    }

    public static void setLast_song(int last_song) {
        MainData.last_song = last_song;
    }

    public static int getLast_TTS() {
        return last_TTS;
    }

    public static void setLast_TTS(int last_TTS) {
        MainData.last_TTS = last_TTS;
    }

    /**
     * Both fonts are read from the app's assets; Typeface.createFromAsset throws a
     * RuntimeException if an asset is missing.
     */
    public static void createFonts(Context c) {
        fontNormalArial = Typeface.createFromAsset(c.getAssets(),
                "ARIAL.TTF");
        fontBoldArial = Typeface.createFromAsset(c.getAssets(),
                "ARIALBD.TTF");
    }

    public static TextToSpeech getMyTextToSpeech() {
        return myTextToSpeech;
    }

    public static void setMyTextToSpeech(TextToSpeech tts) {
        myTextToSpeech = tts;
    }

    public static ArrayList<ClickModel> getArrClick_Alldata() {
        return arrClick_Alldata;
    }

    public static void setArrClick_Alldata(ArrayList<ClickModel> d) {
        arrClick_Alldata = d;
    }

    /**
     * index is a position in arrClick_Alldata. The item's id, turned into a string, is the key in
     * DataSerialUtil's table, and the state is written to the model found there. An id missing
     * from the table causes a NullPointerException.
     */
    public static void setStateItem(int index, int state) {
        int id = arrClick_Alldata.get(index).getId();
        ClickModel clickModel = DataSerialUtil.getHashtableAllClickableData()
                .get("" + id);
        clickModel.setActive(state);

    }

    /**
     * Uses the same position-to-id-to-table lookup as setStateItem, so it reads the table's model,
     * not the list entry.
     */
    public static int getStateItem(int index) {
        int id = arrClick_Alldata.get(index).getId();
        return DataSerialUtil.getHashtableAllClickableData().get("" + id)
                .getActive();
    }

    /**
     * This overload stores the ControlTextToSpeech controller, which getTTSIvona returns; the
     * plain TextToSpeech field is left as it is.
     */
    public static void setMyTextToSpeech(ControlTextToSpeech controlTextToSpeech) {
        mControlTextToSpeech = controlTextToSpeech;
    }

    public static ControlTextToSpeech getTTSIvona() {
        return mControlTextToSpeech;
    }

    /**
     * Replaces the stored controller with a new one built on the given context.
     */
    public static void initTTSIvona(Context context) {
        mControlTextToSpeech = new ControlTextToSpeech(context);
    }
}
