package com.norvetro.classbook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A first run: the splash over the start leads to the intro, whose choices the shelf takes up. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Test
	public void firstRunLeadsToTheIntro() throws Exception {
		// the camera was granted before, from the scan tab: storage is still asked for at the start
		shadowOf(StartTest.app()).grantPermissions(Manifest.permission.CAMERA);
		StartTest.Start s = StartTest.start(true);
		Intent splashIntent = shadowOf(s.main.get()).getNextStartedActivity();
		assertEquals(ActivitySplash.class.getName(), splashIntent.getComponent().getClassName());

		// its onstart_app reaches the shelf, which ends the splash: no first_time yet, so the intro
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, splashIntent).setup().get();
		StartTest.idle();
		assertTrue(splash.isFinishing());
		Intent introIntent = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityFirst.class.getName(), introIntent.getComponent().getClassName());

		ActivityController<ActivityFirst> intro = Robolectric.buildActivity(ActivityFirst.class, introIntent).setup();
		intro.get().findViewById(R.id.ivLogin).performClick();
		StartTest.idle();
		Intent login = shadowOf(s.shelf.get()).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
		assertEquals("info", login.getStringExtra("action"));

		intro = Robolectric.buildActivity(ActivityFirst.class, introIntent).setup();
		intro.get().findViewById(R.id.ivRegis).performClick();
		StartTest.idle();
		Intent regis = shadowOf(s.shelf.get()).getNextStartedActivity();
		assertEquals(ActivityRegister.class.getName(), regis.getComponent().getClassName());
		assertEquals("info", regis.getStringExtra("after"));
	}
}
