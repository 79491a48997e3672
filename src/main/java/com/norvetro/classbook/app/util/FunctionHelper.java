/*
 * Gathers static helpers used across screens: device identity, store navigation, cart and
 * download-queue lookups, starting download tasks, unzipping, file copying, opening shelf items,
 * turning JSON into models, formatting text, sizing lists inside scroll views, and reader state.
 * Many share CacheValueManager's singleton lists and maps, and one private preferences file named
 * after the app. Store moves and download events go out as broadcasts with the app's action string
 * and an "action" extra. The download queue is driven by its head: startDownload calls
 * continueDownload only when the queue holds exactly one item.
 */
package com.norvetro.classbook.app.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.artifex.mupdf.InitDataActivity;
import com.artifex.mupdf.MuPDFActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.norvetro.classbook.app.ActivityBookShelf;
import com.norvetro.classbook.app.ActivityViewItem;
import com.norvetro.classbook.app.Folio.FolioReader;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.asynctask.AsynctaskDownloadApp;
import com.norvetro.classbook.app.asynctask.AsynctaskDownloadBook;
import com.norvetro.classbook.app.asynctask.AsynctaskDownloadQuiz;
import com.norvetro.classbook.app.model.ModelCategory;
import com.norvetro.classbook.app.model.ModelItem;
import com.norvetro.classbook.app.model.ModelItemPurchased;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the store, the shelf, the downloads and the reader.
 */
public class FunctionHelper implements CommonDefine {

	private static final String TAG = "FunctionHelper";

	/** Set by the login screen, signed out by the account screen. */
	public static GoogleSignInClient googleSignInClient;

	/** Message of the last failed unzip, "" after a good one. */
	public static String errZip = "";

	/** Item type to the extension of its file in /sdcard/Classbook/<code>/<code><ext>. */
	public static final HashMap<String, String> EXTENSION_CONVERTING = new HashMap<String, String>();

	static {
		// Filled once when the class loads. checkProductDownloaded treats any type with no entry
		// here as .pdf.
		EXTENSION_CONVERTING.put(ItemType.BOOK, ".pdf");
		EXTENSION_CONVERTING.put(ItemType.EPUB, ".epub");
		EXTENSION_CONVERTING.put(ItemType.HTML, ".html");
		EXTENSION_CONVERTING.put(ItemType.APP, ".apk");
	}

	// reader preference keys
	private static final String FIRST_GO_SHELF = "first_go_shelf";
	/**
	 * Keys in the preferences file from prefs; each Get method below returns 0 or "" for a key
	 * that was never written.
	 */
	private static final String LOCATION_X_PAGE = "location_x_page";
	private static final String LOCATION_Y_PAGE = "location_y_page";
	private static final String MODE_NOTE = "mode_note";
	private static final String PAGE_NUMBER = "page_number";
	private static final String PATH_URI = "path_uri";
	private static final String STATUS_NOTE = "status_note";
	private static final String STATUS_DRAW = "status_draw";

	/**
	 * Every preference helper uses this one file, named by the app_name string, so a different
	 * string value would point at a different file.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	/**
	 * All helper broadcasts use this one intent action and differ only in the "action" extra
	 * (go_store, download_start, do_extract), so a receiver registered for the action gets all of
	 * them.
	 */
	private static void sendAction(Context context, String action) {
		Intent intent = new Intent();
		intent.setAction("com.norvetro.classbook.app");
		intent.putExtra("action", action);
		context.sendBroadcast(intent);
	}

	// ------------------------------------------------------------------ device

	public static String getAndroidID(Context context) {
		// A null from the system becomes "", so calcUniqueId always gets a string.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** Same id as the reader's: "CA" + last 10 of md5(id + "##") + last 4 of md5 of that. */
	public static String calcUniqueId(String androidId) {
		// The result has 16 characters: "CA", then the last 10 characters of the first hash, then
		// the last 4 characters of a hash of that 12-character prefix. A hash shorter than 10
		// characters would make substring throw StringIndexOutOfBoundsException.
		String id = MuPDFActivity.getMD5OfString(androidId + "##");
		id = "CA" + id.substring(id.length() - 10);
		String hash = MuPDFActivity.getMD5OfString(id);
		return id + hash.substring(hash.length() - 4);
	}

	/** The hardware serial, or the unique id made from ANDROID_ID where the system hides it. */
	@SuppressWarnings("deprecation")
	public static String getSerial() {
		// An empty serial, or one equal to Build.UNKNOWN, falls through to an id derived from
		// ANDROID_ID.
		String serial = Build.SERIAL;
		if (serial != null && serial.length() > 0 && !serial.equalsIgnoreCase(Build.UNKNOWN))
			return serial;
		// Before an application context is cached, Build.UNKNOWN is returned, so a call this early
		// can give a different value from later calls.
		CacheValueManager cache = CacheValueManager.getInstance();
		if (cache != null && cache.appContext != null)
			return calcUniqueId(getAndroidID(cache.appContext));
		return Build.UNKNOWN;
	}

	/** Registers a receiver of the app's own broadcasts, closed to other apps from API 33. */
	public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 a receiver must say whether it is exported; RECEIVER_NOT_EXPORTED limits it
		// to broadcasts from this app. Older versions have no such flag and take the plain call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(receiver, filter);
	}

