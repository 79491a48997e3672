package com.norvetro.classbook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.service.ServiceTextToSpeech;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start command (README): mvn -B test -Dtest=StartTest. Starts the app as the launcher does,
 * with the stand-in store server up, grants the permissions that ActivityMain asks for as the
 * user would, then starts the current tab's activity with the intent the tab holds (Robolectric's
 * TabHost records tabs but creates no child activity). Prints the screen reached with its texts
 * and saves it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/** The started tab host and the activity of its current tab. */
	static class Start {
		ActivityController<ActivityMain> main;
		ActivityController<ActivityBookShelf> shelf;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The start, up to the shelf tab; show_shelf false gives the wooden-shelf view. */
	static Start start(boolean showShelf) throws Exception {
		StubServer.start();
		Application app = app();
		app.getSharedPreferences(app.getString(R.string.app_name), 0).edit().putBoolean("show_shelf", showShelf).commit();
		// a fresh database: its folder on the external storage of this run
		File db = new File(new DatabaseHelper(app).getDatabaseName());
		db.getParentFile().mkdirs();
		app.deleteDatabase(db.getPath());

		// the host's part: the binder that ActivityMain's bindService gets, of the service created as a bind creates it
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ServiceTextToSpeech.class),
				new ComponentName(app, ServiceTextToSpeech.class), Robolectric.buildService(ServiceTextToSpeech.class).create().get().onBind(null));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Start s = new Start();
		s.main = Robolectric.buildActivity(ActivityMain.class, launch).setup();
		idle();

		// the user grants what ActivityMain asks for
		ShadowActivity.PermissionsRequest asked = shadowOf(s.main.get()).getLastRequestedPermission();
		shadowOf(app).grantPermissions(asked.requestedPermissions);
		int[] granted = new int[asked.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		s.main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
		idle();

		s.shelf = tab(s.main.get(), ActivityBookShelf.class);
		return s;
	}

	/** The TabHost's part: the current tab's activity, from the intent the tab holds. */
	static <T extends Activity> ActivityController<T> tab(ActivityMain main, Class<T> type) {
		idle();
		ShadowTabHost tabs = Shadow.extract(main.getTabHost());
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(tabs.getCurrentTabSpec());
		Intent tabIntent = spec.getContentAsIntent();
		assertEquals(type.getName(), tabIntent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(type, tabIntent).setup();
		idle();
		return c;
	}

	/** Texts of the shown TextViews under v, in layout order. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	@Test
	public void start() throws Exception {
		Start s = start(true);
		ActivityMain main = s.main.get();
		ActivityBookShelf shelf = s.shelf.get();
		TabHost tabHost = main.getTabHost();
		String shelfName = app().getString(R.string.shelf_default);

		assertEquals(1, tabHost.getCurrentTab());
		assertEquals(ActivityBookShelf.class.getName(), s.shelf.getIntent().getComponent().getClassName());
		assertEquals(shelfName, ((TextView) shelf.findViewById(R.id.tvShelfName)).getText().toString());
		assertEquals(1, shelf.adapterShelfPager.getCount());
		assertTrue(ActivityMain.mConnectionTextToSpeech.getService().getTTSGoogleSDK() != null);

		View content = shelf.findViewById(android.R.id.content);
		View bottom = (View) main.findViewById(R.id.tab_store).getParent();
		System.out.println("Screen: " + main.getClass().getSimpleName() + ", tab " + tabHost.getCurrentTab() + " \""
				+ tabHost.getCurrentTabTag() + "\" -> " + shelf.getClass().getSimpleName());
		System.out.println("  shelf texts: " + texts(content));
		System.out.println("  shelves: " + CacheValueManager.getInstance().listShelf.size() + ", default \""
				+ shelfName + "\" with " + CacheValueManager.getInstance().listShelfEnable.size() + " page(s)");
		System.out.println("  bottom menu: " + texts(bottom));
		System.out.println("  TTS service bound: " + (ActivityMain.mConnectionTextToSpeech.getService() != null));
		Intent next = shadowOf(main).peekNextStartedActivity();
		System.out.println("  started over it: " + (next == null ? "nothing" : next.getComponent().getShortClassName())
				+ " (the splash; on a first run it leads to the intro, ActivityFirst)");

		// The screen: the host's window with the tab's content in its tab area.
		View hostDecor = main.getWindow().getDecorView();
		View area = main.findViewById(android.R.id.tabcontent);
		Bitmap png = Bitmap.createBitmap(hostDecor.getWidth(), hostDecor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(png);
		hostDecor.draw(canvas);
		int[] at = new int[2];
		area.getLocationInWindow(at);
		View tab = ((ViewGroup) content).getChildAt(0);
		tab.measure(View.MeasureSpec.makeMeasureSpec(area.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(area.getHeight(), View.MeasureSpec.EXACTLY));
		tab.layout(0, 0, area.getWidth(), area.getHeight());
		canvas.translate(at[0], at[1]);
		tab.draw(canvas);
		File out = new File("target/start-screen.png");
		try (FileOutputStream os = new FileOutputStream(out)) {
			png.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("  saved " + out.getPath() + " (" + png.getWidth() + "x" + png.getHeight() + ")");

		// the purchased items are a tap away
		shelf.findViewById(R.id.tvPurchased).performClick();
		assertEquals(ActivityPurchased.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
