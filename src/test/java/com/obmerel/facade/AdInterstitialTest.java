package com.obmerel.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.soltarel.demo.GameActivity;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The interstitial at game starts, through AdInterstitial, its rotation and its off switches. */
@RunWith(RobolectricTestRunner.class)
public class AdInterstitialTest {
	static final String SPOT_URL = "http://mobile.adhost.example/spot.html";

	@BeforeClass
	public static void startServer() {
		TestSupport.startServer();
	}

	@Before
	public void resetServer() {
		TestSupport.startServer().reset();
	}

	static JSONObject spotNode(String size, int weight) throws Exception {
		return new JSONObject().put("ad_type", "dooziiad").put("ad_param1", SPOT_URL).put("ad_param2", size).put("ad_weight", weight);
	}

	/** The own spot ad AdInterstitial prepared from the config; nothing else shows it before it is shown. */
	static DZSpot preparedSpot() throws Exception {
		Field ads = AdInterstitial.class.getDeclaredField("mAds");
		ads.setAccessible(true);
		return (DZSpot) ((Map<?, ?>) ads.get(AdInterstitial.sharedInstance())).get("dooziiad");
	}

	static WebView web(DZSpot spot) {
		return spot.findViewById(1000);
	}

	/** The spot's page has loaded, as the web view tells its client. */
	static void pageLoaded(DZSpot spot) {
		shadowOf(web(spot)).getWebViewClient().onPageFinished(web(spot), SPOT_URL);
	}

	static View closeIcon(DZSpot spot) {
		return ((ViewGroup) web(spot).getParent()).getChildAt(1);
	}

	/** Home's Play, then the mode scene's Classic: the first game start. */
	static void startClassic(GameActivity game) {
		TestSupport.tap(game, 160, 240);
		TestSupport.idle(3000);
		TestSupport.tap(game, 160, 120);
		TestSupport.idle(1500);
	}

	/** Back, then the pause dialog's Reset: another game start. */
	private static void restart(GameActivity game) {
		TestSupport.key(game, KeyEvent.KEYCODE_BACK);
		TestSupport.idle(1200);
		TestSupport.tap(game, 80, 144);
		TestSupport.idle(1500);
	}

	/** Starts games, with the spot's page loaded before each; 'S' where the spot showed, then closes it. */
	private static String gameStarts(GameActivity game, DZSpot spot, int count) {
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < count; i++) {
			pageLoaded(spot);
			if (i == 0)
				startClassic(game);
			else
				restart(game);
			shown.append(spot.isShowing() ? 'S' : '-');
			if (spot.isShowing())
				closeIcon(spot).performClick();
		}
		return shown.toString();
	}

	@Test
	public void interstitialShowsAtEveryNthGameStart() throws Exception {
		AdBannerTest.ads().put("adview_hide_interval", 2).put("ad_interstitial_nodes", new JSONArray().put(spotNode("", 1)));
		GameActivity game = AdBannerTest.start();
		DZSpot spot = preparedSpot();
		// without a size the spot is 300 x 250 dp
		float dp = game.getResources().getDisplayMetrics().density;
		assertEquals(Math.round(300 * dp), web(spot).getLayoutParams().width);
		assertEquals(Math.round(250 * dp), web(spot).getLayoutParams().height);

		String shown = gameStarts(game, spot, 5);
		assertTrue(shown, shown.equals("S-S-S") || shown.equals("-S-S-"));
	}

	@Test
	public void interstitialNodesTakeTurnsByWeight() throws Exception {
		AdBannerTest.ads().put("adview_hide_interval", 1).put("ad_interstitial_nodes", new JSONArray()
				.put(spotNode("", 1)).put(new JSONObject("{ad_type:admob,ad_param1:standin-admob,ad_weight:2}")));
		GameActivity game = AdBannerTest.start();
		// the admob stand-in is never ready, so its turns show nothing
		String shown = gameStarts(game, preparedSpot(), 6);
		assertTrue(shown, "S--S--S--".contains(shown));
	}

	@Test
	public void aGroupShowsOnlyItsOwnNodes() throws Exception {
		AdBannerTest.ads().put("ad_interstitial_nodes", new JSONArray().put(spotNode("", 1)));
		AdBannerTest.start();
		DZSpot spot = preparedSpot();
		pageLoaded(spot);
		// the spot is in no group
		AdInterstitial.sharedInstance().showAd(AdInterstitial.GROUP_ID_IN_WINDOW);
		TestSupport.idle(100);
		assertFalse(spot.isShowing());
		AdInterstitial.sharedInstance().showAd();
		TestSupport.idle(100);
		assertTrue(spot.isShowing());
		closeIcon(spot).performClick();
	}

	/**
	 * A loaded interstitial stays hidden at a game start, and the pause dialog, which asks for the
	 * banner, leaves it hidden; its Resume closes the dialog again.
	 */
	private static void gameShowsNoAds(GameActivity game) throws Exception {
		DZSpot spot = preparedSpot();
		pageLoaded(spot);
		startClassic(game);
		assertFalse(spot.isShowing());
		TestSupport.key(game, KeyEvent.KEYCODE_BACK);
		TestSupport.idle(1200);
		assertEquals(View.INVISIBLE, game.findViewById(R.id.ad_container).getVisibility());
		TestSupport.tap(game, 240, 144);
		TestSupport.idle(100);
	}

	@Test
	public void noAdsForEverHidesTheBannerAndStopsTheInterstitial() throws Exception {
		AdBannerTest.ads().put("adview_hide_interval", 1).put("ad_interstitial_nodes", new JSONArray().put(spotNode("", 1)));
		// as the "no ads for ever" prop (100002) leaves it
		CMainApp.mStats.setValueBool("ksicaever", true);
		gameShowsNoAds(AdBannerTest.start());
	}

	@Test
	public void configWithoutBannerAndIntervalShowsNoAds() throws Exception {
		AdBannerTest.ads().put("enable_game_page_adview", false).put("adview_hide_interval", 0)
				.put("ad_interstitial_nodes", new JSONArray().put(spotNode("", 1)));
		gameShowsNoAds(AdBannerTest.start());
	}
}