	public static String getAppVersion(Context context) {
		try {
			// If the package lookup throws, the version name compiled into BuildConfig is used
			// instead.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return com.norvetro.classbook.app.BuildConfig.VERSION_NAME;
		}
	}

	/**
	 * The masked size class is compared as a number, so both large and extra-large layouts count
	 * as a tablet.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static boolean isNetworkConnected(Context context) {
		return ConnectionDetector.isConnectingToInternet(context);
	}

	public static boolean isSdPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Free bytes where the books go (/sdcard, else the external storage directory). */
	public static long checkSDCardFree() {
		// The fixed /sdcard path is tried first; a result of 0, as for a missing path, makes it
		// ask the external storage directory instead.
		long free = new File("/sdcard").getUsableSpace();
		if (free == 0)
			free = Environment.getExternalStorageDirectory().getUsableSpace();
		return free;
	}

	// ------------------------------------------------------------------ store navigation

	/** Store pages are tabs of ActivityMain: it opens tab store_context on go_store. */
	private static void goStore(Context context, int storeContext) {
		// commit() writes synchronously, so the tab index is stored before the go_store broadcast
		// is sent.
		prefs(context).edit().putInt(PreferenceKey.STORE_CONTEXT, storeContext).commit();
		sendAction(context, "go_store");
	}

	public static void backInStore(Context context) {
		// Going back in the store always lands on the main page tab.
		goStore(context, StoreCtx.MAIN_PAGE);
	}

	public static void gotoCart(Context context) {
		goStore(context, StoreCtx.CART);
	}

	public static void gotoBuyPackage(Context context) {
		goStore(context, StoreCtx.PACKAGE_DETAIL);
	}

	public static void gotoHistory(Context context) {
		goStore(context, StoreCtx.HISTORY);
	}

	public static void viewDetailProduct(Context context, String id) {
		// The id travels in a static field, not in the broadcast, so it is set before go_store is
		// sent.
		CacheValueManager.productID = id;
		goStore(context, StoreCtx.PRODUCT_DETAIL);
	}

	/** The product page on its own screen ("open"): back closes it instead of going to the store. */
	public static void openDetail(Context context, String id) {
		CacheValueManager.productID = id;
		Intent intent = new Intent(context, ActivityViewItem.class);
		intent.putExtra("open", true);
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK, or the system throws.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Opens a downloaded product, or shows its page in the store. */
	public static void openProduct(ModelItemPurchased product, Context context) {
		// A product already on disk is converted to a shelf row and opened through openItem;
		// otherwise the store tab shows its page.
		if (checkProductDownloaded(product, context))
			openItem(convertPurchasedToItem(product), context);
		else
			viewDetailProduct(context, product.getId());
	}

	// ------------------------------------------------------------------ cart and lists

	public static boolean checkProductInCart(String code) {
		// Linear search of the cart by product code; an empty cart gives false.
		for (ModelItemPurchased item : CacheValueManager.getInstance().listCart) {
			if (item.getCode().equals(code))
				return true;
		}
		return false;
	}

	public static void removeProductFromCart(String code) {
		List<ModelItemPurchased> cart = CacheValueManager.getInstance().listCart;
		// The loop walks backwards so that a removal does not shift the indexes still to visit;
		// every entry with the code is removed, not just the first.
		for (int i = cart.size() - 1; i >= 0; i--) {
			if (cart.get(i).getCode().equals(code))
				cart.remove(i);
		}
	}

	public static boolean checkItemInDown(String code) {
		List<ModelItemPurchased> queue = CacheValueManager.getInstance().listPurchasedDownload;
		// A null queue, as before any download has been set up, counts as not queued.
		if (queue == null)
			return false;
		for (ModelItemPurchased item : queue) {
			if (item.getCode().equals(code))
				return true;
		}
		return false;
	}

	public static boolean checkIDInListPurchased(String id, List<ModelItemPurchased> list) {
		return findIDInListPurchased(id, list) != -1;
	}

	/** Index of the item with this id, -1 if none. */
	public static int findIDInListPurchased(String id, List<ModelItemPurchased> list) {
		// Linear scan; when ids repeat, the first index wins.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getId().equals(id))
				return i;
		}
		return -1;
	}

	/** A bundled product of the "vietskill" partner: its code starts with that key. */
	public static boolean checkVietskillProduct(String code) {
		// The code is lower-cased with Locale.US before startsWith, so the match on the code
		// ignores case.
		return code != null && code.toLowerCase(Locale.US).startsWith(VIETSKILL_KEY);
	}

	// ------------------------------------------------------------------ downloads

