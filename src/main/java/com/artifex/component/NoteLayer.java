/*
 * Draws a page's notes over the document view and handles the taps, long-press drags and dialogs
 * that create, view, edit, play and delete them. setPageNumber loads the page's notes from an XML
 * file into arrNoteModel, onDraw turns each note's stored position into view pixels, and every
 * add, edit, move or delete writes the whole list back through writeToNoteXML. A single tap stores
 * the hit note's index in currentNumberNote, and the view, edit and delete dialogs all act on that
 * index, so it must be set before any of them opens. In the media modes, a tap on empty space
 * launches a camera, recorder or gallery activity for a result instead of adding a note here.
 * Audio notes share one MediaPlayer and a Handler that polls it to move the seek bar.
 */
package com.artifex.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.artifex.model.NoteDTOes;
import com.artifex.model.NoteModel;
import com.artifex.mupdf.MainData;
import com.artifex.mupdf.MuPDFActivity;
import com.artifex.obj.AdapterViewNote;
import com.artifex.util.CommonDefineE;
import com.artifex.util.Constant;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.util.FunctionHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * The scale factor, getPageNumber and the gesture hooks overridden below come from the supertypes.
 * Note positions are kept in page units, so drawing, hit testing and dragging all convert through
 * getCoordinateInPage and calculateCoordinateInPage.
 */
@SuppressLint("InflateParams")
public class NoteLayer extends BaseLayer implements CommonDefineE {

	/**
	 * Decoded once in init. bmNoteActive marks the selected icon-style text note and bmNoteNormal
	 * the others; bmNoteNewNote is reassigned in onDraw for every icon that is drawn.
	 */
	private Bitmap bmNoteActive;
	private Bitmap bmNoteNormal;
	private Bitmap bmNoteNewNote;
	/**
	 * Size of the active note bitmap. Half of each value centres every icon on its point, and the
	 * full values are passed to the integer hit test.
	 */
	private int Width, Height;
	private NoteLayer mNoteLayer;
	/**
	 * Static, so a drag started on any NoteLayer instance is seen by all of them. It is cleared
	 * only on ACTION_UP or ACTION_CANCEL in onTouchEvent.
	 */
	public static boolean isMoving = false;
	/**
	 * Index into arrNoteModel of the note being dragged. It is only meaningful while isMoving is
	 * true, and it is not reset when the drag ends.
	 */
	public int movingIndex = -1;
	/**
	 * Notes of the current page. The list order defines the indexes used by currentNumberNote,
	 * movingIndex, the view pager and the circle indicators, so removing an element shifts all of
	 * them.
	 */
	public ArrayList<NoteModel> arrNoteModel = new ArrayList<>();
	/**
	 * One indicator image per note in the view dialog. It is only filled when the page has more
	 * than one note.
	 */
	private ArrayList<ImageView> arrCircleControler = new ArrayList<>();
	/**
	 * currentNumberNote is -1 until a tap hits a note. drawIndex is read again from FunctionHelper
	 * on every single tap.
	 */
	private int currentNumberNote, drawIndex;
	/**
	 * Placeholder shown at the tap point while the add dialog is open. It is not part of
	 * arrNoteModel and is never saved.
	 */
	private NoteModel newNote = new NoteModel();
	/**
	 * AddNoteIsShow stops a second add dialog from opening. flagEdit is true while the view dialog
	 * is in edit mode.
	 */
	private boolean AddNoteIsShow = false, flagEdit;
	private Dialog dAdd, dView;
	private Dialog d_question_delete, d_question_exit, dWarningBlank;
	boolean output;
	private String outString;
	private String typeNote = "TEXT";
	private ImageButton btnNote_View_Delete, btnDisplayType;
	private ImageButton btnNote_View_Edit;
	private EditText txtNote_Add;
	private EditText txtNote_View;
	private View layout_view;
	private ViewPager viewpagerView;
	private Context mContext;
	private NoteModel selectedNote;
	private Paint textStyle = new Paint();
	private Paint bgStyle = new Paint();
	/**
	 * Scratch values written by onDraw, checkNote(float, float) and onTouchEvent. Each caller
	 * recomputes them before use, so they carry no state between calls.
	 */
	private String textNote;
	private RectF textBound;
	private onHandleViewNote mHandleViewNote;
	/**
	 * One request code is shared by the gallery, recorder and camera launches, so a result cannot
	 * tell them apart by code alone.
	 */
	private int REQUEST_GET_SINGLE_FILE = 1;
	private ImageView imStart;
	private ImageView imStop;
	private ImageView imPause;
	/**
	 * Created without a Looper argument, so it posts to the thread that constructed the view.
	 * UpdateSeekBar runs there and touches views directly.
	 */
	private Handler threadHandler = new Handler();
	/**
	 * Released and replaced on every StartAudio call, and released when the audio dialog closes.
	 */
	private MediaPlayer mp = new MediaPlayer();
	private SeekBar seek_bar;
	private TextView txtAudio, txtTotalTime, txtCurrentTime;
	private AdapterViewNote adapNote;

	public NoteLayer(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public NoteLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	/**
	 * Same setup as the other constructors, but it also stores typeNote before init runs.
	 */
	public NoteLayer(Context context, String typeNote) {
		super(context);
		mContext = context;
		this.typeNote = typeNote;
		init();
	}

	public void setHandleViewNote(onHandleViewNote mHandleViewNote) {
		this.mHandleViewNote = mHandleViewNote;
	}

	/**
	 * Loads the note bitmaps, sets the icon size from the active bitmap and resets the selection
	 * and edit state. The text size is chosen by orientation once here and is not updated later.
	 */
	private void init() {
		int orientation = mContext.getResources().getConfiguration().orientation;
		bmNoteActive = BitmapFactory.decodeResource(getResources(), R.drawable.cmt_note_view);
		bmNoteNormal = BitmapFactory.decodeResource(getResources(), R.drawable.cmt_note);
		bmNoteNewNote = BitmapFactory.decodeResource(getResources(), R.drawable.cmt_note);
		Width = bmNoteActive.getWidth();
		Height = (int) bmNoteActive.getHeight();
		currentNumberNote = -1;
		flagEdit = false;
		newNote.setActive(false);
		// Landscape uses the smaller text size. Every later bound, hit test and drag limit is
		// measured with this paint.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			textStyle.setTextSize(11.417511f);
		} else {
			textStyle.setTextSize(15.5f);
		}

	}

	/**
	 * Shortens note text for inline drawing and hit testing. Text of at most 20 characters after
	 * trimming is returned unchanged. Longer text is cut to 21 characters and then truncated at
	 * the last space in that prefix, or to 19 characters when the prefix has no space or its last
	 * space sits at index 20; in both cases "..." is appended.
	 */
	private String substring(String string) {
		final String trimstring = string.trim();
		if (trimstring.length() <= 20)
			return trimstring;

		String result;
		result = trimstring.substring(0, 20 + 1);
		// Example: "hello world this is a long note" gives the prefix "hello world this is a",
		// whose last space is at index 19, so the result is "hello world this is...". A 25-letter
		// word with no spaces gives its first 19 letters plus "...".
		final int blank_index_last = result.lastIndexOf(" ");
		if (blank_index_last != 20 && blank_index_last != -1)
			result = result.substring(0, blank_index_last) + "...";
		else
			result = result.substring(0, 20 - 1) + "...";
		return result;
	}

