/*
 * Checks that the game activity is registered with the analytics tracker while it is started,
 * dropped when it stops, and registered again after a restart.
 */
package com.soltarel.demo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.analytics.tracking.android.EasyTracker;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.TestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The game page's start and stop reach the analytics tracker (the stand-in sends nothing). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	@BeforeClass
	public static void startServer() {
		// Started once for the class, because the launcher contacts the server as it starts.
		TestSupport.startServer();
	}

	@Test
	public void gamePageIsTrackedWhileItIsStarted() {
		CMainActivity main = AppHost.startLauncher();
		// After 2100 ms the launcher has started the game activity, and the game page is built
		// from that very intent.
		TestSupport.idle(2100);
		ActivityController<GameActivity> page = Robolectric.buildActivity(GameActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		assertTrue(EasyTracker.getInstance().getTrackedActivities().contains(page.get()));

		// Stopping the page removes it from the tracker; restarting and resuming adds it back.
		page.pause().stop();
		assertFalse(EasyTracker.getInstance().getTrackedActivities().contains(page.get()));
		page.restart().resume();
		assertTrue(EasyTracker.getInstance().getTrackedActivities().contains(page.get()));
	}
}
