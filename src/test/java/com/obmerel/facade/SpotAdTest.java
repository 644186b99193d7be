/*
 * Follows one own spot ad from config to close. A node sized "280;200" gives a web view of that
 * many dp loading SPOT_URL, and a loaded page lets the first classic start show it. Links leave
 * the dialog through ACTION_VIEW intents, Back is ignored, and the close icon hides the spot and
 * makes it load again.
 */
package com.obmerel.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.soltarel.demo.GameActivity;
import com.welviro.coolblock1.TestSupport;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The own spot ad (DZSpot), a web page in a dialog that only its close icon closes. */
@RunWith(RobolectricTestRunner.class)
public class SpotAdTest {
	@BeforeClass
	public static void startServer() {
		TestSupport.startServer();
	}

	@Test
	public void spotShowsItsPageAtTheFirstGameStartAndOnlyItsIconClosesIt() throws Exception {
		AdBannerTest.ads().put("ad_interstitial_nodes", new JSONArray().put(AdInterstitialTest.spotNode("280;200", 1)));
		GameActivity game = AdBannerTest.start();
		DZSpot spot = AdInterstitialTest.preparedSpot();
		WebView web = AdInterstitialTest.web(spot);
		assertEquals(AdInterstitialTest.SPOT_URL, shadowOf(web).getLastLoadedUrl());
		// Sizes are in dp, so with density 1.5 the web view is 420 by 300 pixels.
		float dp = game.getResources().getDisplayMetrics().density;
		assertEquals(Math.round(280 * dp), web.getLayoutParams().width);
		assertEquals(Math.round(200 * dp), web.getLayoutParams().height);

		// Reports the page loaded before the game start that should show the spot.
		AdInterstitialTest.pageLoaded(spot);
		AdInterstitialTest.startClassic(game);
		assertTrue(spot.isShowing());

		// a link in the page opens outside the dialog
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://mobile.adhost.example/app.html");
		Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://mobile.adhost.example/app.html", link.getDataString());
		// with no app for a link, the spot stays
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example");
		assertTrue(spot.isShowing());

		// Down and up together make a whole Back press.
		spot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		spot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(spot.isShowing());

		AdInterstitialTest.closeIcon(spot).performClick();
		assertFalse(spot.isShowing());
		// closed, it loads its page again for the next time
		assertFalse(spot.isReady());
	}
}