	/**
	 * Starts the task for the head of the download queue, by its type. The tasks cast their
	 * context to an Activity, so another context is replaced by the main one.
	 */
	public static void continueDownload(Context context, boolean afterDone) {
		CacheValueManager cache = CacheValueManager.getInstance();
		// Does nothing for a null or empty queue. Only the head, index 0, is started here.
		if (cache.listPurchasedDownload == null || cache.listPurchasedDownload.size() == 0)
			return;
		ModelItemPurchased head = cache.listPurchasedDownload.get(0);
		String code = head.getCode();
		// a queue restored after a login or a restart may lack the flags and the shelf the tasks read
		if (!cache.hmDownloadCheck.containsKey(code))
			cache.hmDownloadCheck.put(code, true);
		// A code with no entry gets true in both flag maps; existing entries are left as they are.
		if (!cache.hmDownloadPause.containsKey(code))
			cache.hmDownloadPause.put(code, true);
		// The item's shelf comes from the saved "default" preference. With no saved value, it
		// falls back to the code made from the localized default shelf name.
		if (!cache.hmDownloadItem.containsKey(code))
			cache.hmDownloadItem.put(code, prefs(context).getString("default", converShelfCode(context.getString(R.string.shelf_default))));
		// The context is swapped only when an application context is cached; otherwise the given
		// one is passed on as it is.
		if (!(context instanceof Activity) && cache.appContext != null)
			context = cache.appContext;
		// A null type becomes "", which takes the book branch below, as does any unrecognized
		// type.
		String type = head.getType() == null ? "" : head.getType().toLowerCase(Locale.US);
		Log.v(TAG, "continue download " + code + " (" + type + ")");
		// THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting
		// behind them on the default serial executor.
		if (type.equals(ItemType.APP))
			new AsynctaskDownloadApp(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, head);
		else if (type.equals(ItemType.EXERCISE))
			new AsynctaskDownloadQuiz(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, head);
		else
			new AsynctaskDownloadBook(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, head);
	}

	/** The item is already queued; it starts at once when nothing else is waiting. */
	public static void startDownload(Context context, ModelItemPurchased item) {
		Intent intent = new Intent();
		intent.setAction("com.norvetro.classbook.app");
		intent.putExtra("action", "download_start");
		intent.putExtra("code", item.getCode());
		// The code extra tells listening screens which item started.
		context.sendBroadcast(intent);
		// A size of exactly 1 means the new item is the only one queued, so nothing else is
		// running and it starts now; with more items queued, nothing is started here.
		if (CacheValueManager.getInstance().listPurchasedDownload.size() == 1)
			continueDownload(context, false);
	}

	/** Is the product's file there (an app: installed, or its apk downloaded)? */
	public static boolean checkProductDownloaded(ModelItemPurchased item, Context context) {
		String code = item.getCode();
		String type = item.getType() == null ? "" : item.getType().toLowerCase(Locale.US);
		// For an app the code is a package name, so an installed package counts as downloaded even
		// when no apk is on disk.
		if (type.equals(ItemType.APP))
			return appInstalledOrNot(context, code)
					|| new File(ROOT_PATH + code + "/" + code + ".apk").exists();
		if (type.equals(ItemType.EXERCISE)) {
			// Exercise codes may carry an "Exer" prefix: "Exer123" looks for ROOT_QUIZ +
			// exercise/123/123.qz, and "123" looks for the same file.
			String book = code.startsWith("Exer") ? code.substring(4) : code;
			return new File(ROOT_QUIZ + "exercise/" + book + "/" + book + ".qz").exists();
		}
		// Other types use ROOT_PATH/<code>/<code><ext>, and an unmapped type assumes .pdf.
		String ext = EXTENSION_CONVERTING.get(type);
		return new File(ROOT_PATH + code + "/" + code + (ext == null ? ".pdf" : ext)).exists();
	}

	/**
	 * Extracts every entry of the zip under destDir, broadcasting do_extract with the progress,
	 * and deletes the zip when done (a later download appends to a file of that name). On
	 * failure errZip holds the reason.
	 */
	public static boolean unzip(String zipPath, String destDir, ModelItemPurchased purchased, Context context) {
		// Cleared first so that a message from an earlier failure is not read after a success.
		errZip = "";
		try {
			ZipFile zipFile = new ZipFile(zipPath);
			List<?> headers = zipFile.getFileHeaders();
			// A zip with no entries skips the loop, so there is no division by zero, and it still
			// counts as a success.
			int total = headers.size();
			int lastPercent = -1;
			for (int i = 0; i < total; i++) {
				FileHeader header = (FileHeader) headers.get(i);
				String name = header.getFileName();
				// An entry with a ".." segment, split on either kind of slash, would resolve
				// outside destDir, so it stops the whole extraction; entries already extracted
				// stay on disk.
				for (String part : name.split("[/\\\\]")) {
					if ("..".equals(part))
						throw new IOException("Invalid zip entry: " + name);
				}
				// extractFile keeps the entry's relative path under destDir.
				zipFile.extractFile(header, destDir);
				// Integer percent: entry 3 of 8 gives 300 / 8 = 37. A broadcast goes out only when
				// the value changes, so there are at most 100 of them however many entries the zip
				// has.
				int percent = (i + 1) * 100 / total;
				if (percent != lastPercent) {
					lastPercent = percent;
					// Each progress event repeats the product's fields, so a receiver has
					// everything it needs to show the row from the intent alone.
					Intent intent = new Intent();
					intent.setAction("com.norvetro.classbook.app");
					intent.putExtra("action", "do_extract");
					intent.putExtra("title", purchased.getTitle());
					intent.putExtra("category", purchased.getCategory());
					intent.putExtra("creator", purchased.getCreator());
					intent.putExtra("publisher", purchased.getPublisher());
					intent.putExtra("buy_time", purchased.getBuyTime());
					intent.putExtra("code", purchased.getCode());
					intent.putExtra("id", purchased.getId());
					intent.putExtra("type", purchased.getType());
					intent.putExtra("cover", purchased.getCover());
					intent.putExtra("percent", percent);
					context.sendBroadcast(intent);
				}
			}
			// Deleted only on success; after a failure the zip stays where it was.
			new File(zipPath).delete();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Some exceptions have a null message, so toString is used instead, which leaves
			// errZip non-empty after any failure.
			errZip = e.getMessage() == null ? e.toString() : e.getMessage();
			return false;
		}
	}

