/*
 * Provides a drawing overlay for a document page: touches become freehand strokes, erasing strokes
 * or stamped symbol shapes, which are painted into an off-screen bitmap that onDraw copies to the
 * screen with the live path on top. Touch coordinates are divided by scale so paths land in bitmap
 * pixels, and setupScale keeps scale equal to view width over bitmap width. After each finished
 * gesture a snapshot is pushed to arrHistoryDraw, newest first, and indexHistory walks that list
 * for undo, redo and restore, reporting availability through OnBitmapChange. Each page's bitmap is
 * loaded from or saved to a per-page file under the current path's user_data folder, and a
 * successful save clears the history.
 */
package com.artifex.component;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import com.artifex.mupdf.MainData;
import com.artifex.mupdf.MuPDFActivity;
import com.artifex.util.Log;
import com.norvetro.classbook.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DrawLayer extends BaseLayer {

	private final String TAG = "DrawLayer";
	private int layerId;
	/**
	 * Off-screen surface that every committed stroke and shape is drawn into through mCanvas; it
	 * is sized in bitmap pixels, not view pixels, and is null until a page bitmap is created or
	 * loaded, during which touches are swallowed.
	 */
	private Bitmap mBitmap;
	private Canvas mCanvas;
	/**
	 * Path built by the current gesture; onDraw previews it over mBitmap until ACTION_UP paints it
	 * into the bitmap and resets it.
	 */
	private Path mPath;
	private Paint mPaint, mTestIndexTest = new Paint(), testP;
	/**
	 * mCustomDraw fills the stamped symbol shapes; mEasyPaint uses the CLEAR transfer mode, so its
	 * strokes make bitmap pixels transparent instead of painting.
	 */
	private Paint mCustomDraw, mEasyPaint;
	/**
	 * True after a page bitmap is created, loaded or saved, false once a gesture or undo changes
	 * it.
	 */
	private boolean isBlankBitmap = true;
	/**
	 * Last touch point in bitmap coordinates, used as the quad control point for smoothing and as
	 * the anchor of arrow shapes.
	 */
	private float mX, mY;
	/**
	 * Added to both arrow dimensions so an arrow has a 15-pixel minimum size even before the
	 * finger moves.
	 */
	private final float baseLength = 15.0f;
	/**
	 * Snapshots of mBitmap, newest at index 0; indexHistory selects the one that matches the
	 * current state.
	 */
	private ArrayList<Bitmap> arrHistoryDraw;

	private OnBitmapChange mOnBitmapChange;

	// default
	private static final int DEFAULT_ALPHA = 128;
	private static final int DEFAULT_COLOR = Color.parseColor("#00FF21");
	/**
	 * Public and static, so it is shared by every instance and overwritten from resources by each
	 * constructor through defineSizeDraw.
	 */
	public static int DEFAULT_SIZE = 20;

	/**
	 * Base stroke width for free drawing, also replaced from resources on construction; the size
	 * levels are this value times 1, 2, 4, 8 or 16.
	 */
	private static int SIZE_DRAW_LEVEL_1 = 2;
	private static final int SIZE_EASY_LEVEL_1 = 4;
	private static final int DEFAULT_SIZE_CUSTOM_DRAW = 0;

	public static final int OPTION_DRAW_MODE = 0;

	/**
	 * Values for drawIndex set by setIndexDraw; onTouchEvent and onDraw switch on them, and the
	 * circle, rectangle and back modes do nothing on touch.
	 */
	public static final int DRAW_MODE = 1;
	public static final int EASY_MODE = 2;
	public static final int DRAW_REC_MODE_FILL = 3;
	public static final int DRAW_CIRCLE_MODE_FILL = 5;
	public static final int DRAW_CHECK_MODE_FILL = 7;
	public static final int DRAW_BACK_MODE_FILL = 9;
	public static final int DRAW_DOT_MODE_FILL = 11;
	public static final int DRAW_HOME_MODE_FILL = 12;
	public static final int DRAW_MULTI_MODE_FILL = 13;
	public static final int DRAW_QUERTION_MODE_FILL = 14;
	public static final int DRAW_STAR = 15;

	Toast mToast;

	/**
	 * Resource ids of the selected size options, kept so a menu can show the current choice; the
	 * draw default matches the width set in createDrawOption.
	 */
	private int sizeDrawId = R.id.option_item_size_33;
	private int sizeEasyId = R.id.option_item_size_45;
	/**
	 * Holds the ARGB color last passed to setDrawColor, before the paint's alpha is forced to 128.
	 */
	private int colorDrawId = 0xff448AFF;
	private int drawIndex, drawType;
	/**
	 * 0 means the newest snapshot is current; each undo adds one, each redo subtracts one.
	 */
	private int indexHistory = 0;

	/**
	 * Box of the stamped symbols in bitmap pixels; replaced from resources by defineSizeDraw.
	 */
	private int SHAPE_WIDTH = 50;
	private int SHAPE_HEIGHT = 50;

	public int getColorDrawId() {
		return colorDrawId;
	}

	public void setColorDrawId(int colorDrawId) {
		this.colorDrawId = colorDrawId;
	}

	public int getSizeEasyId() {
		return sizeEasyId;
	}

	public void setSizeEasyId(int sizeEasyId) {
		this.sizeEasyId = sizeEasyId;
	}

	public int getSizeDrawId() {
		return sizeDrawId;
	}

	public void setSizeDrawId(int sizeDrawId) {
		this.sizeDrawId = sizeDrawId;
	}

	public boolean isBlankBitmap() {
		return isBlankBitmap;
	}

	public void setBlankBitmap(boolean isBlank) {
		isBlankBitmap = isBlank;
	}

	public DrawLayer(Context context) {
		super(context);
		// defineSizeDraw must run before createDrawOption, which reads SIZE_DRAW_LEVEL_1 and
		// DEFAULT_SIZE for the initial stroke widths.
		defineSizeDraw(context);
		// Stays -1 until setLayerId assigns an id.
		layerId = -1;
		createDrawOption();
	}

	public DrawLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		defineSizeDraw(context);
		layerId = -1;
		createDrawOption();
	}

	public int getLayerId() {
		return layerId;
	}

	public void setLayerId(int layerId) {
		this.layerId = layerId;
	}

	public int getIndexDrawHistory() {
		return indexHistory;
	}

	/**
	 * Listeners are told before the bitmap is rebuilt; an index equal to the list size is clamped
	 * to the oldest snapshot by restoDrawingHistory, while larger values make ArrayList.get throw.
	 */
	public void setIndexDrawHistory(int index) {
		indexHistory = index;
		raiseOnBitmapChangeEvent();
		restoDrawingHistory();
	}

	/**
	 * Returns the live list, so changes made by the caller affect undo and redo.
	 */
	public ArrayList<Bitmap> getArrHistoryDraw() {
		return arrHistoryDraw;
	}

	/**
	 * Replaces the list without touching indexHistory, so the caller must keep the index within
	 * the new list.
	 */
	public void setArrHistoryDraw(ArrayList<Bitmap> arrHistoryDraw) {
		this.arrHistoryDraw = arrHistoryDraw;
	}

	public int getDrawIndex() {
		return drawIndex;
	}

	public void setDrawIndex(int drawIndex) {
		this.drawIndex = drawIndex;
	}

	public void setOnBitmapChange(OnBitmapChange obj) {
		mOnBitmapChange = obj;
	}

	public void setDrawSize(int size) {
		mPaint.setStrokeWidth(size);
	}

	public float getDrawSize() {
		return mPaint.getStrokeWidth();
	}

	/**
	 * setColor also takes the alpha of the given color; setAlpha then overrides it, so every free
	 * stroke is drawn at 128 of 255 whatever color is passed.
	 */
	public void setDrawColor(int color) {
		mPaint.setColor(color);
		setColorDrawId(color);
		mPaint.setAlpha(128);
	}

	/**
	 * Returns the color with the forced alpha of 128, not the value kept in colorDrawId.
	 */
	public int getDrawColor() {
		return mPaint.getColor();
	}

	public void setEasySize(int size) {
		mEasyPaint.setStrokeWidth(size);
	}

	/**
	 * Also records the mode in MainData.
	 */
	public void setIndexDraw(int i) {
		drawIndex = i;
		MainData.setIndexDrawing(i);
	}

	/**
	 * Only affects the symbol stamps; free strokes keep mPaint's STROKE style.
	 */
	public void setFill(boolean isFill) {
		if (isFill) {
			if (mCustomDraw != null) {
				mCustomDraw.setStyle(Paint.Style.FILL_AND_STROKE);
			}
		} else {
			if (mCustomDraw != null) {
				mCustomDraw.setStyle(Paint.Style.STROKE);
			}
		}
	}

	public void setDrawType(int i) {
		drawType = i;
	}

	/**
	 * Stores the id even when it matches no case, in which case the width is left as is. Example:
	 * with SIZE_DRAW_LEVEL_1 of 2, option_item_size_35 gives 2 * 8 = 16.
	 */
	public void setDrawSizeLevel(int item) {
		setSizeDrawId(item);
		switch (item) {
		case R.id.option_item_size_26:
			setDrawSize(SIZE_DRAW_LEVEL_1);
			break;
		case R.id.option_item_size_30:
			setDrawSize(SIZE_DRAW_LEVEL_1 * 2);
			break;
		case R.id.option_item_size_33:
			setDrawSize(SIZE_DRAW_LEVEL_1 * 4);
			break;
		case R.id.option_item_size_35:
			setDrawSize(SIZE_DRAW_LEVEL_1 * 8);
			break;
		case R.id.option_item_size_36:
			setDrawSize(SIZE_DRAW_LEVEL_1 * 16);
			break;
		default:
			break;
		}
	}

	/**
	 * Unlike setDrawSizeLevel, the id is stored only for recognized items; widths run 4, 8, 16, 32
	 * and 64.
	 */
	public void setEasySizeLevel(int item) {

		switch (item) {
		case 36:
			// largest size, without changing the selected id
			setEasySize(SIZE_EASY_LEVEL_1 * 16);
			break;
		case R.id.option_item_size_41:
			setEasySize(SIZE_EASY_LEVEL_1);
			setSizeEasyId(R.id.option_item_size_41);
			break;
		case R.id.option_item_size_45:
			setEasySize(SIZE_EASY_LEVEL_1 * 2);
			setSizeEasyId(R.id.option_item_size_45);
			break;
		case R.id.option_item_size_48:
			setEasySize(SIZE_EASY_LEVEL_1 * 4);
			setSizeEasyId(R.id.option_item_size_48);
			break;
		case R.id.option_item_size_50:
			setEasySize(SIZE_EASY_LEVEL_1 * 8);
			setSizeEasyId(R.id.option_item_size_50);
			break;
		case R.id.option_item_easy_size_24:
			setEasySize(SIZE_EASY_LEVEL_1 * 16);
			setSizeEasyId(R.id.option_item_easy_size_24);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean isHandlerTouch(MotionEvent event) {

		if (MainData.getDrawStatus() == 3) {// draw mode
			return true;
		}
		return false;

	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
		// Returning false lets the event reach views below when the layer is not in draw status;
		// once accepted, every event of the gesture is consumed.
		if (this.isHandlerTouch(pEvent)) {
			// No surface yet, so nothing can be drawn, but the event is still consumed.
			if (mBitmap == null) {
				return true;
			}
			switch (drawIndex) {
			case DRAW_MODE:
				draw_free_type(pEvent);
				break;
			case EASY_MODE:
				free_easy(pEvent);
				break;

			case DRAW_CIRCLE_MODE_FILL:
				break;
			case DRAW_REC_MODE_FILL:
				break;

			case DRAW_CHECK_MODE_FILL:
				// Each shape event copies the current stroke color into mCustomDraw at alpha 160,
				// so stamps follow the latest setDrawColor.
				refreshColorOptionDraw();
				draw_check(pEvent);
				break;

			case DRAW_BACK_MODE_FILL:
				break;

			case DRAW_DOT_MODE_FILL:
				refreshColorOptionDraw();
				draw_dot(pEvent);
				break;

			case DRAW_HOME_MODE_FILL:
				refreshColorOptionDraw();
				draw_home(pEvent);
				break;

			case DRAW_MULTI_MODE_FILL:
				refreshColorOptionDraw();
				draw_multi(pEvent);
				break;

			case DRAW_QUERTION_MODE_FILL:
				refreshColorOptionDraw();
				draw_question(pEvent);
				break;

			case DRAW_STAR:
				refreshColorOptionDraw();
				draw_star(pEvent);
				break;

			default:
				break;
			}
			// Redraws so the live path preview or the erased pixels appear.
			invalidate();
			return true;
		}
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	
	/**
	 * Builds the three paints with rounded joins and caps; mPaint starts at SIZE_DRAW_LEVEL_1 * 4,
	 * which matches sizeDrawId's default option. Also creates an empty history list, so undo
	 * checks work before any bitmap exists.
	 */
	private void createDrawOption() {

		mPath = new Path();
		mPaint = new Paint();

		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(DEFAULT_COLOR);
		mPaint.setAlpha(DEFAULT_ALPHA);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(SIZE_DRAW_LEVEL_1 * 4); // 33

		mEasyPaint = new Paint();

		mEasyPaint.setAntiAlias(true);
		mEasyPaint.setDither(true);
		mEasyPaint.setStyle(Paint.Style.STROKE);
		mEasyPaint.setStrokeJoin(Paint.Join.ROUND);
		mEasyPaint.setStrokeCap(Paint.Cap.ROUND);
		mEasyPaint.setStrokeWidth(DEFAULT_SIZE);
		mEasyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		mCustomDraw = new Paint();

		mCustomDraw.setAntiAlias(true);
		mCustomDraw.setColor(Color.BLACK);
		mCustomDraw.setStrokeWidth(DEFAULT_SIZE_CUSTOM_DRAW);
		mCustomDraw.setStyle(Paint.Style.FILL_AND_STROKE);

		mTestIndexTest.setColor(Color.RED);
		mTestIndexTest.setTextSize(50);

		testP = new Paint();

		testP.setAntiAlias(true);
		testP.setColor(Color.RED);
		testP.setTextSize(25);
		arrHistoryDraw = new ArrayList<Bitmap>();
	}

	private void refreshColorOptionDraw() {
		mCustomDraw.setColor(mPaint.getColor());
		mCustomDraw.setAlpha(160);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The bitmap is drawn at its own pixel size at the origin, then the in-progress path with
		// the active mode's paint. EASY_MODE has no preview because free_easy writes each segment
		// straight into the bitmap.
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}

		switch (drawIndex) {
		case DRAW_MODE:
			canvas.drawPath(mPath, mPaint);
			break;
		case DRAW_REC_MODE_FILL:
		case DRAW_CIRCLE_MODE_FILL:
		case DRAW_CHECK_MODE_FILL:
		case DRAW_BACK_MODE_FILL:
		case DRAW_DOT_MODE_FILL:
		case DRAW_HOME_MODE_FILL:
		case DRAW_MULTI_MODE_FILL:
		case DRAW_QUERTION_MODE_FILL:
		case DRAW_STAR:
			canvas.drawPath(mPath, mCustomDraw);
			break;

		}

	}

	/**
	 * Recycles every snapshot and leaves the list holding only the current mBitmap reference,
	 * which is null when called from setPageNumber; createOrOpenBitmap then replaces the list.
	 */
	public void freeBitmap() {
		if (arrHistoryDraw != null) {
			Log.i(TAG, "free bitmap Bitmap..");
			for (Bitmap bitmap : arrHistoryDraw) {
				bitmap.recycle();
			}

			System.gc();
			arrHistoryDraw.clear();
			arrHistoryDraw.add(mBitmap);
		}
	}

	/**
	 * Loads the page's saved drawing if present; otherwise, once the view has a size, creates a
	 * blank ARGB_4444 bitmap. Either way history restarts with one snapshot.
	 */
	public void createOrOpenBitmap(int i) {
		String path = MuPDFActivity.getCurrentPath() + "/user_data/page"
				+ getPageNumber() + "_draw.jpg";
		Log.i(TAG, "vuongtm V createOrOpenBitmap page " + path);
		if (openBitmapFromSdcard(path))
			return;
		Log.i(TAG, "vuongtm View w" + getWidth() + " h = " + getHeight());
		// Before layout the size is 0, so nothing is created and mBitmap keeps its value.
		if (getWidth() > 0 && getHeight() > 0) {

			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inDither = false; // Disable Dithering mode
			bmOptions.inPurgeable = true; // the Bitmap can be cleared when memory is needed
			bmOptions.inInputShareable = true;
			bmOptions.inTempStorage = new byte[32 * 1024];

			// Bitmap pixels are view pixels divided by scale; e.g. a 1080x1920 view at scale 2
			// gives a 540x960 bitmap.
			mBitmap = Bitmap.createBitmap((int) (getWidth() / scale),
					(int) (getHeight() / scale), Bitmap.Config.ARGB_4444);
			mCanvas = new Canvas(mBitmap);

			mPath = new Path();
			// New list with index 0, so addHistory discards nothing and stores the blank page as
			// the only snapshot.
			arrHistoryDraw = new ArrayList<Bitmap>();
			indexHistory = arrHistoryDraw.size();
			addHistory();
			invalidate();
			// Must follow bitmap creation, since it reads mBitmap's width.
			setupScale();
			setBlankBitmap(true);

		}

	}

	/**
	 * Creates the user_data folder if needed and writes mBitmap to the page file; only on success
	 * is the history recycled and cleared, after which undo reports unavailable.
	 */
	public void saveBitmapToSdcard() {
		Log.i(TAG, "vuongtm save bitmap to sdcard");
		String path = MuPDFActivity.getCurrentPath();
		if (mBitmap != null) {
			File file = new File(path + "/user_data");
			if (!file.exists()) {

				Log.i(TAG, "vuongtm save bitmap create folder " + path
						+ "/user_data");
				// make folder
				if (file.mkdirs()) {
					Log.i(TAG, "vuongtm create folder ok");
				} else {
					Log.i(TAG, "vuongtm create folder failed");
				}
			}

			// Same page file name that createOrOpenBitmap and clearDraw use, so a saved drawing is
			// reloaded for that page.
			path = path + "/user_data/page" + getPageNumber() + "_draw.jpg";
			if (save(mBitmap, path)) {
				Log.i(TAG, "vuongtm save bitmap OK (saveBitmapToSdcard)");
				clearHistory();
			} else {
				Log.i(TAG, "vuongtm save bitmap false");
			}
		}

	}

	/**
	 * Deletes the saved file and replaces the surface with a blank ARGB_8888 bitmap of view size
	 * over scale. History is kept and the blank state is pushed on top, so an undo brings back the
	 * earlier drawing.
	 */
	public void clearDraw() {
		String path = MuPDFActivity.getCurrentPath() + "/user_data/page"
				+ getPageNumber() + "_draw.jpg";
		mBitmap = null;
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
		mBitmap = Bitmap.createBitmap((int) (getWidth() / scale),
				(int) (getHeight() / scale), Bitmap.Config.ARGB_8888);
		mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
		mCanvas = new Canvas(mBitmap);

		mPath.reset();
		mPath = new Path();

		addHistory();
		postInvalidate();
	}

	@Override
	public void setPageNumber(int page) {
		super.setPageNumber(page);
		Log.d(TAG, "vuongtm setPageNumber " + page);

		// Drops the old page's surface; when the draw layer is shown, history is freed and the new
		// page's drawing is loaded or created.
		mBitmap = null;
		if (MainData.isShowdrawlayer()) {
			freeBitmap();
			createOrOpenBitmap(getPageNumber());

		}

	}

	/**
	 * A true flag reloads the current page's drawing the same way setPageNumber does; false does
	 * nothing.
	 */
	public void changeStatus(boolean isShowListHexa) {
		if (isShowListHexa) {
			freeBitmap();
			createOrOpenBitmap(getPageNumber());
		}
	}

	/**
	 * Makes scale the view width over the bitmap width, so touch / scale gives bitmap pixels.
	 * Example: view 1080 wide, scale 2, loaded bitmap 720 wide: ratio = 1080 / 2 / 720 = 0.75, so
	 * scale becomes 1.5. Needs a non-null mBitmap.
	 */
	public void setupScale() {
		int w = mBitmap.getWidth();
		float ratio = (float) getWidth() / (float) scale / (float) w;
		scale *= ratio;
	}

	/**
	 * Drops the newer snapshots an undo left at the front, inserts a copy of mBitmap at index 0
	 * and resets the index. Example: 4 snapshots after 2 undos (index 2): discard = min(2, 3) = 2,
	 * leaving 2, and the new copy makes 3. On an empty list discard is -1 and the loop is skipped.
	 */
	private void addHistory() {
		Log.i(TAG, "vuongtm history  add bitmap");
		int discard = Math.min(indexHistory, arrHistoryDraw.size() - 1);
		for (int i = 0; i < discard; i++) {
			arrHistoryDraw.remove(0);
		}
		indexHistory = 0;
		// A copy is stored so later drawing on mBitmap does not alter the snapshot; it is
		// ARGB_4444 whatever the surface's config.
		Bitmap history = mBitmap.copy(Bitmap.Config.ARGB_4444, true);
		arrHistoryDraw.add(0, history);

		raiseOnBitmapChangeEvent();
	}

	/** Saves the drawing bitmap to the given file */
	private boolean save(Bitmap image, String filePath) {
		Log.i(TAG, "vuongtm save bitmap");
		if (image == null) {
			return false;
		}
		File file = new File(filePath);
		// An existing file is removed first so the stream writes a fresh one.
		if (file.exists()) {
			file.delete();
		}

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(filePath);
			// PNG is lossless, so the quality argument 80 has no effect.
			mBitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
			fos.flush();
			fos.close();

			// Marks the surface as matching the file.
			isBlankBitmap = true;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Recycles every snapshot, so none may be used afterwards; undo stays unavailable until
	 * addHistory adds one.
	 */
	public void clearHistory() {
		for (Bitmap bitmap : arrHistoryDraw) {
			bitmap.recycle();
		}
		arrHistoryDraw.clear();
		indexHistory = 0;
	}

	/**
	 * Sends undo and redo availability plus this view's id, so a listener can enable its buttons.
	 */
	private void raiseOnBitmapChangeEvent() {
		if (mOnBitmapChange != null) {
			mOnBitmapChange.onBitmapChange(checkUndoAvaiable(),
					checkRedoAvaiable(), this.getId());
		}
	}

	private void raiseOnShapeComplate() {
		if (mOnBitmapChange != null) {
			mOnBitmapChange.onShapeComplate();
		}
	}

	/**
	 * Steps indexHistory one snapshot older. On the oldest entry it moves one past the end and
	 * keeps the current bitmap; otherwise the surface is rebuilt from the older snapshot with
	 * Bitmap.createBitmap. Listeners are notified after the index changes.
	 */
	public void undo() {
		if (!checkUndoAvaiable()) {
			Log.i(TAG, "vuongtm history undo notavaiable");
			return;
		}
		Bitmap mback = null;
		if (indexHistory == arrHistoryDraw.size() - 1) {
			indexHistory++;
			mback = mBitmap;
		} else if (indexHistory < arrHistoryDraw.size() - 1) {
			indexHistory++;
			mBitmap = null;
			mCanvas = null;
			mPath.reset();
			Log.i(TAG, "vuongtm history undo indexHistory " + indexHistory);
			mback = Bitmap.createBitmap(arrHistoryDraw.get(indexHistory));
		}
		mBitmap = mback;
		mCanvas = new Canvas(mBitmap);
		mPath = new Path();

		raiseOnBitmapChangeEvent();

		invalidate();
		setupScale();
		setBlankBitmap(false);
	}

	/**
	 * Steps one snapshot newer, toward index 0, and rebuilds the surface from it; only allowed
	 * while indexHistory is above 0.
	 */
	public void redo() {	
		if (!checkRedoAvaiable())
			return;
		indexHistory--;

		mBitmap = Bitmap.createBitmap(arrHistoryDraw.get(indexHistory));
		mCanvas = new Canvas(mBitmap);
		mPath = new Path();
		raiseOnBitmapChangeEvent();
		invalidate();
		setupScale();
	}

	/**
	 * Decodes the page file at full size. An OutOfMemoryError returns false with mBitmap null, so
	 * the caller falls back to a blank bitmap; any other exception deletes the file and also
	 * returns false.
	 */
	private boolean openBitmapFromSdcard(String path) {
		File fileMain = new File(path);
		if (fileMain.exists()) {
			try {
				Log.d(TAG, "found!");
				final BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
				bmpFactoryOptions.inSampleSize = 1;
				// A Canvas can only draw into a mutable bitmap, so the decoded bitmap must be
				// mutable.
				bmpFactoryOptions.inMutable = true;

				ActivityManager am = (ActivityManager) mContext
						.getSystemService(Context.ACTIVITY_SERVICE);

				int largeMemory = am.getLargeMemoryClass();
				Log.i(TAG, "vuongtm largeMemory " + largeMemory);
				try {
					mBitmap = BitmapFactory
							.decodeFile(path, bmpFactoryOptions);
				} catch (OutOfMemoryError e) {
					Log.d(TAG, e.getMessage());
					mBitmap = null;
					return false;
				}

				// Canvas backed by the loaded bitmap
				mCanvas = new Canvas(mBitmap);

				// Define Path
				mPath = new Path();

				// Fresh single-snapshot history for the loaded drawing, as for a new blank page.
				arrHistoryDraw = new ArrayList<>();
				indexHistory = arrHistoryDraw.size();
				addHistory();
				invalidate();
				setupScale();
				setBlankBitmap(true);
				return true;
			} catch (Exception e) {

				fileMain.delete();
				return false;
			}
		}
		return false;
	}

	/**
	 * Traces a house outline centered on (x, y): roof peak at y - SHAPE_HEIGHT / 2 with a chimney
	 * on the right slope, walls down to y + SHAPE_HEIGHT / 2 and a door gap between x ±
	 * SHAPE_WIDTH / 6. Offsets use integer division, so with a size of 50 a sixth is 8 and
	 * SHAPE_HEIGHT * 5 / 12 is 20.
	 */
	public void draw_home_on_point(float x, float y) {
		mPath.reset();
		mPath.moveTo(x - SHAPE_WIDTH / 2, y);
		mPath.lineTo(x, y - SHAPE_HEIGHT / 2);
		mPath.lineTo(x + SHAPE_WIDTH / 6, y - SHAPE_HEIGHT / 3);
		mPath.lineTo(x + SHAPE_WIDTH / 6, y - SHAPE_HEIGHT * 5 / 12);
		mPath.lineTo(x + SHAPE_WIDTH / 3, y - SHAPE_HEIGHT * 5 / 12);
		mPath.lineTo(x + SHAPE_WIDTH / 3, y - SHAPE_HEIGHT / 6);
		mPath.lineTo(x + SHAPE_WIDTH / 2, y);
		mPath.lineTo(x + SHAPE_WIDTH / 3, y);
		mPath.lineTo(x + SHAPE_WIDTH / 3, y + SHAPE_HEIGHT / 2);
		mPath.lineTo(x + SHAPE_WIDTH / 6, y + SHAPE_HEIGHT / 2);
		mPath.lineTo(x + SHAPE_WIDTH / 6, y + SHAPE_HEIGHT / 4);
		mPath.lineTo(x - SHAPE_WIDTH / 6, y + SHAPE_HEIGHT / 4);
		mPath.lineTo(x - SHAPE_WIDTH / 6, y + SHAPE_HEIGHT / 2);
		mPath.lineTo(x - SHAPE_WIDTH / 3, y + SHAPE_HEIGHT / 2);
		mPath.lineTo(x - SHAPE_WIDTH / 3, y);
		mPath.lineTo(x - SHAPE_WIDTH / 2, y);
		mPath.close();
		invalidate();
	}

	/**
	 * An exclamation mark: a bar tapering from SHAPE_WIDTH / 3 wide at the top to SHAPE_WIDTH / 9
	 * at y + SHAPE_HEIGHT / 10, plus a circle of radius SHAPE_WIDTH / 9 below. Each builder resets
	 * mPath, so calling it on every move makes the preview follow the finger.
	 */
	public void draw_dot_on_point(float x, float y) {
		mPath.reset();
		mPath.moveTo(x - SHAPE_WIDTH / 6, y - SHAPE_HEIGHT / 2);
		mPath.lineTo(x + SHAPE_WIDTH / 6, y - SHAPE_HEIGHT / 2);
		mPath.lineTo(x + SHAPE_WIDTH / 18, y + SHAPE_HEIGHT / 10);
		mPath.lineTo(x - SHAPE_WIDTH / 18, y + SHAPE_HEIGHT / 10);
		mPath.lineTo(x - SHAPE_WIDTH / 6, y - SHAPE_HEIGHT / 2);
		mPath.moveTo(x, y + SHAPE_HEIGHT * 3 / 10);
		mPath.addCircle(x, y + SHAPE_HEIGHT * 3 / 10, SHAPE_WIDTH / 9,
				Path.Direction.CW);
		mPath.close();
		invalidate();
	}

	/**
	 * A check mark: a short stroke from the left edge down to (x, y + SHAPE_HEIGHT / 2), a long
	 * stroke up to the top-right corner, closed back through (x - SHAPE_WIDTH / 8, y +
	 * SHAPE_HEIGHT / 4).
	 */
	public void draw_check_on_point(float x, float y) {
		mPath.reset();
		mPath.moveTo(x - SHAPE_WIDTH / 2, y);
		mPath.lineTo(x, y + SHAPE_HEIGHT / 2);
		mPath.lineTo(x + SHAPE_WIDTH / 2, y - SHAPE_HEIGHT / 2);
		mPath.lineTo(x - SHAPE_WIDTH / 8, y + SHAPE_HEIGHT / 4);
		mPath.lineTo(x - SHAPE_WIDTH / 2, y);
		mPath.close();
		invalidate();
	}

	/**
	 * A twelve-vertex X whose arms end near the box corners and meet the center axes a sixth of
	 * the size away from (x, y).
	 */
	public void draw_multi_on_point(float x, float y) {
		mPath.reset();
		mPath.moveTo(x - SHAPE_WIDTH / 2, y - SHAPE_HEIGHT / 3);
		mPath.lineTo(x - SHAPE_WIDTH / 3, y - SHAPE_HEIGHT / 2);
		mPath.lineTo(x, y - SHAPE_HEIGHT / 6);
		mPath.lineTo(x + SHAPE_WIDTH / 3, y - SHAPE_HEIGHT / 2);
		mPath.lineTo(x + SHAPE_WIDTH / 2, y - SHAPE_HEIGHT / 3);
		mPath.lineTo(x + SHAPE_WIDTH / 6, y);
		mPath.lineTo(x + SHAPE_WIDTH / 2, y + SHAPE_HEIGHT / 3);
		mPath.lineTo(x + SHAPE_WIDTH / 3, y + SHAPE_HEIGHT / 2);
		mPath.lineTo(x, y + SHAPE_HEIGHT / 6);
		mPath.lineTo(x - SHAPE_WIDTH / 3, y + SHAPE_HEIGHT / 2);
		mPath.lineTo(x - SHAPE_WIDTH / 2, y + SHAPE_HEIGHT / 3);
		mPath.lineTo(x - SHAPE_WIDTH / 6, y);
		mPath.lineTo(x - SHAPE_WIDTH / 2, y - SHAPE_HEIGHT / 3);
		mPath.close();
		invalidate();
	}

	/**
	 * A question mark: arcs of radius SHAPE_WIDTH / 8 and SHAPE_WIDTH / 4 around (x, y -
	 * SHAPE_HEIGHT / 6) form the hook, a tapering stem runs down to y + SHAPE_HEIGHT / 6, and a
	 * small rectangle between 5/18 and 4/9 of the height below center is the dot. addArc starts a
	 * new contour, so the pieces fill as separate outlines.
	 */
	public void draw_question_on_point(float x, float y) {
		mPath.reset();
		RectF rc = new RectF();
		mPath.moveTo(x - SHAPE_WIDTH / 4, y - SHAPE_HEIGHT / 6);
		mPath.lineTo(x - SHAPE_WIDTH / 8, y - SHAPE_HEIGHT / 6);
		rc.set(x - SHAPE_WIDTH / 8, y - SHAPE_HEIGHT / 6 - SHAPE_WIDTH / 8,
				x + SHAPE_WIDTH / 8, y - SHAPE_HEIGHT / 6
				+ SHAPE_WIDTH / 8);
		mPath.addArc(rc, -180, 180);
		mPath.moveTo(x + SHAPE_WIDTH / 8, y - SHAPE_HEIGHT / 6);
		mPath.lineTo(x - SHAPE_WIDTH / 16, y + SHAPE_HEIGHT / 6);
		mPath.lineTo(x + SHAPE_WIDTH / 16, y + SHAPE_HEIGHT / 6);
		mPath.lineTo(x + SHAPE_WIDTH / 4, y - SHAPE_HEIGHT / 6);
		rc.set(x - SHAPE_WIDTH / 4, y - SHAPE_HEIGHT / 6 - SHAPE_WIDTH / 4,
				x + SHAPE_WIDTH / 4, y - SHAPE_HEIGHT / 6
				+ SHAPE_WIDTH / 4);

		mPath.addArc(rc, 0, -180);
		mPath.moveTo(x - SHAPE_WIDTH / 16, y + SHAPE_HEIGHT * 5 / 18);
		mPath.lineTo(x - SHAPE_WIDTH / 16, y + SHAPE_HEIGHT * 4 / 9);
		mPath.lineTo(x + SHAPE_WIDTH / 16, y + SHAPE_HEIGHT * 4 / 9);
		mPath.lineTo(x + SHAPE_WIDTH / 16, y + SHAPE_HEIGHT * 5 / 18);
		mPath.lineTo(x, y + SHAPE_HEIGHT * 5 / 18);
		mPath.close();
		invalidate();
	}

	/**
	 * A block arrow pointing right: a shaft half the box tall and a head from x + SHAPE_WIDTH / 8
	 * to the tip at x + SHAPE_WIDTH / 2.
	 */
	public void draw_option_next_on_point(float x, float y) {
		mPath.reset();
		mPath.moveTo(x - SHAPE_WIDTH / 2, y - SHAPE_HEIGHT / 4);
		mPath.lineTo(x + SHAPE_WIDTH / 8, y - SHAPE_HEIGHT / 4);
		mPath.lineTo(x + SHAPE_WIDTH / 8, y - SHAPE_HEIGHT / 2);
		mPath.lineTo(x + SHAPE_WIDTH / 2, y);
		mPath.lineTo(x + SHAPE_WIDTH / 8, y + SHAPE_HEIGHT / 2);
		mPath.lineTo(x + SHAPE_WIDTH / 8, y + SHAPE_HEIGHT / 4);
		mPath.lineTo(x - SHAPE_WIDTH / 2, y + SHAPE_HEIGHT / 4);
		mPath.lineTo(x - SHAPE_WIDTH / 2, y - SHAPE_HEIGHT / 4);
		mPath.close();
		invalidate();
	}

	/**
	 * A five-pointed star from ten vertices, top point at y - SHAPE_HEIGHT / 2 and lower points at
	 * y + SHAPE_HEIGHT / 2.
	 */
	public void draw_star_on_point(float x, float y) {
		mPath.reset();
		mPath.moveTo(x - SHAPE_WIDTH / 2, y - SHAPE_HEIGHT / 6);
		mPath.lineTo(x - SHAPE_WIDTH / 6, y - SHAPE_HEIGHT / 6);
		mPath.lineTo(x, y - SHAPE_HEIGHT / 2);
		mPath.lineTo(x + SHAPE_WIDTH / 6, y - SHAPE_HEIGHT / 6);
		mPath.lineTo(x + SHAPE_WIDTH / 2, y - SHAPE_HEIGHT / 6);
		mPath.lineTo(x + SHAPE_WIDTH / 4, y + SHAPE_HEIGHT / 18);
		mPath.lineTo(x + SHAPE_WIDTH / 3, y + SHAPE_HEIGHT / 2);
		mPath.lineTo(x, y + SHAPE_HEIGHT * 5 / 18);
		mPath.lineTo(x - SHAPE_WIDTH / 3, y + SHAPE_HEIGHT / 2);
		mPath.lineTo(x - SHAPE_WIDTH / 4, y + SHAPE_HEIGHT / 18);
		mPath.lineTo(x - SHAPE_WIDTH / 2, y - SHAPE_HEIGHT / 6);
		mPath.close();
		invalidate();
	}

	/**
	 * Smooths the stroke: each move adds a quadratic curve with the previous touch as control
	 * point, ending at the midpoint to the new one. Example: previous (10, 10), new (20, 30) gives
	 * quadTo(10, 10, 15, 20). Release paints the path with mPaint and pushes a snapshot.
	 */
	public void draw_free_type(MotionEvent pEvent) {
		float x = pEvent.getX() / scale;
		float y = pEvent.getY() / scale;
		switch (pEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
			break;
		case MotionEvent.ACTION_UP:
			mCanvas.drawPath(mPath, mPaint);
			mPath.reset();
			addHistory();
			setBlankBitmap(false);
			break;
		}
	}

	/**
	 * Symbol stamps share one pattern: down and move rebuild the preview at the finger, release
	 * paints it into the bitmap with mCustomDraw, pushes a snapshot and fires onShapeComplate.
	 * ACTION_CANCEL matches no case, so the preview stays in mPath.
	 */
	public void draw_question(MotionEvent pEvent) {
		float x = pEvent.getX() / scale;
		float y = pEvent.getY() / scale;

		switch (pEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			draw_question_on_point(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			draw_question_on_point(x, y);
			break;
		case MotionEvent.ACTION_UP:
			mCanvas.drawPath(mPath, mCustomDraw);
			mPath.reset();
			addHistory();
			raiseOnShapeComplate();
			setBlankBitmap(false);
			break;
		}
	}

	/**
	 * Same stamp flow with the exclamation-mark path.
	 */
	public void draw_dot(MotionEvent pEvent) {
		float x = pEvent.getX() / scale;
		float y = pEvent.getY() / scale;
		switch (pEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			draw_dot_on_point(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			draw_dot_on_point(x, y);
			break;
		case MotionEvent.ACTION_UP:
			mCanvas.drawPath(mPath, mCustomDraw);
			mPath.reset();
			addHistory();
			raiseOnShapeComplate();
			setBlankBitmap(false);
			break;
		}
	}

	/**
	 * Same stamp flow with the X path.
	 */
	public void draw_multi(MotionEvent pEvent) {
		float x = pEvent.getX() / scale;
		float y = pEvent.getY() / scale;
		switch (pEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			draw_multi_on_point(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			draw_multi_on_point(x, y);
			break;
		case MotionEvent.ACTION_UP:
			mCanvas.drawPath(mPath, mCustomDraw);
			mPath.reset();
			addHistory();
			raiseOnShapeComplate();
			setBlankBitmap(false);
			break;
		}
	}

	/**
	 * Same stamp flow with the star path.
	 */
	public void draw_star(MotionEvent pEvent) {
		float x = pEvent.getX() / scale;
		float y = pEvent.getY() / scale;
		switch (pEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			draw_star_on_point(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			draw_star_on_point(x, y);
			break;
		case MotionEvent.ACTION_UP:
			mCanvas.drawPath(mPath, mCustomDraw);
			mPath.reset();
			addHistory();
			raiseOnShapeComplate();
			setBlankBitmap(false);
			break;
		}
	}

	public void draw_check(MotionEvent pEvent) {
		float x = pEvent.getX() / scale;
		float y = pEvent.getY() / scale;

		switch (pEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			draw_check_on_point(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			draw_check_on_point(x, y);
			break;
		case MotionEvent.ACTION_UP:
			mCanvas.drawPath(mPath, mCustomDraw);
			// addHistory copies only the bitmap, so pushing before resetting the path gives the
			// same result as in the other stamps.
			addHistory();
			mPath.reset();
			raiseOnShapeComplate();
			setBlankBitmap(false);
			break;
		}
	}

	public void draw_home(MotionEvent pEvent) {
		float x = pEvent.getX() / scale;
		float y = pEvent.getY() / scale;
		switch (pEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			draw_home_on_point(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			draw_home_on_point(x, y);
			break;
		case MotionEvent.ACTION_UP:
			mCanvas.drawPath(mPath, mCustomDraw);
			mPath.reset();
			addHistory();
			raiseOnShapeComplate();
			setBlankBitmap(false);
			break;
		}
	}

	/**
	 * Erases with mEasyPaint: every move draws the latest curve segment straight into the bitmap
	 * and restarts the path at the finger, so pixels clear while dragging. Release only records a
	 * snapshot.
	 */
	public void free_easy(MotionEvent pEvent) {
		float x = pEvent.getX() / scale;
		float y = pEvent.getY() / scale;
		switch (pEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			invalidate();
			mCanvas.drawPath(mPath, mEasyPaint);
			mPath.reset();

			mPath.moveTo(x, y);
			mX = x;
			mY = y;
			break;
		case MotionEvent.ACTION_UP:
			addHistory();
			setBlankBitmap(false);
			break;
		}
	}

	/********************* Arrow Draw ********************************************** */

	public void draw_arrow(MotionEvent pEvent) {
		// Down anchors the arrow at the touch point; moves resize it around that anchor. Every
		// other action, cancel included, paints it with mPaint, saves the page file and then
		// pushes a snapshot; since a successful save clears history, that snapshot becomes the
		// only one.
		float x = pEvent.getX() / scale;
		float y = pEvent.getY() / scale;
		switch (pEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getArrowDrawPath(mPath, pEvent, x, y);
			mX = x;
			mY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			getArrowDrawPath(mPath, pEvent, mX, mY);
			break;
		default:
			mCanvas.drawPath(mPath, mPaint);
			mPath.reset();
			saveBitmapToSdcard();
			addHistory();
			break;
		}
	}

	/******************* Turn Left Draw ************************************************ */
	public void draw_turn_left(MotionEvent pEvent) {
		// Same flow as draw_arrow with the bent-arrow path.
		float x = pEvent.getX() / scale;
		float y = pEvent.getY() / scale;
		switch (pEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getTurnLeftDrawPath(mPath, pEvent, x, y);
			mX = x;
			mY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			getTurnLeftDrawPath(mPath, pEvent, mX, mY);
			break;
		default:
			mCanvas.drawPath(mPath, mPaint);
			mPath.reset();
			saveBitmapToSdcard();
			addHistory();
			break;
		}
	}

	/**
	 * Builds a right-pointing arrowhead around (pX, pY), sized by the distance from that point to
	 * the event's getX/getY plus baseLength. Example: pX = pY = 100 and an event at (120, 100): a
	 * = 35, b = 15, giving tip (117.5, 100), back corners (73.75, 92.5) and (73.75, 107.5), and
	 * notch (82.5, 100).
	 */
	private void getArrowDrawPath(Path pPath, MotionEvent pEvent, float pX,
			float pY) {
		if (pPath != null) {
			pPath.reset();

			float a = Math.abs(pX - pEvent.getX()) + baseLength;
			float b = Math.abs(pY - pEvent.getY()) + baseLength;

			pPath.moveTo(pX + a * 0.5f, pY);
			pathLineTo(pPath, pX, a, -0.75f, pY, b, -0.5f);
			pathLineTo(pPath, pX, a, -0.5f, pY, b, 0);
			pathLineTo(pPath, pX, a, -0.75f, pY, b, 0.5f);
			pathLineTo(pPath, pX, a, 0.5f, pY, b, 0);
		}
	}

	/**
	 * Builds a bent arrow in an a-by-b box: from _x = pX - a / 2 a quarter arc rises to the right,
	 * a head reaches to pX + 0.75a, and the shaft runs down to pY + 0.7b and back to the start.
	 * baseLength makes a zero drag still give a 15 by 15 box.
	 */
	private void getTurnLeftDrawPath(Path pPath, MotionEvent pEvent, float pX,
			float pY) {
		if (pPath != null) {
			pPath.reset();
			pPath.reset();
			float a = Math.abs(pX - pEvent.getX()) + baseLength;
			float b = Math.abs(pY - pEvent.getY()) + baseLength;
			float _x = pX - 0.5f * a;

			pPath.moveTo(_x, pY);
			pathAddArc(pPath, _x, a, 0.3f, pY, b, 0.3f, 180, 90);

			pathLineTo(pPath, pX, a, 0.3f, pY, b, -0.3f);
			pathLineTo(pPath, pX, a, 0.3f, pY, b, -0.5f);
			pathLineTo(pPath, pX, a, 0.75f, pY, b, -0.15f);
			pathLineTo(pPath, pX, a, 0.3f, pY, b, 0.2f);
			pathLineTo(pPath, pX, a, 0.3f, pY, b, 0f);
			pathLineTo(pPath, _x, a, 0.3f, pY, b, 0f);
			pathLineTo(pPath, _x, a, 0.3f, pY, b, 0.7f);
			pathLineTo(pPath, _x, a, 0f, pY, b, 0.7f);
			pathLineTo(pPath, _x, a, 0f, pY, b, 0f);
		}
	}

	/**
	 * Adds a line to (pX + pA * pMulA, pY + pB * pMulB), so the multipliers are fractions of the
	 * box measured from the anchor.
	 */
	private void pathLineTo(Path pPath, float pX, float pA, float pMulA,
			float pY, float pB, float pMulB) {
		pPath.lineTo(pX + pA * pMulA, pY + pB * pMulB);
	}

	/**
	 * Appends an arc whose oval is 0.6 * pA wide from pLeft and 0.6 * pB tall centered on pTop;
	 * arcTo joins it to the current point with a line.
	 */
	private void pathAddArc(Path pPath, float pLeft, float pA, float pMulA,
			float pTop, float pB, float pMulB, float pStartAngle, float pSweep) {
		final float R = 0.3f;

		pPath.arcTo(new RectF(pLeft, pTop - pB * R, pLeft + pA * 0.6f, pTop
				+ pB * R), pStartAngle, pSweep);
	}

	/**
	 * Undo is possible while the list is non-empty and indexHistory is at most the last index,
	 * which includes standing on the oldest snapshot. Each call writes a log line.
	 */
	public boolean checkUndoAvaiable() {
		boolean isUndoAvaiable = false;
		if (arrHistoryDraw != null && arrHistoryDraw.size() != 0
				&& indexHistory <= arrHistoryDraw.size() - 1) {
			isUndoAvaiable = true;
		}

		Log.i(TAG, "vuongtm history check undo " + isUndoAvaiable
				+ " " + indexHistory + " arrs "
				+ (arrHistoryDraw == null ? 0 : arrHistoryDraw.size()));
		return isUndoAvaiable;
	}

	/**
	 * Newer snapshots sit below indexHistory whenever it is above 0.
	 */
	public boolean checkRedoAvaiable() {

		return indexHistory > 0;
	}

	/**
	 * Rebuilds the surface from the snapshot at indexHistory; an index equal to the size, left by
	 * undo past the oldest entry, is pulled back to the last one. Nothing happens on an empty
	 * list.
	 */
	private void restoDrawingHistory() {
		if (arrHistoryDraw.size() == 0 ) {
			Log.i(TAG, "vuongtm Khong co history bitmap");
			return;
		}
		if (indexHistory == arrHistoryDraw.size()) {

			indexHistory--;
		}
		Log.d(TAG, " restore bimap " + indexHistory + " "
				+ arrHistoryDraw.size());
		mBitmap = null;
		mCanvas = null;
		mPath.reset();
		mBitmap = Bitmap.createBitmap(arrHistoryDraw.get(indexHistory));
		mCanvas = new Canvas(mBitmap);
		mPath = new Path();
		invalidate();
		setupScale();

	}

	/**
	 * Overwrites the static DEFAULT_SIZE and SIZE_DRAW_LEVEL_1 for every instance, and this
	 * instance's shape box, from integer resources.
	 */
	private void defineSizeDraw(Context contect) {
		DEFAULT_SIZE = contect.getResources().getInteger(R.integer.DEFAULT_SIZE);
		SIZE_DRAW_LEVEL_1 = contect.getResources().getInteger(R.integer.SIZE_DRAW_LEVEL_1);
		SHAPE_WIDTH = contect.getResources().getInteger(R.integer.SHAPE_WIDTH);
		SHAPE_HEIGHT = contect.getResources().getInteger(R.integer.SHAPE_HEIGHT);
	}

	/**
	 * Callbacks from the layer: onBitmapChange after a snapshot is added or the index moves by
	 * undo, redo or setIndexDrawHistory; onShapeComplate after a symbol is stamped.
	 */
	public interface OnBitmapChange {
		void onBitmapChange(boolean checkUndo, boolean checkRedo, int id);

		void onShapeComplate();
	}

}
