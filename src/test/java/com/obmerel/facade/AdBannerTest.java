package com.obmerel.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.AdView;
import com.inmobi.androidsdk.IMAdView;
import com.obmerel.core.common.CUtility;
import com.soltarel.demo.CMainActivity;
import com.soltarel.demo.GameActivity;
import com.soltarel.social.CSocial;
import com.soltarel.social.DZItemBoxDlg;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;

import cn.guomob.android.GuomobAdView;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The banner of the game page, its rotation, its close button and the "no ads" props. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
	@BeforeClass
	public static void startServer() {
		TestSupport.startServer();
	}

	@Before
	public void resetServer() {
		TestSupport.startServer().reset();
	}

	/** The ads config the server stand-in serves. */
	static JSONObject ads() {
		return TestSupport.startServer().mAds;
	}

	/** Starts the app once the loading page has applied the ads config; returns the game page at home. */
	static GameActivity start() {
		CMainActivity main = AppHost.startLauncher();
		TestSupport.waitFor(() -> CMainApp.mStats.getValueStr("K_RESP_CONTENT_ADS", "").length() > 0);
		return AppHost.followToGame(main);
	}

	private static View bar(GameActivity game) {
		return game.findViewById(R.id.ad_container);
	}

	/** Taps the banner's close button; returns the item box it opens. */
	private static DZItemBoxDlg close(GameActivity game) {
		game.findViewById(R.id.game_page_adview_close).performClick();
		TestSupport.idle(100);
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof DZItemBoxDlg && d.isShowing())
				return (DZItemBoxDlg) d;
		throw new AssertionError("no item box");
	}

	private static View itemNode(DZItemBoxDlg box, int index) {
		return ((ViewGroup) box.findViewById(R.id.ll_item_nodes)).getChildAt(index);
	}

	private static char network(View banner) {
		View ad = ((ViewGroup) banner).getChildAt(0);
		return ad instanceof AdView ? 'A' : ad instanceof IMAdView ? 'B' : ad instanceof GuomobAdView ? 'C' : '?';
	}

	/** Hands every banner view the layout adds to added, also two within one step. */
	private static void onEachBanner(ViewGroup adLayout, Consumer<View> added) {
		adLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				added.accept(child);
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
	}

	@Test
	public void bannerShowsItsTipsAndRotatesOverTheKnownNodesByWeight() throws Exception {
		ads().put("adview_tips", URLEncoder.encode("Ads keep it free", "GBK")).put("adview_nodes", new JSONArray(
				"[{ad_type:admob,ad_id:a,ad_weight:2},{ad_type:kuguo,ad_id:x,ad_weight:5},"
						+ "{ad_type:inmobi,ad_id:b,ad_weight:1},{ad_type:guomob,ad_id:c,ad_weight:3}]"));
		GameActivity game = start();
		assertEquals(View.VISIBLE, bar(game).getVisibility());
		assertEquals("Ads keep it free", ((TextView) game.findViewById(R.id.adview_tips)).getText().toString());

		ViewGroup adLayout = game.findViewById(R.id.adview);
		TestSupport.waitFor(() -> adLayout.getChildCount() > 0);
		// the layout's loader thread ends once it has handed on the first load
		Field loader = AdLayout.class.getDeclaredField("scheduler");
		loader.setAccessible(true);
		TestSupport.waitFor(((ExecutorService) loader.get(adLayout))::isTerminated);
		// every banner the layout adds, also two refreshes within one step
		StringBuilder seen = new StringBuilder().append(network(adLayout.getChildAt(0)));
		onEachBanner(adLayout, child -> seen.append(network(child)));
		for (int s = 0; s < 900; s += 5) {
			// never empty: the unknown type is never chosen
			assertEquals(1, adLayout.getChildCount());
			TestSupport.idle(5000);
		}
		// each known node in turn, as often as its weight: the cycle is A B C A C C
		assertTrue(seen.toString(), seen.length() >= 8 && "ABCACC".repeat(10).contains(seen));
	}

	@Test
	public void loadsThatAlwaysFailAreRetriedWithAPauseAndDoNotPileUp() throws Exception {
		ads().put("adview_nodes", new JSONArray("[{ad_type:inmobi,ad_id:im-1,ad_weight:1}]"));
		GameActivity game = start();
		ViewGroup adLayout = game.findViewById(R.id.adview);
		TestSupport.waitFor(() -> adLayout.getChildCount() > 0);
		List<Long> loads = new ArrayList<>();
		onEachBanner(adLayout, child -> loads.add(SystemClock.uptimeMillis()));
		// one task at a time, so retries without a pause are counted instead of hanging the looper
		long end = SystemClock.uptimeMillis() + 30 * 60 * 1000;
		while (SystemClock.uptimeMillis() < end && loads.size() < 300)
			shadowOf(Looper.getMainLooper()).runOneTask();
		long shortest = Long.MAX_VALUE;
		for (int i = 1; i < loads.size(); i++)
			shortest = Math.min(shortest, loads.get(i) - loads.get(i - 1));
		assertTrue(loads.size() + " loads in 30 min", loads.size() <= 60);
		assertTrue("loads " + shortest + " ms apart", shortest >= 10000);
	}

	@Test
	public void closeHidesTheBannerForTheConfiguredTimeAndOpensTheItemBoxAtNoAds() throws Exception {
		ads().put("adview_hide_tick", 60000);
		GameActivity game = start();
		DZItemBoxDlg box = close(game);
		assertEquals(View.INVISIBLE, bar(game).getVisibility());
		TextView first = itemNode(box, 0).findViewById(R.id.tv_item1_desc);
		assertTrue(first.getText().toString().startsWith(game.getString(R.string.DZ_ITEM_2).split(":")[0] + ":"));

		TestSupport.idle(59000);
		assertEquals(View.INVISIBLE, bar(game).getVisibility());
		TestSupport.idle(1000);
		assertEquals(View.VISIBLE, bar(game).getVisibility());
		box.dismiss();
	}

	@Test
	public void aHideTimeOfZeroLeavesTheBannerShown() throws Exception {
		ads().put("adview_hide_tick", 0);
		GameActivity game = start();
		close(game).dismiss();
		assertEquals(View.VISIBLE, bar(game).getVisibility());
	}

	@Test
	public void theNoAdsPropForThisSessionKeepsTheBannerHidden() throws Exception {
		String pass = CUtility.getMD5("secret");
		TestSupport.startServer().addAccount("ann@mail.example", pass, "Ann");
		TestSupport.startServer().setPropNum("ann@mail.example", "100001", 1);
		CMainApp.mStats.setValueStr("K_SOCIAL_USER_ID", "ann@mail.example");
		CMainApp.mStats.setValueStr("K_SOCIAL_USER_PASS", pass);
		ads().put("adview_hide_tick", 60000);
		GameActivity game = start();
		TestSupport.waitFor(() -> CSocial.getInstance().isLogin());

		DZItemBoxDlg box = close(game);
		// the item box lists "no ads" (100002) first, then the others in order: 100001 is second
		View apply = itemNode(box, 1).findViewById(R.id.btn_item1_apply);
		TestSupport.waitFor(apply::isEnabled);
		apply.performClick();
		TestSupport.waitFor(() -> CMainApp.mSetting.getValueBool("ksicaever", false));
		TestSupport.idle(60000);
		assertEquals(View.INVISIBLE, bar(game).getVisibility());
		box.dismiss();
	}
}