	// ------------------------------------------------------------------ files

	/** Moves a file, copying it where a rename is not possible. */
	public static void cutFile(File from, File to) {
		// Parent folders are created and any existing target removed, so the rename or copy starts
		// with nothing in the way.
		if (to.getParentFile() != null)
			to.getParentFile().mkdirs();
		if (to.exists())
			to.delete();
		// renameTo fails across mount points. In that case the bytes are copied, and the source is
		// deleted only if the copy succeeded, so a failed copy keeps the original.
		if (!from.renameTo(to) && copyFile(from, to))
			from.delete();
	}

	public static void deleteRecursive(File file) {
		FileUtils.deleteDirectory(file);
	}

	private static boolean copyFile(File from, File to) {
		try {
			// copyStream closes the stream opened here.
			return copyStream(new FileInputStream(from), to);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static boolean copyStream(InputStream in, File to) {
		OutputStream out = null;
		try {
			if (to.getParentFile() != null)
				to.getParentFile().mkdirs();
			out = new FileOutputStream(to);
			// Copies in 64 KB chunks until read returns -1 at the end of the stream.
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			// The explicit close inside try makes an error on close count as a failure; the second
			// close in finally has no effect on a stream that is already closed.
			out.close();
			in.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(out);
			closeQuietly(in);
		}
	}

	/**
	 * Ignores null and swallows an IOException from close.
	 */
	public static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			// nothing more to release
		}
	}

	/** A content:// or file:// uri for a file under /sdcard, for another app to read. */
	private static Uri fileUri(Context context, File file) {
		try {
			// FileProvider only maps files under paths configured for the PROVIDER authority; when
			// it throws, a plain file uri is returned instead.
			return FileProvider.getUriForFile(context, PROVIDER, file);
		} catch (Exception e) {
			return Uri.fromFile(file);
		}
	}

