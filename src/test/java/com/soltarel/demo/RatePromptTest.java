/*
 * Plays classic games to their end and checks the rate prompt. threeGameEnds requires that no new
 * alert dialog appears during the first two ends of each group of three, then returns the latest
 * alert. The negative answer leaves the stored rated version at 0, so the prompt comes back three
 * ends later. The positive answer stores this version code and opens the store page, after which
 * no further prompt appears.
 */
package com.soltarel.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;

import com.obmerel.facade.CMainApp;
import com.soltarel.game.ResultDialog;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Node;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rate prompt at every third end of a game, until the player rates this version. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {
	@BeforeClass
	public static void startServer() {
		TestSupport.startServer();
	}

	/**
	 * A game has ended when a ResultDialog is a direct child of the running scene.
	 */
	private static boolean gameOver() {
		for (Node n : Director.getInstance().getRunningScene().getChildren())
			if (n instanceof ResultDialog)
				return true;
		return false;
	}

	/** Three classic games played to their end (hard drops), the next started from the result's Again. */
	private static AlertDialog threeGameEnds(GameActivity game) {
		// On each pass, the latest alert must still be the one from before, so any prompt can
		// appear only at the third end.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < 3; i++) {
			assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
			if (gameOver()) {
				// On a result screen, this point taps Again and the next game starts after 1.5 s.
				TestSupport.tap(game, 220, 144);
				TestSupport.idle(1500);
			}
			for (int drops = 0; !gameOver(); drops++) {
				// Caps the hard drops per game at 100, so a game that never ends fails the test
				// instead of hanging.
				assertTrue(drops < 100);
				TestSupport.key(game, KeyEvent.KEYCODE_DPAD_CENTER);
				TestSupport.idle(200);
			}
		}
		// Returns the latest alert; after the third end this is the prompt if one was shown.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void ratePromptComesAtEveryThirdGameEndUntilRatedForThisVersion() {
		GameActivity game = AppHost.launch();
		// Play on the home scene, then the mode at 160,120 after the slide, which starts the first
		// game.
		TestSupport.tap(game, 160, 240);
		TestSupport.idle(3000);
		TestSupport.tap(game, 160, 120);
		TestSupport.idle(1500);

		AlertDialog prompt = threeGameEnds(game);
		assertTrue(prompt.isShowing());
		assertEquals(game.getString(R.string.msg_rate_me), shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.idle(10);
		assertFalse(prompt.isShowing());
		// Declining stores nothing, so the version key stays at its default of 0.
		assertEquals(0, CMainApp.mStats.getValueInt("K_RATE_ME_VERSION", 0));

		AlertDialog again = threeGameEnds(game);
		assertNotSame(prompt, again);
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(10);
		assertFalse(again.isShowing());
		// Accepting stores the current version code and starts a store intent for this package.
		assertEquals(CMainApp.getVersionCode(), CMainApp.mStats.getValueInt("K_RATE_ME_VERSION", 0));
		Intent store = shadowOf(game).getNextStartedActivity();
		assertEquals("market://details?id=" + game.getPackageName(), store.getDataString());

		// Once this version is rated, three more ends show no new alert, and the latest one is
		// still the accepted prompt.
		assertSame(again, threeGameEnds(game));
	}
}
