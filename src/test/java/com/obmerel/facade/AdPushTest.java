/*
 * Checks which push nodes of the ads config the app keeps, read through AdPusher's static list,
 * and that Back at home then only warns with the exit toast. The four nodes show the rules: type
 * kuguo matches in any case, an empty ad_param1 is still kept, other types are dropped, and config
 * order stays.
 */
package com.obmerel.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;

import com.soltarel.demo.GameActivity;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The push nodes of the config, walked on the first Back at home (every network's branch is empty). */
@RunWith(RobolectricTestRunner.class)
public class AdPushTest {
	@BeforeClass
	public static void startServer() {
		TestSupport.startServer();
	}

	@Test
	public void kuguoNodesAreKeptAndWalkedOnTheFirstBackAtHome() throws Exception {
		AdBannerTest.ads().put("ad_push_nodes", new JSONArray("[{ad_type:kuguo,ad_param1:k1,ad_weight:1},"
				+ "{ad_type:youmi,ad_param1:y1,ad_weight:1},{ad_type:KUGUO,ad_param1:'',ad_weight:2},{ad_type:other,ad_param1:o1}]"));
		GameActivity game = AdBannerTest.start();
		// nothing but the kept nodes shows the push's state
		Field f = AdPusher.class.getDeclaredField("mAdNodes");
		f.setAccessible(true);
		// get(null) works because the field is static.
		List<?> kept = (List<?>) f.get(null);
		assertEquals(2, kept.size());
		assertEquals("k1", ((AD_NODE_EX) kept.get(0)).ad_param1);
		assertEquals("", ((AD_NODE_EX) kept.get(1)).ad_param1);

		// The first Back shows exit_tips and leaves the activity running.
		TestSupport.key(game, KeyEvent.KEYCODE_BACK);
		assertEquals(game.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast());
		assertFalse(game.isFinishing());
	}
}
