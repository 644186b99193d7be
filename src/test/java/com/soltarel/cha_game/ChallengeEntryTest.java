package com.soltarel.cha_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmerel.core.common.CUtility;
import com.obmerel.facade.CMainApp;
import com.soltarel.demo.GameActivity;
import com.soltarel.game.SceneChallengeGame;
import com.soltarel.game.SceneMode;
import com.soltarel.social.DZItemBoxDlg;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;
import com.wiyun.engine.nodes.Director;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RemoteServer;

/** The challenge's level select and the choice of an opponent, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeEntryTest {
	public static final String ME = "me@mail.example", PASS = "secret1";

	/** A fresh server with my account; the stored user is logged in again as the app starts. */
	public static GameActivity launchLoggedIn() {
		return TestSupport.launchLoggedIn(ME, PASS, "Me");
	}

	/** Home: Play, then the mode scene's challenge button once the buttons are in. */
	public static void tapChallenge(GameActivity game) {
		if (!(Director.getInstance().getRunningScene() instanceof SceneMode)) {
			TestSupport.tap(game, 160, 240);
		}
		TestSupport.idle(1500);
		TestSupport.tap(game, 270, 320);
	}

	public static String text(View v) {
		return ((TextView) v).getText().toString().trim();
	}

	/** Dialogs keep "showing" flags in statics; close them for the next test of the class. */
	@After
	public void tearDown() {
		TestSupport.closeDialogs();
	}

	@Test
	public void levelSelectQualifiesAndShowsCoinsAndHistory() {
		GameActivity game = launchLoggedIn();
		CMainApp.mOffer.updatePoints(30);
		tapChallenge(game);
		ChaLevelSelectDlg dlg = TestSupport.dialog(ChaLevelSelectDlg.class);
		assertTrue(dlg.isShowing());
		TestSupport.waitFor(() -> CMainApp.mStats.getValueBool("K_IS_CHA_ENABLE_BASE_" + CUtility.getMD5(ME), false));
		assertTrue(dlg.isShowing());
		assertEquals("30", text(dlg.findViewById(R.id.btn_coins)));
		ViewGroup rows = dlg.findViewById(R.id.ll_item_nodes);
		assertEquals(game.getString(R.string.msg_no_record), text(((ViewGroup) rows.getChildAt(0)).getChildAt(0)));

		// the coins button opens the item box; the count is read again when it closes
		dlg.findViewById(R.id.btn_coins).performClick();
		DZItemBoxDlg box = TestSupport.dialog(DZItemBoxDlg.class);
		assertTrue(box.isShowing());
		CMainApp.mOffer.updatePoints(5);
		box.onBackPressed();
		TestSupport.idle(10);
		assertEquals("35", text(dlg.findViewById(R.id.btn_coins)));
	}

	@Test
	public void qualificationErrorsCloseTheLevelSelect() {
		GameActivity game = launchLoggedIn();
		RemoteServer.start().addAccount(ME, CUtility.getMD5("changed"), "Me");
		tapChallenge(game);
		TestSupport.waitFor(() -> !ChaLevelSelectDlg.isDialogShowing());
		assertEquals(game.getString(R.string.msg_error_server), TestSupport.toast());

		RemoteServer.stop();
		TestSupport.tap(game, 270, 320);
		TestSupport.waitFor(() -> TestSupport.toast().equals(game.getString(R.string.msg_error_network)));
		assertFalse(ChaLevelSelectDlg.isDialogShowing());
		assertFalse(CMainApp.mStats.getValueBool("K_IS_CHA_ENABLE_BASE_" + CUtility.getMD5(ME), false));
	}

	@Test
	public void opponentsFromOtherAccountsAndChipsStartTheGameAndJoinTheHistory() {
		GameActivity game = launchLoggedIn();
		RemoteServer.start().addAccount("rival@mail.example", CUtility.getMD5("rival1"), "Rival");
		CMainApp.mOffer.updatePoints(150);
		tapChallenge(game);
		TestSupport.dialog(ChaLevelSelectDlg.class).findViewById(R.id.btn_challenge).performClick();
		ChaChooseUserDlg dlg = TestSupport.dialog(ChaChooseUserDlg.class);
		ViewGroup rows = dlg.findViewById(R.id.ll_item_nodes);
		TestSupport.waitFor(() -> rows.getChildCount() == 2);
		View rival = null;
		for (int i = 0; i < 2; i++) {
			View row = rows.getChildAt(i);
			boolean self = text(row.findViewById(R.id.tv_node_nick)).startsWith("Me:");
			assertEquals(self ? View.INVISIBLE : View.VISIBLE, row.findViewById(R.id.btn_node_challenge).getVisibility());
			if (!self) rival = row;
		}
		assertTrue(text(rival.findViewById(R.id.tv_node_nick)).startsWith("Rival: "));
		assertTrue(text(rival.findViewById(R.id.tv_node_desc1)).startsWith("0_win, 0_lose, +"));

		// over 100 coins the chips go in tens, from 10 to 100; the coins button shows what is left
		View add = dlg.findViewById(R.id.btn_add_chip), reduce = dlg.findViewById(R.id.btn_reduce_chip);
		while (reduce.isEnabled()) reduce.performClick();
		assertEquals("10", text(dlg.findViewById(R.id.tv_chip)));
		while (add.isEnabled()) add.performClick();
		assertEquals("100", text(dlg.findViewById(R.id.tv_chip)));
		assertEquals("50", text(dlg.findViewById(R.id.btn_coins)));

		rival.findViewById(R.id.btn_node_challenge).performClick();
		TestSupport.waitFor(() -> Director.getInstance().getRunningScene() instanceof SceneChallengeGame);
		assertFalse(dlg.isShowing());
		assertEquals(50, CMainApp.mOffer.queryPoints());
		assertEquals("rival@mail.example", CMainApp.mSetting.getValueStr("K_CUR_CHA_HIS_EMAIL", ""));

		// cancel the game; the next level select lists the rival with his challenge button
		TestSupport.key(game, KeyEvent.KEYCODE_BACK);
		TestSupport.dialog(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(500);
		TestSupport.tap(game, 160, 144);
		tapChallenge(game);
		View row = ((ViewGroup) TestSupport.dialog(ChaLevelSelectDlg.class).findViewById(R.id.ll_item_nodes)).getChildAt(0);
		assertTrue(text(row.findViewById(R.id.tv_node_nick)).startsWith("Rival: "));
		// he ranks below me, so he is not offered for a challenge from here
		assertEquals(View.INVISIBLE, row.findViewById(R.id.btn_node_challenge).getVisibility());
	}
}
