/*
 * Opens a document with MuPDFCore, either from a file path or from bytes read out of a content
 * URI, and shows it in a MuPDFReaderView that createUI builds and wraps with the top and bottom
 * menu bars from makeButtonsView. Menu taps arrive through onClickItem and the QuickAction
 * callbacks. They switch modes held in MainData (clickable layer, drawing, note kinds) and push
 * those modes to every child PageView. Each page change goes through onMoveToChild, which updates
 * the page label and slider and posts runnables that query DatabaseAdapter for attachment, quiz
 * and clickable data to set icon and menu states. Bookmarks are kept in user_data/bookmark.xml and
 * notes in user_data/note_pageN.xml under the book folder, and other classes read the static path,
 * pen settings and draw history through static getters. Lifecycle hooks save the shown page to
 * preferences, write drawing bitmaps, and restore tool state from the saved Bundle.
 */
package com.artifex.mupdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import com.artifex.DBHelper.ClickableHelper;
import com.artifex.DBHelper.DataSerialUtil;
import com.artifex.DBHelper.DatabaseAdapter;
import com.artifex.attachdata.AdditionData;
import com.artifex.attachdata.MyScreenReceiver;
import com.artifex.component.AbsMenuBar;
import com.artifex.component.DialogSearchPage;
import com.artifex.component.LayoutBuyNow;
import com.artifex.component.MenuBarBottom;
import com.artifex.component.MenuBarTop;
import com.artifex.component.QuickAction;
import com.artifex.model.BookConfigModel;
import com.artifex.model.BookmarkModel;
import com.artifex.model.NoteDTOes;
import com.artifex.model.NoteModel;
import com.artifex.util.AppShare;
import com.artifex.util.CommonDefineE;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvetro.classbook.app.ActivityMain;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.component.DialogSetting;
import com.norvetro.classbook.app.model.DataModelAddition;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.ModelSettingApps;
import com.norvetro.classbook.app.util.SettingUtil;
import com.norvetro.classbook.app.util.SoftwareUpdateManager;
import com.norvetro.classbook.app.util.SystemUtils;
import com.norvetro.classbook.model.ClickModel;
import com.norvetro.classbook.model.DataModel;
import com.example.aidlexample2.MainActivity;
import com.bellavio.tvb.Ivona.TTSGoogleSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Acts as the host for FilePicker through performPickFor, as the item listener for both menu bars,
 * and as the listener for the bottom bar's more-menu. It also implements CommonDefine.
 */