	private static void startView(Context context, Uri uri, String mime) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mime);
		// NEW_TASK allows a context that is not an Activity, and GRANT_READ lets the receiving app
		// read a content uri. When no app can handle the type, the exception is caught and a toast
		// is shown.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "Can not open this file!", Toast.LENGTH_SHORT).show();
		}
	}

	// ------------------------------------------------------------------ apps

	public static boolean appInstalledOrNot(Context context, String packageName) {
		// A null or empty name counts as not installed without asking the package manager.
		if (packageName == null || packageName.length() == 0)
			return false;
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static Drawable getIconFromPackageName(String packageName, Context context) {
		try {
			// Gives null when the package is not installed, so callers must check for it.
			return context.getPackageManager().getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static void openApp(Context context, String packageName) {
		// getLaunchIntentForPackage gives null for a package with no launcher activity or one that
		// is not installed; then only a log line is written.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			Log.w(TAG, "no launcher for " + packageName);
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void installAPK(Context context, String apkPath) {
		File apk = new File(apkPath);
		// A missing apk is only logged; nothing is shown on screen.
		if (!apk.exists()) {
			Log.w(TAG, "no apk at " + apkPath);
			return;
		}
		// The package-archive mime type sends the view intent to the system installer.
		startView(context, fileUri(context, apk), "application/vnd.android.package-archive");
	}

	// ------------------------------------------------------------------ opening shelf items

	/** Opens a downloaded item: a book in the reader, an epub in the epub reader, an app. */
	public static void openItem(ModelItem item, Context context) {
		// For shelf rows, path holds the product code, or the package name for an app, which names
		// both the folder and the file.
		String code = item.getPath();
		// A null or unrecognized type reaches the last branch and opens as a PDF.
		String type = item.getType() == null ? "" : item.getType().toLowerCase(Locale.US);
		if (type.equals(ItemType.APP)) {
			if (appInstalledOrNot(context, code))
				openApp(context, code);
			else
				installAPK(context, ROOT_PATH + code + "/" + code + ".apk");
		} else if (type.equals(ItemType.EPUB)) {
			openEpubFile(FolioReader.get(context), context, code);
		} else if (type.equals(ItemType.HTML)) {
			startView(context, fileUri(context, new File(ROOT_PATH + code + "/" + code + ".html")), "text/html");
		} else {
			File pdf = new File(ROOT_PATH + code + "/" + code + ".pdf");
			if (!pdf.exists()) {
				Toast.makeText(context, "Can not open this file!", Toast.LENGTH_SHORT).show();
				return;
			}
			// When opened from the shelf, its loading dialog is shown and two of its static flags
			// are set before the reader starts.
			if (context instanceof ActivityBookShelf) {
				if (ActivityBookShelf.dialogLoading != null)
					ActivityBookShelf.dialogLoading.show();
				((ActivityBookShelf) context).isOnCreat = true;
				ActivityBookShelf.isSaveDeviceSetting = false;
			}
			// The reader shows its buy-now strip over a preview, and names its events after the item.
			CacheValueManager.preview = item.getPreview();
			CacheValueManager.getInstance().itemOpened = item;
			Intent intent = new Intent(context, InitDataActivity.class);
			// The pdf's absolute path goes in as the data uri with ACTION_VIEW, and isTeacher is
			// sent as 0 on every open from here.
			intent.setData(Uri.parse(pdf.getAbsolutePath()));
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("isTeacher", 0);
			if (!(context instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static void openEpubFile(FolioReader folioReader, Context context, String code) {
		File epub = new File(ROOT_PATH + code + "/" + code + ".epub");
		// The file is checked first, so a missing epub shows a toast instead of reaching the
		// reader.
		if (!epub.exists()) {
			Toast.makeText(context, "Can not open this file!", Toast.LENGTH_SHORT).show();
			return;
		}
		folioReader.openBook(epub.getAbsolutePath());
	}

	/** Opens the first epub bundled in the app's assets. */
	public static void openEpubFileFromAssets(FolioReader folioReader, Context context) {
		try {
			// Assets are checked in the order AssetManager lists them. The first name ending in
			// .epub, in any case, is opened; if there is none, nothing happens.
			for (String name : context.getAssets().list("")) {
				if (name.toLowerCase(Locale.US).endsWith(".epub")) {
					// The android_asset file url addresses a file inside the packaged assets.
					folioReader.openBook("file:///android_asset/" + name);
					return;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ------------------------------------------------------------------ models

	/** A store/purchased product as a shelf row: path is the product code. */
	public static ModelItem convertPurchasedToItem(ModelItemPurchased p) {
		int realId = 0;
		try {
			// A null or non-numeric id makes parseInt throw; the exception is caught and realId
			// stays 0.
			realId = Integer.parseInt(p.getId());
		} catch (Exception e) {
			// no numeric id
		}
		// Arguments follow ModelItem's column order. id and order are 0, shelfCode and message are
		// empty, and version is passed twice, so newVersion starts equal to version. product_class
		// and preview are 0, and the code becomes path.
		ModelItem item = new ModelItem(0, "", p.getType(), p.getCode(), 0, p.getTitle(), p.getVersion(),
				p.getCreator(), p.getPublisher(), p.getCategory(), p.getDescription(), "", p.getVersion(),
				p.getBuy_media(), p.getHas_media(), p.getBuy_quiz(), p.getHas_quiz(), p.getPrice_media(),
				p.getPrice_quiz(), 0, 0, realId);
		// productSize is not a constructor argument, so it is copied separately.
		item.setProductSize(p.getProductSize());
		return item;
	}

	public static ModelItemPurchased convertItemToPurchased(ModelItem item) {
		ModelItemPurchased p = new ModelItemPurchased();
		// realid goes back as text, so a row with realid 0 yields the id "0".
		p.setId(String.valueOf(item.getRealid()));
		p.setCode(item.getPath());
		p.setTitle(item.getName());
		p.setType(item.getType());
		p.setVersion(item.getVersion());
		p.setCreator(item.getCreator());
		p.setPublisher(item.getPublisher());
		p.setCategory(item.getCategory());
		p.setDescription(item.getDescription());
		// The cover points at the local file in the item's folder, not at a remote url.
		p.setCover(ROOT_PATH + item.getPath() + COVER_PATH);
		p.setBuy_media(item.getBuy_media());
		p.setHas_media(item.getHas_media());
		p.setBuy_quiz(item.getBuy_quiz());
		p.setHas_quiz(item.getHas_quiz());
		p.setPrice_media(item.getPrice_media());
		p.setPrice_quiz(item.getPrice_quiz());
		p.setProductSize(item.getProductSize());
		p.isExist = true;
		// An update is flagged only when both versions are set and differ, as with version "1.0"
		// and newVersion "1.1".
		p.isNewVersion = item.getNewVersion() != null && item.getVersion() != null
				&& !item.getNewVersion().equals(item.getVersion());
		return p;
	}

	/** One product of a store list (items[] or products[] of the store services). */
	public static ModelItemPurchased converJsonToItemStore(JSONObject json) {
		ModelItemPurchased item = new ModelItemPurchased();
		item.setId(json.optString("id"));
		item.setCode(json.optString("product_code"));
		item.setTitle(json.optString("product_title"));
		// category_type wins over product_type, and book is the default. After lower-casing and
		// trimming, anything that is not book, epub, html or exercise becomes app, so "Game" is
		// stored as app.
		String type = json.optString("category_type", json.optString("product_type", ItemType.BOOK))
				.toLowerCase(Locale.US).trim();
		if (!type.equals(ItemType.BOOK) && !type.equals(ItemType.EPUB) && !type.equals(ItemType.HTML)
				&& !type.equals(ItemType.EXERCISE))
			type = ItemType.APP;
		item.setType(type);
		// has() picks product_cover even when its value is empty; product_thumb is used only when
		// the key is missing.
		item.setCover(json.has("product_cover") ? json.optString("product_cover") : json.optString("product_thumb"));
		item.setProduct_price(json.optString("product_price", "0"));
		item.setCover_price(json.optInt("cover_price"));
		// creator_name may be a JSON array of names, joined with ", " (["A","B"] gives "A, B"), or
		// a single value.
		Object creator = json.opt("creator_name");
		if (creator instanceof JSONArray) {
			JSONArray names = (JSONArray) creator;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < names.length(); i++) {
				if (i != 0)
					sb.append(", ");
				sb.append(names.optString(i));
			}
			item.setCreator(sb.toString());
		} else {
			item.setCreator(json.optString("creator_name"));
		}
		item.setCategory(json.optString("category_name"));
		item.setPublisher(json.optString("publisher_name"));
		item.setSeller(json.optString("seller"));
		item.setVersion(json.optString("version"));
		item.setDescription(json.optString("product_description"));
		item.setPublishedTime(json.optString("product_time"));
		// JSON booleans become 1 or 0 for the int fields; optBoolean also accepts the strings
		// "true" and "false".
		item.setHas_media(json.optBoolean("has_media") ? 1 : 0);
		item.setHas_quiz(json.optBoolean("has_quiz") ? 1 : 0);
		item.setPrice_media(json.optInt("media_price"));
		item.setPrice_quiz(json.optInt("quiz_price"));
		item.setProductSize(json.optLong("product_size"));
		return item;
	}

	/** A category of the menu tree, with its children (never null). */
	public static ModelCategory convertJsonToCategory(JSONObject json) {
		// Children are converted recursively, depth first. Missing or non-object entries are
		// skipped, and the list is empty rather than null.
		List<ModelCategory> children = new ArrayList<ModelCategory>();
		JSONArray array = json.optJSONArray("children");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject child = array.optJSONObject(i);
				if (child != null)
					children.add(convertJsonToCategory(child));
			}
		}
		ModelCategory category = new ModelCategory(json.optString("category_parent"),
				json.optString("category_code"), json.optString("category_type"),
				json.optString("category_id"), json.optString("category_name"), children);
		category.setEnable_package(json.optBoolean("enable_package"));
		return category;
	}

	/** The code of a shelf, made from its name (new ModelShelf(name) takes it from here). */
	public static String converShelfCode(String name) {
		// The name is upper-cased before StringU.toUrlFriendly, so two shelf names that differ
		// only in case give the same code.
		return StringU.toUrlFriendly(name.toUpperCase());
	}

	// ------------------------------------------------------------------ text

	/** "12000" gives "12.000". */
	public static String formatCurrency(String value) {
		try {
			// Groups thousands with '.' and shows no decimals: 12000 gives 12.000, and 1234567.6
			// rounds half-even to 1.234.568. Null or unparsable input is returned unchanged.
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
			symbols.setGroupingSeparator('.');
			return new DecimalFormat("#,##0", symbols).format(Double.parseDouble(value.trim()));
		} catch (Exception e) {
			return value;
		}
	}

	/** "12000" gives "12.000 ₫". */
	public static String price2str(String value) {
		return formatCurrency(value) + " ₫";
	}

	/** Bytes as "850 KB" or "12.5 MB". */
	public static String convertMount(int bytes) {
		// Below 1 MB, integer division gives whole KB: 870400 bytes gives 850 KB and 500 bytes
		// gives 0 KB. From 1048576 bytes up, MB is shown with one decimal: 13107200 gives 12.5 MB.
		if (bytes < 1024 * 1024)
			return String.format(Locale.US, "%d KB", bytes / 1024);
		return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
	}

	/** "2016-05-12 10:20:30" gives "10:20 12/05/2016"; other text is returned as it is. */
	public static String formatDateTime(String value) {
		// Patterns are tried in order. "2016-05-12T10:20:30" fails the first and matches the
		// second. A date alone fails the first two and matches the third, giving 00:00. A null
		// value is returned as it is.
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };
		for (String pattern : patterns) {
			try {
				Date date = new SimpleDateFormat(pattern, Locale.US).parse(value);
				return new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.US).format(date);
			} catch (Exception e) {
				// try the next form
			}
		}
		return value;
	}

	/** A typed gift code without spaces, in capitals. */
	public static String convertGiftCode(String code) {
		// Removes all whitespace, including inside the code: " ab 12 c" gives "AB12C", and null
		// gives "".
		return code == null ? "" : code.replaceAll("\\s+", "").toUpperCase(Locale.US);
	}

	public static String getCurrentTime() {
		// A 14-digit local timestamp, such as 20160512102030, used below in cache file names.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	public static String getDateFromDevice() {
		return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
	}

	// ------------------------------------------------------------------ list and grid heights

	/** Makes a list inside a scroll view as tall as its rows. */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		// Rows are measured at the list's width once it has been laid out, and without a width
		// limit before that.
		int widthSpec = widthSpec(listView);
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built afresh with no convertView, so every row becomes a new view just
			// for measuring.
			View row = adapter.getView(i, null, listView);
			row.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			totalHeight += row.getMeasuredHeight();
		}
		// Dividers sit only between rows: n rows add n - 1 dividers, and zero rows add none.
		setHeight(listView, totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
	}

	/** Height of an expandable list once the clicked group has opened or closed. */
	public static void setListViewHeight(ExpandableListView listView, int group) {
		ExpandableListAdapter adapter = listView.getExpandableListAdapter();
		if (adapter == null)
			return;
		int widthSpec = widthSpec(listView);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		int rows = 0;
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			// This runs before the clicked group toggles, so != (XOR) of its current state with
			// "is the clicked group" gives each group's state after the click.
			boolean expanded = listView.isGroupExpanded(i) != (i == group);
			View groupView = adapter.getGroupView(i, expanded, null, listView);
			groupView.measure(widthSpec, heightSpec);
			totalHeight += groupView.getMeasuredHeight();
			rows++;
			if (expanded) {
				for (int j = 0; j < adapter.getChildrenCount(i); j++) {
					// isLastChild is true only for the group's final child.
					View child = adapter.getChildView(i, j, j == adapter.getChildrenCount(i) - 1, null, listView);
					child.measure(widthSpec, heightSpec);
					totalHeight += child.getMeasuredHeight();
					rows++;
				}
			}
		}
		// Group rows and child rows are counted together for the dividers between them.
		setHeight(listView, totalHeight + listView.getDividerHeight() * Math.max(0, rows - 1));
	}

	/** Makes a grid inside a scroll view as tall as its rows of the given number of columns. */
	public static void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
		ListAdapter adapter = gridView.getAdapter();
		if (adapter == null || adapter.getCount() == 0 || columns <= 0)
			return;
		// Ceiling division: 7 cells in 3 columns give (7 + 2) / 3 = 3 rows.
		int rows = (adapter.getCount() + columns - 1) / columns;
		// Each cell is measured at no more than one column's share of the grid width; horizontal
		// spacing is not subtracted.
		int widthSpec = gridView.getWidth() > 0
				? MeasureSpec.makeMeasureSpec(gridView.getWidth() / columns, MeasureSpec.AT_MOST)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		for (int r = 0; r < rows; r++) {
			int rowHeight = 0;
			// The last row may be partial, so the bound check stops at the final cell. Each row is
			// as tall as its tallest cell.
			for (int c = 0; c < columns && r * columns + c < adapter.getCount(); c++) {
				View cell = adapter.getView(r * columns + c, null, gridView);
				cell.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				rowHeight = Math.max(rowHeight, cell.getMeasuredHeight());
			}
			totalHeight += rowHeight;
		}
		// Vertical spacing is added only between rows, rows - 1 times.
		setHeight(gridView, totalHeight + gridView.getVerticalSpacing() * (rows - 1));
	}

	private static int widthSpec(View view) {
		return view.getWidth() > 0 ? MeasureSpec.makeMeasureSpec(view.getWidth(), MeasureSpec.AT_MOST)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	/**
	 * Vertical padding is added to the content height. A view with no params yet gets new ones
	 * with MATCH_PARENT width.
	 */
	private static void setHeight(View view, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null)
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		params.height = height + view.getPaddingTop() + view.getPaddingBottom();
		view.setLayoutParams(params);
		view.requestLayout();
	}

	// ------------------------------------------------------------------ reader state

	public static int GetFirstGoShelf(Context context) {
		// Each Get below returns 0 or "" for a key never written, and each Update uses commit(),
		// which writes synchronously on the calling thread.
		return prefs(context).getInt(FIRST_GO_SHELF, 0);
	}

	public static void UpdateFirstGoShelf(Context context, int value) {
		prefs(context).edit().putInt(FIRST_GO_SHELF, value).commit();
	}

	public static int GetLocationXofPage(Context context) {
		return prefs(context).getInt(LOCATION_X_PAGE, 0);
	}

	public static void UpdateLocationXofPage(Context context, int x) {
		prefs(context).edit().putInt(LOCATION_X_PAGE, x).commit();
	}

	public static int GetLocationYofPage(Context context) {
		return prefs(context).getInt(LOCATION_Y_PAGE, 0);
	}

	public static void UpdateLocationYofPage(Context context, int y) {
		prefs(context).edit().putInt(LOCATION_Y_PAGE, y).commit();
	}

	public static int GetModeNote(Context context) {
		return prefs(context).getInt(MODE_NOTE, 0);
	}

	public static void UpdateModeNote(Context context, int mode) {
		prefs(context).edit().putInt(MODE_NOTE, mode).commit();
	}

	public static int GetPageNumber(Context context) {
		return prefs(context).getInt(PAGE_NUMBER, 0);
	}

	public static void UpdatePageNumber(Context context, int page) {
		prefs(context).edit().putInt(PAGE_NUMBER, page).commit();
	}

	public static String GetPathUri(Context context) {
		return prefs(context).getString(PATH_URI, "");
	}

	public static void UpdatePathUri(Context context, String path) {
		prefs(context).edit().putString(PATH_URI, path).commit();
	}

	/** The kind of note being added: "image", "video" or "audio". */
	public static String GetStatusNote(Context context) {
		return prefs(context).getString(STATUS_NOTE, "");
	}

	/**
	 * Writes the same key that GetStatusNote reads.
	 */
	public static void UpdateStatusNode(Context context, String status) {
		prefs(context).edit().putString(STATUS_NOTE, status).commit();
	}

	public static void UpdateStatusDraw(Context context, int status) {
		prefs(context).edit().putInt(STATUS_DRAW, status).commit();
	}

	// ------------------------------------------------------------------ reader media notes

	/** Image and audio notes up to 8 MB, video notes up to 100 MB. */
	public static boolean isValidFileNote(File file, String kind) {
		if (file == null || !file.isFile())
			return false;
		// The limits are exclusive, so a file of exactly 8388608 bytes is rejected as an image.
		// Any kind other than "video", null included, gets the 8 MB limit.
		long max = "video".equals(kind) ? 100L * 1024 * 1024 : 8L * 1024 * 1024;
		return file.length() < max;
	}

	/** A file path for a picked uri (a content uri without one is copied into the cache). */
	public static String getPath(Uri uri, Context context) {
		if (uri == null)
			return null;
		// A uri with no scheme, or with the file scheme, already names a path.
		if (uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		Cursor cursor = null;
		try {
			// The DATA column may be missing or null; any exception here just falls through to
			// copying the content.
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				if (path != null)
					return path;
			}
		} catch (Exception e) {
			// no data column
		} finally {
			if (cursor != null)
				cursor.close();
		}
		try {
			// The copy is named with the timestamp plus the last path segment, such as
			// 20160512102030_photo.jpg, so picks made in different seconds do not collide.
			String name = uri.getLastPathSegment() == null ? "note" : new File(uri.getLastPathSegment()).getName();
			File copy = new File(context.getCacheDir(), getCurrentTime() + "_" + name);
			// Null is returned when both the query and the copy fail.
			if (copyStream(context.getContentResolver().openInputStream(uri), copy))
				return copy.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getUriRealPath(Context context, Uri uri) {
		return getPath(uri, context);
	}

	/** Saves the bitmap as a PNG in the cache and gives its uri. */
	public static Uri getImageUriFromBitmap(Context context, Bitmap bitmap) {
		File file = new File(context.getCacheDir(), "frame_" + getCurrentTime() + ".png");
		// Gives null when the bitmap is null or the write fails.
		return saveBitmap(bitmap, file) ? Uri.fromFile(file) : null;
	}

	private static boolean saveBitmap(Bitmap bitmap, File file) {
		if (bitmap == null)
			return false;
		try {
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the encoder ignores the quality value of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The book's user_data folder, where the reader keeps notes. */
	private static String userDataDir(String proCode) {
		// The folder of the book open in the reader comes first; when there is none, the product's
		// own folder under ROOT_PATH is used.
		String book = MuPDFActivity.getCurrentPath();
		if (book == null)
			book = ROOT_PATH + proCode;
		return book + "/user_data/";
	}

	/** The note's icon: the image scaled to width x height, saved as <code>resize<name>.png. */
	public static void saveAndResizeNote(File inputFile, String proCode, String fileName, int width, int height) {
		// A file that does not decode gives null, and nothing is written.
		Bitmap source = BitmapFactory.decodeFile(inputFile.getAbsolutePath());
		if (source == null)
			return;
		// Sizes are clamped to at least 1 because createScaledBitmap rejects zero or negative
		// sizes; the output is <user_data>/<proCode>resize<fileName>.png.
		saveBitmap(Bitmap.createScaledBitmap(source, Math.max(1, width), Math.max(1, height), true),
				new File(userDataDir(proCode) + proCode + "resize" + fileName + ".png"));
	}

	/** The icon of a video note, from a frame of the video. */
	public static void getImgResizeVideo(File frameFile, String proCode, String fileName, int width, int height) {
		saveAndResizeNote(frameFile, proCode, fileName, width, height);
	}

	/** Draws the overlay (a play sign) in the middle of the base and saves it over path. */
	public static void mergeImageVideo(String path, Bitmap base, Bitmap overlay) {
		if (base == null)
			return;
		// A mutable ARGB_8888 copy is made because a Canvas draws only on a mutable bitmap; the
		// base is left as it is.
		Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
		if (overlay != null) {
			Canvas canvas = new Canvas(result);
			// The overlay fills a centred square half the shorter side: on a 640 x 360 frame it is
			// 180 px, at left 230 and top 90.
			int size = Math.min(result.getWidth(), result.getHeight()) / 2;
			int left = (result.getWidth() - size) / 2;
			int top = (result.getHeight() - size) / 2;
			canvas.drawBitmap(overlay, null, new Rect(left, top, left + size, top + size), null);
		}
		// Written to path as a PNG whatever the path's extension.
		saveBitmap(result, new File(path));
	}

	/** Copies a note's media file to destPath. */
	public static void savefileNote(File inputFile, String proCode, String destPath) {
		copyFile(inputFile, new File(destPath));
	}

	/** Saves a picked or captured photo as a PNG at destPath, turned upright. */
	public static void savefileNoteCapture(File inputFile, String proCode, String destPath, String source) {
		// A given source is what gets decoded and read for EXIF; inputFile is then used only as
		// the fallback copy when decoding fails.
		String path = source != null ? source : inputFile.getAbsolutePath();
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// Data that is not a decodable image is copied as it is, without rotation.
		if (bitmap == null) {
			copyFile(inputFile, new File(destPath));
			return;
		}
		// Only the three plain rotations are handled; mirrored EXIF orientations leave degrees at
		// 0.
		int degrees = 0;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				degrees = 90;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				degrees = 180;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				degrees = 270;
		} catch (IOException e) {
			// no exif
		}
		if (degrees != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			// With the rotation matrix, width and height swap for 90 and 270 degrees, and filter
			// true smooths the result.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		saveBitmap(bitmap, new File(destPath));
	}
}
