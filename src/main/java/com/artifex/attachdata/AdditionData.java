/*
 * Builds a popup list of the items attached to one book page (images, wiki entries, sounds,
 * videos, quizzes and apps) from the book folder's database, and opens the matching viewer when a
 * row is tapped. getData or getData(type) fills arrData and the shared ItemAdapter with a header
 * entry followed by that type's rows for each type found. loadDataListData then shows that list in
 * a fresh MyPopupWindow, and onItemClick uses the tapped row's type to pick the image, wiki, html,
 * video, quiz or app handler. Loading happens once per instance because flag stays true
 * afterwards, so later show or checkData calls only rebuild the popup around the same list. The
 * MediaPlayer taken from MuPDFActivity is shared with the adapter and the popups, so the sound and
 * video code here pauses or resets that same player.
 */
package com.artifex.attachdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.artifex.DBHelper.DataSerialUtil;
import com.artifex.DBHelper.GetDataDB;
import com.artifex.attachdata_model.AdapterViewPagerImg;
import com.artifex.attachdata_model.AdapterViewPagerShowWiki;
import com.artifex.attachdata_model.Value;
import com.artifex.attachdata_model.ViewIndexPager;
import com.artifex.model.BookConfigModel;
import com.artifex.mupdf.MainData;
import com.artifex.mupdf.MuPDFActivity;
import com.artifex.mupdf.PageView;
import com.artifex.util.CommonDefineE;
import com.artifex.util.Log;
import com.artifex.util.WebViewActivity;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.model.DataModelAddition;
import com.norvetro.classbook.app.util.SoftwareUpdateManager;
import com.norvetro.classbook.model.ClickModel;
import com.norvetro.classbook.model.DataModel;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AdditionData implements Value, AdapterView.OnItemClickListener,
		View.OnClickListener, CommonDefineE {
	private static final String TAG = "AdditionData";
	/**
	 * Parallel to value_Type: entry i of each array names and codes the same type, e.g. index 5
	 * pairs "APP" with 108, and this order is the order in which sections appear in the list.
	 */
	private String[] name_Type = { "IMAGE", "WIKI", "SOUND", "VIDEO", "QUIZ",
			"APP" };

	/**
	 * Replaced by a new GetDataDB on the book folder each time getData or getListAddition runs.
	 */
	private GetDataDB mGetDataDB;

	private LayoutInflater mLayoutInflater;
	/**
	 * Inflated once by loadDataListData and reused by every list popup, so it has to be detached
	 * from the previous popup before it is set as content again.
	 */
	private View mViewAllView;
	private String mFolderPath;

	private Context mContext;

	private MediaPlayer mp;
	private LinearLayout linear_index_pager_show_wiki;
	private MyPopupWindow detailDialog;
	private ListView lstData;
	/**
	 * Flat list behind the rows: for each loaded type, one header entry and then that type's
	 * entries, so onItemClick uses a ListView position as an index into this list.
	 */
	private ArrayList<DataModel> arrData;
	private AdapterViewPagerShowWiki adaptShowWikiIndex;
	private AdapterViewPagerImg adaptShowImgIndex;
	private LinearLayout linear_index_pager_img;
	/**
	 * Only created when the page has images; its size is used in onItemClick to find where the
	 * wiki rows start.
	 */
	private ArrayList<DataModel> mdataImage;
	/**
	 * Wiki entries shown by the pager in loadDataWiki, where a pager index is a position within
	 * this list.
	 */
	private ArrayList<DataModel> mdataWiki;
	/**
	 * Popup tracked for dismissal; each new list popup replaces it through refDialog.
	 */
	private MyPopupWindow mDialog;
	private int mPage;
	private ItemAdapter adapter;

	private MuPDFActivity.onPopupAttachDismiss mPopupAttachDismiss;

	public MyPopupWindow getmDialog() {
		return mDialog;
	}

	public void setmDialog(MyPopupWindow mDialog) {
		this.mDialog = mDialog;
	}

	// image, wiki, sound, video, quiz, app
	private int[] value_Type = { 1, 2, 5, 6, 7, 108 };
	/**
	 * Set true after the first load; while it is true, checkData skips the database and reuses
	 * arrData and the adapter sections, so addSection is not called again for the same sections.
	 */
	private boolean flag = false;
	private static String QUIZ_ACTION = "com.norvetro.classbook.quiz";

	/**
	 * One ItemAdapter built here is passed to every MyPopupWindow this class creates, so all
	 * popups show the same sections. mDialog gets an initial popup so dismissDialog has a non-null
	 * popup to check before the first list is shown.
	 */
	public AdditionData(Context mContext, String path, int page,
			MuPDFActivity.onPopupAttachDismiss listener) {
		super();
		this.mContext = mContext;
		this.mPage = page;
		this.mFolderPath = path;
		this.mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mp = MuPDFActivity.getMediaPlayer();
		adapter = new ItemAdapter(mContext, mFolderPath, mp);
		this.mPopupAttachDismiss = listener;
		mDialog = new MyPopupWindow(mContext, mp, adapter, listener);
	}

	private onGetViewClickImage mMainGetView = null;

	public void setViewClickImage(onGetViewClickImage getViewClick) {
		this.mMainGetView = getViewClick;
	}

	public AdapterViewPagerImg getAdaptShowImgIndex() {
		return adaptShowImgIndex;
	}

	public void setAdaptShowImgIndex(AdapterViewPagerImg adaptShowImgIndex) {
		this.adaptShowImgIndex = adaptShowImgIndex;
	}

	public static void setFontNormal(TextView text) {
		text.setTypeface(MainData.fontNormalArial);
	}

	public static void setFontBold(TextView text) {
		text.setTypeface(MainData.fontBoldArial);
	}

	public void checkData() {
		if (!flag)
			getData();
		loadDataListData();
	}

	/**
	 * Like checkData, but a first load reads only the section whose name matches addition_type;
	 * because flag is then true, a later plain checkData keeps that filtered list.
	 */
	public void checkData(String addition_type) {
		if (!flag)
			getData(addition_type);
		loadDataListData();
	}

	public void getData() {
		arrData = new ArrayList<DataModel>();
		mGetDataDB = new GetDataDB(mFolderPath);
		for (int i = 0; i < name_Type.length; i++) {
			loadDataFromDB(name_Type[i], value_Type[i]);
		}
		flag = true;
	}

	/**
	 * Names match case-insensitively, so "wiki" loads only the WIKI section with code 2; a name
	 * that matches nothing leaves arrData empty but still sets flag.
	 */
	public void getData(String addition_type) {
		arrData = new ArrayList<DataModel>();
		mGetDataDB = new GetDataDB(mFolderPath);
		for (int i = 0; i < name_Type.length; i++) {
			if (addition_type.equalsIgnoreCase(name_Type[i])) {
				loadDataFromDB(name_Type[i], value_Type[i]);
			}
		}
		flag = true;
	}

	/**
	 * Each branch queries the page's rows for valueType, and only when there are some it appends a
	 * header and the rows to arrData and registers the section with the adapter; a type with no
	 * rows adds nothing, not even a header. Only image and wiki also keep their own lists, for the
	 * wiki pager and the row offset in onItemClick.
	 */
	public void loadDataFromDB(String namType, int valueType) {
		switch (valueType) {
		case 1: // image
			if (mGetDataDB.getData(valueType, mPage).size() > 0) {
				// Header row built from the section name, with the remaining fields null.
				arrData.add(new DataModel(0, namType, null, null, null, null)); // add
																				// header
																				// image
				mdataImage = new ArrayList<DataModel>();
				arrData.addAll(mGetDataDB.getData(valueType, mPage));
				mdataImage.addAll(mGetDataDB.getData(valueType, mPage));
				adapter.addSection(namType, mGetDataDB.getData(valueType, mPage));
			}
			break;
		case 2: // wiki
			if (mGetDataDB.getData(valueType, mPage).size() > 0) {
				arrData.add(new DataModel(0, namType, null, null, null, null)); // add
																				// header
																				// wiki
				mdataWiki = new ArrayList<DataModel>();
				mdataWiki.addAll(mGetDataDB.getData(valueType, mPage));
				arrData.addAll(mGetDataDB.getData(valueType, mPage));
				adapter.addSection(namType, mGetDataDB.getData(valueType, mPage));
			}
			break;
		case 7: // quiz
			if (mGetDataDB.getData(valueType, mPage).size() > 0) {
				arrData.add(new DataModel(0, namType, null, null, null, null));
																			 
				arrData.addAll(mGetDataDB.getData(valueType, mPage));
				adapter.addSection(namType, mGetDataDB.getData(valueType, mPage));
			}
			break;
		case 6: // video
			if (mGetDataDB.getData(valueType, mPage).size() > 0) {
				arrData.add(new DataModel(0, namType, null, null, null, null));
																				
				arrData.addAll(mGetDataDB.getData(valueType, mPage));
				adapter.addSection(namType, mGetDataDB.getData(valueType, mPage));
			}
			break;
		case 5: // sound
			if (mGetDataDB.getData(valueType, mPage).size() > 0) {
				arrData.add(new DataModel(0, namType, null, null, null, null));
				arrData.addAll(mGetDataDB.getData(valueType, mPage));
				adapter.addSection(namType, mGetDataDB.getData(valueType, mPage));
			}
			break;
		case 108: // app
			Log.d(TAG, "APP " + valueType);
			if (mGetDataDB.getData(valueType, mPage).size() > 0) {
				arrData.add(new DataModel(0, namType, null, null, null, null));
				// Add data inside
				arrData.addAll(mGetDataDB.getData(valueType, mPage));
				adapter.addSection(namType, mGetDataDB.getData(valueType, mPage));
			}
			break;
		}
	}

	public void refDialog(MyPopupWindow dialog) {
		this.mDialog = dialog;
	}

	/**
	 * Relies on mDialog being non-null, which the constructor ensures; it is dismissed only while
	 * showing.
	 */
	public void dismissDialog() {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * Detaches mViewAllView from the ViewGroup holding it; Android refuses to add a view that
	 * already has a parent to another window.
	 */
	public void removeViewFromParent(View view) {
		ViewParent parent = mViewAllView.getParent();
		if (parent != null) {
			if (parent instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) parent;
				group.removeView(mViewAllView);
			}
		}
	}

	/**
	 * Each call builds a new popup around the single list view, which is inflated and wired to the
	 * adapter and this click listener only the first time.
	 */
	public void loadDataListData() {
		if (mViewAllView == null) {
			mViewAllView = mLayoutInflater.inflate(R.layout.additional_list_view, null);
			lstData = (ListView) mViewAllView.findViewById(R.id.listviewAdditional_Data);
			lstData.setAdapter(adapter);
			lstData.setOnItemClickListener(this);
		}
		removeViewFromParent(mViewAllView);
		dismissDialog();
		detailDialog = new MyPopupWindow(mContext, mp, adapter,
				mPopupAttachDismiss);
		refDialog(detailDialog);
		// requestFeature has to run before setContentView below, otherwise Android throws.
		detailDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		detailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		detailDialog.getWindow().setWindowAnimations(R.style.PopupAnimation);
		detailDialog.setContentView(mViewAllView);
		detailDialog.setCancelable(true);
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// Header rows count too: more than six rows gets a fixed height of 600 px in portrait or
		// 500 px in landscape with wrapped width. For example, one header and six images make 7
		// rows and are capped, while shorter lists keep the default layout.
		if (arrData.size() > 6) {
			if (screenWidth < screenHeight) {
				detailDialog.getWindow().setLayout(
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 600);
			} else {
				detailDialog.getWindow().setLayout(
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 500);
			}
		}
		detailDialog.show();
	}

	/**
	 * Returns the focused view inside mDialog, or null when nothing in it has focus.
	 */
	public View getRootView() {
		View viewroot = mDialog.getCurrentFocus();
		return viewroot;
	}

	/**
	 * Opens ActivityAddition with an HTML snippet that centres the image from the book folder,
	 * plus a percent scale. Any failure, including decodeFile returning null for an unreadable
	 * file, is printed and the activity is not started.
	 */
	public void loadDataImage(int positonItem) {
		try {
			dismissDialog();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) mContext).getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			int screen_width = displayMetrics.widthPixels;
			Log.v(TAG, "tiench screen width:" + screen_width);
			// memory info
			Double allocated = new Double(Debug.getNativeHeapAllocatedSize())
					/ new Double((1048576));
			Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
			Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(2);
			df.setMinimumFractionDigits(2);
			// end memory info
			int scale = 100;
			int image_width = BitmapFactory.decodeFile(
					mFolderPath + File.separator + arrData.get(positonItem).getSourceData())
					.getWidth();
			// Scale stays 100 unless the image is wider than the screen minus 20 px. For example,
			// with a 1080 px screen and a 1600 px image, 1060 < 1600, so scale = 108000 / 1600 - 5
			// = 67 - 5 = 62 with integer division.
			if ((screen_width - 20) < image_width) {
				scale = screen_width * 100 / image_width - 5;
			}
			Log.v(TAG, "tiench img size:" + image_width + "/" + screen_width);

			String imgPath = "file://" + mFolderPath + File.separator
					+ arrData.get(positonItem).getSourceData();
			String dataStr = "<p style='text-align:center'><img src=\""
					+ imgPath + "\"/></p>";
			Intent mIntent = new Intent(mContext, ActivityAddition.class);
			mIntent.putExtra("type", "img");// IMAGE
			mIntent.putExtra("title", arrData.get(positonItem).getTitle());
			mIntent.putExtra("description", arrData.get(positonItem).getDescription());
			mIntent.putExtra("data", dataStr);
			mIntent.putExtra("scale", scale);
			mIntent.putExtra("load", "text");
			mContext.startActivity(mIntent);
			((Activity) mContext).overridePendingTransition(R.anim.slide_in_right,
					R.anim.anim_nothing);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes the row's source data as HTML content with load "html" and a scale of one sixth of
	 * the screen width, e.g. 1080 px gives 180; an error is shown as a toast with its message.
	 */
	private void loadHtml(int positionItem) {
		try {
			dismissDialog();
			DataModel dataModel = arrData.get(positionItem);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) mContext).getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			int screen_width = displayMetrics.widthPixels / 6;
			Intent mIntent = new Intent(mContext, ActivityAddition.class);
			mIntent.putExtra("type", "wiki");// WIKI
			mIntent.putExtra("title", dataModel.getTitle());
			mIntent.putExtra("description", dataModel.getDescription());
			mIntent.putExtra("data", dataModel.getSourceData());
			mIntent.putExtra("scale", screen_width);
			mIntent.putExtra("load", "html");
			mContext.startActivity(mIntent);
			((Activity) mContext).overridePendingTransition(R.anim.slide_in_right,
					R.anim.anim_nothing);
		} catch (Exception e) {
			Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * positionItem indexes mdataWiki, not arrData; the pager holds every wiki entry and opens at
	 * that index. Any exception is ignored, so the popup just does not appear.
	 */
	public void loadDataWiki(int positionItem) {
		try {
			dismissDialog();
			detailDialog = new MyPopupWindow(mContext, mp, adapter, mPopupAttachDismiss);
			refDialog(mDialog);
			detailDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			detailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			detailDialog.getWindow().setWindowAnimations(R.style.PopupAnimation);
			detailDialog.getWindow().setWindowAnimations(R.style.PopupAnimation);
			final View view = mLayoutInflater.inflate(R.layout.show_wiki_detail,
					null);
			ViewPager viewpager_show_wiki = (ViewPager) view
					.findViewById(R.id.viewpager_show_wiki);
			adaptShowWikiIndex = new AdapterViewPagerShowWiki(mContext,
					mdataWiki, mFolderPath);
			viewpager_show_wiki.setAdapter(adaptShowWikiIndex);
			viewpager_show_wiki.setCurrentItem(0);
			ImageButton imgBtnBack = (ImageButton) view
					.findViewById(R.id.imgBtnBack_header_detail_addition_data_wiki);
			TextView txtText = (TextView) view
					.findViewById(R.id.txtText_header_detail_addition_data_wiki);
			txtText.setText(R.string.Wiki);
			setFontBold(txtText);
			viewpager_show_wiki.setCurrentItem(positionItem);
			// The back button goes to onClick, which closes this popup and reopens the list.
			imgBtnBack.setOnClickListener(this);

			final ViewIndexPager indexpager = new ViewIndexPager(mContext, null);

			linear_index_pager_show_wiki = (LinearLayout) view
					.findViewById(R.id.linear_index_pager_show_wiki);
			// A single wiki entry hides the indicator; otherwise it gets one mark per entry, kept
			// in step with the pager by onPageSelected.
			if (mdataWiki.size() == 1) {
				linear_index_pager_show_wiki.setVisibility(View.GONE);
			} else {
				linear_index_pager_show_wiki.removeAllViews();
				indexpager.initView(mContext, mdataWiki.size());
				linear_index_pager_show_wiki.addView(indexpager);
				indexpager.setCurrentIndex(positionItem);
			}
			viewpager_show_wiki
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageSelected(int position) {
							indexpager.setCurrentIndex(position);
						}

						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						}

						@Override
						public void onPageScrollStateChanged(int state) {
						}
					});

			detailDialog.setContentView(view);
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			detailDialog.setCancelable(true);
			detailDialog.show();
		} catch (Exception e) {
		}

	}

	/**
	 * Pauses the shared player first so a playing sound does not overlap the video. The ".swf"
	 * test runs on the lowercased path, so ".SWF" also goes to WebViewActivity.
	 */
	public void loadDataVideo(int positionItem) {
		if (mp.isPlaying())
			mp.pause();
		try {
			Uri uri = Uri
					.parse(mFolderPath + File.separator
							+ arrData.get(positionItem).getSourceData());
			if (uri.toString().toLowerCase().endsWith(".swf")) {
				Intent intent = new Intent(mContext, WebViewActivity.class);
				intent.putExtra("url", "file://" + uri.toString());
				mContext.startActivity(intent);
			} else {
				try {
					Intent video_intent = new Intent();
					video_intent.setAction(Intent.ACTION_VIEW);
					video_intent.setDataAndType(Uri.fromFile(new File(uri.toString())), "video/*");
					mContext.startActivity(video_intent);
					mDialog.dismiss();
				} catch (Exception ex) {
					DialogReport dialog = new DialogReport(
							mContext,
							"Không tìm thấy phần mềm chạy video. Bạn nên cài đặt phần mềm MX Player từ Google Play.",
							"Thông báo");
					dialog.show();
				}
			}
			
			/*Reset click media*/
			if(MainData.lastClickableObj != null ){
				// Clears the active state of the last tapped clickable, both on the object and on
				// its entry in the clickable table keyed by its id as a string, then invalidates
				// the displayed page's clickable layer so the highlight is redrawn.
				MainData.lastClickableObj.setActive(0);
				((ClickModel)DataSerialUtil.getHashtableAllClickableData().get(MainData.lastClickableObj.getId()+"")).setActive(0);
				((PageView) ((MuPDFActivity) mContext).getReaderView().getDisplayedView()).getmClickable().invalidate();
			}
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}

	}

	/**
	 * reset puts the shared player back to idle, so setDataSource is allowed whatever state it was
	 * in. prepareAsync with the listener starts playback once the player is ready, without
	 * blocking the UI thread. Errors are ignored.
	 */
	public void loadDataSound(int positionItem) {
		try {
			mp.reset();
			mp.setDataSource(mFolderPath + File.separator
					+ arrData.get(positionItem).getSourceData());
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}

			});
			mp.prepareAsync();
		} catch (Exception e) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DataModel mModel = arrData.get(position);
		Log.v(TAG, "tiench click addition: " + mModel.getType() + ":"
				+ position);
		switch (mModel.getType()) {
		case 1: // image
			loadDataImage(position);
			break;
		case 2: // wiki
			// IMAGE is loaded before WIKI, so with n images the wiki rows follow two headers and n
			// images. With n = 3, the first wiki row is at position 5, giving 5 - 2 - 3 = 0; with
			// no images only the WIKI header comes first, so position 1 gives 0.
			if (mdataImage != null) {
				loadDataWiki(position - 2 - mdataImage.size());
			} else {
				loadDataWiki(position - 1);
			}
			break;
		// 109 is not a code that value_Type loads; any row carrying it opens through loadHtml.
		case 109: // loaded by url
			loadHtml(position);
			break;
		case 5: // sound
			checkSound(view, position);
			break;
		case 6: // video
			loadDataVideo(position);
			// After the video is handed off, any playback the adapter is running is stopped.
			if (adapter.isPlaying()) {
				adapter.setFlagRun(false);
				adapter.stopMedia();
			}
			break;
		case 7: // quiz
			// Any failure from callQuizApp, such as no quiz app being installed or a non-numeric
			// exam id, leads to the install prompt.
			try {
			    callQuizApp(position);
			} catch (Exception e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				String message = mContext.getResources().getString(R.string.confirm_install_app);
				builder.setTitle(mContext.getResources().getString(R.string.notify));
				builder.setCancelable(false);
				builder.setMessage(message)
						.setCancelable(false)
						.setNegativeButton(mContext.getResources().getString(R.string.co), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SoftwareUpdateManager  manager = new SoftwareUpdateManager(mContext);
								try {
									manager.downloadAndInstall(QUIZ_ACTION);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
						.setPositiveButton( mContext.getResources().getString(R.string.khong),
								new DialogInterface.OnClickListener() {
									public void onClick( DialogInterface dialog,int id) {
										dismissDialog();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

			}
			break;
		case 108: // app
			try {
				startApp(position);
			} catch (Exception ex) {
				Toast.makeText(
						mContext,
						mContext.getResources().getString(R.string.msg_cannot_find_app),
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts whatever handles QUIZ_ACTION, passing the shared SQLite path, the book name (empty
	 * when null), the page, a fixed question id of 1000 and an exam id parsed from the row's
	 * source data. Non-numeric source data throws NumberFormatException to the caller.
	 */
	private void callQuizApp(int position) {
		String bookName = BookConfigModel.getBookConfig(MuPDFActivity.getCurrentPath()).getBookName();
		Intent intent = new Intent(QUIZ_ACTION);
		String dbPath =  DataSerialUtil.sqlitePath;
		intent.putExtra("questionid", 1000);
		intent.putExtra("sqlpath", dbPath);
		intent.putExtra("bookname",bookName == null ? "" : bookName);
		intent.putExtra("currentpage", mPage);
		intent.putExtra("examid",  Integer.valueOf(arrData.get(position).getSourceData()).intValue());
		mContext.startActivity(intent);
	}

	/**
	 * Treats the row's source data as a package name; failures are caught here with a toast, so
	 * onItemClick's own catch does not see them.
	 */
	private void startApp(int position) {
		try {
			PackageManager manager = mContext.getPackageManager();
			Intent i = manager.getLaunchIntentForPackage(arrData.get(position)
					.getSourceData());
			mContext.startActivity(i);
		} catch (Exception e) {
			Toast.makeText(mContext, "KhÃ´ng tÃ¬m tháº¥y á»©ng dá»¥ng",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callback type stored by setViewClickImage.
	 */
	public static interface onGetViewClickImage {
		void handleGetViewClickImage(View view);
	}

	/**
	 * Entry point that loads all types on first use and shows the list popup.
	 */
	public void show() {
		checkData();

	}

	public void show(String addition_type) {
		checkData(addition_type);

	}

	public void dismiss() {
		if (mDialog != null)
			mDialog.dismiss();
	}

	/**
	 * Reached from the wiki back button: it closes the wiki popup and the list popup, then reopens
	 * the list, which does not reload from the database because flag is already true.
	 */
	@Override
	public void onClick(View v) {
		Log.d(TAG, "vuongtm onClickView");
		if (detailDialog != null) {
			detailDialog.dismiss();
		}
		if (mDialog != null) {
			mDialog.myDismiss();
		}
		checkData();
	}

	public void checkSound(View view, int position) {

	}

	/**
	 * Stops media through the adapter when the screen locks.
	 */
	public void pauseMediaOnLockScreen() {
		adapter.resetMedia();
	}

	/**
	 * Independent of arrData and flag: it queries every type again and wraps each row with mPage +
	 * 1, so page 4 becomes 5. A failure partway through returns the rows collected so far.
	 */
	public List<DataModelAddition> getListAddition() {
		List<DataModelAddition> ret = new ArrayList<DataModelAddition>();
		try {
			mGetDataDB = new GetDataDB(mFolderPath);
			for (int i = 0; i < name_Type.length; i++) {
				if (mGetDataDB.getData(value_Type[i], mPage).size() > 0) {
					ArrayList<DataModel> dataModel = mGetDataDB.getData(
							value_Type[i], mPage);
					for (int j = 0; j < dataModel.size(); j++) {
						ret.add(new DataModelAddition(dataModel
								.get(j), mPage + 1));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	protected void showSysMenuBar() {
		
	}
}