public class MuPDFActivity extends Activity implements FilePicker.FilePickerSupport, AbsMenuBar.OnClickMenuBarItemListener
		, MenuBarBottom.OnClickMoreMenuBottom, CommonDefine {
	/**
	 * Shared by the attachment list and the note list. Rows whose isAddFromLocal does not match
	 * noteType are hidden with GONE rather than removed, so getCount still includes them and each
	 * position stays aligned with listData.
	 */
	private class AdapterAddition extends BaseAdapter {
		/**
		 * Holds the same list object the activity later clears and refills in openDialogAddion, so
		 * notifyDataSetChanged picks up the new contents without a new adapter.
		 */
		List<DataModelAddition> listData;
		LayoutInflater inflater;
		/**
		 * Chooses which rows are visible: true shows only notes read from local XML, false shows
		 * only entries that did not come from local notes.
		 */
		Boolean noteType;

		/**
		 * The inflater is taken from the enclosing activity, so rows use the activity's theme.
		 */
		AdapterAddition(List<DataModelAddition> listData, Boolean noteType) {
			this.listData = listData;
			this.noteType = noteType;
			inflater = getLayoutInflater();
		}

		@SuppressLint({"SetTextI18n", "InflateParams"})
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DataModelAddition item = getItem(position);
			Holder holder;
			if (convertView == null) {
				// Inflated without a parent, so the row layout's own root layout params are not
				// applied; the list assigns default params.
				convertView = inflater.inflate(R.layout.t_row_addition, null);
				holder = new Holder();
				holder.ivType = (ImageView) convertView.findViewById(R.id.ivType);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.tvPage = (TextView) convertView.findViewById(R.id.tvPage);
				convertView.setTag(holder);
			} else
				holder = (Holder) convertView.getTag();
			// A long run of dots is appended so the title runs into a dot leader toward the page
			// number; how much of it appears depends on the row layout's width and clipping.
			holder.tvTitle.setText(getItem(position).data.getTitle()
					+ " ..............................................................................................................................................................................................................");
			// The int is concatenated with an empty string because TextView.setText(int) would
			// treat the number as a string resource ID and fail or show the wrong text.
			holder.tvPage.setText(getItem(position).page + "");
			// A row is shown only when its origin matches the list mode. Example: with noteType
			// true, an entry from the server data (isAddFromLocal false) is collapsed to GONE.
			if (item.isAddFromLocal == noteType) {
				convertView.setVisibility(View.VISIBLE);
				holder.tvTitle.setVisibility(View.VISIBLE);
				holder.tvPage.setVisibility(View.VISIBLE);
				holder.ivType.setVisibility(View.VISIBLE);
				// Icon by data type
				switch (getItem(position).data.getType()) {
					// Types 1 (image) and 6 (video) load the entry's thumbnail path through Glide
					// with disk caching of all variants, and show the type icon while loading or
					// when the path is null. The other known codes get fixed icons, with 2, 3 and
					// 109 sharing the wiki icon. Unknown codes clear the image so a recycled row
					// does not keep an old icon.
					case 1:
						Glide.with(MuPDFActivity.context).load(item.data.getThumbnails()).diskCacheStrategy(DiskCacheStrategy.ALL)
								.placeholder(R.drawable.ico_image).fallback(R.drawable.ico_image).into(holder.ivType);
						break;
					case 6:
						Glide.with(MuPDFActivity.context).load(item.data.getThumbnails()).diskCacheStrategy(DiskCacheStrategy.ALL)
								.placeholder(R.drawable.ico_video).fallback(R.drawable.ico_video).into(holder.ivType);
						break;
					case 5:
						holder.ivType.setImageResource(R.drawable.img_sound);
						break;
					case 108:
						holder.ivType.setImageResource(R.drawable.ico_have_app);
						break;
					case 109:
						holder.ivType.setImageResource(R.drawable.ico_wiki);
						break;
					case 2:
						holder.ivType.setImageResource(R.drawable.ico_wiki);
						break;
					case 3:
						holder.ivType.setImageResource(R.drawable.ico_wiki);
						break;
					case 7:
						holder.ivType.setImageResource(R.drawable.ico_quiz);
						break;
					default:
						holder.ivType.setImageDrawable(null);
						break;
				}
			} else {
				// The row is collapsed instead of skipped, because a BaseAdapter must return a
				// view for every position it counts.
				convertView.setVisibility(View.GONE);
				holder.tvTitle.setVisibility(View.GONE);
				holder.tvPage.setVisibility(View.GONE);
				holder.ivType.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public DataModelAddition getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row IDs are not used; the click listeners in openDialogAddion look items up by
			// position.
			return 0;
		}

		@Override
		public int getCount() {
			return listData.size();
		}

		class Holder {
			ImageView ivType;
			TextView tvTitle;
			TextView tvPage;
		}
	}

	/**
	 * Callback that AdditionData receives so the attachment menu icon can be reset when its popup
	 * closes.
	 */
	public interface onPopupAttachDismiss {
		void onDismiss();
	}

	/**
	 * Callback for the help dialog closing; the activity uses it to reset the more-menu icon.
	 */
	public interface onDialogHelpDismiss {
		void onDismiss();
	}

	/**
	 * Lists the pages that have clickable data. listPageClickable already holds 1-based numbers,
	 * so rows show them unchanged and the click handler passes them straight to goToPageNumber.
	 */
	private class AdapterClickable extends BaseAdapter {
		@Override
		public int getCount() {
			return listPageClickable.size();
		}

		@Override
		public Integer getItem(int position) {
			return listPageClickable.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint({"SetTextI18n", "InflateParams"})
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = (getLayoutInflater().inflate(R.layout.t_row_clickable, null));
				holder = new Holder();
				holder.tvPageClickAble = (TextView) convertView.findViewById(R.id.tvPageClickable);
				convertView.setTag(holder);
			} else
				holder = (Holder) convertView.getTag();
			// String concatenation is used for the same reason as in AdapterAddition: setText(int)
			// would look up a resource ID.
			holder.tvPageClickAble.setText("" + getItem(position));
			return convertView;
		}

		class Holder {
			TextView tvPageClickAble;
		}
	}

	/**
	 * Only HIGHLIGHT changes behaviour here. onChildSetup turns link highlighting on for a page
	 * view only when mLinkState is HIGHLIGHT.
	 */
	private enum LinkState {
		DEFAULT, HIGHLIGHT, INHIBIT
	}

	/**
	 * The ordinal of each constant is used as the child index in mTopBarSwitcher (see
	 * searchModeOn), so reordering the constants changes which top bar shows.
	 */
	enum TopBarMode {
		Main, Search, Annot, Delete, More, Accept
	}

	enum AcceptMode {
		Highlight, Underline, StrikeOut, Ink, CopyText
	}

	/**
	 * Request codes for startActivityForResult. onActivityResult treats a PRINT_REQUEST result as
	 * the media file picked for a note, and FILEPICK_REQUEST as the reply to performPickFor.
	 */
	private final int OUTLINE_REQUEST = 0, PRINT_REQUEST = 1, FILEPICK_REQUEST = 2;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so each pair must stay
	 * identical.
	 */
	public static final String KEY_INDEX_DRAWING = "draw_index";
	private static final String KEY_INDEX_DRAW_HISTORY = "index_draw_history";
	public static final String KEY_INDEX_COLOR_ID = "colorid";
	public static final String KEY_INDEX_ID_DRAW_SIZE = "drawsizeid";
	public static final String KEY_INDEX_SIZE_EASY_ID = "easysizeid";
	public static final String KEY_DRAWING_SIZE = "drawsize";
	public static final String KEY_ARR_HISTORY = "historydrawing";
	public static final String KEY_DIC_MODE = "dicmode";
	public static final String KEY_DIC_PARAMS = "dicparam";
	/**
	 * Raw flag values passed to View.setSystemUiVisibility by showHideFromdialog and
	 * showVisibleFromdialog.
	 */
	public static final int SYSTEM_UI_FLAG_HIDE_STATUS_BAR = 0x80000000;
	public static final int SYSTEM_UI_FLAG_SHOW_STATUS_BAR = 0x40000000;
	/**
	 * Kept only so it survives recreation: it is saved under KEY_DIC_PARAMS and read back in
	 * onCreate.
	 */
	public static ArrayList<Float> arrDicParams;
	/**
	 * Filled once per onCreate by calcUniqueId from the device's Android ID.
	 */
	public static String UniqueId;
	/**
	 * Set in onCreate from the book configuration. Dictionary mode cannot be turned on without it,
	 * and translateWord returns early while it is false.
	 */
	public static boolean DIC_SUPPORT = false;
	/**
	 * One static MediaPlayer shared through getMediaPlayer. processWhenStop pauses it if it is
	 * playing when the activity stops.
	 */
	static private MediaPlayer mMedia = new MediaPlayer();
	/**
	 * Read by other classes through isLockRaiseBitmapChange; onMoveToChild clears it on every page
	 * move.
	 */
	private static boolean lockRaiseBitmapChange = false;
	private static int drawingIndex;
	/**
	 * Focused pen size, highlight size and pen colour that the size menu opens with. They are
	 * static, written to the Bundle on save, restored in onCreate, and set back to these same
	 * starting values in onDestroy.
	 */
	private static int forcusPensizeId = 33;
	private static int forcusEasySizeId = 52;
	private static int forcusColorPen = -12193993;
	/**
	 * Set in onCreate. Adapters, helpers and dialogs use it as their Context, so it points to the
	 * latest instance of this activity.
	 */
	public static Context context;
	/**
	 * Folder of the opened document, set by openFile. Bookmarks, notes, book config and database
	 * lookups are all resolved from it.
	 */
	private static String currentPath = "";
	/**
	 * Set from the isTeacher intent extra. Value 0 enables the clickable cache, the clickable-data
	 * checks and the TTS stop on destroy, while 1 blocks the contents-page jump in
	 * onClickItemTopPage.
	 */
	private static int bookType = 0;
	/**
	 * These three flags tell the drawing layers to restore saved pen values, drawing index or
	 * history. Each is set when the matching Bundle keys are present in onCreate.
	 */
	private static boolean restoreValueDrawDefault = false;
	private static boolean restoredIndexDrawing = false;
	private static boolean restoreHistoryDrawing = false;
	public static NoteModel noteModelMediaItemClick;
	/**
	 * Drawing history bitmaps read back from the Bundle under KEY_ARR_HISTORY. clearTemHistory
	 * drops the reference.
	 */
	private static ArrayList<Bitmap> arrHistory;
	/**
	 * Position within arrHistory, restored together with it from KEY_INDEX_DRAW_HISTORY.
	 */
	private static int drawing_index_history;

	/**
	 * App-wide preferences named after app_name. They hold COME_FROM, bottom_key and
	 * auto_open_addition. The page position is kept separately in this activity's own
	 * getPreferences file.
	 */
	private SharedPreferences _preferences;
	private ModelSettingApps mSettingApp;
	private AppShare mAppShare;
	private MenuBarBottom mMenuBarBottom;
	private MenuBarTop mMenuBarTop;
	private MuPDFCore core;
	private TopBarMode mTopBarMode = TopBarMode.Main;
	private String mFileName;
	private MuPDFReaderView mDocView;
	private boolean isHaveBookmark = true;
	private View mButtonsView;
	/**
	 * Guards showButtons and hideButtons so each slide animation runs only when the visible state
	 * actually changes.
	 */
	private boolean mButtonsVisible;
	private EditText mPasswordView;
	TextView txtMarker;
	private TextView mPageNumberView;
	private RelativeLayout rlBookmark;
	private ImageView imBookMark;
	private ImageView mImgIconHaveImage;
	private ImageView mImgIconHaveSound;
	private ImageView mImgIconHaveVideo;
	private ImageView mImgIconHaveWiki;
	private ImageView mImgIconHaveQuiz;
	private ImageView mImgIconHaveApp;
	private ImageView mGotoPage;
	private ImageView imPrePage;
	private ImageView imNextPage;
	private SeekBar mPageSlider;
	/**
	 * Refreshed from core.countPages() on every page move and handed to the bookmark list adapter.
	 */
	private int totalPage;
	/**
	 * Keys are the data type codes present on the current page, as used by showIconHaveData; the
	 * values are not read. runnableHaveData replaces the whole table on each page change.
	 */
	private Hashtable<Integer, String> dataTypeInPage = new Hashtable<Integer, String>();
	private SearchTask mSearchTask;
	/**
	 * One builder reused for the open-failure, read-error and password alerts; each alert is made
	 * with create() right before it is shown.
	 */
	private AlertDialog.Builder mAlertBuilder;
	/**
	 * Cancelled with interruption in onDestroy if it is set.
	 */
	private AsyncTask<Void, Void, MuPDFAlert> mAlertTask;
	private boolean mTopBarIsSearch;
	private EditText mSearchText;
	private ViewAnimator mTopBarSwitcher;
	private boolean isRotate = false;
	private FilePicker mFilePicker;
	/**
	 * Divides the view width into tap zones for page turns. Example: a 1500-pixel-wide view gives
	 * a left zone below 100 pixels and a right zone above 1400 pixels (1500 * 14 / 15).
	 */
	private final int TAP_PAGE_MARGIN = 15;
	private LinkState mLinkState = LinkState.DEFAULT;
	ListBookmarkAdapter adapt;
	private boolean isHaveData;
	private boolean isHaveQuizData;
	private boolean isHaveClickableData;
	/**
	 * Bookmarked page indexes, 0-based as mCurrentPage is. Loaded by readBookmarkData, then
	 * changed in place and written back by bookMarkPage.
	 */
	ArrayList<Integer> page;
	private Toast tRemind;
	private EditText txtItemForward;
	private LayoutBuyNow layoutBuyNow;
	Toast mToastBegin;
	Toast mToastEnd;
	RelativeLayout mBottomLayout;
	RelativeLayout menuTopbar;
	private boolean isHideSysMenuBar = false;
	private boolean flagBrightness = false;
	/**
	 * Loaded for the current book from DatabaseAdapter in onCreate.
	 */
	private int orientation = 1;
	private String proCode;
	private String pathImage;
	private String fileName;
	String sourceFilename;
	File inputFile;
	int width;
	int height;
	private boolean isDrawNote = false;
	/**
	 * True only until the first onStart, which therefore skips SettingUtil.saveDeviceSetting and
	 * only restores app settings.
	 */
	private boolean isOnCreat = true;
	/**
	 * Created by setAutoHideBottomMenu and set back to null by cancelAutoHideBottomMenuBar, so the
	 * bars auto-hide only until the first menu click.
	 */
	private Handler handlerAutoHideBottomBar;
	private Runnable runnableAutoHideBottomBar;
	private MyScreenReceiver mScreenReceiver;
	/**
	 * 0-based index of the shown page, updated only in onMoveToChild. Data, bookmark and
	 * attachment lookups all use it.
	 */
	private int mCurrentPage = 0;
	private AdditionData mAdditionData;
	private LinearLayout layoutShade;
	/**
	 * Cleared by onMoveToChild; it has no other effect here.
	 */
	protected boolean preventMoveToPage = false;

	/**
	 * The list the addition dialog displays. When the dialog is shown it is cleared and rebuilt
	 * from the server list plus the local notes, then sorted by page.
	 */
	public List<DataModelAddition> listDataAdition = new ArrayList<>();
	/**
	 * Filled once, by the first openDialogAddion call, with the AdditionData entries of every
	 * page.
	 */
	public List<DataModelAddition> listDataAditionFromServer = new ArrayList<>();
	private AdapterAddition adapterAddition;
	/**
	 * 1-based page numbers that have clickable data, collected in the same one-time loop as the
	 * server list.
	 */
	private List<Integer> listPageClickable = new ArrayList<>();
	Dialog dlAddition;
	ListView lvAddition;
	TextView txtHeade;
	ImageView ivExit;
	CheckBox cbAutoOpen;
	/**
	 * Set after the first openDialogAddion call so the page-by-page scan and the dialog setup
	 * happen only once per activity instance.
	 */
	private boolean getListAddition = false;
	ListView lvClickable;
	LinearLayout llClickale;
	/**
	 * Notes of the page last read by readFromNoteXML(File); onActivityResult appends the new note
	 * and writes the list back to that page's file.
	 */
	public ArrayList<NoteModel> arrNoteModel = new ArrayList<>();

	/**
	 * The view whose system UI flags onResume reapplies once, after an attachment image has been
	 * opened from it.
	 */
	private View dialogRootView = null;

	/**
	 * AdditionData reports the view behind a clicked image; it is kept for onResume and gets the
	 * hide-status-bar flag right away.
	 */
	private AdditionData.onGetViewClickImage mViewClickImage = new AdditionData.onGetViewClickImage() {

		@Override
		public void handleGetViewClickImage(View v) {
			dialogRootView = v;
			showHideFromdialog(v);
		}
	};

	/**
	 * Passed to each AdditionData so the attachment icon goes back to its normal label when the
	 * popup closes.
	 */
	private onPopupAttachDismiss mOnPopupAttachDismiss = new onPopupAttachDismiss() {

		@Override
		public void onDismiss() {
			setNoneActiveAttachIco();
		}
	};

	private onDialogHelpDismiss mOnDialogHelpDismiss = new onDialogHelpDismiss() {

		@Override
		public void onDismiss() {
			setNoneActiveMoreIco();
		}
	};

	/**
	 * Handles items picked in the top bar's pop-up menus, chosen by the id of the source menu: 23
	 * pen size, 24 highlight size or clear-all, 27 shape, 29 colour or size. Each change is
	 * applied to every child PageView so pages already laid out stay consistent.
	 */
	private QuickAction.OnActionItemClickListener mOnActionItemClick = new QuickAction.OnActionItemClickListener() {

		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {
			switch (source.getID()) {
				case 23:
					// Applies the chosen size level to every child page's draw layer and leaves
					// each on drawing index 1, then records status 3 as both current and last so
					// loadLastMode can restore the pen later.
					for (int i = 0; i < mDocView.getChildCount(); i++) {
						((PageView) mDocView.getChildAt(i)).getmDrawLayer().setDrawSizeLevel(actionId);
						((PageView) mDocView.getChildAt(i)).getmDrawLayer().setIndexDraw(5);
						((PageView) mDocView.getChildAt(i)).getmDrawLayer().setDrawSizeLevel(actionId);
						((PageView) mDocView.getChildAt(i)).getmDrawLayer().setIndexDraw(1);
						((PageView) mDocView.getChildAt(i)).getmDrawLayer().setDrawSizeLevel(actionId);
						((PageView) mDocView.getChildAt(i)).getmDrawLayer().setIndexDraw(1);
					}
					MainData.setDrawStatus(3);
					MainData.setLastDrawStatus(3);
					break;
				case 24:
					// 56: ask before clearing the whole drawing
					if (actionId == 56) {
						// Builds a focusable confirmation popup. OK clears only the drawing on the
						// page being shown; Cancel just closes it.
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.note_dialoge_delete_all_paint,
								null);
						final PopupWindow pwDeleteAll = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, true);
						// A background drawable is set so that, as a focusable PopupWindow, it can
						// be dismissed by touching outside.
						pwDeleteAll.setBackgroundDrawable(new BitmapDrawable());
						pwDeleteAll.setTouchable(true);
						pwDeleteAll.setFocusable(true);
						TextView lbQuestion = (TextView) layout.findViewById(R.id.lbQuestion_Delete_DelAll);
						lbQuestion.setTypeface(MainData.fontNormalArial);
						Button btnOK = (Button) layout.findViewById(R.id.btnOK_Question_Delete_DelAll);
						btnOK.setTypeface(MainData.fontBoldArial);
						btnOK.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								((PageView) (PageView) mDocView.getDisplayedView()).getmDrawLayer().clearDraw();
								pwDeleteAll.dismiss();
							}
						});
						Button btnCancel = (Button) layout.findViewById(R.id.btnCancel_Question_Delete_DelAll);
						btnCancel.setTypeface(MainData.fontBoldArial);
						btnCancel.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								pwDeleteAll.dismiss();
							}
						});
						pwDeleteAll.showAtLocation(layout, Gravity.CENTER, 0, 0);
					}
					// Runs for every action id, including 56, so choosing clear-all also applies
					// that id as the highlight size. The stored easy-size id is then read back
					// from the shown page's layer, so it matches what the layer accepted.
					for (int i = 0; i < mDocView.getChildCount(); i++) {
						((PageView) mDocView.getChildAt(i)).getmDrawLayer().setEasySizeLevel(actionId);
						forcusEasySizeId = actionId;
						((PageView) mDocView.getChildAt(i)).getmDrawLayer().setIndexDraw(2);
						if (mDocView != null)
							forcusEasySizeId = ((PageView) (PageView) mDocView.getDisplayedView()).getmDrawLayer().getSizeEasyId();
					}
					MainData.setDrawStatus(3);
					break;
				case 27:
					MainData.setDrawStatus(3);
					// The shape menu's inline setting decides whether shapes are filled; it is
					// applied to all pages before the shape itself is chosen.
					boolean isFill = mMenuBarTop.isShapeInline();
					for (int i = 0; i < mDocView.getChildCount(); i++) {
						((PageView) mDocView.getChildAt(i)).getmDrawLayer().setFill(isFill);
					}
					// Maps the picked shape item to a drawing index: 41 becomes 12, 43 becomes 11
					// and 46 becomes 13. Any other id leaves 0, and the pages keep their current
					// index.
					int indexDraw = 0;
					if (actionId == 41)
						indexDraw = 12;
					else if (actionId == 43)
						indexDraw = 11;
					else if (actionId == 46)
						indexDraw = 13;
					if (indexDraw != 0) {
						for (int i = 0; i < mDocView.getChildCount(); i++) {
							((PageView) mDocView.getChildAt(i)).getmDrawLayer().setIndexDraw(indexDraw);
						}
						MainData.setDrawStatus(3);
					}
					break;
				// Each item in this menu carries a type: 60 marks a colour swatch, anything else a
				// size step. The matching focus value is read back from the shown page so the menu
				// reopens on what is active.
				case 29:
					for (int i = 0; i < mDocView.getChildCount(); i++) {
						// 60: color item, otherwise size item
						if (source.getActionItem(pos).getType() == 60) {
							((PageView) mDocView.getChildAt(i)).getmDrawLayer().setDrawColor(actionId);
							if (mDocView != null)
								forcusColorPen = ((PageView) (PageView) mDocView.getDisplayedView()).getmDrawLayer().getColorDrawId();
						} else {
							((PageView) mDocView.getChildAt(i)).getmDrawLayer().setDrawSizeLevel(actionId);
							if (mDocView != null)
								forcusPensizeId = ((PageView) (PageView) mDocView.getDisplayedView()).getmDrawLayer().getSizeDrawId();
						}
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Main-thread handler. Runnables posted to it run in the order posted, which lets
	 * runnableHaveClickData read the flags that runnableHaveData has just set.
	 */
	private Handler handler = new Handler();

	/**
	 * Posted from onMoveToChild for each page change. It reads attachment and quiz presence for
	 * mCurrentPage and sets bottom item 4 (attachments) to label state 2 when there is data, 3
	 * when there is none.
	 */
	private Runnable runnableHaveData = new Runnable() {
		@Override
		public void run() {
			isHaveData = DatabaseAdapter.CheckData(getCurrentPath(), mCurrentPage);
			// Quiz presence is taken from listDataAdition, so it reflects whatever the addition
			// list holds at the moment this runs.
			isHaveQuizData = checkPageHaveQuiz(mCurrentPage);
			dataTypeInPage = DatabaseAdapter.getDataClickableTypeInPage(getCurrentPath(), mCurrentPage);
			// A quiz is added under key 7 so showIconHaveData also shows the quiz badge.
			if (isHaveQuizData)
				dataTypeInPage.put(7, "");
			// check and change status of the attachment button
			if (isHaveData || isHaveQuizData) {
				if (mMenuBarBottom != null) {
					mMenuBarBottom.getMenuItem(4).changeSateLabel(2);
				}
			} else {
				if (mMenuBarBottom != null) {
					mMenuBarBottom.getMenuItem(4).changeSateLabel(3);
				}
			}
		}
	};

	/**
	 * Posted when the draw-note layer is switched on. It makes the draw layer visible and active
	 * on every child that exists when it runs, and does nothing if drawing was switched off in the
	 * meantime.
	 */
	private Runnable runnableInitDrawNote = new Runnable() {
		@Override
		public void run() {
			if (isDrawNote) {
				final int childCount = mDocView.getChildCount();
				if (childCount > 0) {
					for (int i = 0; i < childCount; i++) {
						((PageView) mDocView.getChildAt(i)).setVisibleDrawNoteLayer(View.VISIBLE);
						((PageView) mDocView.getChildAt(i)).refreshIndexLayer();
						((PageView) mDocView.getChildAt(i)).getmDrawLayer().changeStatus(true);
					}
				}
			}
		}
	};

	/**
	 * Sets bottom item 2 (clickable layer): 1 when the page has clickable data and the layer is
	 * on, 2 when there is data but the layer is off, 3 when the page has none. It then updates the
	 * floating data icons using the flags runnableHaveData left.
	 */
	private Runnable runnableHaveClickData = new Runnable() {
		@Override
		public void run() {
			isHaveClickableData = DatabaseAdapter.CheckDataClickAble(getCurrentPath(), mCurrentPage);
			if (isHaveClickableData) {
				if (mMenuBarBottom != null) {
					if (MainData.getClickableStatus() == 1)
						mMenuBarBottom.getMenuItem(2).changeSateLabel(1);
					else
						mMenuBarBottom.getMenuItem(2).changeSateLabel(2);
				}
			} else {
				if (mMenuBarBottom != null) {
					mMenuBarBottom.getMenuItem(2).changeSateLabel(3);
				}
			}

			// show or hide menu item
			if (isHaveData || isHaveQuizData) {
				if (mMenuBarBottom != null) {
					// The floating icons appear only while the bottom bar is hidden (INVISIBLE);
					// showButtons hides them again when the bar slides in.
					if (mBottomLayout.getVisibility() == View.INVISIBLE) showIconHaveData(dataTypeInPage, View.VISIBLE);
				}
			} else {
				showIconHaveData(dataTypeInPage, View.GONE);
			}
		}
	};

	/**
	 * Posted before the more-menu opens so the menu's bookmark entry matches the current page. It
	 * reads bookmark.xml from disk each time.
	 */
	private Runnable runnableHaveBookmark = new Runnable() {
		@Override
		public void run() {
			isHaveBookmark = checkIsHaveBookmark(getCurrentPath(), mCurrentPage);
			// Dereferences mMenuBarBottom and imBookMark directly, so it must run only after
			// makeButtonsView.
			mMenuBarBottom.updateMenu(isHaveBookmark);
			if (isHaveBookmark)
				imBookMark.setVisibility(View.VISIBLE);
			else
				imBookMark.setVisibility(View.GONE);
		}
	};

	/**
	 * Reads inputFile, proCode, pathImage and sourceFilename from the instance. onActivityResult
	 * sets all four before posting this, and the post puts the capture after the rest of that
	 * handler.
	 */
	private Runnable runnablePortraitImage = new Runnable() {
		@Override
		public void run() {
			FunctionHelper.savefileNoteCapture(MuPDFActivity.this.inputFile, MuPDFActivity.this.proCode,
					MuPDFActivity.this.pathImage, MuPDFActivity.this.sourceFilename);
		}
	};

	/**
	 * Other classes read this flag; onMoveToChild resets it to false on every page move.
	 */
	public static boolean isLockRaiseBitmapChange() {
		return lockRaiseBitmapChange;
	}

	/**
	 * Reads bookmark.xml for the given 0-based index and shows or hides the bookmark ribbon. It
	 * runs before a page move so the ribbon matches the page about to appear.
	 */
	private void checkandShowBookmarBottom(int pageNumber) {
		isHaveBookmark = checkIsHaveBookmark(getCurrentPath(), pageNumber);
		if (isHaveBookmark)
			imBookMark.setVisibility(View.VISIBLE);
		else
			imBookMark.setVisibility(View.GONE);
	}

	/**
	 * Drops the saved history reference; any later restore then has nothing to read.
	 */
	public static void clearTemHistory() {
		if (arrHistory != null) {
			arrHistory = null;
		}
	}

	public static ArrayList<Bitmap> getArrHistory() {
		return arrHistory;
	}

	public static int getForcusColorPen() {
		return forcusColorPen;
	}

	public static int getForcusEasySizeId() {
		return forcusEasySizeId;
	}

	public static int getForcusPensizeId() {
		return forcusPensizeId;
	}

	public static boolean isRestoreValueDrawDefault() {
		return restoreValueDrawDefault;
	}

	public static boolean isRestoredIndexDrawing() {
		return restoredIndexDrawing;
	}

	/**
	 * Hides all six badges, then sets each type present on the page to value. With value GONE
	 * nothing ends up visible, so this call also serves as "hide all".
	 */
	private void showIconHaveData(Hashtable<Integer, String> hashtable, int value) {
		List<Integer> listType = Collections.list(hashtable.keys());
		// Sorting fixes the bringToFront order. Example: types {6, 1} are handled as 1 then 6, so
		// the video badge is raised last and ends on top.
		Collections.sort(listType);
		mImgIconHaveQuiz.setVisibility(View.GONE);
		mImgIconHaveWiki.setVisibility(View.GONE);
		mImgIconHaveSound.setVisibility(View.GONE);
		mImgIconHaveVideo.setVisibility(View.GONE);
		mImgIconHaveImage.setVisibility(View.GONE);
		mImgIconHaveApp.setVisibility(View.GONE);

		for (int type : listType) {
			switch (type) {
				case 1:
					mImgIconHaveImage.setVisibility(value);
					mImgIconHaveImage.bringToFront();
					break;
				case 5:
					mImgIconHaveSound.setVisibility(value);
					mImgIconHaveSound.bringToFront();
					break;
				case 6:
					mImgIconHaveVideo.setVisibility(value);
					mImgIconHaveVideo.bringToFront();
					break;
				case 108:
					mImgIconHaveApp.setVisibility(value);
					mImgIconHaveApp.bringToFront();
					break;
				case 2:
				case 109:
					mImgIconHaveWiki.setVisibility(value);
					mImgIconHaveWiki.bringToFront();
					break;
				// The quiz badge gets its visibility but is not brought to front, unlike the
				// others.
				case 7:
					mImgIconHaveQuiz.setVisibility(value);
					break;
			}
		}
	}

	/**
	 * Returns 0 while no core is open, so the last-page checks that compare with getPageCount() -
	 * 1 compare with -1.
	 */
	private int getPageCount() {
		int count = 0;
		if (core != null)
			count = core.countPages();
		return count;
	}

	/**
	 * Does nothing unless isHideSysMenuBar is set and the shade layout was found.
	 */
	public void setVisibleShade() {
		if (isHideSysMenuBar)
			if (layoutShade != null)
				layoutShade.setVisibility(View.VISIBLE);
	}

	public void setHiddenShade() {
		if (isHideSysMenuBar)
			if (layoutShade != null)
				layoutShade.setVisibility(View.GONE);
	}

	/**
	 * Shows the bookmark list dialog, or a toast when there are no bookmarks. The dialog is 4/6 of
	 * the screen wide. With more than 7 entries its height is fixed at half the screen, otherwise
	 * it wraps its content. Example: a 1200x1920 display gives width6 200, so the dialog is 800
	 * wide and, with 8 bookmarks, 960 high.
	 */
	@Override
	public void onClickItemListBookMark(QuickAction source, int pos, int actionId) {
		if (page.size() == 0) {
			Toast.makeText(this, CommonDefineE.UN_LIST_BOOKMARK, Toast.LENGTH_LONG).show();
		} else {
			// get screen dimensions using defaultdisplay
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// Display.getWidth and getHeight report the current orientation's size, so the dialog
			// size follows rotation.
			Display display = wm.getDefaultDisplay();
			final int width = display.getWidth();
			final int height = display.getHeight();
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCanceledOnTouchOutside(true);
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.dialog_listbookmark_layout, null);
			dialog.setContentView(v);
			ListView lv = (ListView) v.findViewById(R.id.lvListBookMark);
			v.measure(0, 0);
			adapt = new ListBookmarkAdapter(this, page);
			adapt = new ListBookmarkAdapter(this, page);
			adapt.setTotalPage(totalPage);
			// Sorts the bookmark list in place so rows appear in page order.
			Collections.sort(page, new Comparator<Integer>() {
				@Override
				public int compare(Integer o1, Integer o2) {
					return o1.compareTo(o2);
				}
			});
			lv.setAdapter(adapt);
			final CheckBox cbFake = (CheckBox) v.findViewById(R.id.cbFake);
			final CheckBox cb = (CheckBox) v.findViewById(R.id.cbSelectAll);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Unchecking select-all empties the selection first, then clears the check
					// state on every row.
					if (!isChecked)
						adapt.getSelectedItems().clear();
					adapt.setSelectAll(isChecked);
				}
			});
			TextView tv = (TextView) v.findViewById(R.id.tvEdit);
			final TextView tvF = tv;
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (adapt.isSelect()) {
						// The loop runs from the end of the selection. bookMarkPage toggles a page
						// that is bookmarked, so each selected page is removed from the bookmark
						// file.
						for (int i = adapt.getSelectedItems().size() - 1; i >= 0; i--) {
							Integer page = (Integer) adapt.getSelectedItems().get(i);
							bookMarkPage(page);
							// page is an Integer here, so List.remove(Object) is chosen and the
							// entry with that value is removed, not the one at that index.
							adapt.getSelectedItems().remove(page);
						}
						// Closes the dialog when the selection still covers every row; otherwise
						// the list redraws without the deleted pages.
						if (adapt.getSelectedItems().size() >= adapt.getCount()) {
							dialog.dismiss();
						} else
							adapt.notifyDataSetChanged();
					} else {
						// The first tap on Edit only switches to selection mode: row checkboxes
						// appear and the label changes to Delete.
						adapt.setSelect(true);
						cbFake.setVisibility(View.INVISIBLE);
						cb.setVisibility(View.VISIBLE);
						tvF.setText(getText(R.string.delete_under_line));
					}
				}
			});
			TextView tvCancel = (TextView) v.findViewById(R.id.tvCancel);
			tvCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel leaves selection mode when it is active; otherwise it closes the
					// dialog.
					if (adapt.isSelect()) {
						adapt.setSelect(false);
						tvF.setText(getText(R.string.edit_under_line));
						cbFake.setVisibility(View.GONE);
						cb.setVisibility(View.GONE);
					} else {
						dialog.dismiss();
					}
				}
			});

			int width6 = width / 6;
			if (page.size() > 7) {
				int height6 = (height / 6) * 3;
				dialog.getWindow().setLayout(width6 * 4, height6);
			} else {
				dialog.getWindow().setLayout(width6 * 4, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapt, View v, int arg2, long arg3) {
					dialog.dismiss();
					// Bookmarks are 0-based indexes and goToPageNumber takes 1-based numbers,
					// hence the + 1.
					goToPageNumber(page.get(arg2) + 1);
				}
			});
			// Label state 2 on item 5 is the more-menu's normal state, set again when the dialog
			// opens and when it closes.
			mMenuBarBottom.getMenuItem(5).changeSateLabel(2);
			dialog.show();
			setVisibleShade();
			// Closing the dialog by any route resets the more icon and hides the shade.
			dialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mMenuBarBottom.getMenuItem(5).changeSateLabel(2);
					setHiddenShade();
				}
			});
		}
	}

	/**
	 * Shows the go-to-page dialog. The Enter key and the Go button run the same steps: an empty
	 * field shows the reminder toast, a parsable number within 1..page count changes the page, and
	 * a number outside that range shows the no-page toast.
	 */
	@Override
	public void onClickItemForward(QuickAction source, int pos, int actionId) {
		// The reminder toast is created once per dialog so repeated empty submissions reuse and
		// restart the same toast.
		tRemind = Toast.makeText(getApplicationContext(), CommonDefineE.REMIND, Toast.LENGTH_LONG);
		final Dialog mDialogGotoPage = new Dialog(this);
		mDialogGotoPage.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialogGotoPage.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDialogGotoPage.setContentView(R.layout.dialog_item_forward);

		// The field is a dialog view, so it must be looked up through the dialog after
		// setContentView.
		txtItemForward = (EditText) mDialogGotoPage.findViewById(R.id.lblItemForward);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The field is not attached to a window yet, so this call runs with a null window token.
		imm.hideSoftInputFromWindow(txtItemForward.getWindowToken(), 0);
		Button btnGo = (Button) mDialogGotoPage.findViewById(R.id.btnItemGo);
		txtItemForward.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				txtItemForward.setHint("");
			}
		});

		txtItemForward.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
					if (txtItemForward.getText().length() == 0) {
						// 0 is View.VISIBLE. A toast already on screen is cancelled and shown
						// again so its duration restarts; one not on screen is simply shown.
						if (tRemind.getView().getWindowVisibility() != 0)
							tRemind.show();
						else {
							tRemind.cancel();
							tRemind.show();
						}
					}
					// Integer.valueOf throws NumberFormatException for empty or non-numeric text;
					// the catch drops it and the dialog stays open. goToPageNumber itself ignores
					// numbers outside the page range.
					try {
						setHiddenShade();
						int i = Integer.valueOf(txtItemForward.getText().toString());
						mDialogGotoPage.dismiss();
						goToPageNumber(i);
						getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					} catch (Exception e) {
					}
					// Checks the range against the core's page count; values below 1 or above the
					// count close the dialog and show the no-page toast.
					try {
						int maxCount = getPageCount();
						int numberpage = Integer.valueOf(txtItemForward.getText().toString());
						if (numberpage > maxCount || numberpage < 1) {
							mDialogGotoPage.dismiss();
							Toast.makeText(getApplicationContext(), CommonDefineE.NO_PAGE, Toast.LENGTH_LONG).show();
						} else {
							mDialogGotoPage.dismiss();
							goToPageNumber(numberpage);
						}
					} catch (Exception e) {
					}
					return true;
				}
				return false;
			}
		});

		// Hides the shade and requests a hidden soft keyboard for the activity window when the
		// dialog closes.
		mDialogGotoPage.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				setHiddenShade();
				InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputManager.isAcceptingText()) {
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				} else
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		});

		// Same validation and navigation as the Enter key handler above, with the parse error
		// printed instead of dropped.
		btnGo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (txtItemForward.getText().length() == 0) {
					if (tRemind.getView().getWindowVisibility() != 0)
						tRemind.show();
					else {
						tRemind.cancel();
						tRemind.show();
					}
				}
				try {
					setHiddenShade();
					int i = Integer.valueOf(txtItemForward.getText().toString());
					mDialogGotoPage.dismiss();
					goToPageNumber(i);
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					int maxCount = getPageCount();
					int numberpage = Integer.valueOf(txtItemForward.getText().toString());
					if (numberpage > maxCount || numberpage < 1) {
						mDialogGotoPage.dismiss();
						Toast.makeText(getApplicationContext(), CommonDefineE.NO_PAGE, Toast.LENGTH_LONG).show();
					} else {
						mDialogGotoPage.dismiss();
						goToPageNumber(numberpage);
					}
				} catch (Exception e) {
				}
			}
		});
		// The shade appears behind the dialog; the dismiss listener removes it.
		setVisibleShade();
		mDialogGotoPage.show();

	}

	@Override
	public void onClickItemSetting(QuickAction source, int pos, int actionId) {
		// Uses the static context, which is this activity once onCreate has run.
		new DialogSetting(context).show();
	}

	@Override
	public void onClickItemHelp(QuickAction source, int pos, int actionId) {
		// Only returns item 5 to its normal label.
		mMenuBarBottom.getMenuItem(5).changeSateLabel(2);
	}

	@Override
	public void onClickItemBrightNess(QuickAction source, int pos, int actionId) {

	}

	private void setNoneActiveAttachIco() {
		if (mMenuBarBottom != null)
			mMenuBarBottom.getMenuItem(4).changeSateLabel(2);
	}

	/**
	 * Takes a 1-based page number. It refreshes the bookmark ribbon for index i - 1, then moves
	 * the reader only when 1 <= i <= page count. Example: i = 1 shows index 0, while i = 0 or i =
	 * count + 1 leaves the page unchanged. Exceptions, such as a null core, are dropped.
	 */
	public void goToPageNumber(int i) {
		int index = i - 1;
		checkandShowBookmarBottom(index);
		try {
			if (mDocView != null && i >= 1 && i <= core.countPages()) mDocView.setDisplayedViewIndex(index);
		} catch (Exception e) {
		}
	}

	/**
	 * Central dispatcher for top- and bottom-bar items, chosen by actionId; state is the item's
	 * toggle state (1 on, 2 off). The auto-hide timer is cancelled first, so after any menu use
	 * the bars stay until the user hides them.
	 */
	@Override
	public void onClickItem(View source, int state, int actionId) {
		// The child count is read once and used by the loops of the clickable and draw-note
		// branches.
		final int childCount = mDocView.getChildCount();
		cancelAutoHideBottomMenuBar();
		switch (actionId) {
			case 21:
				mMenuBarTop.showMenuSize(source, forcusColorPen, forcusPensizeId, forcusEasySizeId);
				break;
			case 110:
				new DialogSetting(context).show();
				break;
			case 200:
				new DialogSearchPage(context).show();
				break;
			case 210:
				openDialogAddion(true, false);
				break;
			// Back: stops the shown page's media, resets drawing tools and finishes through
			// prepareDestroy. If COME_FROM is 1 it also starts MainActivity, and on the first
			// return to the shelf it broadcasts a go_store action first.
			case 1: {// back
				((PageView) mDocView.getDisplayedView()).getmClickable().stopMedia();
				// Tool state is reset before finishing, so the next book opens with no tool
				// active.
				resetDrawToolState();
				prepareDestroy();
				SharedPreferences mPrefs = this._preferences;
				// COME_FROM is read from the app-wide preferences, not from the intent.
				if (mPrefs.getInt("COME_FROM", 0) == 1) {
					// A first-go-shelf value of 0 is written back as 0 and triggers the store
					// broadcast; any other value is replaced with 6.
					if (FunctionHelper.GetFirstGoShelf(context) == 0) {
						FunctionHelper.UpdateFirstGoShelf(context, 0);
						_preferences.edit().putString("bottom_key", "store").apply();
						Intent intent = new Intent();
						intent.setAction("com.norvetro.classbook.app");
						intent.putExtra("action", "go_store");
						intent.putExtra("GO_PAGE_STORE", 0);
						sendBroadcast(intent);
					} else
						FunctionHelper.UpdateFirstGoShelf(context, 6);
					Intent intent = new Intent(context, MainActivity.class);
					startActivity(intent);
				}
				break;
			}
			// Clickable layer toggle. Speech stops first either way. State 1 shows the layer on
			// every child and enables TTS; state 2 hides it and stops speech again after the
			// layers change.
			case 2:// clickable layer on / off
				stopSpeaking();
				// The status is stored in MainData before the children change, so page views built
				// later read the same status.
				MainData.setClickableStatus(state);
				switch (state) {
					case 1:
						MainData.onOffTts(true);
						for (int i = 0; i < childCount; i++) {
							((PageView) mDocView.getChildAt(i)).setVisibleClickableLayer(View.VISIBLE);
							((PageView) mDocView.getChildAt(i)).refreshIndexLayer();
						}
						mDocView.requestLayout();
						break;
					case 2:
						MainData.onOffTts(false);
						for (int i = 0; i < childCount; i++) {
							((PageView) mDocView.getChildAt(i)).setVisibleClickableLayer(View.INVISIBLE);
							((PageView) mDocView.getChildAt(i)).refreshIndexLayer();
						}
						stopSpeaking();
						mDocView.requestLayout();
						break;
				}
				break;
			// Draw-note toggle. State 1 shows the top bar, activates the draw layer through a
			// posted runnable and restores the last tool. State 2 saves the current drawing, hides
			// the draw layer on every child and brings the slider and go-to button back.
			case 3:// draw note layer on / off
				switch (state) {
					case 1:
						isDrawNote = true;
						MainData.onOffDraw(true);
						MainData.setDrawStatus(state);
						// Posted instead of run, so the children are updated after this click has
						// finished being handled.
						handler.post(runnableInitDrawNote);
						MainData.getLastTopMenuForcus();
						mMenuBarTop.setVisibility(View.VISIBLE);
						// Re-selects the tool that was active when drawing was last turned off,
						// based on MainData's last focus and status.
						loadLastMode();
						break;
					case 2:
						isDrawNote = false;
						// The bitmap is saved before the layers are hidden, so strokes made on the
						// shown page are written out. It is saved again after the status change
						// below.
						if (mDocView != null) mDocView.saveBitmap();

						MainData.onOffDraw(false);
						for (int i = 0; i < childCount; i++) {
							((PageView) mDocView.getChildAt(i)).setVisibleDrawNoteLayer(View.INVISIBLE);
							((PageView) mDocView.getChildAt(i)).refreshIndexLayer();
						}
						mPageSlider.setVisibility(View.VISIBLE);
						mGotoPage.setVisibility(View.VISIBLE);
						mMenuBarTop.setVisibility(View.INVISIBLE);
						MainData.setDrawStatus(1);
						if (mDocView != null) mDocView.saveBitmap();

						break;
				}
				break;

			case 4: {// attachments
				// Opens the attachment popup for the current page. The anonymous subclass replaces
				// showSysMenuBar with an empty body.
				AdditionData a = new AdditionData(this, getCurrentPath(), mCurrentPage, mOnPopupAttachDismiss) {
					@Override
					protected void showSysMenuBar() {
					}
				};
				mAdditionData = a;
				// Registering the popup with the screen receiver lets screen on/off events reach
				// it, for example to pause its media.
				if (mScreenReceiver != null) mScreenReceiver.add(a);
				// Lets an image opened from the popup report its view, which onResume uses to
				// reapply the hidden status bar.
				a.setViewClickImage(mViewClickImage);
				a.show();
				setVisibleShade();
				// The shade is set both right away and in onShow, then removed on dismiss only if
				// it is still visible.
				a.getmDialog().setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						setVisibleShade();
					}
				});
				a.getmDialog().setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						try {
							if (layoutShade.getVisibility() == View.VISIBLE)
								setHiddenShade();
						} catch (Exception e) {
						}
					}
				});
				break;
			}
			case 5:// more menu
				// The more-menu is created on first use, then its dictionary entry and bookmark
				// entry are refreshed before it opens.
				if (mMenuBarBottom.moreMenu == null)
					mMenuBarBottom.initActionItem(5);
				mMenuBarBottom.updateDicMode(MainData.dic_mode);
				// Posted, so the bookmark entry updates after the menu has been asked to show.
				handler.post(runnableHaveBookmark);
				mMenuBarBottom.moreMenu.showMoreMenu(source);
				break;
			case 6:// previous page
				// The shown page's drawing is saved before the move, because moving replaces the
				// displayed view.
				if (mDocView != null) mDocView.saveBitmap();
				// On the first page the toast explains why nothing happens; moveToPrevious is
				// still called.
				if (mCurrentPage == 0) {
					if (mToastBegin.getView().getWindowVisibility() != 0)
						mToastBegin.show();
					else {
						mToastBegin.cancel();
						mToastBegin.show();
					}
				}
				mDocView.moveToPrevious();
				break;
			case 7:// next page
				if (mDocView != null) mDocView.saveBitmap();
				// The last-page check compares the 0-based index with count - 1; the toast shows
				// on the last page and moveToNext is still called.
				if (mCurrentPage == getPageCount() - 1) {
					if (mToastEnd.getView().getWindowVisibility() != 0)
						mToastEnd.show();
					else {
						mToastEnd.cancel();
						mToastEnd.show();
					}
				}
				mDocView.moveToNext();
				break;
			case 23:// pen
				// Pen: state 1 opens the size and colour menu, records focus 2 and drawing status
				// 3 as both current and last, and sets drawing index 1 on every page. State 2 sets
				// status 1, turning drawing input off.
				switch (mMenuBarTop.getMenuItem(23).getState()) {
					case 1:
						mMenuBarTop.showMenuSize(source, forcusColorPen, forcusPensizeId, forcusEasySizeId);
						MainData.setLastMenuTopForcus(2);
						MainData.setDrawStatus(3);
						MainData.setLastDrawStatus(3);
						for (int i = 0; i < mDocView.getChildCount(); i++) {
							((PageView) mDocView.getChildAt(i)).getmDrawLayer().setIndexDraw(1);
						}
						break;
					case 2:
						MainData.setDrawStatus(1);
						MainData.setLastDrawStatus(1);
						break;
				}
				break;
			case 24:// highlight
				// Highlight follows the pen pattern with focus 3 and drawing index 2. The last
				// status is not updated here, so loadLastMode does not bring highlight back.
				switch (mMenuBarTop.getMenuItem(24).getState()) {
					case 1:
						mMenuBarTop.showMenuSize(source, forcusColorPen, forcusPensizeId, forcusEasySizeId);
						MainData.setLastMenuTopForcus(3);
						MainData.setDrawStatus(3);
						for (int i = 0; i < mDocView.getChildCount(); i++) {
							((PageView) mDocView.getChildAt(i)).getmDrawLayer().setIndexDraw(2);
						}
						break;
					case 2:
						MainData.setDrawStatus(1);
						break;
				}
				break;
			// Undo and redo act on the shown page's layer only; invalidate redraws it right away.
			case 25:// undo
				((PageView) mDocView.getDisplayedView()).getmDrawLayer().undo();
				((PageView) mDocView.getDisplayedView()).getmDrawLayer().invalidate();
				break;
			case 26:// redo
				((PageView) mDocView.getDisplayedView()).getmDrawLayer().redo();
				((PageView) mDocView.getDisplayedView()).getmDrawLayer().invalidate();
				break;
			case 27:// shape menu
				// The shape menu is created on first use and its selection is cleared each time it
				// opens.
				if (mMenuBarTop.menuShap == null) {
					mMenuBarTop.initMenuShap(27);
				}
				mMenuBarTop.menuShap.reSetViewActived();
				mMenuBarTop.menuShap.show(source);
				// Input stays off (status 1) until a shape is picked in mOnActionItemClick, which
				// sets status 3.
				MainData.setDrawStatus(1);
				break;
			case 28:// note
				switch (mMenuBarTop.getMenuItem(28).getState()) {
					case 1:
						// Note mode 5, status 4. refreshIndexActiveLayer reorders the layers of
						// every child so the note layer takes input.
						FunctionHelper.UpdateModeNote(context, 5);
						MainData.setLastMenuTopForcus(5);
						MainData.setDrawStatus(4);
						MainData.setLastDrawStatus(4);
						refreshIndexActiveLayer();
						break;
					case 2:
						MainData.setLastMenuTopForcus(6);
						MainData.setDrawStatus(1);
						MainData.setLastDrawStatus(1);
						refreshIndexActiveLayer();
						break;
				}
				break;
			case 29: {// size / color menu for the last touched tool
				mMenuBarTop.showMenuSize(source, forcusColorPen, forcusPensizeId, forcusEasySizeId);
				// LAST_MENU_TOUCH is static on MenuBarTop and holds the last tool item touched, so
				// the size menu here reapplies pen (23) or highlight (24) settings.
				int lastTouch = MenuBarTop.LAST_MENU_TOUCH;
				if (lastTouch == 23) {
					switch (mMenuBarTop.getMenuItem(23).getState()) {
						case 1:
							MainData.setLastMenuTopForcus(2);
							MainData.setDrawStatus(3);
							MainData.setLastDrawStatus(3);
							for (int i = 0; i < mDocView.getChildCount(); i++) {
								((PageView) mDocView.getChildAt(i)).getmDrawLayer().setIndexDraw(1);
							}
							break;
						case 2:
							MainData.setDrawStatus(1);
							MainData.setLastDrawStatus(1);
							break;
					}
				} else if (lastTouch == 24 && mMenuBarTop.getMenuItem(24).getState() == 1) {
					// Same effect as tapping highlight while it is on: focus 3, status 3, drawing
					// index 2 on all pages.
					MainData.setLastMenuTopForcus(3);
					MainData.setDrawStatus(3);
					for (int i = 0; i < mDocView.getChildCount(); i++) {
						((PageView) mDocView.getChildAt(i)).getmDrawLayer().setIndexDraw(2);
					}
				}
				break;
			}
			// Items 280, 281 and 282 use the same mode, focus and last-status codes that
			// onActivityResult sets after adding an image, video or audio note: 13/1055/1044,
			// 11/1056/1045 and 12/1057/1046.
			case 280: {
				int itemState = mMenuBarTop.getMenuItem(280).getState();
				// The chosen item id is stored before the state branch, so it is recorded for both
				// on and off.
				FunctionHelper.UpdateStatusDraw(context, 280);
				switch (itemState) {
					case 1:
						// State 1 enters that note mode with status 4. State 2 goes back to focus
						// 6 and status 1 for both current and last, so loadLastMode will not
						// restore it.
						FunctionHelper.UpdateModeNote(context, 13);
						MainData.setDrawStatus(4);
						MainData.setLastMenuTopForcus(1055);
						MainData.setLastDrawStatus(1044);
						refreshIndexActiveLayer();
						break;
					case 2:
						MainData.setLastMenuTopForcus(6);
						MainData.setDrawStatus(1);
						MainData.setLastDrawStatus(1);
						refreshIndexActiveLayer();
						break;
				}
				break;
			}
			case 281: {
				// Image/video/audio note items differ only in their codes; see item 280.
				int itemState = mMenuBarTop.getMenuItem(281).getState();
				FunctionHelper.UpdateStatusDraw(context, 281);
				switch (itemState) {
					case 1:
						FunctionHelper.UpdateModeNote(context, 11);
						MainData.setDrawStatus(4);
						MainData.setLastMenuTopForcus(1056);
						MainData.setLastDrawStatus(1045);
						refreshIndexActiveLayer();
						break;
					case 2:
						MainData.setLastMenuTopForcus(6);
						MainData.setDrawStatus(1);
						MainData.setLastDrawStatus(1);
						refreshIndexActiveLayer();
						break;
				}
				break;
			}
			case 282: {
				// Same pattern as 280 with the audio-note codes.
				int itemState = mMenuBarTop.getMenuItem(282).getState();
				FunctionHelper.UpdateStatusDraw(context, 282);
				switch (itemState) {
					case 1:
						FunctionHelper.UpdateModeNote(context, 12);
						MainData.setDrawStatus(4);
						MainData.setLastMenuTopForcus(1057);
						MainData.setLastDrawStatus(1046);
						refreshIndexActiveLayer();
						break;
					case 2:
						MainData.setLastMenuTopForcus(6);
						MainData.setDrawStatus(1);
						MainData.setLastDrawStatus(1);
						refreshIndexActiveLayer();
						break;
				}
				break;
			}
			default:

				break;
		}
	}

	@Override
	public void onClickItemBookMark(QuickAction source, int pos, int actionId) {
		bookMarkPage(mCurrentPage);
	}

	/**
	 * Toggles dictionary mode and saves it through AppShare. Turning it on needs a loaded core,
	 * DIC_SUPPORT, and an installed app that handles the dictionary search intent. Without such an
	 * app the user is asked to download one, and the mode stays off.
	 */
	@Override
	public void onClickItemDic(QuickAction source, int pos, int actionId) {
		// Returns before any toast or state change when no document is open.
		if (core == null) return;
		// Turning off needs no checks; the new value is saved at once.
		if (MainData.dic_mode) { // turn off
			MainData.dic_mode = false;
			mAppShare.saveDicMode(MainData.dic_mode);
		} else {
			// The toast tells the user this book has no dictionary data; the mode stays off.
			if (!DIC_SUPPORT) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_have_not_dic), Toast.LENGTH_LONG).show();
				return;
			}
			// isCallable checks whether some activity can handle the intent that callDic sends.
			if (!SystemUtils.isCallable(new Intent("colordict.intent.action.SEARCH"), context)) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
				String message = context.getResources().getString(
						R.string.confirm_install_app);
				alertBuilder.setTitle(context.getResources().getString(R.string.notify));
				alertBuilder.setCancelable(false);
				// The negative button starts the download when a network is connected and shows
				// any exception text in a dialog; the positive button only closes the prompt.
				alertBuilder.setMessage(message).setCancelable(false)
						.setNegativeButton(context.getResources().getString(R.string.co),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										SoftwareUpdateManager manager = new SoftwareUpdateManager(
												context);
										try {
											if (FunctionHelper.isNetworkConnected(context))
												manager.downloadAndExtractMsPdict();
										} catch (Exception e) {
											e.printStackTrace();
											String msg = (getResources().getString(
													R.string.error_unknown)
													+ " ")
													+ e.getMessage();
											showDialog(msg);
										}
									}
								})
						.setPositiveButton(context.getResources().getString(R.string.khong),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										dialog.dismiss();
									}
								});

				AlertDialog alert = alertBuilder.create();
				alert.show();
				return;
			}
			// The reader view needs the core for text lookup in translateWord.
			if (mDocView.getmCore() == null) mDocView.setmCore(core);
			MainData.dic_mode = true;
			mAppShare.saveDicMode(MainData.dic_mode);
		}
	}

	@Override
	public void onClickItemTopPage(QuickAction source, int pos, int actionId) {
		// Books opened with isTeacher = 1 get a toast instead. The literal 1 as duration equals
		// Toast.LENGTH_LONG.
		if (bookType == 1) {
			Toast.makeText(getBaseContext(), getResources()
					.getString(R.string.title_alert_function_for_teacher), 1).show();
		} else {
			try {
				// The content page index from the book config is passed as a 1-based page number.
				// A missing or non-numeric value falls into the catch and shows the no-contents
				// toast.
				int pageIndex = Integer.valueOf(BookConfigModel.getBookConfig(getCurrentPath()).getContentPageIndex());
				goToPageNumber(pageIndex);
			} catch (Exception e) {
				Toast.makeText(getBaseContext(), getResources().getString(R.string.alert_menu_doc), Toast.LENGTH_LONG).show();
			}
		}
	}

	public static int getDrawingIndex() {
		return drawingIndex;
	}

	public static void setDrawingIndex(int drawingIndex) {
		MuPDFActivity.drawingIndex = drawingIndex;
	}

	public ReaderView getReaderView() {
		return mDocView;
	}

	public MenuBarTop getMenuBarTop() {
		return mMenuBarTop;
	}

	public static String getCurrentPath() {
		return currentPath;
	}

	public void setCurrentPath(String currentPath) {
		MuPDFActivity.currentPath = currentPath;
	}

	private void setNoneActiveMoreIco() {
		if (mMenuBarBottom != null) mMenuBarBottom.getMenuItem(5).changeSateLabel(2);
	}

	/**
	 * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex characters, or an
	 * empty string if MD5 is unavailable. The argument name md5 is the input text, not a hash.
	 */
	public static String getMD5OfString(String md5) {
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII input hashes according to
			// that charset.
			md.update(md5.getBytes());
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xFF makes a negative byte positive. Example: byte -1 becomes "ff",
				// not "ffffffff".
				StringBuilder hex = new StringBuilder(Integer.toHexString(b & 0xFF));
				// Pads to two digits. Example: 0x0a would give "a" from toHexString and becomes
				// "0a".
				while (hex.length() < 2)
					hex.insert(0, "0");
				sb.append(hex);
			}
			result = sb.toString();

			System.out.println("md5str " + result);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds a 16-character ID from the Android ID: "CA" plus the last 10 hex digits of MD5(id +
	 * "##"), plus the last 4 hex digits of the MD5 of that 12-character string. The same device
	 * always yields the same ID.
	 */
	@SuppressLint("HardwareIds")
	private String calcUniqueId() {
		// android id
		String androidId = Settings.Secure.getString(
				getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			String serialnumber = (String) get.invoke(c, "ro.serialno");
			String serialnumber2 = (String) get.invoke(c, "ro.boot.serialno");
		} catch (Exception ignored) {
			System.out.println("Some error occured : " + ignored.getMessage());
		}
		// The "##" suffix is part of the hashed input, so changing it changes every ID.
		androidId = getMD5OfString(androidId + "##");
		// The last 10 of the 32 hex characters are kept, giving e.g. "CA" followed by 10 hex
		// digits, 12 characters in all.
		androidId = "CA" + androidId.substring(androidId.length() - 10);
		String hash = getMD5OfString(androidId);
		// The 4-character tail acts as a check value over the first 12 characters.
		androidId += hash.substring(hash.length() - 4);
		return androidId;
	}

	/**
	 * Returns the last path segment of currentPath. Example: "/books/BOOK1" gives "BOOK1"; a path
	 * without '/' is returned whole.
	 */
	public static String getCurrentBookID() {
		if (MuPDFActivity.currentPath.lastIndexOf('/') == -1)
			return MuPDFActivity.currentPath;
		else
			return MuPDFActivity.currentPath.substring(MuPDFActivity.currentPath.lastIndexOf('/') + 1);

	}

	/**
	 * Example: currentPath "/books/BOOK1" gives "/books/BOOK1/BOOK1.zip".
	 */
	public static String getCurrentZippedFilePath() {
		return (getCurrentPath() + File.separator + getCurrentBookID() + ".zip");
	}

	/**
	 * Gives other classes the single static player.
	 */
	public static MediaPlayer getMediaPlayer() {
		return mMedia;
	}

	/**
	 * Both helpers only act when isHideSysMenuBar is set, then write one of the raw flags above to
	 * the given view.
	 */
	private void showHideFromdialog(View v) {
		if (isHideSysMenuBar)
			v.setSystemUiVisibility(SYSTEM_UI_FLAG_HIDE_STATUS_BAR);
	}

	private void showVisibleFromdialog(View v) {
		if (isHideSysMenuBar)
			v.setSystemUiVisibility(SYSTEM_UI_FLAG_SHOW_STATUS_BAR);
	}

	/**
	 * Called from onCreate only for bookType 0. It caches every clickable record of the book in
	 * MainData, then sets up TTS and fonts, which the clickable layer needs.
	 */
	private void loadDataClickableFromSQL() {
		ClickableHelper clickable = new ClickableHelper(getCurrentPath());
		MainData.setArrClick_Alldata(clickable.getAllData());
		MainData.initTTSIvona(this);
		MainData.createFonts(this);
	}

	public static void setRestoreValueDrawDefault(boolean restoreValueDrawDefault) {
		MuPDFActivity.restoreValueDrawDefault = restoreValueDrawDefault;
	}

	/**
	 * Replaces page with a new list, so an earlier reference to the old list is not updated. A
	 * missing file leaves it empty; a parse error is printed and also leaves it empty.
	 */
	private void readBookmarkData() {
		Serializer serializer = new Persister();
		File file = new File(getCurrentPath() + "/user_data", "bookmark.xml");
		this.page = new ArrayList<Integer>();
		if (file.exists()) {
			try {
				BookmarkModel example = serializer.read(BookmarkModel.class, file);
				if (example != null)
					this.page.addAll(example.getPage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public static void setRestoredIndexDrawing(boolean restoredIndexDrawing) {
		MuPDFActivity.restoredIndexDrawing = restoredIndexDrawing;
	}

	public static int getDrawing_index_history() {
		return drawing_index_history;
	}

	public static void setDrawing_index_history(int drawing_index_history) {
		MuPDFActivity.drawing_index_history = drawing_index_history;
	}

	public static void setRestoreHistoryDrawing(boolean restoreHistoryDrawing) {
		MuPDFActivity.restoreHistoryDrawing = restoreHistoryDrawing;
	}

	/**
	 * Sends the word to an external dictionary activity as a floating window. Size depends on the
	 * display_size resource: at 3 or less, portrait height is half the screen and landscape height
	 * is two thirds; above 3, portrait is a third and landscape is half. Example: a small
	 * 1080x1920 portrait screen asks for 930x960.
	 */
	private void callDic(String text, boolean isPositiveTop) {
		Point size = new Point();
		// getSize gives the current orientation's size, so the split between portrait and
		// landscape follows rotation.
		getWindowManager().getDefaultDisplay().getSize(size);
		int width = size.x;
		int height = size.y;
		Intent intent = new Intent();
		intent.setAction("colordict.intent.action.SEARCH");
		intent.putExtra("EXTRA_QUERY", text);
		intent.putExtra("EXTRA_FULLSCREEN", false);
		if (getResources().getInteger(R.integer.display_size) <= 3) {
			if (width < height) {
				intent.putExtra("EXTRA_HEIGHT", (height / 2));
				intent.putExtra("EXTRA_WIDTH", width - 150);
			} else {
				intent.putExtra("EXTRA_HEIGHT", (height / 3) * 2);
				intent.putExtra("EXTRA_WIDTH", width - 150);
			}
		} else {
			if (width < height) {
				intent.putExtra("EXTRA_HEIGHT", (height / 3));
				intent.putExtra("EXTRA_WIDTH", width - 150);
			} else {
				// In the large-screen landscape case the width is derived from the height, not
				// from the width.
				intent.putExtra("EXTRA_HEIGHT", (height / 2));
				intent.putExtra("EXTRA_WIDTH", height - 150);
			}
		}

		// translateWord passes true when the tap was in the lower half of the screen, so the
		// window opens at the top, and at the bottom otherwise; 20 is the margin from that edge.
		if (isPositiveTop) {
			intent.putExtra("EXTRA_GRAVITY", Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			intent.putExtra("EXTRA_MARGIN_TOP", 20);
		} else {
			intent.putExtra("EXTRA_GRAVITY", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			intent.putExtra("EXTRA_MARGIN_BOTTOM", 20);
		}
		startActivity(intent);
	}

	/**
	 * Coming back from the dictionary app lands here, and each child page's dictionary mark is
	 * cleared so the old word highlight goes away. A failure on one child is printed and the loop
	 * goes on.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// With the status bar hidden, the stored dialog view gets the hide flag once and is then
		// forgotten; otherwise the reader is laid out and redrawn.
		if (isHideSysMenuBar) {
			if (dialogRootView != null) {
				showHideFromdialog(dialogRootView);
				dialogRootView = null;
			} else if (mDocView != null) {
				showHideFromdialog(dialogRootView);
				mDocView.requestLayout();
				mDocView.postInvalidate();
			}
		}

		if (mDocView != null)
			for (int i = 0; i < mDocView.getChildCount(); i++) {
				PageView v;
				try {
					v = (PageView) mDocView.getChildAt(i);
					if (v != null) {
						v.getmDiclayer().clearScreen();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}

	/**
	 * Used by the reader when its system menu shows (isSmall true). It does nothing unless
	 * isHideSysMenuBar is set.
	 */
	public void setSysMenuBarStatus(boolean isSmall) {
		if (!isHideSysMenuBar) {
			return;
		}
		if (isSmall) {
			if (mDocView != null) {
				mDocView.setSystemUiVisibility(SYSTEM_UI_FLAG_SHOW_STATUS_BAR);
				showVisibleFromdialog(mDocView);
			}
		} else {
			if (mDocView != null) {
				showHideFromdialog(mDocView);
			}
		}
	}

	public static void setLockRaiseBitmapChange(boolean lockRaise) {
		MuPDFActivity.lockRaiseBitmapChange = lockRaise;
	}

	/**
	 * Static so other code can ask without an instance. It reads bookmark.xml on every call and
	 * returns true only when the 0-based page is listed; a missing or unreadable file means false.
	 */
	static boolean checkIsHaveBookmark(String currenPath, int page) {
		ArrayList<Integer> pagemark = new ArrayList<Integer>();
		Serializer serializer = new Persister();
		File file = new File(currenPath + "/user_data", "bookmark.xml");
		if (file.exists()) {
			try {
				BookmarkModel example = serializer.read(BookmarkModel.class, file);
				if (example != null)
					pagemark.addAll(example.getPage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		boolean status = false;
		for (int i = 0; i < pagemark.size(); i++) {
			// compareTo on the boxed Integer compares by value, unlike == between two Integer
			// objects.
			if (pagemark.get(i).compareTo(page) == 0) {
				status = true;
				break;
			}
		}
		return status;

	}

	/**
	 * Starts every child with the draw-note layer hidden; the draw-note toggle shows it.
	 */
	private void initLayerStatus() {
		for (int i = 0; i < mDocView.getChildCount(); i++) {
			((PageView) mDocView.getChildAt(i)).setVisibleDrawNoteLayer(View.INVISIBLE);
		}
	}

	/**
	 * Closes the media file of every child's clickable layer, which also stops any speech tied to
	 * it.
	 */
	private void stopSpeaking() {
		for (int i = 0; i < mDocView.getChildCount(); i++) {
			((PageView) mDocView.getChildAt(i)).getmClickable().closeMediaFile();
		}
	}

	/**
	 * Asks every child to reorder its layers for the current MainData status, so the active layer
	 * receives touches.
	 */
	private void refreshIndexActiveLayer() {
		for (int i = 0; i < mDocView.getChildCount(); i++) {
			((PageView) mDocView.getChildAt(i)).refreshIndexLayer();
		}
	}

	/**
	 * Restores a tool only when the last focus and last status match as a pair: (2, 3) pen, (5, 4)
	 * note, (1055, 1044), (1056, 1045), (1057, 1046) note kinds. Any other pair, such as the focus
	 * 3 that highlight leaves, restores nothing.
	 */
	private void loadLastMode() {
		switch (MainData.getLastTopMenuForcus()) {
			case 2:
				// Besides the status, the pen branch re-highlights item 23 and puts every page
				// back on drawing index 1.
				if (MainData.getLastDrawStatus() == 3) {
					MainData.setLastMenuTopForcus(2);
					MainData.setDrawStatus(3);
					mMenuBarTop.getMenuItem(23).changeSateLabel(1);
					for (int i = 0; i < mDocView.getChildCount(); i++) {
						((PageView) mDocView.getChildAt(i)).getmDrawLayer().setIndexDraw(1);
					}
				}
				break;
			case 5:
				if (MainData.getLastDrawStatus() == 4) {
					MainData.setLastMenuTopForcus(5);
					MainData.setDrawStatus(4);
					refreshIndexActiveLayer();
				}
				break;
			case 1055:
				if (MainData.getLastDrawStatus() == 1044) {
					MainData.setLastMenuTopForcus(1055);
					MainData.setDrawStatus(4);
					mMenuBarTop.getMenuItem(280).changeSateLabel(1);
					refreshIndexActiveLayer();
				}
				break;
			case 1056:
				if (MainData.getLastDrawStatus() == 1045) {
					MainData.setLastMenuTopForcus(1056);
					MainData.setDrawStatus(4);
					mMenuBarTop.getMenuItem(281).changeSateLabel(1);
					refreshIndexActiveLayer();
				}
				break;
			case 1057:
				if (MainData.getLastDrawStatus() == 1046) {
					MainData.setLastMenuTopForcus(1057);
					MainData.setDrawStatus(4);
					mMenuBarTop.getMenuItem(282).changeSateLabel(1);
					refreshIndexActiveLayer();
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Stores the shown index under "page" + mFileName in this activity's private preferences;
	 * createUI reads the same key to reopen on that page.
	 */
	private void saveCurrentViewPage() {
		if (mDocView != null)
			try {
				SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("page" + mFileName, mDocView.getDisplayedViewIndex());
				editor.apply();
			} catch (Exception e) {

			}
	}

	/**
	 * Slides both bars in over 200 ms. The bottom bar starts offset up by its own height and the
	 * top switcher offset down by its height. Each is made VISIBLE when its animation starts, and
	 * the floating data icons are hidden once the bottom bar appears.
	 */
	void showButtons() {
		saveMenuBarMode();
		// With no core there is nothing to control, so the bars stay as they are.
		if (core == null)
			return;
		// The flag is set before the animations so a second tap during the slide does not start
		// another one.
		if (!mButtonsVisible) {
			mButtonsVisible = true;
			if (mTopBarIsSearch) {
				showKeyboard();
			}
			Animation anim = new TranslateAnimation(0, 0, -mBottomLayout.getHeight(), 0);
			anim.setDuration(200);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mBottomLayout.setVisibility(View.VISIBLE);
					showIconHaveData(dataTypeInPage, View.GONE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			mBottomLayout.startAnimation(anim);

			anim = new TranslateAnimation(0, 0, mTopBarSwitcher.getHeight(), 0);
			anim.setDuration(200);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mTopBarSwitcher.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			mTopBarSwitcher.startAnimation(anim);
		}
	}

	/**
	 * Slides the bars out over 200 ms and sets them INVISIBLE when each animation ends. When the
	 * bottom bar has gone, the floating data icons come back if the page has attachments or a
	 * quiz.
	 */
	void hideButtons() {
		saveMenuBarMode();
		// keep the bars while drawing or writing notes
		if (MainData.getDrawStatus() != 3 && MainData.getDrawStatus() != 4 && mButtonsVisible) {
			// Status 3 (drawing) and 4 (note) keep the bars on screen, so scrolls and taps while
			// drawing do not hide the tools.
			mButtonsVisible = false;
			hideKeyboard();
			// The top switcher is animated only when visible; the bottom bar is animated in every
			// case.
			if (mTopBarSwitcher.getVisibility() == View.VISIBLE) {
				Animation anim = new TranslateAnimation(0, 0, 0, mTopBarSwitcher.getHeight());
				anim.setDuration(200);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						mTopBarSwitcher.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				mTopBarSwitcher.startAnimation(anim);
			}
			// The bottom bar moves up by its own height, the reverse of showButtons' offset.
			Animation anim = new TranslateAnimation(0, 0, 0, -mBottomLayout.getHeight());
			anim.setDuration(200);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// Since the icons are shown only after the bar has gone, they never overlap
					// it.
					mBottomLayout.setVisibility(View.INVISIBLE);
					if (isHaveData || isHaveQuizData)
						showIconHaveData(dataTypeInPage, View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			mBottomLayout.startAnimation(anim);
		}
	}

	public static boolean isRestoreHistoryDrawing() {
		return restoreHistoryDrawing;
	}

	/**
	 * Splits the path into file name and containing folder, stores the folder as currentPath, and
	 * opens the core. The core receives a string of a fixed prefix, the device's Android ID and
	 * the full path, joined with '#'. Any exception is printed and returns null, which onCreate
	 * treats as a failure to open.
	 */
	private MuPDFCore openFile(String path) {
		int lastSlashPos = path.lastIndexOf('/');
		// mFileName is part of the preference key that stores the last page for this document.
		mFileName = lastSlashPos == -1 ? path : path.substring(lastSlashPos + 1);
		setCurrentPath(path.substring(0, lastSlashPos));
		try {
			String password = "#OCB#" + Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			core = new MuPDFCore(password + "#" + path);
			// New file: drop the old outline data
			OutlineActivityData.set(null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return core;
	}

	/**
	 * Opens from memory with the MIME type as the format hint; failure returns null, which
	 * onCreate turns into the cannot-open alert.
	 */
	private MuPDFCore openBuffer(byte buffer[], String magic) {
		System.out.println("Trying to open byte buffer");
		try {
			core = new MuPDFCore(buffer, magic);
		} catch (Exception e) {
			return null;
		}
		return core;
	}

	/** Called when the activity is first created. */
	@SuppressLint("CommitPrefEdits")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Gets a core in three ways: the core retained across a configuration change, otherwise
		// the intent's URI opened as a byte buffer or as a file path. A password-protected core
		// hands off to requestPassword and returns early. Zero pages or no core show an alert
		// whose button finishes the activity. Only with a usable core does it restore Bundle
		// state, read bookmarks and book config, and build the UI.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The static context is set first because helpers, adapters and dialogs reached later,
		// here and in other classes, use MuPDFActivity.context.
		context = this;
		_preferences = getSharedPreferences(context.getString(R.string.app_name), MODE_PRIVATE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Computed on every creation; the value depends only on the device's Android ID.
		UniqueId = calcUniqueId();
		// Created here and registered for screen on/off in onStart; processWhenStop unregisters
		// it.
		mScreenReceiver = new MyScreenReceiver();
		layoutBuyNow = new LayoutBuyNow(this);
		mToastBegin = Toast.makeText(MuPDFActivity.this, getResources().getString(R.string.to_fistpage), Toast.LENGTH_SHORT);
		mToastEnd = Toast.makeText(MuPDFActivity.this, getResources().getString(R.string.to_endpage), Toast.LENGTH_SHORT);
		if (mSettingApp != null)
			mSettingApp.loadStatus(flagBrightness);
		flagBrightness = true;
		mAlertBuilder = new AlertDialog.Builder(this);

		// After a rotation the core comes back from onRetainNonConfigurationInstance, so the
		// document is not reopened. The file name comes back from the Bundle so the page
		// preference key stays the same.
		if (core == null) {
			core = (MuPDFCore) getLastNonConfigurationInstance();

			if (savedInstanceState != null && savedInstanceState.containsKey("FileName")) {
				mFileName = savedInstanceState.getString("FileName");
			}
		}
		if (core == null) {
			Intent intent = getIntent();

			byte buffer[] = null;

			// Only ACTION_VIEW intents carry a document; any other action leaves core null and
			// ends in the cannot-open alert.
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				Uri uri = intent.getData();
				// For content URIs the file path is taken from the DATA column. When that column
				// is null, the whole stream is read into memory. A read
				// error becomes the reason in the alert, and dismissing that alert finishes the
				// activity.
				if (uri.toString().startsWith("content://")) {
					// reason stays null unless reading the stream fails; a non-null reason ends
					// onCreate with an alert.
					String reason = null;
					Cursor cursor = getContentResolver().query(uri,
							new String[]{MediaStore.Images.Media.DATA}, null, null, null);
					// Asks for the DATA column; a row with a path swaps the URI for that path,
					// while a null path means the content must be read as bytes.
					if (cursor.moveToFirst()) {
						String str = cursor.getString(0);
						// The whole document is copied into memory in 8 KB chunks.
						// OutOfMemoryError is caught alongside other exceptions so a very large
						// file ends in an alert and does not crash.
						if (str == null) {
							try {
								InputStream is = getContentResolver().openInputStream(uri);
								try {
									ByteArrayOutputStream bytes = new ByteArrayOutputStream();
									byte[] chunk = new byte[8192];
									int len;
									while ((len = is.read(chunk)) != -1)
										bytes.write(chunk, 0, len);
									buffer = bytes.toByteArray();
								} finally {
									is.close();
								}
							} catch (OutOfMemoryError e) {
								reason = e.toString();
							} catch (Exception e) {
								reason = e.toString();
							}
						} else {
							uri = Uri.parse(str);
						}
					}
					// The cursor is closed whether or not a row was found.
					cursor.close();

					if (reason != null) {
						Resources res = getResources();
						AlertDialog alert = mAlertBuilder.create();
						alert.setTitle(String.format(res.getString(R.string.cannot_open_document_Reason),
								reason));
						alert.setButton(AlertDialog.BUTTON_POSITIVE,
								getString(R.string.dismiss),
								new Dialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										finish();
									}
								});
						alert.show();
						return;
					}
				}

				// A buffer is used only when the stream was read; otherwise the URI's decoded path
				// is opened as a file, which also sets currentPath.
				if (buffer != null) {
					core = openBuffer(buffer, intent.getType());
				} else {
					core = openFile(Uri.decode(uri.getEncodedPath()));
				}
				// Read only for view intents; with no extra, books count as type 0.
				bookType = intent.getIntExtra("isTeacher", 0);
				// Clears any search result left over, so highlights from an earlier document are
				// not applied to the new pages.
				SearchTaskResult.set(null);
			}
			// Returns before the UI is built; requestPassword calls createUI itself after a
			// correct password.
			if (core != null && core.needsPassword()) {
				requestPassword(savedInstanceState);
				return;
			}
			// A document with no pages is treated as unopenable.
			if (core != null && core.countPages() == 0) {
				core = null;
			}
		}
		if (core == null) {
			AlertDialog alert = mAlertBuilder.create();
			alert.setTitle(R.string.cannot_open_document);
			alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dismiss), new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alert.show();
			return;
		}
		//Cache data clickable
		if (bookType == 0)
			loadDataClickableFromSQL();
		// The orientation is read per book from the database using the folder set by openFile.
		orientation = DatabaseAdapter.getScreenOrientation(getCurrentPath());
		int screenorientation = orientation;
		// Dictionary mode and its parameters come back from the Bundle; a wrongly typed value is
		// ignored.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DIC_MODE)) {
			try {
				MainData.dic_mode = savedInstanceState.getBoolean(KEY_DIC_MODE);
				arrDicParams = (ArrayList<Float>) savedInstanceState.getSerializable(KEY_DIC_PARAMS);
			} catch (Exception e) {
			}
		}
		if (savedInstanceState != null && savedInstanceState.containsKey("clickable")) {
			MainData.setClickableStatus(savedInstanceState.getInt("clickable"));
		}
		if (savedInstanceState != null && savedInstanceState.containsKey("drawable")) {
			MainData.setDrawStatus(savedInstanceState.getInt("drawable"));
		}
		if (savedInstanceState != null && savedInstanceState.containsKey("onoffdraw")) {
			MainData.onOffDraw(savedInstanceState.getBoolean("onoffdraw"));
		}
		// KEY_DRAWING_SIZE marks that pen values were saved. Each of the three is restored only if
		// present, and the restore-default flag tells the drawing layers to use them.
		if (savedInstanceState != null && savedInstanceState.containsKey(MuPDFActivity.KEY_DRAWING_SIZE)) {
			if (savedInstanceState.containsKey(KEY_INDEX_COLOR_ID))
				forcusColorPen = savedInstanceState.getInt(KEY_INDEX_COLOR_ID);
			if (savedInstanceState.containsKey(KEY_INDEX_SIZE_EASY_ID))
				forcusEasySizeId = savedInstanceState.getInt(KEY_INDEX_SIZE_EASY_ID);
			if (savedInstanceState.containsKey(KEY_INDEX_ID_DRAW_SIZE))
				forcusPensizeId = savedInstanceState.getInt(KEY_INDEX_ID_DRAW_SIZE);
			// Set whenever the marker key exists, even if none of the three values was present.
			setRestoreValueDrawDefault(true);
		}
		// AppShare is created here, after the Bundle has been read, so the value it loads next
		// takes its place.
		mAppShare = new AppShare(this);
		// Replaces the dic_mode just read from the Bundle, so the saved preference decides whether
		// dictionary mode is on.
		MainData.dic_mode = mAppShare.getDicMode();
		// Must come before createUI and bookmark checks, since bookMarkPage and the bookmark
		// dialog read the list it creates.
		readBookmarkData();
		// The drawing index is restored only when the restored status is 3 (drawing); other
		// statuses ignore it.
		if (savedInstanceState != null && savedInstanceState.containsKey(MuPDFActivity.KEY_INDEX_DRAWING)) {
			if (MainData.getDrawStatus() == 3) {
				setDrawingIndex(savedInstanceState.getInt(MuPDFActivity.KEY_INDEX_DRAWING));
				setRestoredIndexDrawing(true);
			}
		}
		// A non-zero haveDic value in the book config enables the dictionary. If the value is
		// missing or not a number, the book id is compared, ignoring case, with the
		// books_have_dict resource array, and any failure there leaves it off.
		try {
			DIC_SUPPORT = Integer.valueOf(BookConfigModel.getBookConfig(getCurrentPath()).getHaveDic()) != 0;
		} catch (Exception e) {
			DIC_SUPPORT = false;
			try {
				String bookId = BookConfigModel.getBookConfig(getCurrentPath()).getBookId();
				String[] books_had_dic = getResources().getStringArray(R.array.books_have_dict);
				for (String book_id : books_had_dic) {
					if (book_id.equalsIgnoreCase(bookId)) {
						DIC_SUPPORT = true;
						break;
					}
				}
			} catch (Exception e2) {
				DIC_SUPPORT = false;
				e2.printStackTrace();
			}
		}
		// Posted so it runs after createUI has built the menu bar. It re-highlights the top item
		// for the restored mode: 28 for note status 4, and for drawing status 3, item 23 for index
		// 1, 24 for index 2, and 27 for the listed shape indexes.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_INDEX_DRAWING)) handler.post(new Runnable() {
			@Override
			public void run() {
				if (mMenuBarTop == null) return;
			if (MainData.getDrawStatus() == 4) {
				mMenuBarTop.getMenuItem(28).changeSateLabel(1);
			} else if (MainData.getDrawStatus() == 3) {
				switch (getDrawingIndex()) {
					case 1:
						mMenuBarTop.getMenuItem(23).changeSateLabel(1);
						break;
					case 2:
						mMenuBarTop.getMenuItem(24).changeSateLabel(1);
						break;
					case 3:
					case 5:
					case 7:
					case 9:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
						mMenuBarTop.getMenuItem(27).changeSateLabel(1);
						break;
					default:
						break;
				}
			}
			}
		});
		// History bitmaps come from the Bundle as a serializable list; the restore flag asks the
		// drawing layer to use them.
		if (savedInstanceState != null && savedInstanceState.containsKey(MuPDFActivity.KEY_ARR_HISTORY)) {
			arrHistory = (ArrayList<Bitmap>) savedInstanceState.getSerializable(MuPDFActivity.KEY_ARR_HISTORY);
			setDrawing_index_history(savedInstanceState.getInt(MuPDFActivity.KEY_INDEX_DRAW_HISTORY));
			setRestoreHistoryDrawing(true);
		}
		// Looked up before setContentView, so it is found only if the window already holds a view
		// with that id; the shade helpers check for null.
		layoutShade = (LinearLayout) findViewById(R.id.layoutShade);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Builds the reader and bars; every later call in onCreate relies on mDocView and the menu
		// bars it creates.
		createUI(savedInstanceState);
		// The list is replaced before openDialogAddion so the first build fills an empty list.
		listDataAdition = new ArrayList<>();
		getListAddition = false;
		// Runs the one-time page scan and builds the dialog. Not forced, so it appears only if the
		// auto-open preference is set and there is data.
		openDialogAddion(false, false);
		// Action 2 with state 1 is the clickable-layer toggle set to on, so every launch starts
		// with the clickable layer visible and TTS enabled.
		onClickItem(mDocView, 1, 2);
		// The bars hide by themselves 3 seconds after launch unless a menu item is used first.
		setAutoHideBottomMenu();
		// Shows the ribbon for mCurrentPage as it stands when onCreate finishes.
		setViewBookMark(mCurrentPage);
	}

	/**
	 * The parameter hides the field of the same name, so callers choose which page is checked.
	 */
	private void setViewBookMark(int mCurrentPage) {
		isHaveBookmark = checkIsHaveBookmark(getCurrentPath(), mCurrentPage);
		if (isHaveBookmark)
			imBookMark.setVisibility(View.VISIBLE);
		else
			imBookMark.setVisibility(View.GONE);
	}

	/**
	 * Runs hideButtons once after 3000 ms; hideButtons still keeps the bars while drawing or note
	 * mode is on.
	 */
	private void setAutoHideBottomMenu() {
		handlerAutoHideBottomBar = new Handler();
		runnableAutoHideBottomBar = new Runnable() {
			@Override
			public void run() {
				hideButtons();
			}
		};

		// postDelayed uses the main looper of the thread that created the handler, here the UI
		// thread.
		handlerAutoHideBottomBar.postDelayed(runnableAutoHideBottomBar, 3000);
	}

	/**
	 * Removes the pending hide and forgets both objects, so this is safe to call repeatedly and no
	 * auto-hide remains for the rest of the activity's life.
	 */
	private void cancelAutoHideBottomMenuBar() {
		if (handlerAutoHideBottomBar != null) {
			handlerAutoHideBottomBar.removeCallbacks(runnableAutoHideBottomBar);
		}
		runnableAutoHideBottomBar = null;
		handlerAutoHideBottomBar = null;
	}

	/**
	 * Asks for the password in a new alert. A correct one builds the UI with the original Bundle;
	 * a wrong one opens the prompt again; Cancel finishes the activity.
	 */
	public void requestPassword(final Bundle savedInstanceState) {
		mPasswordView = new EditText(this);
		mPasswordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mPasswordView.setTransformationMethod(new PasswordTransformationMethod());

		// Each prompt is a new dialog from the shared builder, with a new EditText, so a repeated
		// prompt starts empty.
		AlertDialog alert = mAlertBuilder.create();
		alert.setTitle(R.string.enter_password);
		alert.setView(mPasswordView);
		alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.okay),
				new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// authenticatePassword is called on the existing core; createUI then runs
						// on the unlocked document.
						if (core.authenticatePassword(mPasswordView.getText().toString())) {
							createUI(savedInstanceState);
						} else {
							requestPassword(savedInstanceState);
						}
					}
				});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
				new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		alert.show();
	}

	/**
	 * Builds the reader as an anonymous MuPDFReaderView whose hooks tie gestures, page changes and
	 * drawing history back to this activity, then adds the bars and applies the saved page. It
	 * does nothing without a core.
	 */
	public void createUI(Bundle savedInstanceState) {
		if (core == null) {
			return;
		}
		mDocView = new MuPDFReaderView(this) {
			// Set when a pinch starts and cleared on the next touch down, so the tap that ends a
			// pinch does not toggle the bars.
			private boolean showButtonsDisabled;

			// Looks up the word under a tap and opens the dictionary. It stops early when
			// dictionary mode is off, the book has no dictionary, or the draw layer is showing.
			// Any exception shows a dialog suggesting the dictionary app be installed.
			@Override
			protected void translateWord(float x, float y, int page, int screenHeight, float tapY) {
				try {
					// These early returns keep drawing taps from being taken as word lookups.
					if (!MainData.dic_mode) return;
					if (!DIC_SUPPORT) return;
					if (MainData.isShowdrawlayer()) return;
					if (core != null) {
						// Uses the activity's mCurrentPage together with the page argument the
						// reader passes.
						String position = core.getTextSelected(MuPDFActivity.this.mCurrentPage, page, screenHeight, x, y);
						if (position.trim().length() > 0) {
							// word#left#top#right#bottom
							String[] arr = position.split("#");
							// Anything but exactly five fields is ignored, so an empty word or a
							// malformed result opens nothing.
							if (arr.length == 5) {
								int left = Integer.parseInt(arr[1]);
								int top = Integer.parseInt(arr[2]);
								int right = Integer.parseInt(arr[3]);
								int bottom = Integer.parseInt(arr[4]);
								// Opens the dictionary away from the tapped word: a tap below the
								// screen's midline puts the window at the top.
								callDic(arr[0], tapY > getWindowManager().getDefaultDisplay().getHeight() / 2);
								// The word's rectangle and the tap point are drawn on the shown
								// page's dictionary layer; onResume clears them after returning.
								Rect rectWord = new Rect(left, top, right, bottom);
								((PageView) getDisplayedView()).getmDiclayer().setRect_word(rectWord);
								((PageView) getDisplayedView()).getmDiclayer().mark_touch_point(x, y);
							}
						}
					}
				} catch (Exception e) {
					String message = getResources().getString(R.string.recoment_install_mspdict);
					showDialog(message);
				}
			}

			// When a shape stroke ends, the shape item is unhighlighted and input goes back to
			// status 1, so each shape needs a fresh pick.
			@Override
			protected void onShapeComplate() {
				if (mMenuBarTop != null) {
					mMenuBarTop.getMenuItem(27).changeSateLabel(2);
					MainData.setDrawStatus(1);
				}
			}

			@Override
			protected void visibleShade() {
				super.visibleShade();
				setVisibleShade();
			}

			@Override
			protected void hiddenShade() {
				super.hiddenShade();
				setHiddenShade();
			}

			@Override
			protected void hideSysMenuBarReader() {
				super.hideSysMenuBarReader();
				showHideFromdialog(this);
			}

			// Keeps undo (25) and redo (26) in step with the draw history: label 2 when the action
			// is possible, 3 when it is not.
			@Override
			protected void onHistoryChange(boolean isCanUndo, boolean isCanRedo) {
				if (mMenuBarTop != null) {
					if (isCanUndo) {
						mMenuBarTop.getMenuItem(25).changeSateLabel(2);
					} else {
						mMenuBarTop.getMenuItem(25).changeSateLabel(3);
					}
					if (isCanRedo) {
						mMenuBarTop.getMenuItem(26).changeSateLabel(2);
					} else {
						mMenuBarTop.getMenuItem(26).changeSateLabel(3);
					}
				}
			}

			// Taps in the outer fifteenths of the width turn pages, saving the drawing first and
			// showing the first- or last-page toast at the ends. Other taps toggle the bars unless
			// a pinch has started since the last touch down. Example: on a 1500-pixel view, x <
			// 100 goes back and x > 1400 goes forward.
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The right edge uses width * 14 / 15, computed in integers, so it mirrors the
				// left margin.
				if (e.getX() < super.getWidth() / TAP_PAGE_MARGIN) {
					if (MuPDFActivity.this.mCurrentPage == 0) {
						if (mToastBegin.getView().getWindowVisibility() != 0)
							mToastBegin.show();
						else {
							mToastBegin.cancel();
							mToastBegin.show();
						}
					}
					// The drawing is saved before the move so the page leaving the screen keeps
					// its strokes.
					if (mDocView != null) mDocView.saveBitmap();
					super.moveToPrevious();
				} else if (e.getX() > super.getWidth() * (TAP_PAGE_MARGIN - 1) / TAP_PAGE_MARGIN) {
					if (MuPDFActivity.this.mCurrentPage == MuPDFActivity.this.getPageCount() - 1) {
						if (mToastEnd.getView().getWindowVisibility() != 0)
							mToastEnd.show();
						else {
							mToastEnd.cancel();
							mToastEnd.show();
						}
					}
					if (mDocView != null) mDocView.saveBitmap();
					super.moveToNext();

				} else if (!showButtonsDisabled) {
					// Reached only in the middle zone and only when no pinch is in progress.
					if (!mButtonsVisible) {
						showButtons();
					} else {
						hideButtons();
					}
				}
				return super.onSingleTapUp(e);
			}

			// Any scroll hides the bars unless a pinch is in progress; hideButtons still keeps
			// them while drawing.
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!showButtonsDisabled)
					hideButtons();

				return super.onScroll(e1, e2, distanceX, distanceY);
			}

			// Blocks the bar toggle for the rest of this gesture.
			@Override
			public boolean onScaleBegin(ScaleGestureDetector d) {
				// Disabled showing the buttons until next touch.
				showButtonsDisabled = true;
				return super.onScaleBegin(d);
			}

			// A new touch down re-enables the bar toggle and refreshes the bookmark ribbon for the
			// current page.
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					showButtonsDisabled = false;
					setViewBookMark(MuPDFActivity.this.mCurrentPage);
				}
				return super.onTouchEvent(event);
			}

			// Called when a child page is set up. Search boxes are given only to the page the last
			// search hit; others get null so old highlights are cleared.
			@Override
			protected void onChildSetup(int i, View v) {
				if (SearchTaskResult.get() != null && SearchTaskResult.get().pageNumber == i)
					((PageView) v).setSearchBoxes(SearchTaskResult.get().searchBoxes);
				else
					((PageView) v).setSearchBoxes(null);
				((PageView) v).setLinkHighlighting(mLinkState == LinkState.HIGHLIGHT);
				((MuPDFPageView) v).setChangeReporter(new Runnable() {
					// When any page reports a change, every child is updated, so edits that touch
					// more than one page stay consistent.
					public void run() {
						mDocView.applyToChildren(new ReaderView.ViewMapper() {
							void applyToView(View view) {
								((MuPDFPageView) view).update();
							}
						});
					}
				});
			}

			// Runs the reader's own handling first, then shows the status bar through
			// setSysMenuBarStatus.
			@Override
			protected void showSysMenu() {
				super.showSysMenu();
				setSysMenuBarStatus(true);
			}

			// After the base save, the shown page's drawing is written to storage only when it is
			// not blank, so pages without strokes leave no file. Errors are ignored.
			@Override
			protected void saveBitmap() {
				super.saveBitmap();
				try {
					if (!((PageView) getDisplayedView()).getmDrawLayer().isBlankBitmap())
						((PageView) getDisplayedView()).getmDrawLayer().saveBitmapToSdcard();
				} catch (Exception e) {

				}
			}

			// Runs on every page change with a 0-based index despite its name. It updates the
			// label, slider, current page and prev/next states, and posts the data checks.
			@Override
			protected void onMoveToChild(int pageNoFromOne) {
				if (preventMoveToPage) preventMoveToPage = false;
				// totalPage is refreshed here because the bookmark list uses it.
				MuPDFActivity.this.totalPage = core.countPages();
				// An index beyond the page count falls back to the first page.
				if (pageNoFromOne > MuPDFActivity.this.totalPage)
					pageNoFromOne = 0;
				setLockRaiseBitmapChange(false);
				if (core == null)
					return;
				// The label shows index + 1 over the page count with only the current number
				// coloured. Example: index 4 of 120 gives "5 / 120", with span length 1 covering
				// "5".
				String total = String.valueOf(pageNoFromOne + 1);
				int length = total.length();
				total += " / " + String.valueOf(core.countPages());
				Spannable spannable = new SpannableString(total);
				// parseColor reads the literal hex colour for the current-page span.
				spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#F3BA51")), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				mPageNumberView.setText(spannable);
				// The slider is 0-based, so its maximum is count - 1 and its progress equals the
				// page index.
				mPageSlider.setMax(core.countPages() - 1);
				mPageSlider.setProgress(pageNoFromOne);
				MuPDFActivity.this.mCurrentPage = pageNoFromOne;
				// Attachment data is checked for every book type; clickable data and the bookmark
				// flag below only for type 0.
				MuPDFActivity.this.handler.post(runnableHaveData);
				// Search results belong to one page, so moving off that page clears them and
				// resets the children.
				if (bookType == 0) {
					MuPDFActivity.this.handler.post(runnableHaveClickData);
					isHaveBookmark = checkIsHaveBookmark(getCurrentPath(), pageNoFromOne);
					if (SearchTaskResult.get() != null && SearchTaskResult.get().pageNumber != pageNoFromOne) {
						SearchTaskResult.set(null);
						mDocView.resetupChildren();
					}
				}
				// Previous (6) and next (7) get label state 3 at the first and last page and 1
				// everywhere else.
				if (pageNoFromOne == 0) {
					mMenuBarBottom.getMenuItem(6).changeSateLabel(3);
				} else {
					mMenuBarBottom.getMenuItem(6).changeSateLabel(1);
				}
				if (pageNoFromOne == core.countPages() - 1) {
					mMenuBarBottom.getMenuItem(7).changeSateLabel(3);
				} else {
					mMenuBarBottom.getMenuItem(7).changeSateLabel(1);
				}
			}

			// Pages that are moving drop their high-quality render; pages no longer in use release
			// their resources.
			@Override
			protected void onUnsettle(View v) {
				((PageView) v).removeHq();
			}

			@Override
			protected void onNotInUse(View v) {
				((PageView) v).releaseResources();
			}
		};
		// The adapter is given the core, so pages come from the same document the activity opened.
		mDocView.setAdapter(new MuPDFPageAdapter(this, null, core));
		mDocView.setmCore(core);
		makeButtonsView();
		// While dragging, only the label changes; the page moves when the finger is lifted, so a
		// drag does not render every page passed.
		mPageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				mDocView.setDisplayedViewIndex(seekBar.getProgress());
				updatePageNumView(seekBar.getProgress());
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// updatePageNumView also shows or hides the prev/next arrows, but it decides them from
			// the displayed page, not the dragged value.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updatePageNumView(progress);
			}
		});
		core.hasOutline();
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		// Opens on the page saved under this file name, or the first page if none was saved.
		mDocView.setDisplayedViewIndex(preferences.getInt("page" + mFileName, 0));
		// The bars are shown unless the Bundle says they were hidden.
		if (savedInstanceState == null
				|| !savedInstanceState.getBoolean("ButtonsHidden", false))
			showButtons();
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("SearchMode", false))
			searchModeOn();
		// Child order sets drawing order: the reader at the bottom, the buy-now layer for
		// previews, and the button layer on top so the bars stay above the pages.
		RelativeLayout layout = new RelativeLayout(this);
		layout.addView(mDocView);
		// The buy-now layer is added only in preview mode.
		if (CacheValueManager.preview == 1)
			layout.addView(layoutBuyNow);
		// mButtonsView was built by makeButtonsView, which must run before this line.
		layout.addView(mButtonsView);
		layout.setBackgroundResource(R.drawable.tiled_background);
		initLayerStatus();
		setContentView(layout);

	}

	/**
	 * Writes arrNoteModel as XML under path/name through NoteDTOes; nothing is written when the
	 * list is null.
	 */
	public void writeToNoteXML(String path, String name) {
		if (arrNoteModel == null)
			return;
		NoteDTOes example = new NoteDTOes();
		example.setArrNote(arrNoteModel);
		example.writeXMLToSdcard(path, name);
	}

	/**
	 * If reading fails, arrNoteModel starts empty.
	 */
	public void readFromNoteXML(File file) {
		Serializer serializer = new Persister();
		try {
			// The result is cast to ArrayList, so a list of another type would fail here and fall
			// into the catch.
			NoteDTOes example = serializer.read(NoteDTOes.class, file);
			arrNoteModel = (ArrayList<NoteModel>) example.getArrNote();
		} catch (Exception e) {
			arrNoteModel = new ArrayList<>();
		}
	}

	/**
	 * Only results with RESULT_OK are handled. PRINT_REQUEST adds a media note to the page chosen
	 * earlier: it copies or resizes the picked file into user_data, builds a NoteModel at the
	 * stored icon position, appends it to the page's note XML and to the addition list, then
	 * rebuilds the reader in note mode. FILEPICK_REQUEST passes the picked URI to the FilePicker.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers return a different code and change nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case PRINT_REQUEST:
					try {
						// The kind of note being added (image, video or audio) was stored by
						// FunctionHelper before the picker opened.
						String contentCode = FunctionHelper.GetStatusNote(context);
						// Each page has its own note file, named from the stored page number; it
						// is read first so the new note is appended to what exists.
						String root = getCurrentPath() + "/user_data/";
						String fileNamePath = "note_page"
								+ FunctionHelper.GetPageNumber(context) + ".xml";
						final File file1 = new File(root + fileNamePath);
						readFromNoteXML(file1);
						try {
							// The real path is taken from the result URI; if that fails, it falls
							// back to the URI path FunctionHelper stored before the pick.
							sourceFilename = FunctionHelper.getPath(data.getData(), context);
						} catch (Exception e) {
							// Uri.fromFile here turns the stored path into a file URI to resolve.
							Uri uri = Uri.fromFile(new File(FunctionHelper.GetPathUri(context)));
							sourceFilename = FunctionHelper.getUriRealPath(context, uri);
						}
						// The extension picks the branch below. MimeTypeMap returns an empty
						// string when none is found, which the image branch accepts as an image.
						String extension = MimeTypeMap.getFileExtensionFromUrl(sourceFilename);
						inputFile = new File(sourceFilename);
						// The current time makes the stored file name unique within the book.
						fileName = FunctionHelper.getCurrentTime();
						proCode = InitDataActivity.getCurrentBookID();
						// The progress dialog shows a fixed message while the file is copied. Each
						// content branch dismisses it; when no branch matches, it stays open.
						final ProgressDialog progressDialog = new ProgressDialog(MuPDFActivity.this,
								AlertDialog.THEME_HOLO_LIGHT);
						progressDialog.setTitle("");
						progressDialog.setMessage("Vui l\u00f2ng \u0111\u1ee3i...");
						progressDialog.show();

						int IconX = FunctionHelper.GetLocationXofPage(context);
						int IconY = FunctionHelper.GetLocationYofPage(context);
						String date = FunctionHelper.getDateFromDevice();
						NoteModel note = new NoteModel();
						note.setPx(IconX);
						note.setPy(IconY);
						note.setDate(date);
						note.setDisplayType("ICON");
						note.setActive(true);
						// Base path without extension; each branch appends .png, .mp4 or .mp3
						// before the file is saved.
						pathImage = getCurrentPath() + "/user_data/" + proCode + fileName;
						// The note-view icon is decoded only for its size, so thumbnails are
						// resized to the icon's dimensions.
						Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), (R.drawable.cmt_note_view));
						width = myBitmap.getWidth();
						height = myBitmap.getHeight();
						String filePathResize = getCurrentPath() + "/user_data/" + proCode + "resize" + fileName + ".png";
						// Each branch sets a type only when isValidFileNote accepts the file; a
						// rejected file shows a toast and leaves the type null.
						switch (contentCode) {
							case "image":
								// An image note also accepts an mp4, saved as a video note; other
								// extensions save nothing.
								switch (extension) {
									case "":
									case "jpg":
									case "png":
										// The image is copied by the posted runnable and resized
										// right away for the thumbnail.
										if (FunctionHelper.isValidFileNote(inputFile, "image")) {
											pathImage += ".png";
											handler.post(runnablePortraitImage);
											FunctionHelper.saveAndResizeNote(inputFile, proCode, fileName, width, height);
											note.setTypeNote("IMAGE");
										} else
											Toast.makeText(context, "Vui l\u00f2ng ch\u1ecdn \u1ea3nh k\u00edch th\u01b0\u1edbc < 8 MB", Toast.LENGTH_LONG).show();
										break;
									case "mp4":
										if (FunctionHelper.isValidFileNote(inputFile, "video")) {

											// The video is copied first because the frame for its
											// thumbnail is read from the copy.
											pathImage += ".mp4";
											FunctionHelper.savefileNote(inputFile, proCode, pathImage);
											MediaMetadataRetriever retriever = new MediaMetadataRetriever();
											retriever.setDataSource(pathImage);
											// getFrameAtTime takes microseconds, so 1000 asks for
											// the frame near the 1 ms mark.
											Bitmap bitmap = retriever.getFrameAtTime(1000);
											Uri uri = FunctionHelper.getImageUriFromBitmap(context, bitmap);
											String imgDecodableString = FunctionHelper.getPath(uri, context);
											FunctionHelper.getImgResizeVideo(new File(imgDecodableString), proCode, fileName, width, height);
											note.setTypeNote("VIDEO");
										} else {
											Toast.makeText(context, "Vui l\u00f2ng ch\u1ecdn video dung l\u01b0\u1ee3ng < 100 MB", Toast.LENGTH_LONG).show();
										}
										break;
								}
								// The note mode, focus and last status are set even when no file
								// was saved, so loadLastMode later restores this note kind.
								FunctionHelper.UpdateModeNote(context, 13);
								MainData.setLastMenuTopForcus(1055);
								MainData.setLastDrawStatus(1044);
								refreshIndexActiveLayer();
								progressDialog.dismiss();
								break;
							case "video":
								switch (extension) {
									case "jpg":
									case "png":
										// Same handling as the image case, but only jpg and png
										// count as images here, and video thumbnails get a play
										// icon merged on top.
										if (FunctionHelper.isValidFileNote(inputFile, "image")) {
											pathImage += ".png";
											handler.post(runnablePortraitImage);
											FunctionHelper.saveAndResizeNote(inputFile, proCode, fileName,
													width, height);
											note.setTypeNote("IMAGE");
										} else
											Toast.makeText(context, "Vui l\u00f2ng ch\u1ecdn \u1ea3nh k\u00edch th\u01b0\u1edbc < 8 MB", Toast.LENGTH_LONG).show();
										break;
									case "mp4":
										if (FunctionHelper.isValidFileNote(inputFile, "video")) {

											pathImage += ".mp4";
											FunctionHelper.savefileNote(inputFile, proCode, pathImage);
											MediaMetadataRetriever retriever = new MediaMetadataRetriever();
											retriever.setDataSource(pathImage);
											Bitmap bitmap = retriever.getFrameAtTime(1000);
											Uri uri = FunctionHelper.getImageUriFromBitmap(context, bitmap);
											String imgDecodableString = FunctionHelper.getPath(uri, context);
											FunctionHelper.getImgResizeVideo(new File(imgDecodableString), proCode, fileName, width, height);
											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inPreferredConfig = Bitmap.Config.ARGB_8888;
											// put the play icon over the video thumbnail
											FunctionHelper.mergeImageVideo(filePathResize, BitmapFactory.decodeFile(filePathResize, options),
													BitmapFactory.decodeResource(getResources(), R.drawable.play_note_video));

											note.setTypeNote("VIDEO");
										} else {
											Toast.makeText(context, "Vui l\u00f2ng ch\u1ecdn video dung l\u01b0\u1ee3ng < 100 MB", Toast.LENGTH_LONG).show();
										}
										break;
								}
								FunctionHelper.UpdateModeNote(context, 11);
								MainData.setLastMenuTopForcus(1056);
								MainData.setLastDrawStatus(1045);
								refreshIndexActiveLayer();
								progressDialog.dismiss();
								break;
							case "audio":
								if (FunctionHelper.isValidFileNote(inputFile, "audio")) {
									pathImage += ".mp3";
									FunctionHelper.savefileNote(inputFile, proCode, pathImage);
									note.setTypeNote("AUDIO");
								} else
									Toast.makeText(context, "Vui l\u00f2ng ch\u1ecdn file audio k\u00edch th\u01b0\u1edbc < 8 MB", Toast.LENGTH_LONG).show();
								FunctionHelper
										.UpdateModeNote(context, 12);
								MainData.setLastMenuTopForcus(1057);
								MainData.setLastDrawStatus(1046);
								refreshIndexActiveLayer();
								progressDialog.dismiss();
								break;
						}
						// The thumbnail path is set for every type; for audio no resized file is
						// made at that path.
						note.setNote_icon_resize(filePathResize);
						note.setContent(pathImage);
						// A null type means the file was rejected or no branch matched, so nothing
						// is stored and the switch case ends.
						if (note.getTypeNote() == null)
							break;
						// The note goes into the page file's list, the shown page's own list and
						// the addition list, so it appears without a reload.
						arrNoteModel.add(note);
						((PageView) mDocView.getDisplayedView()).getNote().arrNoteModel.add(note);
						listDataAdition.add(convertNoteModelToDataModelAddition(note, FunctionHelper.GetPageNumber(context)));
						writeToNoteXML(root, fileNamePath);
						// The reader is rebuilt without a Bundle so pages redraw with the new
						// note; the lines after it then put the UI back into note mode.
						createUI(null);
						isDrawNote = true;
						MainData.onOffDraw(true);
						MainData.setDrawStatus(4);
						MainData.getLastTopMenuForcus();
						mPageSlider.setVisibility(View.VISIBLE);
						mMenuBarTop.setVisibility(View.VISIBLE);
						mMenuBarBottom.getMenuItem(3).changeSateLabel(1);
						mGotoPage.setVisibility(View.VISIBLE);
						loadLastMode();
					} catch (Exception e) {
						Log.d("MuPDFActivity", "" + e.getMessage());
					}
					break;
				// Any exception, including a null data intent, is logged; the picker is not told.
				case FILEPICK_REQUEST:
					try {
						if (mFilePicker != null) {
							mFilePicker.onPick(data.getData());
						}
					} catch (Exception e) {
						Log.d("MuPDFActivity", e.getMessage());
					}
					break;
			}
		}
	}

	/**
	 * Hands the open core to the instance created after a configuration change. The field is
	 * nulled so this instance's onDestroy does not call core.onDestroy on a core still in use.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		MuPDFCore mycore = core;
		core = null;
		return mycore;
	}

	/**
	 * Keeps what onCreate reads back: the file name, the dictionary, layer and pen state, and the
	 * shown page's drawing history.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("FileName", mFileName);
		outState.putBoolean(KEY_DIC_MODE, MainData.dic_mode);
		outState.putSerializable(KEY_DIC_PARAMS, arrDicParams);
		outState.putInt("clickable", MainData.getClickableStatus());
		outState.putInt("drawable", MainData.getDrawStatus());
		outState.putBoolean("onoffdraw", MainData.isShowdrawlayer());
		// Written as a marker every time, which tells onCreate the three pen values below are
		// present.
		outState.putBoolean(KEY_DRAWING_SIZE, true);
		outState.putInt(KEY_INDEX_COLOR_ID, forcusColorPen);
		outState.putInt(KEY_INDEX_SIZE_EASY_ID, forcusEasySizeId);
		outState.putInt(KEY_INDEX_ID_DRAW_SIZE, forcusPensizeId);
		outState.putInt(KEY_INDEX_DRAWING, getDrawingIndex());
		outState.putInt("lasttopmnufocus", MainData.getLastTopMenuForcus());
		outState.putInt("lasdrawstatus", MainData.getLastDrawStatus());
		// Draw history is saved only for the page being shown; other pages' histories are not
		// kept.
		if (mDocView != null && mDocView.getDisplayedView() != null) {
			PageView pageView = (PageView) mDocView.getDisplayedView();
			outState.putSerializable(KEY_ARR_HISTORY, pageView.getmDrawLayer().getArrHistoryDraw());
			outState.putInt(KEY_INDEX_DRAW_HISTORY, pageView.getmDrawLayer().getIndexDrawHistory());
		}
	}

	/**
	 * Restores last focus and last status into MainData and re-highlights the matching top item
	 * for the same pairs loadLastMode accepts; other pairs highlight nothing.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The key is the draw-note item's view id written as a string; the item's label is set
		// only if the Bundle holds that key.
		if (savedInstanceState.containsKey("" + mMenuBarBottom.getItemDrawNote().getId())) {
			int top = savedInstanceState.getInt("" + mMenuBarBottom.getItemDrawNote().getId());
			mMenuBarBottom.getItemDrawNote().changeSateLabel(top);
		}
		// getInt returns 0 when a key is missing, and 0 matches no pair, so nothing is
		// highlighted.
		int lastTopMenuForcus = savedInstanceState.getInt("lasttopmnufocus");
		int lastDrawStatus = savedInstanceState.getInt("lasdrawstatus");
		MainData.setLastMenuTopForcus(lastTopMenuForcus);
		MainData.setLastDrawStatus(lastDrawStatus);
		if (lastTopMenuForcus == 2) {
			if (lastDrawStatus == 3)
				mMenuBarTop.getMenuItem(23).changeSateLabel(1);
		} else if (lastTopMenuForcus == 5) {
			if (lastDrawStatus == 4)
				mMenuBarTop.getMenuItem(28).changeSateLabel(1);
		} else if (lastTopMenuForcus == 1055) {
			if (lastDrawStatus == 1044)
				mMenuBarTop.getMenuItem(280).changeSateLabel(1);
		} else if (lastTopMenuForcus == 1056) {
			if (lastDrawStatus == 1045)
				mMenuBarTop.getMenuItem(281).changeSateLabel(1);
		} else if (lastTopMenuForcus == 1057 && lastDrawStatus == 1046) {
			mMenuBarTop.getMenuItem(282).changeSateLabel(1);
		}
	}

	/**
	 * Stops a running search and drops the task so a new one can start.
	 */
	void killSearch() {

		if (mSearchTask != null) {
			mSearchTask.stop();
			mSearchTask = null;
		}
	}

	/**
	 * Saves the shown page under this file's key, stops search and writes the current drawing, so
	 * the position and strokes survive if the process is killed while paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mSearchTask != null) {
			mSearchTask.stop();
		}
		// The page is written both before and after the drawing is saved.
		if (mFileName != null && mDocView != null) {
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("page" + mFileName, mDocView.getDisplayedViewIndex());
			editor.apply();
		}
		saveMenuBarMode();
		killSearch();
		// saveBitmap writes the shown page's strokes if the layer is not blank.
		if (mDocView != null) {
			mDocView.saveBitmap();
		}
		if (mFileName != null && mDocView != null) {
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("page" + mFileName, mDocView.getDisplayedViewIndex());
			editor.apply();
		}
		// Asks for a garbage collection after the bitmap work; the VM may ignore it.
		System.gc();
	}

	/**
	 * Frees page bitmaps and the core, cancels the alert task, resets tools, stops TTS for type 0
	 * books, broadcasts the destroy action, resets pen values to their starting values and unbinds
	 * drawables. Exceptions inside the try are dropped so super.onDestroy runs.
	 */
	@Override
	public void onDestroy() {
		// Bitmaps are released through the children before the core is destroyed.
		if (mDocView != null) {
			mDocView.applyToChildren(new ReaderView.ViewMapper() {
				@Override
				void applyToView(View view) {
					((MuPDFView) view).releaseBitmaps();
				}
			});
		}
		// core is null here after a configuration change, because onRetainNonConfigurationInstance
		// handed it on.
		if (core != null)
			core.onDestroy();
		if (mAlertTask != null) {
			mAlertTask.cancel(true);
			mAlertTask = null;
		}
		// Clearing the field lets the core be collected once nothing else refers to it.
		core = null;
		resetDrawToolState();
		try {
			if (bookType == 0) {
				// Speech runs in a service reached through ActivityMain's connection; it is
				// stopped only if it is speaking.
				TTSGoogleSDK ttsGoogleSDK = ActivityMain.mConnectionTextToSpeech.getService().getTTSGoogleSDK();
				if (ttsGoogleSDK != null && ttsGoogleSDK.isSpeaking())
					ttsGoogleSDK.stop();
			}
			// Sent so other components know the reader is going away; prepareDestroy sends the
			// same action.
			sendBroadcast(new Intent("com.bellavio.action.begining_destroy"));

			//Reset Default
			forcusPensizeId = 33;
			forcusEasySizeId = 52;
			forcusColorPen = -12193993;
			// Each page's draw layer is unbound and its resources and memory freed before the
			// reader itself is unbound.
			for (int i = 0; i < mDocView.getChildCount(); i++) {
				unbindDrawables(((PageView) mDocView.getChildAt(i)).getmDrawLayer());
				((PageView) mDocView.getChildAt(i)).releaseResources();
				((PageView) mDocView.getChildAt(i)).freeMemory();
			}
			// getReaderView returns the same mDocView, so the reader is unbound twice, followed by
			// the top menu bar.
			unbindDrawables(mDocView);

			unbindDrawables(getReaderView());
			unbindDrawables(getMenuBarTop());
			System.runFinalization();
			System.gc();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Walks the tree depth-first and detaches each background drawable's callback, so drawables no
	 * longer refer to their views. Non-adapter groups then drop their children.
	 */
	private void unbindDrawables(View view) {
		if (view == null)
			return;
		// Setting the callback to null stops a drawable from invalidating or holding the view.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			// AdapterView throws UnsupportedOperationException from removeAllViews, so its
			// children are left in place.
			if (!(view instanceof AdapterView))
				((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Switches the top switcher to the child at the Search ordinal (1) and focuses the search
	 * field; nothing happens if search is already on.
	 */
	private void searchModeOn() {
		if (mTopBarMode != TopBarMode.Search) {
			mTopBarMode = TopBarMode.Search;
			mSearchText.requestFocus();
			showKeyboard();
			// Depends on TopBarMode's declared order matching the switcher's children.
			mTopBarSwitcher.setDisplayedChild(mTopBarMode.ordinal());
		}
	}

	/**
	 * Goes back to Main, clears the search result and resets the children so highlights disappear.
	 */
	private void searchModeOff() {
		if (mTopBarMode == TopBarMode.Search) {
			mTopBarMode = TopBarMode.Main;
			hideKeyboard();
			mTopBarSwitcher.setDisplayedChild(mTopBarMode.ordinal());
			SearchTaskResult.set(null);
			mDocView.resetupChildren();
		}
	}

	/**
	 * Skips saving device settings on the first start, then restores this app's settings and
	 * registers the screen receiver, which processWhenStop unregisters.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!isOnCreat)
			SettingUtil.saveDeviceSetting(this);
		else isOnCreat = false;
		SettingUtil.restoreAppSetting(this);
		// Screen on/off broadcasts can only be received by a receiver registered in code, hence
		// the runtime registration.
		IntentFilter mIntent = new IntentFilter("android.intent.action.SCREEN_ON");
		mIntent.addAction("android.intent.action.SCREEN_OFF");
		registerReceiver(mScreenReceiver, mIntent);
	}

	/**
	 * Shows the given 0-based index as a 1-based "n / total" label and shows both arrows, then
	 * hides the previous arrow on the first displayed page or the next arrow on the last.
	 */
	private void updatePageNumView(int index) {
		if (core == null) return;
		mPageNumberView.setText(String.format("%d / %d", index + 1, core.countPages()));
		imNextPage.setVisibility(View.VISIBLE);
		imPrePage.setVisibility(View.VISIBLE);

		// The arrows follow the displayed page, not the index passed in, so while dragging the
		// slider they keep the current page's state.
		if (mDocView.getDisplayedViewIndex() == 0) {
			imPrePage.setVisibility(View.INVISIBLE);
		} else if (mDocView.getDisplayedViewIndex() == mDocView.getTotalPage() - 1) {
			imNextPage.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Wires the on-screen previous, next and bookmark buttons. The arrow handlers save the
	 * drawing, show the end toast at the limits, and set the bookmark ribbon for the neighbouring
	 * index before moving.
	 */
	private void eventClickNewItem() {
		imPrePage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDocView != null) {
					mDocView.saveBitmap();
				}
				if (mCurrentPage == 0) {
					if (mToastBegin.getView().getWindowVisibility() != 0)
						mToastBegin.show();
					else {
						mToastBegin.cancel();
						mToastBegin.show();
					}
				}
				// The ribbon is checked for index - 1 before the move, so it is right as soon as
				// the new page appears.
				checkandShowBookmarBottom(mDocView.getDisplayedViewIndex() - 1);
				mDocView.moveToPrevious();
			}
		});
		imNextPage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDocView != null) {
					mDocView.saveBitmap();
				}
				if (mCurrentPage == getPageCount() - 1) {
					if (mToastEnd.getView().getWindowVisibility() != 0)
						mToastEnd.show();
					else {
						mToastEnd.cancel();
						mToastEnd.show();
					}
				}
				// Same as the previous button for index + 1.
				checkandShowBookmarBottom(mDocView.getDisplayedViewIndex() + 1);
				mDocView.moveToNext();
			}
		});
		rlBookmark.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bookMarkPage(mCurrentPage);
			}
		});
	}

	/**
	 * Toggles a bookmark for a 0-based page index. If the page is listed it is removed and the
	 * file rewritten, or deleted when the list becomes empty; otherwise the page is appended and
	 * the file written. Example: [2, 5] with 5 gives [2]; [5] with 5 deletes the file; [2, 5] with
	 * 7 gives [2, 5, 7].
	 */
	private void bookMarkPage(int pageIndex) {
		File file = new File(getCurrentPath() + "/user_data", "bookmark.xml");
		boolean isNext = false;
		// page.remove(i) takes an int, so this removes by index, unlike the Integer removal in the
		// bookmark dialog.
		for (int i = 0; i < page.size(); i++) {
			if (page.get(i).compareTo(pageIndex) == 0) {
				page.remove(i);
				imBookMark.setVisibility(View.GONE);
				Toast.makeText(context, CommonDefineE.UN_BOOKMARK, Toast.LENGTH_SHORT).show();
				isNext = true;
				// Rewriting breaks out of the loop right after the removal, so a second copy of
				// the same page is not looked for.
				if (page.size() != 0) {
					BookmarkModel example = new BookmarkModel();
					example.setPage(page);
					example.writeXMLToSdcard(getCurrentPath() + "/user_data", "bookmark.xml");
					break;
				} else {
					// With the list empty the loop ends on its own, and removing the file leaves
					// no bookmarks on disk.
					file.delete();
				}
			}
		}
		// A removal ends here so the page is not added straight back.
		if (isNext)
			return;
		// No duplicate check is needed: the loop above returns whenever the page is already
		// listed.
		page.add(pageIndex);
		BookmarkModel example = new BookmarkModel();
		example.setPage(page);
		example.writeXMLToSdcard(getCurrentPath() + "/user_data", "bookmark.xml");
		Toast.makeText(MuPDFActivity.context, CommonDefineE.BOOKMARK, Toast.LENGTH_SHORT).show();
		imBookMark.setVisibility(View.VISIBLE);
	}

	/**
	 * Inflates the control layer and looks up every bar, slider, badge and button. It wires their
	 * listeners and sets the starting visibility from the draw-layer state. It must run before any
	 * code that touches these views.
	 */
	@SuppressLint("InflateParams")
	private void makeButtonsView() {
		// Inflated without a parent; createUI adds it to the root layout.
		mButtonsView = getLayoutInflater().inflate(R.layout.buttons, null);
		mPageSlider = (SeekBar) mButtonsView.findViewById(R.id.pageSlider);
		mPageNumberView = (TextView) mButtonsView.findViewById(R.id.pageNumber);
		mGotoPage = (ImageView) mButtonsView.findViewById(R.id.btnGotoPage);
		menuTopbar = (RelativeLayout) mButtonsView.findViewById(R.id.menuTopbar);
		mGotoPage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickItemForward(null, 0, 0);
			}
		});
		mPageNumberView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickItemForward(null, 0, 0);
			}
		});
		mBottomLayout = (RelativeLayout) mButtonsView.findViewById(R.id.lowerButtons);
		mTopBarSwitcher = (ViewSwitcher) mButtonsView.findViewById(R.id.switcher);
		mImgIconHaveImage = (ImageView) mButtonsView.findViewById(R.id.haveImage);
		mImgIconHaveSound = (ImageView) mButtonsView.findViewById(R.id.haveSound);
		mImgIconHaveVideo = (ImageView) mButtonsView.findViewById(R.id.haveVideo);
		mImgIconHaveWiki = (ImageView) mButtonsView.findViewById(R.id.haveWiki);
		mImgIconHaveQuiz = (ImageView) mButtonsView.findViewById(R.id.haveQuiz);
		mImgIconHaveApp = (ImageView) mButtonsView.findViewById(R.id.haveApp);

		imBookMark = (ImageView) mButtonsView.findViewById(R.id.imBookMark);
		imPrePage = (ImageView) mButtonsView.findViewById(R.id.imPrePage);
		imNextPage = (ImageView) mButtonsView.findViewById(R.id.imNextPage);
		rlBookmark = (RelativeLayout) mButtonsView.findViewById(R.id.rlBookmark);

		// Must follow the lookups of imPrePage, imNextPage and rlBookmark, which it uses.
		eventClickNewItem();

		mImgIconHaveImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each badge opens the attachment popup for the current page filtered to its kind.
				// These popups are not registered with the screen receiver, unlike the one from
				// the menu.
				AdditionData aa = new AdditionData(MuPDFActivity.this, getCurrentPath(), mCurrentPage, mOnPopupAttachDismiss) {
					@Override
					protected void showSysMenuBar() {
					}
				};
				aa.show("IMAGE");
			}
		});
		mImgIconHaveVideo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				AdditionData aa = new AdditionData(MuPDFActivity.this, getCurrentPath(), mCurrentPage, mOnPopupAttachDismiss) {
					@Override
					protected void showSysMenuBar() {
					}
				};
				aa.show("VIDEO");
			}
		});
		mImgIconHaveSound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AdditionData aa = new AdditionData(MuPDFActivity.this, getCurrentPath(), mCurrentPage, mOnPopupAttachDismiss) {
					@Override
					protected void showSysMenuBar() {
					}
				};
				aa.show("SOUND");
			}
		});
		mImgIconHaveWiki.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AdditionData aa = new AdditionData(MuPDFActivity.this, getCurrentPath(), mCurrentPage, mOnPopupAttachDismiss) {
					@Override
					protected void showSysMenuBar() {
					}
				};
				aa.show("WIKI");

			}
		});
		mImgIconHaveQuiz.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AdditionData aa = new AdditionData(MuPDFActivity.this, getCurrentPath(), mCurrentPage, mOnPopupAttachDismiss) {
					@Override
					protected void showSysMenuBar() {
					}
				};
				aa.show("QUIZ");
			}
		});
		mImgIconHaveApp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AdditionData aa = new AdditionData(MuPDFActivity.this, getCurrentPath(), mCurrentPage, mOnPopupAttachDismiss) {
					@Override
					protected void showSysMenuBar() {
					}
				};
				aa.show("APP");
			}
		});


		// Both menu bars report clicks to this activity; the top bar's pop-up menus report to
		// mOnActionItemClick.
		mMenuBarBottom = (MenuBarBottom) mButtonsView.findViewById(R.id.MenuBarBottom);
		mMenuBarBottom.setOnclickMenuBarItemListener(this);
		mMenuBarBottom.setOnClickMoreMenuListener(this);
		txtMarker = (TextView) mButtonsView.findViewById(R.id.tvmarker);
		txtMarker.setClickable(false);
		txtMarker.setFocusable(false);
		mMenuBarTop = (MenuBarTop) mButtonsView.findViewById(R.id.MenuBarTop);
		mMenuBarTop.setOnclickMenuBarItemListener(this);
		mMenuBarTop.setOnActionClickMenuListener(mOnActionItemClick);
		// Undo and redo start disabled (state 3) until onHistoryChange reports history.
		mMenuBarTop.getMenuItem(25).changeSateLabel(3);
		mMenuBarTop.getMenuItem(26).changeSateLabel(3);
		mTopBarSwitcher.setVisibility(View.VISIBLE);
		mPageSlider.setVisibility(View.VISIBLE);
		mPageSlider.bringToFront();
		// If drawing was already on, as after a rotation, the slider and go-to button are hidden
		// and the top tool bar is shown; otherwise the reverse.
		if (MainData.isShowdrawlayer()) {
			mPageSlider.setVisibility(View.INVISIBLE);
			mGotoPage.setVisibility(View.INVISIBLE);
			mMenuBarTop.setVisibility(View.VISIBLE);
		} else {
			mPageSlider.setVisibility(View.VISIBLE);
			mGotoPage.setVisibility(View.VISIBLE);
			mMenuBarTop.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Asks the input method to show for the search field; nothing happens when the service is
	 * missing.
	 */
	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(mSearchText, 0);
	}

	/**
	 * The search key hides the bars if search is already showing; otherwise it shows the bars in
	 * search mode.
	 */
	@Override
	public boolean onSearchRequested() {
		if (mButtonsVisible && mTopBarMode == TopBarMode.Search) {
			hideButtons();
		} else {
			showButtons();
			searchModeOn();
		}
		return super.onSearchRequested();
	}

	/**
	 * The menu key toggles the bars: visible and not searching hides them, otherwise shows them
	 * and leaves search mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mButtonsVisible && mTopBarMode != TopBarMode.Search) {
			hideButtons();
		} else {
			showButtons();
			searchModeOff();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Pauses attachment media, clears the active clickable item and disconnects TTS for type 0
	 * books, saves the drawing, pauses the shared player and unregisters the screen receiver.
	 * onStop calls it inside a try, so an exception skips the steps after it.
	 */
	private void processWhenStop() {
		// Only the popup opened from the attachments menu is tracked, so its media pauses.
		if (mAdditionData != null) mAdditionData.pauseMediaOnLockScreen();
		if (bookType == 0) {
			// Turning the last clickable item off and redrawing every page removes its highlight
			// before the activity goes to the background.
			if (MainData.lastClickableObj != null) {
				MainData.lastClickableObj.setActive(0);
				if (mDocView != null) mDocView.validateAllPage();
			}
			if (MainData.getTTSIvona() != null) {
				try {
					MainData.getTTSIvona().disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Saves the shown page's strokes and clears the restored-index flag, so the next start
		// does not reapply an old index.
		if (mDocView != null) mDocView.saveBitmap();
		setRestoredIndexDrawing(false);

		if (mMedia != null) {
			if (mMedia.isPlaying()) {
				try {
					mMedia.pause();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Matches the registration in onStart; onStart registers again when the activity comes
		// back.
		unregisterReceiver(mScreenReceiver);

		// The cached clickable model for the last item is also turned off and the shown page's
		// clickable layer redrawn.
		if (MainData.lastClickableObj != null) {
			ClickModel model = DataSerialUtil.getHashtableAllClickableData().get("" + MainData.lastClickableObj.getId());
			model.setActive(0);
			((PageView) (PageView) mDocView.getDisplayedView()).getmClickable().invalidate();
		}
	}

	/**
	 * Exceptions from the stop work are printed so super.onStop always runs, which Activity
	 * requires.
	 */
	@Override
	protected void onStop() {
		try {
			saveMenuBarMode();
			processWhenStop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	/**
	 * Back goes through prepareDestroy, which saves the page and drawing before finishing.
	 */
	@Override
	public void onBackPressed() {
		prepareDestroy();
	}

	/**
	 * Keeps the picker so onActivityResult can pass the chosen URI back to it.
	 */
	@Override
	public void performPickFor(FilePicker picker) {
		// Stays set after the pick; a later FILEPICK_REQUEST result goes to the latest picker.
		mFilePicker = picker;
		Intent intent = new Intent(this, ChoosePDFActivity.class);
		intent.setAction("com.artifex.mupdf.PICK_KEY_FILE");
		startActivityForResult(intent, FILEPICK_REQUEST);
	}

	/**
	 * A non-cancelable alert with one Close button that only dismisses it.
	 */
	private void showDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.notify));
		builder.setMessage(message).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.btnClose), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Returns every tool to off: unhighlights pen, highlight, shape and note, sets status 1 for
	 * current and last, and sets last focus to 2. It does nothing before the menu bar exists.
	 */
	private void resetDrawToolState() {
		if (mMenuBarTop != null) {
			MainData.setDefault();
			mMenuBarTop.getMenuItem(24).changeSateLabel(2);
			mMenuBarTop.getMenuItem(27).changeSateLabel(2);
			mMenuBarTop.getMenuItem(28).changeSateLabel(2);
			mMenuBarTop.getMenuItem(23).changeSateLabel(2);
			MainData.setDrawStatus(1);
			MainData.setLastDrawStatus(1);
			MainData.setLastMenuTopForcus(2);
		}
	}

	/**
	 * Resets zoom if it is beyond the normal limit, saves the page and drawing, sends the destroy
	 * broadcast, sets RESULT_OK and finishes.
	 */
	private void prepareDestroy() {
		// Configuration orientation 1 is portrait and 2 is landscape. Portrait resets any zoom
		// above 1; landscape uses MainData's landscape limit.
		int orientation = getResources().getConfiguration().orientation;
		switch (orientation) {
			case 1:
				// Resetting zoom before saving means the page reopens at normal scale.
				if (mDocView.getmScale() > 1) {
					mDocView.resetZoomMode();
				}
				break;

			case 2:
				if (mDocView.getmScale() > MainData.getLimitScaleLandscape()) {
					mDocView.resetZoomMode();
				}
				break;
		}
		isRotate = false;
		saveMenuBarMode();
		// Sent before the page is saved, so listeners hear it while the reader is still in place.
		sendBroadcast(new Intent("com.bellavio.action.begining_destroy"));
		// The caller receives RESULT_OK on every exit through back or the back item.
		setResult(RESULT_OK);
		saveCurrentViewPage();
		if (mDocView != null)
			mDocView.saveBitmap();
		Runtime.getRuntime().runFinalization();
		Runtime.getRuntime().gc();
		// finish follows the saves so the last page and drawing are written before the activity
		// goes away.
		finish();
	}

	/**
	 * Shows the attachment list: a new adapter in non-note mode hides local notes, and the
	 * auto-open checkbox and clickable-pages section are shown.
	 */
	@Override
	public void onClickItemListAdditional(QuickAction source, int pos, int actionId) {
		// The adapter is swapped before the dialog opens so the rows match the chosen mode.
		adapterAddition = new AdapterAddition(listDataAdition, false);
		lvAddition.setAdapter(adapterAddition);
		openDialogAddion(true, false);
		txtHeade.setText(getResources().getString(R.string.menu_additional));
		cbAutoOpen.setVisibility(View.VISIBLE);
		llClickale.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows only locally added notes and hides the auto-open and clickable-page controls, which
	 * apply to book data only.
	 */
	@Override
	public void onClickItemListNote(QuickAction source, int pos, int actionId) {
		adapterAddition = new AdapterAddition(listDataAdition, true);
		lvAddition.setAdapter(adapterAddition);
		openDialogAddion(true, true);
		txtHeade.setText(getResources().getString(R.string.menu_notelist));
		cbAutoOpen.setVisibility(View.GONE);
		llClickale.setVisibility(View.GONE);
	}

	private void hideKeyboard() {
	}

	public void saveMenuBarMode() {
	}

	@Override
	public void onClickItemUtil(QuickAction source, int pos, int actionId) {

	}

	/**
	 * On the first call it scans every page for attachments and clickable data and builds the
	 * dialog. The nonClickable value of that first call sets which controls start hidden. On each
	 * call it shows the dialog when forced or when auto-open is set, rebuilding the list first.
	 * Empty data shows a toast only when forced.
	 */
	public void openDialogAddion(boolean isForceShow, final boolean nonClickable) {

		// The scan creates one AdditionData per page and queries the database, so its cost grows
		// with the page count; the flag keeps it to one run.
		if (!getListAddition) {
			for (int pageNumber = 0; pageNumber < core.countPages(); pageNumber++) {
				AdditionData adata = new AdditionData(this, getCurrentPath(), pageNumber, mOnPopupAttachDismiss) {
					@Override
					protected void showSysMenuBar() {
					}
				};
				List<DataModelAddition> list = adata.getListAddition();
				listDataAditionFromServer.addAll(list);
				// Pages are stored 1-based, ready for goToPageNumber and the clickable list.
				if (DatabaseAdapter.CheckDataClickAble(getCurrentPath(), pageNumber))
					listPageClickable.add(pageNumber + 1);
			}
			getListAddition = true;
			// The dialog is built once and reused; later calls only change its adapter, title and
			// control visibility.
			dlAddition = new Dialog(this);
			dlAddition.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dlAddition.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlAddition.setContentView(R.layout.t_dialog_addition);
			lvAddition = (ListView) dlAddition.findViewById(R.id.lvAddition);
			adapterAddition = new AdapterAddition(listDataAdition, nonClickable);
			lvAddition.setAdapter(adapterAddition);
			txtHeade = (TextView) dlAddition.findViewById(R.id.txt_header_root_list);
			llClickale = (LinearLayout) dlAddition.findViewById(R.id.llClickable);
			lvClickable = (ListView) dlAddition.findViewById(R.id.lvClickable);
			lvClickable.setVisibility(View.GONE);
			cbAutoOpen = (CheckBox) dlAddition.findViewById(R.id.cbAutoOpen);
			// In note mode the auto-open box and clickable section start hidden.
			if (nonClickable) {
				cbAutoOpen.setVisibility(View.GONE);
				llClickale.setVisibility(View.GONE);
			}
			// The clickable list is sized to show all its rows, since it sits inside the dialog's
			// layout.
			if (listPageClickable.size() > 0) {
				AdapterClickable a = new AdapterClickable();
				lvClickable.setAdapter(a);
				FunctionHelper.setListViewHeightBasedOnChildren(lvClickable);
			} else
				llClickale.setVisibility(View.GONE);
			// Goes to the picked page and, if the clickable layer is off, taps the bar's clickable
			// button so the layer turns on there.
			lvClickable.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
					dlAddition.dismiss();
					goToPageNumber(listPageClickable.get(pos));
					// performClick runs the same path as a user tap, including the listener that
					// updates MainData.
					if (MainData.getClickableStatus() != 1)
						mMenuBarBottom.imgClickable.performClick();
				}
			});
			// Goes to the entry's page and then opens its content. A local note is handed to page
			// views through the static noteModelMediaItemClick; any other entry taps the matching
			// badge, which opens the popup for its kind.
			lvAddition.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
					dlAddition.dismiss();
					DataModelAddition note = listDataAdition.get(pos);
					goToPageNumber(note.page);
					// Local notes map type 1, 6, 5 and 2 back to IMAGE, VIDEO, AUDIO and TEXT, the
					// reverse of convertNoteModelToDataModelAddition; description holds the note's
					// content path or text.
					if (note.isAddFromLocal) {
						noteModelMediaItemClick = new NoteModel();
						noteModelMediaItemClick.setContent(note.data.getDescription());
						switch (note.data.getType()) {
							case 1:
								noteModelMediaItemClick.setTypeNote("IMAGE");
								break;
							case 6:
								noteModelMediaItemClick.setTypeNote("VIDEO");
								break;
							case 5:
								noteModelMediaItemClick.setTypeNote("AUDIO");
								break;
							//It is text in local note draw.
							case 2:
								noteModelMediaItemClick.setTypeNote("TEXT");
								break;
						}
						return;
					}
					// The badge used follows the same type grouping as the row icons: 2, 3 and 109
					// all open the wiki popup.
					switch (note.data.getType()) {
						case 1:
							mImgIconHaveImage.performClick();
							break;
						case 6:
							mImgIconHaveVideo.performClick();
							break;
						case 5:
							mImgIconHaveSound.performClick();
							break;
						case 108:
							mImgIconHaveApp.performClick();
							break;
						case 109:
						case 2:
						case 3:
							mImgIconHaveWiki.performClick();
							break;
						case 7:
							mImgIconHaveQuiz.performClick();
							break;
					}
				}
			});
			// Closing through the exit icon or any other way runs the dismiss listener, which
			// saves the auto-open choice.
			ivExit = (ImageView) dlAddition.findViewById(R.id.ivExit);
			ivExit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dlAddition.dismiss();
				}
			});
			// The checkbox is found again and set from the saved preference, so it shows the
			// stored choice when the dialog opens.
			cbAutoOpen = (CheckBox) dlAddition.findViewById(R.id.cbAutoOpen);
			cbAutoOpen.setChecked(_preferences.getBoolean("auto_open_addition", false));
			// The auto-open choice is saved only when the dialog closes.
			dlAddition.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					SharedPreferences mPrefs = _preferences;
					mPrefs.edit().putBoolean("auto_open_addition", cbAutoOpen.isChecked()).apply();
				}
			});
		}
		// Auto-open affects only calls that are not forced, such as the one in onCreate.
		if (_preferences.getBoolean("auto_open_addition", false) || isForceShow) {
			// The list is rebuilt from the cached server entries plus a fresh read of every page's
			// note file, so notes added since the last opening appear.
			listDataAdition.clear();
			listDataAdition.addAll(listDataAditionFromServer);
			listDataAdition.addAll(readFromNoteXML());
			// The dialog opens even with no entries as long as some page has clickable data.
			if (listDataAdition.size() > 0 || listPageClickable.size() > 0) {
				// Sorting by page puts local notes among the book's entries by page number.
				Collections.sort(listDataAdition, new Comparator<DataModelAddition>() {
					@Override
					public int compare(DataModelAddition lhs, DataModelAddition rhs) {
						return Integer.compare(lhs.page, rhs.page);
					}
				});
				FunctionHelper.setListViewHeightBasedOnChildren(lvAddition);
				dlAddition.show();
				adapterAddition.notifyDataSetChanged();
			} else {
				// A non-forced call with nothing to show stays silent.
				if (isForceShow) {
					Toast.makeText(context, "S\u00e1ch n\u00e0y ch\u01b0a c\u00f3 d\u1eef li\u1ec7u multimedia", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reads note_pageN.xml for each page index from 0 to count - 1 and converts every note to a
	 * list entry with a 1-based page. A page without a file throws inside the try, prints the
	 * trace and is skipped.
	 */
	public List<DataModelAddition> readFromNoteXML() {
		List<DataModelAddition> listDataAdition = new ArrayList<>();
		// core.countPages() runs for each pass of the loop, so this needs an open core.
		for (int i = 0; i < core.countPages(); i++) {
			File file = new File(getCurrentPath() + "/user_data/", "note_page" + i + ".xml");
			Serializer serializer = new Persister();
			try {
				// A new Persister per page reads the whole file for that page.
				for (NoteModel note : serializer.read(NoteDTOes.class, file).getArrNote())
					listDataAdition.add(convertNoteModelToDataModelAddition(note, i));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return listDataAdition;
	}

	/**
	 * Turns a stored note into a list entry: IMAGE, VIDEO, AUDIO and TEXT become types 1, 6, 5 and
	 * 2. Text notes use their content as the title; image and video notes get their thumbnail and
	 * the last path segment of their content as title. The entry's page is 1-based and marked as
	 * local.
	 */
	public DataModelAddition convertNoteModelToDataModelAddition(NoteModel note, int page) {
		DataModel data = new DataModel();
		// getTypeNote() is called on each comparison, so a note without a type throws a
		// NullPointerException.
		if (note.getTypeNote().equals("IMAGE"))
			data.setType(1);
		else if (note.getTypeNote().equals("VIDEO"))
			data.setType(6);
		else if (note.getTypeNote().equals("AUDIO"))
			data.setType(5);
		//It is text in local note draw.
		else if (note.getTypeNote().equals("TEXT")) {
			data.setType(2);
			data.setTitle(note.getContent());
		}
		// Example: content "/books/BOOK1/user_data/x.png" gives the title "x.png"; content without
		// '/' leaves the title unset.
		if (note.getTypeNote().equals("IMAGE") || note.getTypeNote().equals("VIDEO")) {
			data.setThumbnails(note.getNote_icon_resize());
			if (note.getContent().contains("/")) {
				String[] ss = note.getContent().split("/");
				data.setTitle(ss[ss.length - 1]);
			}
		}
		// data_index keeps the 0-based page, while the entry itself stores page + 1.
		data.setData_index(page);
		data.setDescription(note.getContent());

		// Entries use 1-based pages, which the row label, goToPageNumber and checkPageHaveQuiz all
		// expect.
		DataModelAddition addition = new DataModelAddition(data, page + 1);
		addition.isAddFromLocal = true;
		return addition;
	}

	// check whether the page has quiz data
	private boolean checkPageHaveQuiz(int pageIndex) {
		// Scans the whole addition list on each call; a page counts as having a quiz when any of
		// its entries is type 7.
		for (int i = 0; i < listDataAdition.size(); i++) {
			// Entry pages are 1-based and pageIndex is 0-based, hence the - 1.
			if (listDataAdition.get(i).page - 1 == pageIndex) {
				if (listDataAdition.get(i).data.getType() == 7)
					return true;
			}
		}
		return false;
	}

}
