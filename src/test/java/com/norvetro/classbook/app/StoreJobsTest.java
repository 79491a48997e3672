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

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.norvetro.classbook.app.asynctask.AsynctaskLoginDownload;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogGiftCode;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.stubserver.StubServerTestHooks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

/**
 * The store's jobs through its screens: the bottom menu, the grids and search, buying (unpaid),
 * the purchase history, promotions and gifts. Set-up, log-in and clean-up are ServerCallsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
	private final ServerCallsTest base = new ServerCallsTest();

	@Before
	public void start() throws Exception {
		base.start();
	}

	@After
	public void end() {
		base.removeWhatWasMade();
	}

	@Test
	public void bottomMenuAndTheBroadcastsSwitchTabs() throws Exception {
		ActivityMain main = base.s.main.get();
		TabHost tabs = main.getTabHost();
		main.findViewById(R.id.tab_store).performClick();
		assertEquals(0, tabs.getCurrentTab());
		assertEquals("store", lit(main));
		// the camera was granted at the start: the scanner at once, no item lit
		main.findViewById(R.id.btn_scan_barcode).performClick();
		assertEquals(8, tabs.getCurrentTab());
		assertEquals("", lit(main));
		main.findViewById(R.id.tab_setting).performClick();
		assertEquals(3, tabs.getCurrentTab());
		assertEquals("setting", lit(main));
		// no token: the login screen, the tab stays
		main.findViewById(R.id.tab_user).performClick();
		assertEquals("user_tab", started(ActivityLogin.class).getStringExtra("action"));
		assertEquals(3, tabs.getCurrentTab());
		main.findViewById(R.id.tab_shelf).performClick();
		assertEquals(1, tabs.getCurrentTab());
		assertEquals("shelf", lit(main));

		// other screens: go_store opens the store page they chose, back_to_shelf, go_user once logged in
		FunctionHelper.gotoCart(main);
		waitFor("cart tab", () -> tabs.getCurrentTab() == 6);
		assertEquals("store", lit(main));
		// the cart's receiver goes with the cart
		ActivityController<ActivityCart> cart = StartTest.tab(main, ActivityCart.class);
		assertTrue(listens(ActivityCart.class));
		cart.destroy();
		assertFalse(listens(ActivityCart.class));
		main.sendBroadcast(new Intent("com.norvetro.classbook.app").putExtra("action", "back_to_shelf"));
		waitFor("shelf tab", () -> tabs.getCurrentTab() == 1);
		base.logIn();
		main.sendBroadcast(new Intent("com.norvetro.classbook.app").putExtra("action", "go_user"));
		waitFor("user tab", () -> tabs.getCurrentTab() == 2);
		assertEquals("user", lit(main));
		StartTest.tab(main, ActivityAccount.class);
	}

	@Test
	public void gridsOfATopicAndAMenuCategoryAndTheAdvancedSearch() throws Exception {
		ActivityMain main = base.s.main.get();
		// the tab host makes the store at the start; the tap on its tab starts the loading
		ActivityStore store = Robolectric.buildActivity(ActivityStore.class, new Intent(main, ActivityStore.class)).setup().get();
		main.findViewById(R.id.tab_store).performClick();
		GridView grid = store.findViewById(R.id.gvItem);
		View home = store.findViewById(R.id.layout_home);
		waitFor("home topics", () -> labelled(home, "Sách mới") != null);

		// a topic's "more": the whole topic in the grid, then back home
		((View) labelled(home, "Sách mới").getParent()).findViewById(R.id.tv_more).performClick();
		assertEquals(Arrays.asList("Truyện cổ tích Việt Nam", "Toán 1", "Tiếng Việt 1", "Toán 2"), titles(store, "Sách mới"));
		store.findViewById(R.id.iv_turn_back).performClick();
		assertEquals(View.VISIBLE, home.getVisibility());
		assertEquals(View.GONE, store.findViewById(R.id.layout_category).getVisibility());

		// a category of the side menu: its books, and the package button since it is a package
		assertEquals(Arrays.asList("Toán 1", "Tiếng Việt 1"), firstPackage(store));
		assertEquals("Mua trọn bộ", text(store, R.id.tvPackage));
		assertEquals(View.VISIBLE, store.findViewById(R.id.btnBuyPackage).getVisibility());

		// advanced search: a keyword and a class
		store.findViewById(R.id.btnActiveSearch).performClick();
		Spinner classes = store.findViewById(R.id.spClass);
		waitFor("search lists", () -> classes.getAdapter() != null && classes.getAdapter().getCount() == 3);
		((EditText) store.findViewById(R.id.etSearch)).setText("toan");
		classes.setSelection(2);
		store.findViewById(R.id.btnSearch).performClick();
		assertEquals(Arrays.asList("Toán 2"), titles(store, "Tìm \"toan\""));
		assertEquals(View.VISIBLE, store.findViewById(R.id.layout_search).getVisibility());
		// a cell opens its product page (tab 7); a search with no result says so
		grid.performItemClick(null, 0, 0);
		waitFor("product tab", () -> main.getTabHost().getCurrentTab() == 7);
		assertEquals("103", CacheValueManager.productID);
		((EditText) store.findViewById(R.id.etSearch)).setText("xyz");
		store.findViewById(R.id.btnSearch).performClick();
		dialog(DialogReport.class, "Không tìm thấy sản phẩm nào");
		// a keyword with Vietnamese marks, any class
		classes.setSelection(0);
		((EditText) store.findViewById(R.id.etSearch)).setText("tô hoài");
		store.findViewById(R.id.btnSearch).performClick();
		assertEquals(Arrays.asList("Dế Mèn phiêu lưu ký"), titles(store, "Tìm \"tô hoài\""));
	}

	@Test
	public void buyingAProductWithItsAddOnsOrAPackageLeadsToTheTopUpPage() throws Exception {
		// the host's part: this device is the account's tablet of the seed, so buying registers no other device
		// (Robolectric restores Build's fields after the test)
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "TAB-0001");
		base.logIn();
		ActivityMain main = base.s.main.get();
		ActivityViewItem detail = base.detail("101");
		CheckBox media = detail.findViewById(R.id.cbAddition), quiz = detail.findViewById(R.id.cbQuiz);
		// the extra data is ticked at first; the quiz is for tablets only
		assertEquals(FunctionHelper.price2str("30000"), text(detail, R.id.tvBuy));
		media.performClick();
		assertEquals(FunctionHelper.price2str("20000"), text(detail, R.id.tvBuy));
		quiz.performClick();
		dialog(DialogReport.class, "chỉ hỗ trợ trên máy tính bảng");
		assertFalse(quiz.isChecked());
		media.performClick();
		detail.findViewById(R.id.btnBuy).performClick();
		dialog(DialogConfirm.class, "bị trừ " + FunctionHelper.price2str("30000")).btnYes.performClick();
		dialog(DialogConfirm.class, "Tài khoản của bạn không đủ").btnYes.performClick();
		assertEquals("http://app.store.example" + topUp(), browsed());

		// a package tile of the store home: its page (tab 4) and the same end
		ActivityController<ActivityStore> storeScreen = Robolectric.buildActivity(ActivityStore.class, new Intent(main, ActivityStore.class)).setup();
		ActivityStore store = storeScreen.get();
		main.findViewById(R.id.tab_store).performClick();
		ActivityController<ActivityBuyPackage> packScreen = packagePage(main, store);
		ActivityBuyPackage pack = packScreen.get();
		assertEquals("Trọn bộ Bộ sách lớp 1", text(pack, R.id.tvTitle));
		waitFor("package price", () -> text(pack, R.id.tvCoverPrice).equals(FunctionHelper.price2str("47000")));
		assertEquals(FunctionHelper.price2str("38000"), text(pack, R.id.tvBuy));
		pack.findViewById(R.id.btnBuy).performClick();
		dialog(DialogConfirm.class, "Bạn cần trả ").btnYes.performClick();
		dialog(DialogConfirm.class, "Tài khoản của bạn không đủ").btnYes.performClick();
		assertEquals("http://api.bookstore.example" + topUp(), browsed());
		// the page's receiver goes with the page
		assertTrue(listens(ActivityBuyPackage.class));
		packScreen.destroy();
		assertFalse(listens(ActivityBuyPackage.class));

		// a tile tapped, then the store screen closed before the package is loaded: nothing more happens
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long ended = pool.getCompletedTaskCount();
		tiles(store).performItemClick(null, 0, 0);
		storeScreen.destroy();
		for (long end = System.currentTimeMillis() + 60000; pool.getCompletedTaskCount() == ended && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		StartTest.idle();
	}

	@Test
	public void purchaseHistoryListsWhatTheAccountBought() throws Exception {
		String who = logInOwnAccount("hoa@example.com", "Phạm Thị Hoa");
		ActivityMain main = base.s.main.get();
		StubServerTestHooks.markPaid(who, "DEMEN");
		StubServerTestHooks.markPaid(who, "TOAN1#media");

		// the store, once started, loads the account's history before its topics
		ActivityStore store = Robolectric.buildActivity(ActivityStore.class, new Intent(main, ActivityStore.class)).setup().get();
		main.findViewById(R.id.tab_store).performClick();
		waitFor("home topics", () -> labelled(store.findViewById(R.id.layout_home), "Sách mới") != null);
		// its menu's history entry (shown once logged in) opens its tab: a book owned is to download
		store.findViewById(R.id.btnMenu).performClick();
		assertEquals(View.VISIBLE, store.findViewById(R.id.rlHistory).getVisibility());
		store.findViewById(R.id.rlHistory).performClick();
		waitFor("history tab", () -> main.getTabHost().getCurrentTab() == 5);
		ActivityHistory history = StartTest.tab(main, ActivityHistory.class).get();
		ListView list = history.findViewById(R.id.lv_history);
		waitFor("history", () -> list.getAdapter() != null && list.getChildCount() == 2);
		assertEquals(Arrays.asList("Dế Mèn phiêu lưu ký", "Danh mục: Truyện", "Tác giả: Tô Hoài", "Tải về"),
				StartTest.texts(list.getChildAt(0)));
		assertEquals(Arrays.asList("Toán 1 (dữ liệu mở rộng)", "Danh mục: Bộ sách lớp 1", "Tác giả: Đỗ Đình Hoan, Nguyễn Áng"),
				StartTest.texts(list.getChildAt(1)));

		// a row opens its product page on a screen of its own; back returns to the store page
		list.getChildAt(0).findViewById(R.id.ivCover).performClick();
		Intent open = started(ActivityViewItem.class);
		assertTrue(open.getBooleanExtra("open", false));
		assertEquals("105", CacheValueManager.productID);
		history.findViewById(R.id.btnBack).performClick();
		waitFor("store tab", () -> main.getTabHost().getCurrentTab() == 0);
		// the history again after a login: a package whose books are all owned is to download
		prefs().edit().remove("token").commit();
		String other = logInOwnAccount("minh@example.com", "Lê Văn Minh");
		StubServerTestHooks.markPaid(other, "TOAN1");
		StubServerTestHooks.markPaid(other, "TIENGVIET1");
		main.sendBroadcast(new Intent("com.norvetro.classbook.app").putExtra("action", "login_success"));
		waitFor("history", () -> CacheValueManager.getInstance().listHistory.contains("TIENGVIET1"));
		firstPackage(store);
		assertEquals("Tải trọn bộ", text(store, R.id.tvPackage));
		// downloaded whole: once the queue's last book lands, the package is no longer downloading
		store.findViewById(R.id.btnBuyPackage).performClick();
		dialog(DialogConfirm.class, "tải cả bộ").btnYes.performClick();
		waitFor("package downloaded", () -> new File("/sdcard/Classbook/TIENGVIET1/TIENGVIET1.pdf").isFile()
				&& CacheValueManager.getInstance().listPurchasedDownload.isEmpty()
				&& ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		assertFalse(CacheValueManager.getInstance().listPackageDownloading.contains("SGK-LOP-1"));

		// its page, the first book's file gone: only that book is queued; stopped, the package is no longer downloading
		new File("/sdcard/Classbook/TOAN1/TOAN1.pdf").delete();
		ActivityBuyPackage pack = packagePage(main, store).get();
		waitFor("package price", () -> text(pack, R.id.tvCoverPrice).equals(FunctionHelper.price2str("47000")));
		assertEquals(pack.getString(R.string.download), text(pack, R.id.tvBuy));
		pack.findViewById(R.id.btnBuy).performClick();
		dialog(DialogConfirm.class, "tải cả bộ").btnYes.performClick();
		// a message at a time, so that the stop comes before the book lands
		String downloading = pack.getString(R.string.downloading);
		for (long end = System.currentTimeMillis() + 60000; !text(pack, R.id.tvBuy).equals(downloading) && System.currentTimeMillis() < end;)
			shadowOf(Looper.getMainLooper()).runOneTask();
		pack.findViewById(R.id.btnBuy).performClick();
		DialogConfirm stop = (DialogConfirm) ShadowDialog.getLatestDialog();
		assertEquals("Bạn có muốn dừng tải bộ sách không?", stop.tvMess.getText().toString());
		stop.btnYes.performClick();
		assertEquals(pack.getString(R.string.download), text(pack, R.id.tvBuy));
		assertFalse(CacheValueManager.getInstance().listPackageDownloading.contains("SGK-LOP-1"));
		waitFor("tasks done", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
	}

	@Test
	public void promotionsGiftCodeGuideAndChoosingGifts() throws Exception {
		logInOwnAccount("hoa@example.com", "Phạm Thị Hoa");
		ActivityMain main = base.s.main.get();
		ActivityStore store = Robolectric.buildActivity(ActivityStore.class, new Intent(main, ActivityStore.class)).setup().get();
		store.findViewById(R.id.btnMenu).performClick();
		store.findViewById(R.id.rlGift).performClick();
		ActivityListPromotion promotions = Robolectric.buildActivity(ActivityListPromotion.class, started(ActivityListPromotion.class)).setup().get();

		// the gift code: its guide (three pages), then codes that credit nothing
		promotions.findViewById(R.id.layout_promotion1).performClick();
		DialogGiftCode code = (DialogGiftCode) ShadowDialog.getLatestDialog();
		code.tvLinkGuild.performClick();
		ActivityGuildGift guide = Robolectric.buildActivity(ActivityGuildGift.class, started(ActivityGuildGift.class)).setup().get();
		ViewPager pages = guide.findViewById(R.id.pager);
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(View.GONE, guide.findViewById(R.id.tvPrev).getVisibility());
		guide.findViewById(R.id.tvNext).performClick();
		guide.findViewById(R.id.tvNext).performClick();
		assertEquals(2, pages.getCurrentItem());
		assertEquals(View.GONE, guide.findViewById(R.id.tvNext).getVisibility());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.tvPrev).getVisibility());
		code.etGiftCode.setText("ss2016-0001");
		code.btnOk.performClick();
		dialog(DialogReport.class, "Gift Code đã được sử dụng");
		promotions.findViewById(R.id.layout_promotion1).performClick();
		code = (DialogGiftCode) ShadowDialog.getLatestDialog();
		code.etGiftCode.setText("ABC 123");
		code.btnOk.performClick();
		dialog(DialogReport.class, "Gift Code không hợp lệ");

		// the promotion: this account may choose one gift among the category's books
		promotions.findViewById(R.id.layout_promotion2).performClick();
		waitFor("promotion checked", () -> prefs().contains("enable_promotion"));
		ActivityController<ActivityChooseGift> choose = Robolectric.buildActivity(ActivityChooseGift.class, started(ActivityChooseGift.class)).setup();
		ListView categories = choose.get().findViewById(R.id.lvGift);
		waitFor("gifts", () -> categories.getChildCount() == 1 && gifts(categories).getChildCount() == 2);
		assertEquals("Bạn đã chọn 0/1", text(choose.get(), R.id.tvStatus));
		assertEquals(View.INVISIBLE, choose.get().findViewById(R.id.rlConfirm).getVisibility());
		gifts(categories).getChildAt(1).findViewById(R.id.rlPick).performClick();
		assertEquals("Bạn đã chọn 1/1", text(choose.get(), R.id.tvStatus));
		assertEquals(View.VISIBLE, choose.get().findViewById(R.id.rlConfirm).getVisibility());
		assertEquals(1, ((GridView) choose.get().findViewById(R.id.gvPicked)).getAdapter().getCount());
		gifts(categories).getChildAt(0).findViewById(R.id.rlPick).performClick();
		assertEquals("Bạn đã chọn đủ!", ShadowToast.getTextOfLatestToast());
		assertEquals("Bạn đã chọn 1/1", text(choose.get(), R.id.tvStatus));
		// its page unpicks it
		gifts(categories).getChildAt(1).findViewById(R.id.ivCover).performClick();
		choose.pause();
		ActivityItemGift item = Robolectric.buildActivity(ActivityItemGift.class, started(ActivityItemGift.class)).setup().get();
		assertEquals(item.getString(R.string.unpick), text(item, R.id.tvBuy));
		item.findViewById(R.id.btnBuy).performClick();
		assertEquals(item.getString(R.string.pick), text(item, R.id.tvBuy));
		// left while its extra data list loads: nothing opens on the closed page
		waitFor("gift info", () -> item.findViewById(R.id.pbLoadInfo).getVisibility() == View.GONE);
		item.findViewById(R.id.tvAddition).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		item.findViewById(R.id.btnBack).performClick();
		waitFor("media list", () -> !loading.isShowing());
		assertEquals(loading, ShadowDialog.getLatestDialog());
		// a gift the server no longer knows: the connection error, and its loading stops
		ActivityItemGift gone = Robolectric.buildActivity(ActivityItemGift.class,
				new Intent(choose.get(), ActivityItemGift.class).putExtra("id", "999")).setup().get();
		dialog(DialogReport.class, gone.getString(R.string.err_connection));
		waitFor("no more loading", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		assertEquals(View.GONE, gone.findViewById(R.id.pbLoadInfo).getVisibility());
		gone.finish();
		choose.resume();
		assertEquals("Bạn đã chọn 0/1", text(choose.get(), R.id.tvStatus));
		// picked again and confirmed: both screens close, back to the shelf
		gifts(categories).getChildAt(1).findViewById(R.id.rlPick).performClick();
		choose.get().findViewById(R.id.rlConfirm).performClick();
		dialog(DialogConfirm.class, "sản phẩm khuyến mãi").btnYes.performClick();
		waitFor("closed", () -> choose.get().isFinishing() && promotions.isFinishing() && main.getTabHost().getCurrentTab() == 1);
	}

	/** The item grid of the first gift category. */
	private static GridView gifts(ListView categories) {
		return categories.getChildAt(0).findViewById(R.id.gvItem);
	}

	/**
	 * An account that no other test uses (the server's state lasts the whole run), so that what it
	 * owns is known: signed in with Facebook, saved as the login screen leaves it, and logged in as
	 * the download tasks log in again.
	 */
	private String logInOwnAccount(String who, String name) throws Exception {
		SharedPreferences p = prefs();
		p.edit().putString("username", who).putString("login_type", "facebook").putBoolean("is_save_login", true)
				.putString("facebook_token", "fb:" + Base64.getUrlEncoder().withoutPadding()
						.encodeToString((who + ":" + name).getBytes(StandardCharsets.UTF_8))).commit();
		new AsynctaskLoginDownload(base.s.main.get()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		waitFor("token", () -> !p.getString("token", "").isEmpty());
		return who;
	}

	private static String topUp() {
		SharedPreferences p = prefs();
		return "/nganluong?username=" + Uri.encode(p.getString("username", "")) + "&usertoken=" + p.getString("token", "") + "&autologin=true";
	}

	/** The address of the next page opened in the browser. */
	private static String browsed() {
		StartTest.idle();
		for (Intent i; (i = shadowOf(StartTest.app()).getNextStartedActivity()) != null;)
			if (Intent.ACTION_VIEW.equals(i.getAction()))
				return i.getDataString();
		throw new AssertionError("no page opened");
	}

	/** The grid's titles once the service given to it is loaded, under its heading. */
	private static List<String> titles(ActivityStore store, String heading) throws Exception {
		GridView grid = store.findViewById(R.id.gvItem);
		waitFor("grid " + heading, () -> store.findViewById(R.id.pbLoading).getVisibility() == View.GONE
				&& grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		assertEquals(heading, text(store, R.id.tvCategory));
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			out.add(((ModelItemPurchased) grid.getAdapter().getItem(i)).getTitle());
		return out;
	}

	/** The titles of the side menu's first package, "Bộ sách lớp 1", opened in the grid. */
	private static List<String> firstPackage(ActivityStore store) throws Exception {
		store.findViewById(R.id.btnMenu).performClick();
		ExpandableListView menu = store.findViewById(R.id.elvCategory);
		waitFor("menu", () -> menu.getExpandableListAdapter() != null);
		menu.expandGroup(0);
		waitFor("menu child", () -> labelled(menu, "Bộ sách lớp 1") != null);
		((View) labelled(menu, "Bộ sách lớp 1").getParent()).performClick();
		return titles(store, "Bộ sách lớp 1");
	}

	/** The store home's first grid of package tiles, once loaded. */
	private static GridView tiles(ActivityStore store) throws Exception {
		Predicate<View> tiles = v -> v instanceof GridView && ((GridView) v).getCount() > 0;
		waitFor("package tiles", () -> find(store.findViewById(R.id.pager_topic_item0), tiles) != null);
		return (GridView) find(store.findViewById(R.id.pager_topic_item0), tiles);
	}

	/** The page (tab 4) of the first package tile, "Bộ sách lớp 1". */
	private static ActivityController<ActivityBuyPackage> packagePage(ActivityMain main, ActivityStore store) throws Exception {
		tiles(store).performItemClick(null, 0, 0);
		waitFor("package tab", () -> main.getTabHost().getCurrentTab() == 4);
		return StartTest.tab(main, ActivityBuyPackage.class);
	}

	/** Is a receiver of the screen's class still registered? */
	private static boolean listens(Class<?> screen) {
		for (ShadowApplication.Wrapper w : shadowOf(StartTest.app()).getRegisteredReceivers())
			if (w.getBroadcastReceiver().getClass().getEnclosingClass() == screen)
				return true;
		return false;
	}

	/** The first view under v, in layout order, that matches; or null. */
	private static View find(View v, Predicate<View> match) {
		if (match.test(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i), match) != null)
				return find(((ViewGroup) v).getChildAt(i), match);
		return null;
	}

	private static View labelled(View root, String text) {
		return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	/** The bottom item drawn in the enabled colour ("" for none). */
	private static String lit(ActivityMain main) {
		List<String> on = new ArrayList<String>();
		int enabled = main.getResources().getColor(R.color.menu_enable);
		for (String name : Arrays.asList("store", "shelf", "user", "setting"))
			if (((TextView) main.findViewById(main.getResources().getIdentifier("tv_menu_" + name, "id", main.getPackageName())))
					.getCurrentTextColor() == enabled)
				on.add(name);
		return String.join(",", on);
	}
}