	/**
	 * Returns the box drawn behind a text note. The box is centred horizontally on xx with 5 px
	 * padding, and its bottom edge ends 5 px below the baseline yy. Example: text 60 px wide at
	 * (100, 200) with size 15.5 gives left 65, right 135, top 184.5 and bottom 205.
	 */
	private RectF calculateNoteBound(String text, int xx, int yy, Paint paint) {
		float width = paint.measureText(text);
		RectF rect = new RectF();
		rect.left = xx - (width / 2) - 5;
		// Adds one more pixel only when the measured float width leaves a remainder of exactly 1
		// when divided by 2.
		rect.right = xx + (width / 2) + 5 + (width % 2 == 1 ? 1 : 0);
		rect.top = (float) (yy - paint.getTextSize());
		rect.bottom = (float) (rect.top + paint.getTextSize() + 5);
		return rect;
	}

	/**
	 * The placeholder is drawn first, so saved notes at the same spot are painted over it. Each
	 * note is drawn according to its type: a text note is drawn as an icon or a boxed label, image
	 * and video notes as their stored thumbnail, and audio notes as the record icon.
	 */
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Half the icon size is subtracted from each point so that the icon is centred on it.
		int tab_width = (int) (Width / 2);
		int tab_height = (int) (Height / 2);
		if (newNote.isActive()) {
			int px = getCoordinateInPage(newNote.getPx(), getWidth());
			int py = getCoordinateInPage(newNote.getPy(), getHeight());
			int iType = -1;
			// The type is mapped to a local code, and the code chooses the bitmap resource. An
			// unknown type leaves the previous bmNoteNewNote in place.
			switch (newNote.getTypeNote()) {
				case "TEXT":
					iType = 3;
					break;
				case "AUDIO":
					iType = 2;
					break;
				case "VIDEO":
					iType = 1;
					break;
				case "IMAGE":
					iType = 0;
					break;
			}
			switch (iType) {
				case 0:
					bmNoteNewNote = BitmapFactory.decodeResource(getResources(), R.drawable.image_note);
					break;
				case 3:
					bmNoteNewNote = BitmapFactory.decodeResource(getResources(), R.drawable.cmt_note);
					break;
				case 2:
					bmNoteNewNote = BitmapFactory.decodeResource(getResources(), R.drawable.record_note);
					break;
				case 1:
					bmNoteNewNote = BitmapFactory.decodeResource(getResources(), R.drawable.camera_note);
					break;
			}
			canvas.drawBitmap(bmNoteNewNote, px - tab_width, py - tab_height, null);

		}
		int totalNote = arrNoteModel.size();
		if (totalNote > 0) {
			for (int i = 0; i < totalNote; i++) {
				NoteModel noteModel = arrNoteModel.get(i);
				int px = getCoordinateInPage(arrNoteModel.get(i).getPx(), getWidth());
				int py = getCoordinateInPage(arrNoteModel.get(i).getPy(), getHeight());
				String typeNote = noteModel.getTypeNote();
				// A note with no type is skipped and not drawn.
				if (typeNote != null) {
					int iType = -1;
					switch (typeNote) {
						case "TEXT":
							iType = 0;
							break;
						case "VIDEO":
							iType = 2;
							break;
						case "IMAGE":
							iType = 1;
							break;
						case "AUDIO":
							iType = 3;
							break;
					}
					switch (iType) {
						case 2:
						case 1:
							// Image and video notes use the thumbnail file named by
							// getNote_icon_resize. If that file cannot be decoded, the note is not
							// drawn.
							bmNoteNewNote = BitmapFactory
									.decodeFile(new File(noteModel.getNote_icon_resize()).getAbsolutePath());
							if (bmNoteNewNote != null)
								canvas.drawBitmap(bmNoteNewNote, px - tab_width, py - tab_height, null);
							break;
						case 0:
							String displayType = noteModel.getDisplayType();
							// Text notes whose display type is exactly "ICON" are drawn as a
							// bitmap. Any other value, null included, draws the shortened content
							// with a translucent box behind it.
							if (displayType != null && displayType.equals("ICON")) {
								if (noteModel.isActive()) {
									bmNoteNewNote = BitmapFactory.decodeResource(getResources(),
											R.drawable.cmt_note_view);
									canvas.drawBitmap(bmNoteActive, px - tab_width, py - tab_height, null);
								} else {
									bmNoteNormal = BitmapFactory.decodeResource(getResources(),
											R.drawable.cmt_note);
									canvas.drawBitmap(bmNoteNormal, px - tab_width, py - tab_height, null);
								}
							} else {
								// A blue box marks the active note and an orange box marks the
								// others; both use alpha 100.
								if (noteModel.isActive())
									bgStyle.setARGB(100, 17, 123, 237);
								else
									bgStyle.setARGB(100, 232, 100, 12);
								textNote = substring(noteModel.getContent());
								textBound = calculateNoteBound(textNote, px, py, textStyle);
								canvas.drawRect(textBound.left, textBound.top, textBound.right, textBound.bottom,
										bgStyle);
								// The text starts 5 px inside the box's left edge, and its
								// baseline sits 5 px above the box bottom, which is the original
								// yy.
								canvas.drawText(textNote, textBound.left + 5, textBound.bottom - 5, textStyle);
							}
							break;
						case 3:
							bmNoteNewNote = BitmapFactory.decodeResource(getResources(), R.drawable.record_note);
							canvas.drawBitmap(bmNoteNewNote, px - tab_width, py - tab_height, null);
							break;
					}
				}
			}
		}
	}

	/**
	 * Integer hit test used by single taps. It delegates the geometry to NoteModel.isNoteModel
	 * with the view size, icon size and scale, and returns the first matching index or -1.
	 */
	private int checkNote(int x, int y) {
		int ret = -1;
		int Size = arrNoteModel.size();

		for (int i = 0; i < Size; i++) {
			NoteModel noteModel = arrNoteModel.get(i);
			if (noteModel.isNoteModel(x, y, getWidth(), getHeight(), Width, Height, scale)) {
				ret = i;
				break;
			}
		}

		return ret;
	}

	/**
	 * Hit test used by touch routing and long-press. It rebuilds each note's text box, even for
	 * icon notes, and widens it by 50 px vertically for text notes and by 50 px on every side for
	 * icon notes. The lowest matching index wins when notes overlap.
	 */
	private int checkNote(float x, float y) {
		int ret = -1;
		for (int i = 0; i < arrNoteModel.size(); i++) {
			String displayType = arrNoteModel.get(i).getDisplayType();
			int px = getCoordinateInPage(arrNoteModel.get(i).getPx(), getWidth());
			int py = getCoordinateInPage(arrNoteModel.get(i).getPy(), getHeight());
			textNote = substring(arrNoteModel.get(i).getContent());
			textBound = calculateNoteBound(textNote, px, py, textStyle);
			if (displayType.equals("ICON")) {
				if (checkRectContainIcon(textBound, x, y))
					return i;
			} else {
				if (checkRectContain(textBound, x, y))
					return i;
			}
		}
		return ret;
	}

	/**
	 * The order of checks matters. A drag in progress always claims the event; draw status 3
	 * always refuses it; draw status 4 always claims it. Otherwise the layer claims the event only
	 * when it lands on a note.
	 */
	@Override
	public boolean isHandlerTouch(MotionEvent event) {
		if (isMoving)
			return true;
		if (MainData.getDrawStatus() == 3)
			return false;
		if (MainData.getDrawStatus() == 4)
			return true;
		int x = (int) (event.getX() / scale);
		int y = (int) (event.getY() / scale);
		if (checkNote((float) x, (float) y) < 0)
			return false;
		return true;
	}

	/*
	 * if x0,y0 in rect when return true
	 */
	private boolean checkRectContain(RectF rect, float x0, float y0) {
		// The edges are normalised first, so a box whose top is larger than its bottom still
		// works. abs_top ends up as the larger y value.
		float abs_top = (rect.top > rect.bottom ? rect.top : rect.bottom);
		float abs_bottom = (rect.top > rect.bottom ? rect.bottom : rect.top);
		float abs_left = (rect.right > rect.left ? rect.left : rect.right);
		float abs_right = (rect.right > rect.left ? rect.right : rect.left);
		// Example: a box spanning y 184.5 to 205 accepts y from 134.5 to 255, but x only within
		// its own width.
		return abs_bottom - 50 <= y0 && y0 <= abs_top + 50 && abs_left <= x0 && x0 <= abs_right;
	}
	
	/**
	 * Same as checkRectContain, except that x also gets a 50 px margin, which makes small icons
	 * easier to hit.
	 */
	private boolean checkRectContainIcon(RectF rect, float x0, float y0) {
		float abs_top = (rect.top > rect.bottom ? rect.top : rect.bottom);
		float abs_bottom = (rect.top > rect.bottom ? rect.bottom : rect.top);
		float abs_left = (rect.right > rect.left ? rect.left : rect.right);
		float abs_right = (rect.right > rect.left ? rect.right : rect.left);
		return abs_bottom - 50 <= y0 && y0 <= abs_top + 50 && abs_left - 50 <= x0 && x0 <= abs_right + 50;
	}

	/**
	 * Returns the index of the note to drag: the current movingIndex while a drag is in progress,
	 * -1 under draw status 3, and otherwise the note under the finger.
	 */
	private int checkMoveTouch(MotionEvent event) {
		int idx = -1;
		if (isMoving)
			return movingIndex;
		if (MainData.getDrawStatus() == 3)
			return -1;
		int x = (int) (event.getX() / scale);
		int y = (int) (event.getY() / scale);
		idx = checkNote((float) x, (float) y);
		return idx;
	}

	@Override
	protected void handleOnLongPress(MotionEvent event) {
		// A long press on empty space leaves isMoving false, so onTouchEvent ignores the following
		// moves.
		movingIndex = checkMoveTouch(event);
		if (movingIndex >= 0)
			isMoving = true;
		invalidate();
	}

	/**
	 * Any value set here is replaced by the mode read from FunctionHelper on the next single tap.
	 */
	public void setDrawIndex(int index) {
		drawIndex = index;
	}

	/**
	 * Saves the tap position in page units through FunctionHelper, then opens the system image
	 * picker. Only ACTION_DOWN launches it, and the context must be an Activity because the cast
	 * is unchecked.
	 */
	public void draw_multi(MotionEvent event) {
		float x = event.getX() / scale;
		float y = event.getY() / scale;
		int _x = calculateCoordinateInPage(x, getWidth());
		int _y = calculateCoordinateInPage(y, getHeight());
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			FunctionHelper.UpdateLocationXofPage(mContext, _x);
			FunctionHelper.UpdateLocationYofPage(mContext, _y);
			// The picked image is returned to the hosting Activity's onActivityResult with
			// REQUEST_GET_SINGLE_FILE.
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			((Activity) mContext).startActivityForResult(intent, REQUEST_GET_SINGLE_FILE);
		}
		invalidate();
	}

	/**
	 * Saves the tap position as in draw_multi, then asks for a sound recorder.
	 */
	public void draw_home(MotionEvent event) {
		float x = event.getX() / scale;
		float y = event.getY() / scale;
		int _x = calculateCoordinateInPage(x, getWidth());
		int _y = calculateCoordinateInPage(y, getHeight());
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			try {
				FunctionHelper.UpdateLocationXofPage(mContext, _x);
				FunctionHelper.UpdateLocationYofPage(mContext, _y);
				// Any exception from building or starting the intent, such as the case where no
				// app can record sound, is caught, and the user sees a long toast instead.
				Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
				((Activity) mContext).startActivityForResult(intent, REQUEST_GET_SINGLE_FILE);
			} catch (Exception e) {
				Toast.makeText(mContext, "Thiết bị không hỗ trợ ứng dụng ghi âm!!!", Toast.LENGTH_LONG).show();
			}
		}
		invalidate();
	}

	/**
	 * mCurrentPhotoPath is the file that createImageFile made most recently.
	 */
	String mCurrentPhotoPath;
	File filepath;

	/**
	 * Saves the tap position, then offers a chooser between photo capture and video capture. The
	 * photo intent gets an output file through FileProvider, and the path of that file is stored
	 * through FunctionHelper.
	 */
	public void draw_dot(MotionEvent event) {
		float x = event.getX() / scale;
		float y = event.getY() / scale;

		int _x = calculateCoordinateInPage(x, getWidth());
		int _y = calculateCoordinateInPage(y, getHeight());
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			try {
				FunctionHelper.UpdateLocationXofPage(mContext, _x);
				FunctionHelper.UpdateLocationYofPage(mContext, _y);
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// When no camera app resolves, or the file cannot be created, the photo intent is
				// still offered, but without EXTRA_OUTPUT, and the stored path is not updated.
				if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
					// Create the File where the photo should go
					File photoFile = null;
					try {
						photoFile = createImageFile(mContext);
					} catch (IOException ex) {
					}
					// Continue only if the File was successfully created
					if (photoFile != null) {
						Uri photoURI = FileProvider.getUriForFile(mContext, "com.norvetro.classbook.app.contentprovider",
								photoFile);
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
						FunctionHelper.UpdatePathUri(mContext, mCurrentPhotoPath);
					}
				}
				// The video intent is added as an extra initial intent, so the chooser lists both
				// capture actions.
				Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				Intent Intent_Capture = Intent.createChooser(takePictureIntent, "Capture Image or Video");
				Intent_Capture.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takeVideoIntent });
				((Activity) mContext).startActivityForResult(Intent_Capture, REQUEST_GET_SINGLE_FILE);
			} catch (Exception e) {
				// Any failure while building or starting the chooser ends in a long toast.
				Toast.makeText(mContext, "Thiết bị không thể mở ứng dụng camera!!!", Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Creates an empty, uniquely named .jpg file in the app's external Pictures directory.
	 * createTempFile adds its own random part after the time-stamped prefix, so two captures in
	 * the same second still get different files.
	 */
	private File createImageFile(Context context) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// If getExternalFilesDir returns null, createTempFile falls back to the system temporary
		// directory.
		File image = File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				storageDir /* directory */
		);

		// Remember the file path
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	public NoteLayer getmNoteLayer() {
		return this.mNoteLayer;
	}

	/**
	 * A tap on an existing note always opens that note, whatever the mode. A tap on empty space
	 * acts by mode: 11 opens the camera chooser, 12 the recorder and 13 the gallery. Any other
	 * mode opens the add-text dialog, but only while draw status is 4.
	 */
	@Override
	protected void handleOnSingleTapConfirmed(MotionEvent event) {
		Log.d("NoteLayer", "tap note");
		int x = (int) (event.getX() / scale);
		int y = (int) (event.getY() / scale);
		// This uses the integer hit test, which delegates to NoteModel, while touch routing uses
		// the float text-box test; the two can disagree near a note's edges.
		currentNumberNote = checkNote(x, y);
		// Saves the page number so that whoever handles the activity result knows which page the
		// new media belongs to.
		FunctionHelper.UpdatePageNumber(mContext, getPageNumber());
		drawIndex = FunctionHelper.GetModeNote(mContext);
		switch (drawIndex) {
			case 11:
				if (currentNumberNote != -1) {
					selectedNote = arrNoteModel.get(currentNumberNote);
					selectedNote.setActive(true);
					invalidate();
					handleActionClickPage(selectedNote);
				} else {
					FunctionHelper.UpdateStatusNode(mContext, "video");
					draw_dot(event);
				}
				break;
			case 12:
				if (currentNumberNote != -1) {
					selectedNote = arrNoteModel.get(currentNumberNote);
					selectedNote.setActive(true);
					invalidate();
					handleActionClickPage(selectedNote);
				} else {
					FunctionHelper.UpdateStatusNode(mContext, "audio");
					draw_home(event);
				}
				break;
			case 13:
				if (currentNumberNote != -1) {
					selectedNote = arrNoteModel.get(currentNumberNote);
					selectedNote.setActive(true);
					invalidate();
					handleActionClickPage(selectedNote);
				} else {
					FunctionHelper.UpdateStatusNode(mContext, "image");
					draw_multi(event);
				}
				break;
			default:
				if (currentNumberNote != -1) {
					selectedNote = arrNoteModel.get(currentNumberNote);
					// Change Note Seleted
					selectedNote.setActive(true);
					invalidate();
					// Function Handle Action ClickDown Of Page
					handleActionClickPage(selectedNote);
				} else {
					// The placeholder is shown before the dialog, so the user sees where the note
					// will go. The AddNoteIsShow guard stops repeated taps from stacking dialogs.
					if (MainData.getDrawStatus() == 4) {
						// Show Fake Note
						showFakeNote(x, y);
						// Show Dialog Add Note
						if (!AddNoteIsShow) {
							AddNoteIsShow = true;
							showPopupAddNote(x, y);
							invalidate();
						}
					}
				}
				break;
		}

	}

	/**
	 * Opens the viewer that matches the note's type; an unknown type does nothing. For TEXT, the
	 * view dialog reads currentNumberNote, not the argument, so that index must already point at
	 * the same note.
	 */
	private void handleActionClickPage(NoteModel noteModel) {
		String typeNote = noteModel.getTypeNote();
		int iType = -1;
		switch (typeNote) {
			case "TEXT":
				iType = 0;
				break;
			case "VIDEO":
				iType = 1;
				break;
			case "IMAGE":
				iType = 2;
				break;
			case "AUDIO":
				iType = 3;
				break;
		}
		switch (iType) {
			case 0:
				showPopupViewNote();
				break;
			case 1:
				showNoteVideo(noteModel);
				break;
			case 2:
				showNoteImage(noteModel);
				break;
			case 3:
				showNoteAudio(noteModel);
				break;
		}
	}

	/**
	 * Opens a full-screen dialog that starts playing the video path stored in the note's content
	 * as soon as it opens. Start reloads the source only when nothing is playing.
	 */
	private void showNoteVideo(NoteModel noteModel) {
		final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Light);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dt_dialog_video);
		ImageView imCancel = (ImageView) dialog.findViewById(R.id.imCancel);
		imCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();

			}
		});
		final ImageView imStart = (ImageView) dialog.findViewById(R.id.imStart);
		final ImageView imStop = (ImageView) dialog.findViewById(R.id.imStop);

		final VideoView vdVideo = (VideoView) dialog.findViewById(R.id.vdVideo);

		final MediaController mediaController = new MediaController(mContext);
		mediaController.setAnchorView(vdVideo);
		Uri video = Uri.parse(noteModel.getContent());
		vdVideo.setMediaController(mediaController);
		vdVideo.setVideoURI(video);

		vdVideo.requestFocus();
		// Playback starts straight away, while the start and stop buttons keep whatever visibility
		// the layout gives them.
		vdVideo.start();

		imStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!vdVideo.isPlaying()) {
					mediaController.setAnchorView(vdVideo);
					Uri video = Uri.parse(noteModel.getContent());
					vdVideo.setMediaController(mediaController);
					vdVideo.setVideoURI(video);
					vdVideo.requestFocus();
					vdVideo.start();
				}
				imStart.setVisibility(View.GONE);
				imStop.setVisibility(View.VISIBLE);

			}
		});
		imStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (vdVideo.isPlaying()) {
					// stopPlayback releases the player, which is why Start sets the URI again
					// before playing.
					vdVideo.stopPlayback();
				}
				imStart.setVisibility(View.VISIBLE);
				imStop.setVisibility(View.GONE);
			}

		});
		// This listener replaces the one set above on imCancel, so closing the dialog also stops
		// playback.
		imCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (vdVideo.isPlaying()) {
					vdVideo.stopPlayback();
				}
				dialog.dismiss();
			}

		});
		// Delete acts on currentNumberNote, which the tap that opened this dialog has set.
		ImageView imDelete = (ImageView) dialog.findViewById(R.id.imDelete);
		imDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialogDeleteNote(dialog);
			}

		});
		dialog.show();
	}

	/**
	 * Shows the image file named by the note's content at full size. If decoding fails, the bitmap
	 * is null and the view is left empty.
	 */
	private void showNoteImage(NoteModel noteModel) {
		final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Light);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dt_dialog_media);
		ImageView imCancel = (ImageView) dialog.findViewById(R.id.imCancel);
		imCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		ImageView imMedia = (ImageView) dialog.findViewById(R.id.imMedia);

		Bitmap bitmap = BitmapFactory.decodeFile(new File(noteModel.getContent()).getAbsolutePath());
		imMedia.setImageBitmap(bitmap);
		ImageView imDelete = (ImageView) dialog.findViewById(R.id.imDelete);
		imDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialogDeleteNote(dialog);
			}
		});
		dialog.show();
	}

	/**
	 * Binds the dialog's controls into fields so that StartAudio and UpdateSeekBar can update
	 * them, then starts playing at once. Only one audio dialog should be open at a time, because a
	 * second one would take over those fields.
	 */
	private void showNoteAudio(NoteModel noteModel) {
		final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Light);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dt_audio_dialog);
		ImageView imCancel = (ImageView) dialog.findViewById(R.id.imCancel);
		ImageView imDelete = (ImageView) dialog.findViewById(R.id.imDelete);
		imDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialogDeleteNote(dialog);
			}
		});
		imPause = (ImageView) dialog.findViewById(R.id.imPause);
		imStart = (ImageView) dialog.findViewById(R.id.imStart);
		imStop = (ImageView) dialog.findViewById(R.id.imStop);
		txtAudio = (TextView) dialog.findViewById(R.id.txtAudio);
		seek_bar = (SeekBar) dialog.findViewById(R.id.seek_bar);
		txtCurrentTime = (TextView) dialog.findViewById(R.id.txtCurrentTime);
		txtTotalTime = (TextView) dialog.findViewById(R.id.txtTotalTime);
		seek_bar.setClickable(false);
		// Closing the dialog, by any path, stops the polling before releasing the player, so
		// UpdateSeekBar never reads a released player.
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				threadHandler.removeCallbacksAndMessages(null);
				mp.release();
			}
		});
		StartAudio(noteModel.getContent());
		imStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// StartAudio makes a new player, so Start after Pause plays from the beginning
				// rather than from the paused position.
				StartAudio(noteModel.getContent());
			}
		});
		imStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (mp.isPlaying())
					mp.stop();
				txtAudio.setText("Audio is stopped!!!");
				imStart.setVisibility(View.VISIBLE);
				imStop.setVisibility(View.GONE);
				imPause.setVisibility(View.GONE);
			}
		});
		// After a pause, both Start and Stop are shown; after a stop, only Start is shown.
		imPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (mp.isPlaying())
					mp.pause();
				txtAudio.setText("Audio is pause!!!");
				imStart.setVisibility(View.VISIBLE);
				imStop.setVisibility(View.VISIBLE);
				imPause.setVisibility(View.GONE);
			}
		});
		imCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mp.isPlaying())
					mp.stop();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Plays the file or URL given, with a fresh player each time. It cancels the pending seek-bar
	 * updates and releases the old player before replacing it, sets the total time and the seek
	 * bar range, then starts polling every 50 ms.
	 */
	private void StartAudio(String url) {
		threadHandler.removeCallbacksAndMessages(null);
		mp.release();
		mp = new MediaPlayer();
		try {
			mp.setDataSource(url);
			// prepare is synchronous, so the duration is known as soon as it returns.
			mp.prepare();
			mp.start();
			int duration = mp.getDuration();
			txtTotalTime.setText(convertTimeAudioToString(duration));
			int currentDuration = mp.getCurrentPosition();
			// Right after start the position is normally 0, which is the case that sets the seek
			// bar maximum. If the position already equals the duration, the player is reset and
			// the maximum is left unchanged.
			if (currentDuration == 0) {
				seek_bar.setMax(duration);
				txtCurrentTime.setText(convertTimeAudioToString(currentDuration));
			} else if (currentDuration == duration) {
				txtCurrentTime.setText("0:00");
				mp.reset();
			}
			UpdateSeekBar updateSeekBar = new UpdateSeekBar();
			threadHandler.postDelayed(updateSeekBar, 50);
			txtAudio.setText("Audio is playing!!!");
			imStart.setVisibility(View.GONE);
			imPause.setVisibility(View.VISIBLE);
			imStop.setVisibility(View.VISIBLE);
		} catch (IOException e) {
			// Only IOException is caught. On that path the player stays unprepared, the labels
			// keep their previous text and no polling is scheduled.
			e.printStackTrace();
		}

	}

	/**
	 * Copies the player's position into the time label and the seek bar, then schedules itself
	 * again. It keeps running after a pause, a stop or the end of the track, until
	 * removeCallbacksAndMessages(null) is called.
	 */
	public class UpdateSeekBar implements Runnable {
		@Override
		public void run() {
			int currentDuration = mp.getCurrentPosition();
			String convert = convertTimeAudioToString(currentDuration);
			txtCurrentTime.setText(convert);
			seek_bar.setProgress(currentDuration);
			threadHandler.postDelayed(this, 50);
		}

	}

	/**
	 * Formats as whole minutes, a colon and seconds padded to two digits, without wrapping the
	 * minutes into hours. Example: 125000 ms gives "2:05" and 3723000 ms gives "62:03".
	 */
	private String convertTimeAudioToString(int milliseconds) {
		return String.valueOf(TimeUnit.MILLISECONDS.toMinutes(milliseconds)) + ":"
				+ String.format(Locale.US, "%02d", TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60);
	}

	/**
	 * Asks for confirmation before deleting the note at currentNumberNote. OK closes the media
	 * dialog passed in, removes the note, saves the list and redraws; Cancel only closes the
	 * question.
	 */
	private void showDialogDeleteNote(Dialog dialog) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout_delete = inflater.inflate(R.layout.note_dialoge_delete_note_all, null);
		// This local dialog hides the field of the same name, so the field is not set here.
		final Dialog d_question_delete = new Dialog(mContext);
		d_question_delete.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Objects.requireNonNull(d_question_delete.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		d_question_delete.setCanceledOnTouchOutside(false);
		d_question_delete.setContentView(layout_delete);
		TextView lbQuestion_Delete = (TextView) layout_delete.findViewById(R.id.lbQuestion_Delete);
		lbQuestion_Delete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		lbQuestion_Delete.setTypeface(MainData.fontNormalArial);
		Button btnOK_Question_Delete = (Button) layout_delete.findViewById(R.id.btnOK_Question_Delete);
		btnOK_Question_Delete.setTypeface(MainData.fontBoldArial);
		btnOK_Question_Delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				arrNoteModel.remove(currentNumberNote);
				writeToNoteXML();
				invalidate();
				d_question_delete.dismiss();
			}
		});
		Button btnCancel_Question_Delete = (Button) layout_delete.findViewById(R.id.btnCancel_Question_Delete);
		btnCancel_Question_Delete.setTypeface(MainData.fontBoldArial);
		btnCancel_Question_Delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				d_question_delete.dismiss();
			}
		});
		d_question_delete.show();
	}

	/**
	 * Moves the dragged note while a drag is in progress and saves the list when the finger lifts.
	 * Every event is then passed on to the superclass, which is where the tap and long-press
	 * callbacks come from.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isMoving && movingIndex >= 0) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				NoteModel noteModel = arrNoteModel.get(movingIndex);

				String content_move = substring(noteModel.getContent());
				int xx = (int) (event.getX() / scale);
				int yy = (int) (event.getY() / scale);
				// The bound is built from the note's text even for icon and media notes, so the
				// edge margins follow the text width, not the icon size.
				textBound = calculateNoteBound(content_move, xx, yy, textStyle);
				float W = Math.abs(textBound.left - textBound.right);
				float H = Math.abs(textBound.top - textBound.bottom);
				// Move points too close to the edges are ignored, and the note stays where it was.
				// Example: a box 70 px wide on an 800 px view only accepts event x strictly
				// between 40 and 760. The limits use raw event coordinates, while the new position
				// uses the scaled ones.
				if ((event.getX() - W / 2.0f - 5 > 0) && (event.getX() < getWidth() - W / 2 - 5))
					if (event.getY() - H / 2.0f - 5 > 0 && event.getY() < getHeight() - H / 2 - 5) {
						// The new position is stored in page units, as the note file keeps it.
						int _xx = calculateCoordinateInPage(xx, getWidth());
						int _yy = calculateCoordinateInPage(yy, getHeight());
						noteModel.setPx(_xx);
						noteModel.setPy(_yy);
						invalidate();
					}
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				// Only the end of the gesture writes the file, so a move that is cancelled still
				// saves the last accepted position.
				isMoving = false;
				writeToNoteXML();
				invalidate();
			}
		}
		invalidate();
		return super.onTouchEvent(event);
	}

	/**
	 * Converts a stored position, in thousandths of the view size times scale, back to view
	 * pixels. Example: with scale 1 and width 800, the value 250 gives 200.
	 */
	public int getCoordinateInPage(double oX, int widthScreen) {
		int oX2 = (int) ((oX * widthScreen) / 1000.0 / scale);
		return oX2;
	}

	/**
	 * The inverse of getCoordinateInPage. Example: with scale 1 and width 800, x = 200 gives 250.
	 * The result is truncated to an int, so a round trip can lose up to one unit.
	 */
	public int calculateCoordinateInPage(double oX2, int widthScreen) {
		int ox = (int) ((oX2 / widthScreen * 1000.0) * scale);
		return ox;

	}

	/**
	 * Places the placeholder at the tap, in page units, as a TEXT note so that onDraw shows the
	 * comment icon.
	 */
	private void showFakeNote(int x, int y) {
		newNote.setActive(true);
		newNote.setPx(calculateCoordinateInPage(x, getWidth()));
		newNote.setPy(calculateCoordinateInPage(y, getHeight()));
		newNote.setTypeNote("TEXT");
		invalidate();
	}

	private void hideFakeNote() {
		newNote.setActive(false);
		invalidate();

	}

	/**
	 * Forces the soft keyboard up through a toggle, so calling it while the keyboard is already
	 * visible can hide it.
	 */
	private void showSoftWareInput() {
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Sets the Activity window's soft input mode to always hidden; it does not close a keyboard
	 * that belongs to a dialog window.
	 */
	public void hideSoftWareInput() {
		((Activity) mContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Shows the add-text dialog for a note at the tap point. Save adds a note only when the
	 * trimmed text is not empty, and Exit asks for confirmation when text would be lost. Closing
	 * the dialog by any path removes the placeholder and clears AddNoteIsShow.
	 */
	private void showPopupAddNote(int x, int y) {
		// The position is captured when the dialog opens, so the note is saved where the tap was
		// even if the page changes before Save.
		int Px = calculateCoordinateInPage(x, getWidth());
		int Py = calculateCoordinateInPage(y, getHeight());
		outString = "";
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout_view = inflater.inflate(R.layout.note_dialoge_add_text, null);
		layout_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		txtNote_Add = (EditText) layout_view.findViewById(R.id.txtContent_AddText);
		txtNote_Add.setTypeface(MainData.fontNormalArial);
		dAdd = new Dialog(mContext);
		dAdd.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Objects.requireNonNull(dAdd.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dAdd.setCanceledOnTouchOutside(false);
		dAdd.setContentView(layout_view);
		dAdd.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				hideFakeNote();
				hideSoftWareInput();
				AddNoteIsShow = false;
			}
		});
		btnDisplayType = (ImageButton) layout_view.findViewById(R.id.btnDisplayType);
		btnDisplayType.setFocusable(true);
		// Constant.DEFAULT_NOTE_TYPE is shared state: the toggle below writes it, so the next add
		// dialog opens with the last choice. The button's tag holds the chosen display type.
		if (Constant.DEFAULT_NOTE_TYPE.equals("ICON")) {
			btnDisplayType.setImageResource(R.drawable.ico_file_viewcomment_white);
			btnDisplayType.setTag("ICON");
		} else {
			btnDisplayType.setImageResource(R.drawable.ico_a);
			btnDisplayType.setTag("TEXT");
		}
		btnDisplayType.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (btnDisplayType.getTag().toString().equalsIgnoreCase("ICON")) {
					Constant.DEFAULT_NOTE_TYPE = "TEXT";
					btnDisplayType.setImageResource(R.drawable.ico_a);
					btnDisplayType.setTag("TEXT");
				} else {
					Constant.DEFAULT_NOTE_TYPE = "ICON";
					btnDisplayType.setImageResource(R.drawable.ico_file_viewcomment_white);
					btnDisplayType.setTag("ICON");
				}
				btnDisplayType.invalidate();
			}
		});

		ImageButton btnSave_add_note = (ImageButton) layout_view.findViewById(R.id.btnSave_add_note);
		btnSave_add_note.setFocusable(true);
		btnSave_add_note.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				outString = txtNote_Add.getText().toString();
				outString = outString.trim();
				// Blank or whitespace-only text is not saved; the warning dialog appears and the
				// add dialog stays open.
				if (!outString.equals("")) {
					// get date
					NoteModel noteModel = new NoteModel(Px, Py, outString, getDateFromDevice());
					noteModel.setDisplayType(btnDisplayType.getTag().toString());
					noteModel.setTypeNote("TEXT");
					arrNoteModel.add(noteModel);
					// The context must be a MuPDFActivity, because the new note is also appended
					// to that activity's listDataAdition for the current page.
					MuPDFActivity activity = (MuPDFActivity) getContext();
					activity.listDataAdition
							.add(activity.convertNoteModelToDataModelAddition(noteModel, getPageNumber()));
					
					// add the new note into sdcard
					writeToNoteXML();
					invalidate();
					dAdd.dismiss();
				} else
					showWarningBlankNote();
				// This runs on both paths, so the keyboard is hidden even when the blank-text
				// warning keeps the dialog open.
				hideSoftWareInput();
			}
		});
		ImageButton btnExit_add_note = (ImageButton) layout_view.findViewById(R.id.btnExit_add_note);
		btnExit_add_note.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				outString = txtNote_Add.getText().toString();
				outString = outString.trim();
				// Closing with no text needs no confirmation; otherwise showDialogeLostData(0)
				// asks before the add dialog is dismissed.
				if (outString.equals(""))
					dAdd.dismiss();
				else{
					showDialogeLostData(0);
				}

			}
		});
		final TextView lbDate_AddText = (TextView) layout_view.findViewById(R.id.lbDate_AddText);
		lbDate_AddText.setTypeface(MainData.fontBoldArial);
		lbDate_AddText.setText(getDateFromDevice());
		showSoftWareInput();

		// The dialog is not shown while the activity is finishing.
		if (!((Activity) mContext).isFinishing()) {
			dAdd.show();
		}
	}

	/**
	 * Opens the text note viewer: a pager over every note on the page, starting at
	 * currentNumberNote, with edit, delete and close controls. currentNumberNote must be a valid
	 * index, because the date label, the pager position and the indicator highlight all read it.
	 */
	private void showPopupViewNote() {
		flagEdit = false;

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout_view = inflater.inflate(R.layout.note_dialoge_view, null);
		btnDisplayType = (ImageButton) layout_view.findViewById(R.id.btnDisplayType_FormEdit);
		btnDisplayType.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (btnDisplayType.getTag().toString().equalsIgnoreCase("ICON")) {
					Constant.DEFAULT_NOTE_TYPE = "TEXT";
					btnDisplayType.setImageResource(R.drawable.ico_a);
					btnDisplayType.setTag("TEXT");
				} else {
					Constant.DEFAULT_NOTE_TYPE = "ICON";
					btnDisplayType.setImageResource(R.drawable.ico_file_viewcomment_white);
					btnDisplayType.setTag("ICON");
				}
			}
		});
		// A tap on the dim area around the panel closes the dialog, or asks for confirmation while
		// editing. The inner RelativeLayout gets an empty listener so that taps on the panel do
		// not reach this one.
		layout_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (flagEdit)
					showDialogeLostData(1);
				else
					dView.dismiss();

			}
		});
		RelativeLayout linearLayout = (RelativeLayout) layout_view.findViewById(R.id.relativeDialogeView);
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// do nothing
			}
		});

		dView = new Dialog(mContext);
		dView.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Objects.requireNonNull(dView.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dView.setContentView(layout_view);
		dView.setCanceledOnTouchOutside(false);
		dView.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// The bounds check allows for the dialog closing after the list has shrunk, for
				// example after a delete.
				if (currentNumberNote >= 0 && currentNumberNote <= arrNoteModel.size() - 1) {
					arrNoteModel.get(currentNumberNote).setActive(false);
					invalidate();
				}

				flagEdit = false;
				hideSoftWareInput();
				if (mHandleViewNote != null) {
					mHandleViewNote.onHandleDismissDialog();
				}
			}
		});
		viewpagerView = (ViewPager) layout_view.findViewById(R.id.viewpageMain);
		// The adapter is built over the live list, so it must be rebuilt whenever notes are
		// removed or edited.
		adapNote = new AdapterViewNote(mContext, arrNoteModel);
		viewpagerView.setAdapter(adapNote);
		viewpagerView.setCurrentItem(currentNumberNote);
		viewpagerView.setOnPageChangeListener(new PageListener());
		txtNote_View = (EditText) layout_view.findViewById(R.id.txtEditContent);
		txtNote_View.setVisibility(View.INVISIBLE);

		txtNote_View.setTypeface(MainData.fontNormalArial);
		final TextView lbDate_NoteView = (TextView) layout_view.findViewById(R.id.lbDate_NoteView);
		// Filled once from the first note shown; paging to other notes does not update it.
		lbDate_NoteView.setText(arrNoteModel.get(currentNumberNote).getDate());
		lbDate_NoteView.setTypeface(MainData.fontBoldArial);
		ImageButton btnExit_view_note = (ImageButton) layout_view.findViewById(R.id.btnExit_view_note);
		btnExit_view_note.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (flagEdit) {
					showDialogeLostData(1);
				} else
					dView.dismiss();

			}
		});
		btnNote_View_Edit = (ImageButton) layout_view.findViewById(R.id.btnEdit_view_note);
		// One button does two jobs. When not editing, it swaps the pager for an EditText loaded
		// with the current note and hides Delete. When editing, it saves: the display type is
		// applied and the note is deactivated first, then non-blank content replaces the text, the
		// list is saved and the dialog closes.
		btnNote_View_Edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (flagEdit) {
					// These changes happen before the content check, so they apply in memory even
					// when blank content keeps the dialog in edit mode.
					arrNoteModel.get(currentNumberNote).setDisplayType(btnDisplayType.getTag().toString());
					invalidate();
					arrNoteModel.get(currentNumberNote).setActive(false);
					invalidate();
					btnNote_View_Edit.setBackgroundResource(R.drawable.selector_popup_edit);
					flagEdit = false;
					String new_content = txtNote_View.getText().toString().trim();
					if (!new_content.equals("")) {
						arrNoteModel.get(currentNumberNote).setContent(new_content);
						arrNoteModel.get(currentNumberNote).setTypeNote("TEXT");
						adapNote = new AdapterViewNote(mContext, arrNoteModel);
						viewpagerView.setAdapter(adapNote);
						viewpagerView.invalidate();
						viewpagerView.setVisibility(View.VISIBLE);
						txtNote_View.setVisibility(View.INVISIBLE);

						writeToNoteXML();
						dView.dismiss();
					}
					hideSoftWareInput();
					// Blank content keeps edit mode on, with the check icon, and shows the
					// warning; nothing is written to the file.
					if (new_content.length() == 0) {
						btnNote_View_Edit.setBackgroundResource(R.drawable.selector_check_note);
						flagEdit = true;
						showWarningBlankNote();
					}
				} else {
					btnNote_View_Edit.setBackgroundResource(R.drawable.selector_check_note);
					flagEdit = true;
					txtNote_View.setVisibility(View.VISIBLE);
					btnNote_View_Delete = (ImageButton) layout_view.findViewById(R.id.btnDelete_view_note);
					btnNote_View_Delete.setVisibility(View.GONE);
					invalidate();
					btnDisplayType.setVisibility(View.VISIBLE);
					// The toggle is set from the note's current display type; any value other than
					// "TEXT", null included, shows as ICON.
					if (selectedNote != null) {
						String displayType = arrNoteModel.get(currentNumberNote).getDisplayType();
						if (displayType != null && displayType.equals("TEXT")) {
							btnDisplayType.setImageResource(R.drawable.ico_a);
							btnDisplayType.setTag("TEXT");
						} else {
							btnDisplayType.setImageResource(R.drawable.ico_file_viewcomment_white);
							btnDisplayType.setTag("ICON");
						}
					}
					viewpagerView.setVisibility(View.INVISIBLE);
					txtNote_View.setText(arrNoteModel.get(currentNumberNote).getContent());
					showSoftWareInput();
				}
			}
		});
		// Delete asks for confirmation, then removes the current note, rebuilds the pager, saves
		// the list and closes both dialogs.
		btnNote_View_Delete = (ImageButton) layout_view.findViewById(R.id.btnDelete_view_note);
		btnNote_View_Delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnNote_View_Delete.setBackgroundResource(R.drawable.selector_delete_note);
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout_delete = inflater.inflate(R.layout.note_dialoge_delete_note_all, null);
				d_question_delete = new Dialog(mContext);
				d_question_delete.requestWindowFeature(Window.FEATURE_NO_TITLE);
				Objects.requireNonNull(d_question_delete.getWindow())
						.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				d_question_delete.setCanceledOnTouchOutside(false);
				d_question_delete.setContentView(layout_delete);
				TextView lbQuestion_Delete = (TextView) layout_delete.findViewById(R.id.lbQuestion_Delete);
				lbQuestion_Delete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				lbQuestion_Delete.setTypeface(MainData.fontNormalArial);
				Button btnOK_Question_Delete = (Button) layout_delete.findViewById(R.id.btnOK_Question_Delete);
				btnOK_Question_Delete.setTypeface(MainData.fontBoldArial);
				btnOK_Question_Delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						arrNoteModel.remove(currentNumberNote);
						adapNote = new AdapterViewNote(mContext, arrNoteModel);
						viewpagerView.setAdapter(adapNote);
						viewpagerView.invalidate();
						writeToNoteXML();
						d_question_delete.dismiss();
						dView.dismiss();
						invalidate();
					}
				});
				Button btnCancel_Question_Delete = (Button) layout_delete.findViewById(R.id.btnCancel_Question_Delete);
				btnCancel_Question_Delete.setTypeface(MainData.fontBoldArial);
				btnCancel_Question_Delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						btnNote_View_Delete.setBackgroundResource(R.drawable.selector_delete_note);
						d_question_delete.dismiss();
					}
				});
				d_question_delete.show();
			}
		});
		// Dem so diem tron
		arrCircleControler.clear();
		// Indicator circles are only added when there is more than one note, and the circle for
		// currentNumberNote is highlighted. PageListener moves the highlight as the pager changes
		// page.
		LinearLayout linearControlCircle = (LinearLayout) layout_view.findViewById(R.id.linearCircleControl);
		int size = arrNoteModel.size();
		if (size > 1) {
			for (int i = 0; i < size; i++) {
				ImageView iCircle = new ImageView(mContext);
				iCircle.setImageResource(R.drawable.circle_controler);
				iCircle.setPadding(2, 0, 2, 2);
				linearControlCircle.addView(iCircle);
				arrCircleControler.add(iCircle);
			}
			arrCircleControler.get(currentNumberNote).setImageResource(R.drawable.circle_controler_select);
		}
		// Only this text viewer notifies the listener; the media dialogs do not.
		if (mHandleViewNote != null) {
			mHandleViewNote.onHandleShowDialog();
		}
		dView.show();
	}

	/**
	 * Asks whether to discard unsaved text. OK closes the view dialog when typePopup is 1 and the
	 * add dialog for any other value; Cancel only closes this question, so editing can go on.
	 */
	private void showDialogeLostData(final int typePopup) {
		output = false;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout_exit = inflater.inflate(R.layout.note_dialoge_exit_note_all, null);
		d_question_exit = new Dialog(mContext);
		d_question_exit.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Objects.requireNonNull(d_question_exit.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		d_question_exit.setCanceledOnTouchOutside(false);
		d_question_exit.setContentView(layout_exit);
		TextView lbQuestion_Exit = (TextView) layout_exit.findViewById(R.id.lbQuestion_Exit);
		lbQuestion_Exit.setTypeface(MainData.fontNormalArial);
		Button btnOK_Question_Exit = (Button) layout_exit.findViewById(R.id.btnOK_Question_Exit);
		btnOK_Question_Exit.setTypeface(MainData.fontBoldArial);
		btnOK_Question_Exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (typePopup == 1) {
					dView.dismiss();
					hideSoftWareInput();
				} else {
					dAdd.dismiss();
					hideSoftWareInput();
				}
				d_question_exit.dismiss();
			}
		});
		Button btnCancel_Question_Exit = (Button) layout_exit.findViewById(R.id.btnCancel_Question_Exit);
		btnCancel_Question_Exit.setTypeface(MainData.fontBoldArial);
		btnCancel_Question_Exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				d_question_exit.dismiss();
			}
		});
		d_question_exit.show();

	}

	/**
	 * Switches the layer to a page: the list is cleared, the page's note file is read from
	 * user_data, the layer redraws, and then any pending note chosen elsewhere in MuPDFActivity is
	 * opened. Any exception on this path is caught and printed, which leaves whatever notes were
	 * read so far.
	 */
	@Override
	public void setPageNumber(int pn) {
		try {
			super.setPageNumber(pn);
			arrNoteModel.clear();
			// Each page has its own file, note_page<N>.xml, named from the page number that
			// super.setPageNumber just set.
			filepath = new File(MuPDFActivity.getCurrentPath() + "/user_data/", "note_page" + getPageNumber() + ".xml");
			// A page with no file gets one holding the just-cleared empty list, so the read below
			// always has a file to parse.
			if (!filepath.exists())
				writeToNoteXML();
			if (filepath.exists())
				readFromNoteXML(filepath);
			invalidate();
			// A pending item is matched to a note on this page by type and content, and its index
			// becomes currentNumberNote so that the dialogs act on the right note. With no match,
			// currentNumberNote keeps its previous value.
			if (MuPDFActivity.noteModelMediaItemClick != null && arrNoteModel != null) {
				for (int i = 0; i < arrNoteModel.size(); i++) {
					NoteModel noteModel = arrNoteModel.get(i);
					if (noteModel.getTypeNote().equals(MuPDFActivity.noteModelMediaItemClick.getTypeNote())
							&& noteModel.getContent().equals(MuPDFActivity.noteModelMediaItemClick.getContent())) {
						currentNumberNote = i;
						break;
					}
				}
				// The pending model is cleared after use, so it opens only once, on the first page
				// switch after it was set.
				handleActionClickPage(MuPDFActivity.noteModelMediaItemClick);
				MuPDFActivity.noteModelMediaItemClick = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the active flag and the indicator highlight from the previous page to the new one, and
	 * leaves edit mode. currentNumberNote follows the pager, so edit and delete act on the note
	 * being shown.
	 */
	private class PageListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			arrNoteModel.get(currentNumberNote).setActive(false);
			arrNoteModel.get(position).setActive(true);
			invalidate();
			// Set Select circle Controler Position
			arrCircleControler.get(currentNumberNote).setImageResource(R.drawable.circle_controler);
			currentNumberNote = position;
			arrCircleControler.get(position).setImageResource(R.drawable.circle_controler_select);
			flagEdit = false;
		}
	}

	/**
	 * Returns today's date as day/month/year in the default locale. The fixed string is only
	 * returned if formatting throws.
	 */
	public String getDateFromDevice() {
		String date = "00/00/0000";
		try {
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			date = df.format(c.getTime());
		} catch (Exception e) {

		}

		return date;
	}

	/**
	 * Saves the whole list for the current page to the page's note file through NoteDTOes,
	 * replacing the previous contents. Every add, edit, move and delete calls this.
	 */
	public void writeToNoteXML() {
		if (arrNoteModel == null) {
			return;
		}
		NoteDTOes note = new NoteDTOes();
		note.setArrNote(arrNoteModel);
		note.writeXMLToSdcard(MuPDFActivity.getCurrentPath() + "/user_data/", "note_page" + getPageNumber() + ".xml");
	}

	/**
	 * Replaces arrNoteModel with the parsed list rather than filling the existing one. On a read
	 * failure the current list is left as it was, and the unreadable file is kept aside as .bak so
	 * that the next write does not overwrite the page's stored notes.
	 */
	public void readFromNoteXML(File file) {
		// Persister is the Simple XML serializer and maps the file onto NoteDTOes.
		Serializer serializer = new Persister();
		try {
			NoteDTOes note = serializer.read(NoteDTOes.class, file);
			arrNoteModel = (ArrayList<NoteModel>) note.getArrNote();
		} catch (Exception e) {
			file.renameTo(new File(file.getPath() + ".bak"));
		}
	}

	/**
	 * Shows a modal warning that the note text is blank. Only its OK button closes it, because
	 * touches outside are ignored.
	 */
	public void showWarningBlankNote() {
		dWarningBlank = new Dialog(mContext);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View diaView = inflater.inflate(R.layout.dialog_warning_note_blank, null);
		dWarningBlank.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Objects.requireNonNull(dWarningBlank.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dWarningBlank.setCanceledOnTouchOutside(false);
		dWarningBlank.setContentView(diaView);
		Button btnOK = (Button) dWarningBlank.findViewById(R.id.btnOK_WarningBlank);
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dWarningBlank.dismiss();
			}
		});
		dWarningBlank.show();
	}

	/**
	 * Host callbacks for the text note viewer. onHandleShowDialog runs just before it is shown,
	 * and onHandleDismissDialog runs when it closes by any path.
	 */
	public interface onHandleViewNote {
		void onHandleDismissDialog();

		void onHandleShowDialog();
	}
}
