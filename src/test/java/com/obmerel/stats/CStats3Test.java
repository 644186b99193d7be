/*
 * Checks the store CMainApp.mStats. Values it writes are read back by a new CStats3 over the same
 * preferences. Raw strings written straight into the "<package>.stats" file lack the signature the
 * store keeps with each value, so they read as the caller's default.
 */
package com.obmerel.stats;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmerel.core.common.CPluginManager;
import com.obmerel.facade.CMainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signed store CMainApp gets from the plugin manager. */
@RunWith(RobolectricTestRunner.class)
public class CStats3Test {
	@Test
	public void savedValuesReadBackFromANewStore() {
		CMainApp.mStats.setValueStr("K_NAME", "blocks");
		CMainApp.mStats.setValueInt("K_BEST_SCORE", 1234);
		CMainApp.mStats.setValueBool("K_SETTING_MUSIC", false);

		CStats3 again = new CStats3();
		assertEquals("blocks", again.getValueStr("K_NAME", ""));
		assertEquals(1234, again.getValueInt("K_BEST_SCORE", 0));
		assertEquals(false, again.getValueBool("K_SETTING_MUSIC", true));
	}

	@Test
	public void valuesWithoutAMatchingSignatureReadAsDefault() {
		CMainApp.mStats.setValueInt("K_BEST_SCORE", 1234);
		Context ctx = CPluginManager.getInstance().getMainContext();
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName() + ".stats", Context.MODE_PRIVATE);
		// Replaces a signed value and adds an unsigned key; commit writes at once so the new store
		// sees both.
		prefs.edit().putString("K_BEST_SCORE", "99999").putString("K_PASSED_LEVEL", "50").commit();

		CStats3 again = new CStats3();
		assertEquals(7, again.getValueInt("K_BEST_SCORE", 7));
		assertEquals(1, again.getValueInt("K_PASSED_LEVEL", 1));
		// mStats too gives the default, not the 1234 it wrote.
		assertEquals(7, CMainApp.mStats.getValueInt("K_BEST_SCORE", 7));
	}
}
