/*
 * Tests the path taken when a logged-in player has under 2 coins and taps the challenge button.
 * openOffer waits until the challenge feature is enabled for this user, taps the button, and
 * checks that the level select gives way to the no-coins offer. One test checks in from that offer
 * twice: the first grants 20 coins, the second is refused with a message. The other test follows
 * the offer's play-levels button into the barrier game.
 */
package com.soltarel.cha_game;

import static com.welviro.coolblock1.TestSupport.dialog;
import static com.soltarel.cha_game.ChallengeEntryTest.text;
import static com.welviro.coolblock1.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.obmerel.core.common.CUtility;
import com.obmerel.facade.CMainApp;
import com.soltarel.demo.GameActivity;
import com.soltarel.game.SceneBarrierGame;
import com.soltarel.social.DZItemBoxDlg;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;
import com.wiyun.engine.nodes.Director;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Too few coins for a challenge; the offer to play levels or to check in for coins. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {
	private GameActivity mGame;

	/** The level select's challenge button with under 2 coins. */
	private AdOfferNoCoinsDlg openOffer() {
		ChallengeEntryTest.tapChallenge(mGame);
		ChaLevelSelectDlg select = dialog(ChaLevelSelectDlg.class);
		// The stats key is built from the MD5 of the logged-in account name, so the flag is per
		// user. The challenge button is tapped only once the flag is true.
		TestSupport.waitFor(() -> CMainApp.mStats.getValueBool("K_IS_CHA_ENABLE_BASE_" + CUtility.getMD5(ChallengeEntryTest.ME), false));
		select.findViewById(R.id.btn_challenge).performClick();
		assertFalse(select.isShowing());
		AdOfferNoCoinsDlg offer = dialog(AdOfferNoCoinsDlg.class);
		assertTrue(offer.isShowing());
		return offer;
	}

	@After
	public void closeDialogs() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			d.dismiss();
	}

	@Test
	public void checkInGivesCoinsOnceADay() {
		mGame = ChallengeEntryTest.launchLoggedIn();
		AdOfferNoCoinsDlg offer = openOffer();
		// The message is formatted with 2, the coins a challenge needs.
		assertEquals(String.format(mGame.getString(R.string.msg_offer_no_coins), 2), text(offer.findViewById(R.id.tv_msg_offer_no_coins)));
		offer.findViewById(R.id.btn_goto_checkin).performClick();
		TestSupport.waitFor(() -> !offer.isShowing());
		// The first check-in shows the success toast for 20 coins and raises the balance from 0 to
		// 20.
		assertEquals(String.format(mGame.getString(R.string.msg_checkin_success), 20), toast());
		assertEquals(20, CMainApp.mOffer.queryPoints());

		// 20 - 19 = 1 coin, under the 2 a challenge needs, so the offer opens again.
		CMainApp.mOffer.updatePoints(-19);
		AdOfferNoCoinsDlg again = openOffer();
		again.findViewById(R.id.btn_goto_checkin).performClick();
		TestSupport.waitFor(() -> !again.isShowing());
		// A second check-in the same day is refused: the balance stays at 1 and the item box
		// dialog opens instead.
		assertEquals(mGame.getString(R.string.msg_error_checkin_too_much), toast());
		assertEquals(1, CMainApp.mOffer.queryPoints());
		assertTrue(DZItemBoxDlg.isDialogShowing());
	}

	@Test
	public void playLevelsInsteadStartsTheBarrierGame() {
		mGame = ChallengeEntryTest.launchLoggedIn();
		// The play-levels button replaces the offer with the barrier game scene; the short idle
		// lets the scene switch run.
		openOffer().findViewById(R.id.btn_goto_offer).performClick();
		TestSupport.idle(100);
		assertTrue(Director.getInstance().getRunningScene() instanceof SceneBarrierGame);
		assertFalse(AdOfferNoCoinsDlg.isDialogShowing());
	}
}
