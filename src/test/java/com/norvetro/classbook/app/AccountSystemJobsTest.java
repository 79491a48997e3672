package com.norvetro.classbook.app;

import static com.norvetro.classbook.app.ServerCallsTest.dialog;
import static com.norvetro.classbook.app.ServerCallsTest.prefs;
import static com.norvetro.classbook.app.ServerCallsTest.started;
import static com.norvetro.classbook.app.ServerCallsTest.text;
import static com.norvetro.classbook.app.ServerCallsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.artifex.mupdf.InitDataActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogDetailPurchased;
import com.norvetro.classbook.app.component.DialogGCM;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.component.DialogSetting;
import com.norvetro.classbook.app.component.LayoutPurchased;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelDistrict;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.receiver.MediaMountReceiver;
import com.norvetro.classbook.app.receiver.SdCardMountReceiver;
import com.norvetro.classbook.app.service.ServiceRestoreSystemSetting;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.FileUtils;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.stubserver.StubServerTestHooks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Account and system jobs through the app's screens, services and
 * receivers, against the in-process stand-in server. The free book COTICH is the one they mostly
 * download; what they add under /sdcard is removed afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSystemJobsTest {
	private static final String EMAIL = "demo@example.com";
	private static final File BOOKS = new File("/sdcard/Classbook");
	private static final File BOOK = new File(BOOKS, "COTICH/COTICH.pdf");
	private final List<File> made = new ArrayList<File>();
	private StartTest.Start s;

	@Before
	public void start() throws Exception {
		for (String path : new String[] {"Classbook/COTICH", "Classbook/COTICH.zip", "Classbook/DEMEN", "Classbook/DEMEN.zip",
				"Classbook/TOAN1", "Classbook/TOAN1.zip", "quizdata/exercise/TOAN1", "quizdata/media/cover.png"})
			for (File f = new File("/sdcard", path); !f.exists() && !made.contains(f); f = f.getParentFile())
				made.add(f);
		// the device's own settings
		ContentResolver system = StartTest.app().getContentResolver();
		Settings.System.putInt(system, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		Settings.System.putInt(system, Settings.System.ACCELEROMETER_ROTATION, 0);
		s = StartTest.start(true);
	}

	@After
	public void removeWhatWasMade() {
		CacheValueManager.getInstance().listPurchasedDownload.clear();
		CacheValueManager.getInstance().hmDownloadPause.clear();
		for (File f : made)
			FileUtils.deleteDirectory(f);
	}

	/** The scan tab, fed results as the scanner would hand them over. */
	@Test
	public void qrScanSearchesBuysDownloadsAndOpens() throws Exception {
		ActivityMain main = s.main.get();
		main.findViewById(R.id.btn_scan_barcode).performClick();
		ActivityController<ActivityQRCode> scan = StartTest.tab(main, ActivityQRCode.class);
		ActivityQRCode qr = scan.get();

		// plain text: a web search, then back to the scanner
		qr.handleResult(new Result("toán lớp 1", null, null, BarcodeFormat.QR_CODE));
		assertEquals(Intent.ACTION_WEB_SEARCH, shadowOf(qr).getNextStartedActivity().getAction());
		scan.pause().resume();

		// a paid product while logged out: log in first, then its price, then too little fund
		qr.handleResult(new Result("105|DEMEN", null, null, BarcodeFormat.QR_CODE));
		Intent toLogin = started(ActivityLogin.class);
		assertEquals("scan_barcode", toLogin.getStringExtra("action"));
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.etEmail)).setText(EMAIL);
		((EditText) login.findViewById(R.id.etPassword)).setText("123456");
		login.findViewById(R.id.btnLogin).performClick();
		dialog(DialogConfirm.class, "với giá " + FunctionHelper.price2str("15000")).btnYes.performClick();
		dialog(DialogConfirm.class, "Tài khoản của bạn không đủ").btnNo.performClick();

		// a bought product: confirm, then it downloads onto the default shelf
		StubServerTestHooks.markPaid(EMAIL, "COTICH");
		// (a code with its product code cut off is found by its id; declined here)
		qr.handleResult(new Result("104|", null, null, BarcodeFormat.QR_CODE));
		dialog(DialogConfirm.class, "Bạn đã mua sách").btnNo.performClick();
		qr.handleResult(new Result("104|COTICH", null, null, BarcodeFormat.QR_CODE));
		dialog(DialogConfirm.class, "Bạn đã mua sách").btnYes.performClick();
		waitFor("COTICH downloaded", AccountSystemJobsTest::downloaded);
		assertEquals(main.getString(R.string.shelf_default), new DatabaseHelper(main).findShelfByItem("COTICH").getName());

		// scanned again: it opens in the reader
		qr.handleResult(new Result("104|COTICH", null, null, BarcodeFormat.QR_CODE));
		Intent open = started(InitDataActivity.class);
		assertEquals(BOOK.getPath(), open.getData().getPath());
	}

	/** From the login screen to registering, with the province and district lists. */
	@Test
	public void registerWithProvinceAndDistrict() throws Exception {
		s.main.get().findViewById(R.id.tab_user).performClick();
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, started(ActivityLogin.class)).setup().get();
		login.findViewById(R.id.linkRegis).performClick();
		ActivityRegister regis = Robolectric.buildActivity(ActivityRegister.class, started(ActivityRegister.class)).setup().get();
		Spinner province = regis.findViewById(R.id.spProvince), district = regis.findViewById(R.id.spDistrict);
		waitFor("provinces", () -> names(district).equals(Arrays.asList("Ba Đình", "Hoàn Kiếm")));
		assertEquals(Arrays.asList("Hà Nội", "TP Hồ Chí Minh"), names(province));
		waitFor("loads", AccountSystemJobsTest::tasksDone);
		province.setSelection(1);
		// (the host's spinner tells its listener twice: both loads end before the form is sent)
		waitFor("districts of the city", () -> tasksDone() && names(district).equals(Arrays.asList("Quận 1", "Quận 3")));
		StartTest.idle();
		district.setSelection(1);

		String[] form = {"trần thị bình", "0987654321", "5 Lê Lợi", EMAIL, "bình2016", "bình2016"};
		int[] ids = {R.id.etLastName, R.id.etPhoneNumber, R.id.etAddress, R.id.etEmail, R.id.etPassword, R.id.etConfirm};
		for (int i = 0; i < ids.length; i++)
			((EditText) regis.findViewById(ids[i])).setText(form[i]);
		regis.findViewById(R.id.btnRegis).performClick();
		dialog(DialogReport.class, "Đăng kí thất bại: Email này đã được đăng ký").btnOK.performClick();

		((EditText) regis.findViewById(R.id.etEmail)).setText("binh.tran@example.com");
		regis.findViewById(R.id.btnRegis).performClick();
		waitFor("registered", regis::isFinishing);
		// the shelf opens the login screen, the new account filled in
		login = Robolectric.buildActivity(ActivityLogin.class, started(ActivityLogin.class)).setup().get();
		assertEquals("binh.tran@example.com", ((EditText) login.findViewById(R.id.etEmail)).getText().toString());
		assertEquals("bình2016", ((EditText) login.findViewById(R.id.etPassword)).getText().toString());
	}

	/** The account tab: edit the details, change the password (the saved one follows), log out. */
	@Test
	public void accountEditChangePasswordAndLogOut() throws Exception {
		String who = "minh.le+shop@example.com";
		StubServerTestHooks.addAccount(who, "minh2016");
		ActivityMain main = s.main.get();
		ServerCallsTest.logIn(main, who, "minh2016");
		main.findViewById(R.id.tab_user).performClick();
		ActivityAccount account = StartTest.tab(main, ActivityAccount.class).get();
		waitFor("account info", () -> who.equals(text(account, R.id.txtUserEmail)));

		account.findViewById(R.id.btn_edit).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.edtName)).setText("Lê Văn Minh");
		((EditText) edit.findViewById(R.id.edtPhone)).setText("0901234567");
		edit.findViewById(R.id.btnYes).performClick();
		waitFor("new details", () -> text(account, R.id.txtFirstName).equals("Lê Văn Minh")
				&& text(account, R.id.txtPhone).equals("0901234567"));

		account.findViewById(R.id.btnChangePwd).performClick();
		Dialog change = ShadowDialog.getLatestDialog();
		((EditText) change.findViewById(R.id.et_current_pw)).setText("minh2016");
		((EditText) change.findViewById(R.id.et_new_pw)).setText("minh2017");
		// a confirmation that differs in letter case is refused, the dialog stays for the fix
		((EditText) change.findViewById(R.id.et_renew_pw)).setText("MINH2017");
		change.findViewById(R.id.btnOkChangePwd).performClick();
		dialog(DialogReport.class, "phải giống nhau").btnOK.performClick();
		assertEquals("minh2016", prefs().getString("password", ""));
		((EditText) change.findViewById(R.id.et_renew_pw)).setText("minh2017");
		change.findViewById(R.id.btnOkChangePwd).performClick();
		dialog(DialogReport.class, "Đổi mật khẩu mới thành công");
		assertEquals("minh2017", prefs().getString("password", ""));

		// the top-up link carries the user name as typed
		account.findViewById(R.id.txtUri).performClick();
		Intent page;
		while (!Intent.ACTION_VIEW.equals((page = shadowOf(StartTest.app()).getNextStartedActivity()).getAction()))
			;
		assertEquals(who, page.getData().getQueryParameter("username"));

		account.findViewById(R.id.btnLogout).performClick();
		((DialogConfirm) ShadowDialog.getLatestDialog()).btnYes.performClick();
		StartTest.idle();
		assertEquals("", prefs().getString("token", ""));
		assertEquals("", text(account, R.id.txtUserEmail));
		assertEquals(1, main.getTabHost().getCurrentTab());
	}

	/** The purchased items: list (after logging in again), search, detail, download, cancel. */
	@Test
	public void purchasedItemsListSearchDetailDownloadAndCancel() throws Exception {
		// a saved login whose session is gone: the list logs in again by itself
		String who = "khoa.do@example.com";
		StubServerTestHooks.addAccount(who, "khoa2016");
		prefs().edit().putString("username", who).putString("password", "khoa2016").putString("login_type", "normal")
				.putBoolean("is_save_login", true).commit();
		for (String product : new String[] {"COTICH", "DEMEN", "TOAN1", "ExerTOAN1"})
			StubServerTestHooks.markPaid(who, product);
		s.shelf.get().findViewById(R.id.tvPurchased).performClick();
		ActivityPurchased screen = Robolectric.buildActivity(ActivityPurchased.class, started(ActivityPurchased.class)).setup().get();
		ViewGroup list = screen.findViewById(R.id.pager).findViewById(R.id.llListPurchased);
		waitFor("purchased list", () -> row(list, "COTICH") != null && row(list, "DEMEN") != null && row(list, "TOAN1") != null);
		LayoutPurchased row = row(list, "COTICH");
		assertEquals("Truyện cổ tích Việt Nam", row.tvTitle.getText().toString());

		// search: a match, then none
		screen.findViewById(R.id.btnSearch).performClick();
		EditText key = screen.findViewById(R.id.edtSearch);
		View results = screen.findViewById(R.id.rlSearch);
		ViewGroup found = results.findViewById(R.id.llListPurchased);
		key.setText("cổ tích");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor("search", () -> found.getChildCount() == 1 && row(found, "COTICH") != null);
		assertEquals("Tìm kiếm \"cổ tích\"", ((TextView) screen.findViewById(R.id.tvHeader)).getText().toString());
		key.setText("không có");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor("no match", () -> results.findViewById(R.id.rlNoProduct).getVisibility() == View.VISIBLE);
		screen.onBackPressed();
		assertEquals(View.GONE, results.getVisibility());

		// detail
		row.llContent.performClick();
		Dialog detail = ShadowDialog.getLatestDialog();
		assertTrue(detail instanceof DialogDetailPurchased);
		assertEquals("Truyện cổ tích Việt Nam", ((TextView) detail.findViewById(R.id.tvItemName)).getText().toString());
		assertTrue(((TextView) detail.findViewById(R.id.tvItemCategory)).getText().toString().endsWith(" Truyện"));
		detail.dismiss();

		// download, on a device of the account (as a login on it leaves the flag)
		CacheValueManager.getInstance().isRegisDevice = true;
		View download = row.findViewById(R.id.ivDownload);
		download.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDown).performClick();
		// cancelled at once (the task may still have got it all: it ends before the next start)
		download.performClick();
		dialog(DialogConfirm.class, "hủy tải").btnYes.performClick();
		assertTrue(CacheValueManager.getInstance().listPurchasedDownload.isEmpty());
		assertEquals("no_action", row.status);
		waitFor("cancelled task", AccountSystemJobsTest::tasksDone);
		StartTest.idle();
		// the EPUB, alone in the queue, lands
		DatabaseHelper db = new DatabaseHelper(screen);
		row(list, "DEMEN").findViewById(R.id.ivDownload).performClick();
		waitFor("EPUB downloaded", () -> tasksDone() && db.checkItemInDB("DEMEN"));
		assertTrue(new File(BOOKS, "DEMEN/DEMEN.epub").isFile());
		// a book with its quiz pack: both land
		LayoutPurchased book = row(list, "TOAN1");
		book.findViewById(R.id.ivDownload).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDown).performClick();
		waitFor("book and quiz pack downloaded", () -> tasksDone() && db.checkItemInDB("ExerTOAN1")
				&& CacheValueManager.getInstance().listPurchasedDownload.isEmpty());
		assertTrue(new File("/sdcard/quizdata/exercise/TOAN1/TOAN1.qz").isFile());
		assertEquals(screen.getString(R.string.redownload), ((TextView) book.findViewById(R.id.tvDownloadItem)).getText().toString());
	}

	/** The settings tab's rows, and the reader's settings dialog. */
	@Test
	public void settingsTabAndReaderDialog() throws Exception {
		ActivityMain main = s.main.get();
		ContentResolver system = main.getContentResolver();
		main.findViewById(R.id.tab_setting).performClick();
		ActivityAppSetting setting = StartTest.tab(main, ActivityAppSetting.class).get();

		// brightness: the window, the system and the app's own setting
		((SeekBar) setting.findViewById(R.id.seekbar_brightness)).setProgress(102);
		assertEquals(0.4f, setting.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(102, Settings.System.getInt(system, Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(0.4f, Float.parseFloat(new DatabaseHelper(main).getValueSeting("app_brightness")), 0.001f);
		// screen timeout, one step up
		TextView timeout = setting.findViewById(R.id.lbllight_time);
		assertEquals("30 giây", timeout.getText().toString());
		setting.findViewById(R.id.imgIncrease_setting).performClick();
		assertEquals("1 phút", timeout.getText().toString());
		assertEquals(60000, Settings.System.getInt(system, Settings.System.SCREEN_OFF_TIMEOUT));
		// rotation
		setting.findViewById(R.id.ibRotate).performClick();
		assertEquals(1, Settings.System.getInt(system, Settings.System.ACCELEROMETER_ROTATION));
		// about, and contact with its web site
		setting.findViewById(R.id.layout_copyright).performClick();
		String about = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.copyright)).getText().toString();
		assertTrue(about.contains("Classbook") && about.contains(ActivityBookShelf.UniqueId));
		setting.findViewById(R.id.layout_contact).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.website).performClick();
		assertEquals("http://app.publisher.example/", shadowOf(setting).getNextStartedActivity().getDataString());

		// the reader's dialog: the same three rows, over the reader's window
		Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
		DialogSetting dialog = new DialogSetting(reader);
		dialog.show();
		((SeekBar) dialog.findViewById(R.id.seekbar_brightness)).setProgress(51);
		assertEquals(0.2f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals("1 phút", ((TextView) dialog.findViewById(R.id.lbllight_time)).getText().toString());
		dialog.findViewById(R.id.iv_cancel).performClick();
		assertFalse(dialog.isShowing());
	}

	/** A push shows a notification whose tap opens the shelf with the message. */
	@Test
	public void pushMessagesNotifyAndOpenTheShelf() throws Exception {
		Application app = StartTest.app();
		// the host's part: a test's new application has its own manager (the app keeps one per process)
		CacheValueManager.getInstance().notificationManager = null;
		ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// as the device hands a push over: to the manifest's receiver
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "Có sách mới: Toán 2"));
		StartTest.idle();
		// the shelf on screen shows it at once
		assertEquals("Có sách mới: Toán 2", ((DialogGCM) ShadowDialog.getLatestDialog()).tvMess.getText().toString());
		assertGcmShelf(notices.getNotification(1), "Có sách mới: Toán 2");

		// the push service's path, a message with a link
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Khuyến mãi")
				.putExtra("link", "http://app.bookstore.example/");
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		waitFor("notification", () -> notices.getNotification(0) != null);
		assertGcmShelf(notices.getNotification(0), "Khuyến mãi");
	}

	/** Boot puts the device's settings back, a connection resumes the downloads, storage mounts are heard. */
	@Test
	public void receiversBootNetworkAndStorage() throws Exception {
		Application app = StartTest.app();
		ContentResolver system = app.getContentResolver();
		// off while the app's own timeout was on: the boot brings the device's back
		Settings.System.putInt(system, Settings.System.SCREEN_OFF_TIMEOUT, 120000);
		// (what the start opened is passed over)
		shadowOf(app).clearStartedServices();
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		StartTest.idle();
		Intent restore = shadowOf(app).getNextStartedService();
		assertEquals(ServiceRestoreSystemSetting.class.getName(), restore.getComponent().getClassName());
		Robolectric.buildService(ServiceRestoreSystemSetting.class, restore).create().startCommand(0, 1);
		waitFor("settings screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		Robolectric.buildActivity(ActivitySetting.class, started(ActivitySetting.class)).create();
		assertEquals(30000, Settings.System.getInt(system, Settings.System.SCREEN_OFF_TIMEOUT));

		// a download left in the queue with no connection, and a saved login
		prefs().edit().putString("username", EMAIL).putString("password", "123456").putString("login_type", "normal").commit();
		ModelItemPurchased book = new ModelItemPurchased();
		book.setId("104");
		book.setCode("COTICH");
		book.setType("book");
		book.setTitle("Truyện cổ tích Việt Nam");
		CacheValueManager.getInstance().listPurchasedDownload.add(book);
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		network.setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("nothing started", AccountSystemJobsTest::tasksDone);
		StartTest.idle();
		assertEquals("", prefs().getString("token", ""));
		network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("resumed download", AccountSystemJobsTest::downloaded);
		assertFalse(prefs().getString("token", "").isEmpty());

		// storage mounts reach both receivers
		List<String> mount = new ArrayList<String>();
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(
				new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")), 0))
			mount.add(r.activityInfo.name);
		assertTrue(mount.containsAll(Arrays.asList(MediaMountReceiver.class.getName(), SdCardMountReceiver.class.getName())));
	}

	/** The notification's tap opens the shelf, which shows the message. */
	private static void assertGcmShelf(Notification notice, String message) {
		assertEquals(message, String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)));
		Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(ActivityBookShelf.class.getName(), tap.getComponent().getClassName());
		Robolectric.buildActivity(ActivityBookShelf.class, tap).setup();
		DialogGCM shown = (DialogGCM) ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		assertEquals(message, shown.tvMess.getText().toString());
	}

	/** COTICH on the disk and on a shelf, with nothing left to run. */
	private static boolean downloaded() {
		return BOOK.isFile() && new DatabaseHelper(StartTest.app()).checkItemInDB("COTICH") && tasksDone()
				&& CacheValueManager.getInstance().listPurchasedDownload.isEmpty();
	}

	private static boolean tasksDone() {
		return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
	}

	private static LayoutPurchased row(ViewGroup list, String code) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof LayoutPurchased && code.equals(((LayoutPurchased) list.getChildAt(i)).purchased.getCode()))
				return (LayoutPurchased) list.getChildAt(i);
		return null;
	}

	private static List<String> names(Spinner spinner) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
			out.add(((ModelDistrict) spinner.getAdapter().getItem(i)).getName());
		return out;
	}
}
