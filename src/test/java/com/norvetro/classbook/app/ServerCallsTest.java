package com.norvetro.classbook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.norvetro.classbook.app.asynctask.AsynctaskLoginDownload;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogDeviceName;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.component.LayoutTopic;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelDeviceItem;
import com.norvetro.classbook.app.model.ModelItemPurchased;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The store server's calls by group (accounts, devices, catalogue, purchases, downloads), each
 * through the screens and tasks that make them, against the in-process stand-in server.
 * Its state lasts for the run: each test uses products that no other test marks as paid.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
	private static final String EMAIL = "demo@example.com";
	private static final File BOOKS = new File("/sdcard/Classbook");
	StartTest.Start s;
	// what the downloads (and a cart paid by mistake) add under /sdcard and was not there before:
	// the books, then the folders if empty
	private final List<File> made = new ArrayList<File>();

	@Before
	public void start() throws Exception {
		for (String name : new String[] {"TOAN1", "TOAN1.zip", "TIENGVIET1", "TIENGVIET1.zip"})
			if (!new File(BOOKS, name).exists())
				made.add(new File(BOOKS, name));
		for (File f = BOOKS; f != null && !f.exists(); f = f.getParentFile())
			made.add(f);
		s = StartTest.start(true);
	}

	@After
	public void removeWhatWasMade() {
		AccessToken.setCurrentAccessToken(null);
		CacheValueManager.getInstance().listCart.clear();
		for (File f : made)
			if (BOOKS.equals(f.getParentFile()))
				FileUtils.deleteDirectory(f);
			else
				f.delete();
	}

	@Test
	public void accountsPasswordLoginStoresTheTokenAndAnExpiredOneIsRenewed() throws Exception {
		ActivityMain main = s.main.get();
		main.findViewById(R.id.tab_user).performClick();
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, started(ActivityLogin.class)).setup().get();
		((EditText) login.findViewById(R.id.etEmail)).setText(EMAIL);
		EditText password = login.findViewById(R.id.etPassword);
		password.setText("654321");
		login.findViewById(R.id.btnLogin).performClick();
		DialogReport refused = dialog(DialogReport.class, "");
		assertEquals("Đăng nhập thất bại", refused.tvTitle.getText().toString());
		assertNotEquals("Không thể kết nối đến máy chủ", refused.tvMess.getText().toString());
		assertEquals("", prefs().getString("token", ""));

		password.setText("123456");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor("login", login::isFinishing);
		String token = prefs().getString("token", "");
		assertFalse(token.isEmpty());
		assertEquals(2, main.getTabHost().getCurrentTab());

		// the account tab with an expired token: CB_0011, a new login, then the account's info
		StubServerTestHooks.expireTokens();
		ActivityAccount account = StartTest.tab(main, ActivityAccount.class).get();
		TextView email = account.findViewById(R.id.txtUserEmail);
		waitFor("account info", () -> EMAIL.equals(email.getText().toString()));
		assertNotEquals(token, prefs().getString("token", ""));
	}

	@Test
	public void devicesThisOneIsRegisteredAndRefusesAnotherAccount() throws Exception {
		logIn();
		ActivityMain main = s.main.get();
		main.findViewById(R.id.tab_user).performClick();
		ActivityAccount account = StartTest.tab(main, ActivityAccount.class).get();
		ListView devices = account.findViewById(R.id.lvDeviceList2);
		View register = account.findViewById(R.id.tvRegisdevice);
		// rows: the header, then the seed account's device
		waitFor("device list", () -> count(devices) == 2 && register.getVisibility() == View.VISIBLE);

		register.performClick();
		((DialogDeviceName) ShadowDialog.getLatestDialog()).btnOk.performClick();
		waitFor("registered device", () -> count(devices) == 3);
		assertEquals(FunctionHelper.getSerial(), ((ModelDeviceItem) devices.getAdapter().getItem(2)).getDeviceSerial());
		assertEquals(View.GONE, register.getVisibility());

		// another account (already signed in to Facebook) logs in on this device
		String who = "lan@example.com:Trần Thị Lan";
		AccessToken.setCurrentAccessToken(new AccessToken("fb:" + Base64.getUrlEncoder().withoutPadding()
				.encodeToString(who.getBytes(StandardCharsets.UTF_8)), new Date(System.currentTimeMillis() + 3600000)));
		// the host's part: a signing certificate, whose hash the Facebook screen logs (Robolectric's package has none)
		shadowOf(StartTest.app().getPackageManager()).getInternalMutablePackageInfo(StartTest.app().getPackageName())
				.signatures = new Signature[] {new Signature("0a0b")};
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		login.findViewById(R.id.ivFacebook).performClick();
		Robolectric.buildActivity(ActivityLoginFacebook.class, started(ActivityLoginFacebook.class)).setup();
		dialog(DialogConfirm.class, "tài khoản " + EMAIL + ".");
		assertEquals("lan@example.com", prefs().getString("username", ""));
		assertEquals("", prefs().getString("token", ""));
		// a saved Facebook login: the login screen, opened again, logs that account out
		prefs().edit().putString("login_type", "facebook").commit();
		Robolectric.buildActivity(ActivityLogin.class).setup();
		Robolectric.buildActivity(ActivityLoginFacebook.class, started(ActivityLoginFacebook.class)).setup();
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void catalogueStoreHomeAndProductInfo() throws Exception {
		ActivityMain main = s.main.get();
		// the store tab's activity, then the tap on the tab that starts its loading
		ActivityStore store = Robolectric.buildActivity(ActivityStore.class, new Intent(main, ActivityStore.class)).setup().get();
		main.findViewById(R.id.tab_store).performClick();
		ViewGroup home = store.findViewById(R.id.layout_home);
		waitFor("home topics", () -> {
			List<LayoutTopic> rows = topics(home);
			for (LayoutTopic row : rows)
				if (row.topic.getListItems().isEmpty())
					return false;
			return rows.size() == 6 && store.findViewById(R.id.layout_topic0).getVisibility() == View.VISIBLE;
		});
		List<LayoutTopic> rows = topics(home);
		assertEquals("Sách tải nhiều", rows.get(2).topic.getTitle());
		assertEquals(Arrays.asList("Truyện cổ tích Việt Nam", "Toán 1", "Tiếng Việt 1", "Toán 2"), titles(rows.get(2)));
		assertEquals("Miễn phí", rows.get(4).topic.getTitle());
		assertEquals(Arrays.asList("Truyện cổ tích Việt Nam", "Toán vui"), titles(rows.get(4)));
		assertEquals(3, ActivityStore.listBanners.size());
		assertEquals("PRODUCT", ActivityStore.listBanners.get(0).getType());

		ActivityViewItem detail = detail("101");
		assertEquals("Toán 1", text(detail, R.id.tvTitle));
		assertEquals("Tác giả: Đỗ Đình Hoan, Nguyễn Áng", text(detail, R.id.tvCreator));
		assertEquals(FunctionHelper.price2str("20000") + "/", text(detail, R.id.tvRealPrice));
		assertEquals(FunctionHelper.price2str("10000"), text(detail, R.id.tvAdditionPrice));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btnPreview).getVisibility());
		// logged out, the buy label counts the ticked extra data; a free book is a download
		assertEquals(FunctionHelper.price2str("30000"), text(detail, R.id.tvBuy));
		assertEquals(detail.getString(R.string.download), text(detail("104"), R.id.tvBuy));
	}

	@Test
	public void purchasesAPaidProductReportsTooLittleFund() throws Exception {
		logIn();
		String price = FunctionHelper.price2str("18000");
		ActivityViewItem detail = detail("102");
		assertEquals(price, text(detail, R.id.tvBuy));
		detail.findViewById(R.id.btnCart).performClick();
		detail.findViewById(R.id.btnCartHeader).performClick();
		ActivityCart cart = StartTest.tab(s.main.get(), ActivityCart.class).get();
		cart.findViewById(R.id.btnBuy).performClick();
		dialog(DialogConfirm.class, price).btnYes.performClick();
		dialog(DialogConfirm.class, "Tài khoản của bạn không đủ");

		// still not bought; only the test-only hook marks it paid
		assertEquals(price, text(detail("102"), R.id.tvBuy));
		StubServerTestHooks.markPaid(EMAIL, "TIENGVIET1");
		assertEquals(detail.getString(R.string.download), text(detail("102"), R.id.tvBuy));
	}

	@Test
	public void downloadsAPreviewToTheShelf() throws Exception {
		logIn();
		DatabaseHelper db = new DatabaseHelper(s.main.get());
		detail("101").findViewById(R.id.btnPreview).performClick();
		waitFor("preview on the shelf", () -> db.checkItemInDB("TOAN1"));
		assertTrue(new File(BOOKS, "TOAN1/TOAN1.pdf").isFile());
		assertTrue(new File(BOOKS, "TOAN1/book_config/config.xml").isFile());
		assertEquals(1, db.getItemByCode("TOAN1").getPreview());
	}

	// ------------------------------------------------------------------ helpers

	/** The demo account logged in as the download tasks log in again. */
	void logIn() throws Exception {
		logIn(s.main.get(), EMAIL, "123456");
	}

	/** An e-mail account logged in as the download tasks log in again (prefs as the login screen leaves them). */
	static void logIn(Activity on, String email, String password) throws Exception {
		SharedPreferences p = prefs();
		p.edit().putString("username", email).putString("password", password).putString("login_type", "normal")
				.putBoolean("is_save_login", true).commit();
		new AsynctaskLoginDownload(on).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		waitFor("token", () -> !p.getString("token", "").isEmpty());
	}

	/** The product page as the store opens it (its tab), once its info and purchase check are in. */
	ActivityViewItem detail(String id) throws Exception {
		FunctionHelper.viewDetailProduct(s.main.get(), id);
		ActivityViewItem detail = StartTest.tab(s.main.get(), ActivityViewItem.class).get();
		waitFor("product " + id, () -> detail.findViewById(R.id.pbLoadInfo).getVisibility() == View.GONE
				&& detail.findViewById(R.id.svContent).getVisibility() == View.VISIBLE);
		return detail;
	}

	/** The next activity started of this type (earlier ones, such as the splash, are passed over). */
	static Intent started(Class<? extends Activity> type) {
		StartTest.idle();
		for (Intent i; (i = shadowOf(StartTest.app()).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()))
				return i;
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	/** Waits for the shown dialog of this type whose message holds the text. */
	static <T extends Dialog> T dialog(Class<T> type, String text) throws Exception {
		waitFor(type.getSimpleName() + " \"" + text + "\"", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView mess = d == null ? null : d.findViewById(R.id.tvMess);
			return type.isInstance(d) && d.isShowing() && mess != null && mess.getText().toString().contains(text);
		});
		return type.cast(ShadowDialog.getLatestDialog());
	}

	/** Runs the main looper until the condition holds while the tasks work on their threads. */
	static void waitFor(String what, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	private static int count(ListView list) {
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	private static List<LayoutTopic> topics(ViewGroup home) {
		List<LayoutTopic> out = new ArrayList<LayoutTopic>();
		for (int i = 0; i < home.getChildCount(); i++)
			if (home.getChildAt(i) instanceof LayoutTopic)
				out.add((LayoutTopic) home.getChildAt(i));
		return out;
	}

	private static List<String> titles(LayoutTopic row) {
		List<String> out = new ArrayList<String>();
		for (ModelItemPurchased item : row.topic.getListItems())
			out.add(item.getTitle());
		return out;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static SharedPreferences prefs() {
		return StartTest.app().getSharedPreferences(StartTest.app().getString(R.string.app_name), 0);
	}
}
