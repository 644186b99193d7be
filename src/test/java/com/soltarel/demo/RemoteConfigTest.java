/*
 * Tests how the launcher fetches the ads-and-update config, applies it, caches it, and reads it
 * again on a later start. serve sets the JSON the server will return. The tests then read the
 * settings, the stats entries, and the static ad-node lists of each ad class, the last through
 * reflection. One test checks that unknown ad types are dropped and that the ad bar shows the
 * decoded tips. One test checks that an update node is saved from the cache on the second start
 * and offered on the third. One test checks that a malformed node stops the parse partway and
 * leaves nothing cached.
 */
package com.soltarel.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.obmerel.core.common.CUtility;
import com.obmerel.facade.AD_NODE;
import com.obmerel.facade.AD_NODE_EX;
import com.obmerel.facade.AdInterstitial;
import com.obmerel.facade.AdLayout;
import com.obmerel.facade.AdLayoutEx;
import com.obmerel.facade.AdPusher;
import com.obmerel.facade.CMainApp;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.RemoteServer;

/** The ads and update config fetched at start, applied, cached, and read again on the next start. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
	/**
	 * Stats key under which the fetched config is stored as hex-encoded JSON text.
	 */
	private static final String CACHE = "K_RESP_CONTENT_ADS";
	// "你好" and "更新" as the server sends them: URL-encoded GBK
	private static final String TIPS = "%C4%E3%BA%C3", UPDATE_TIPS = "%B8%FC%D0%C2";

	@BeforeClass
	public static void startServer() {
		TestSupport.startServer();
	}

	@After
	public void resetServer() {
		TestSupport.startServer().reset();
	}

	private static void serve(String json) throws Exception {
		// The server answers the config request with this object as it stands when the launcher
		// asks.
		TestSupport.startServer().mAds = new JSONObject(json);
	}

	/**
	 * An empty string means nothing has been cached yet.
	 */
	private static String cache() {
		return CMainApp.mStats.getValueStr(CACHE, "");
	}

	/** The ad nodes a facade class keeps (no view or call shows them before an ad is due). */
	private static List<?> nodes(Class<?> c) throws Exception {
		// mAdNodes is static on each class, hence the null instance in the get call.
		Field f = c.getDeclaredField("mAdNodes");
		f.setAccessible(true);
		return (List<?>) f.get(null);
	}

	@Test
	public void fetchedConfigIsAppliedToTheSettingsAndTheAdListsAndCached() throws Exception {
		// The node with an unknown ad type is dropped while its valid sibling is kept, so the
		// banner list ends with one node.
		serve("{enable_game_page_adview:true, adview_tips:'" + TIPS + "', adview_hide_interval:3, enable_push:false,"
				+ "adview_nodes:[{ad_type:'admob', ad_id:'cfg-banner', ad_weight:1}, {ad_type:'unknown', ad_id:'x', ad_weight:1}],"
				+ "adview_ex_nodes:[{ad_type:'admob', ad_id:'cfg-ex', ad_weight:1}],"
				+ "ad_push_nodes:[{ad_type:'kuguo', ad_param1:'cfg-push', ad_weight:1}],"
				+ "ad_interstitial_nodes:[{ad_type:'admob', ad_param1:'cfg-inter', ad_weight:1}]}");
		CMainActivity main = AppHost.startLauncher();
		TestSupport.waitFor(() -> cache().length() > 0);
		// The cache holds the served JSON's exact text, hex-encoded.
		assertEquals(TestSupport.startServer().mAds.toString(), CUtility.fromHex(cache()));
		assertEquals(3, CMainApp.mSetting.getValueInt(CONFIG_DATA.K_ADVIEW_HIDE_INTERVAL, 0));
		assertFalse(CMainApp.mSetting.getValueBool(CONFIG_DATA.K_ENABLE_PUSH, true));
		assertEquals(1, nodes(AdLayout.class).size());
		assertEquals("cfg-banner", ((AD_NODE) nodes(AdLayout.class).get(0)).ad_id);
		assertEquals("cfg-ex", ((AD_NODE) nodes(AdLayoutEx.class).get(0)).ad_id);
		assertEquals("cfg-push", ((AD_NODE_EX) nodes(AdPusher.class).get(0)).ad_param1);
		assertEquals("cfg-inter", ((AD_NODE_EX) nodes(AdInterstitial.class).get(0)).ad_param1);
		// the game shows the ad bar with its tips
		GameActivity game = AppHost.followToGame(main);
		assertEquals(View.VISIBLE, game.findViewById(R.id.ad_container).getVisibility());
		assertEquals("你好", ((TextView) game.findViewById(R.id.adview_tips)).getText().toString());
	}

	@Test
	public void anUpdateIsSavedFromTheCacheOnTheNextStartAndOfferedOnTheStartAfter() throws Exception {
		// One above the installed version code, so the update counts as newer.
		int next = CMainApp.getVersionCode() + 1;
		serve("{update_node:{un_code:2, un_version:" + next + ", un_tips:'" + UPDATE_TIPS
				+ "', un_link:'http%3A%2F%2Fmobile.adhost.example%2Fcb2.apk', un_delayed:0}}");
		AppHost.startLauncher();
		TestSupport.waitFor(() -> cache().length() > 0);
		// The first start only caches the update node and does not save it yet.
		assertEquals(0, CMainApp.mStats.getValueInt(CONFIG_DATA.K_FORCE_UN_VERSION, 0));
		// With the server down, the next start must read the config from the cache.
		RemoteServer.stop();
		try {
			// the next start reads it from the cache, saves it and still goes on to the game
			CMainActivity main = AppHost.startLauncher();
			assertEquals(next, CMainApp.mStats.getValueInt(CONFIG_DATA.K_FORCE_UN_VERSION, 0));
			assertEquals(2, CMainApp.mStats.getValueInt(CONFIG_DATA.K_FORCE_UN_CODE, 0));
			// The link was URL-decoded before it was saved.
			assertEquals("http://mobile.adhost.example/cb2.apk", CMainApp.mStats.getValueStr(CONFIG_DATA.K_FORCE_UN_LINK, ""));
			TestSupport.idle(2100);
			assertEquals(GameActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			// The start that saves the update shows no dialog and still moves on to the game.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			main = AppHost.startLauncher();
			// The third start offers the update in a dialog with the decoded tips.
			assertEquals("更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			// Restarts the server even if an assert fails, so the later tests still have it.
			RemoteServer.start();
		}
	}

	@Test
	public void aBadNodeStopsTheParseThereAndNothingIsCached() throws Exception {
		// adview_nodes holds a number where an object is expected.
		serve("{adview_tips:'" + TIPS + "', adview_nodes:[1], enable_push:false}");
		AppHost.startLauncher();
		// Keys read before the bad node, such as the tips, are still applied.
		TestSupport.waitFor(() -> CMainApp.mSetting.getValueStr(CONFIG_DATA.K_ADVIEW_TIPS, "").equals("你好"));
		TestSupport.idle(100);
		// enable_push comes after the bad node, so it is never set, and the failed parse caches
		// nothing.
		assertNull(CMainApp.mSetting.getObject(CONFIG_DATA.K_ENABLE_PUSH, null));
		assertEquals("", cache());
	}
}
