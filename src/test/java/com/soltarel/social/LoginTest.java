/*
 * Tests the challenge button's login gate and the login dialog through the UI under Robolectric.
 * openLogin resets a running RemoteServer to hold one account, launches the app, taps challenge
 * and returns the showing DZLoginDlg. login types the id and password and clicks the login button.
 * Results are read back from CSocial's login flag, the K_SOCIAL_USER_* values in CMainApp.mStats
 * and the latest toast. The @After dismisses every shown dialog so that none carries over into the
 * next test.
 */
package com.soltarel.social;

import static com.soltarel.cha_game.ChallengeEntryTest.ME;
import static com.soltarel.cha_game.ChallengeEntryTest.PASS;
import static com.welviro.coolblock1.TestSupport.dialog;
import static com.welviro.coolblock1.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.obmerel.core.common.CUtility;
import com.obmerel.facade.CMainApp;
import com.soltarel.cha_game.ChaLevelSelectDlg;
import com.soltarel.cha_game.ChallengeEntryTest;
import com.soltarel.demo.GameActivity;
import com.soltarel.game.SceneMode;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;
import com.wiyun.engine.nodes.Director;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.RemoteServer;

/** The challenge's login gate and the login dialog, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private GameActivity mGame;

	/** No stored user; my account on the server; the mode scene's challenge button. */
	private DZLoginDlg openLogin() {
		RemoteServer s = RemoteServer.start();
		s.reset();
		s.addAccount(ME, CUtility.getMD5(PASS), "Me");
		mGame = AppHost.launch();
		ChallengeEntryTest.tapChallenge(mGame);
		// The tap must leave the mode scene running, with the login dialog shown over it.
		assertTrue(Director.getInstance().getRunningScene() instanceof SceneMode);
		// dialog gives null when no login dialog is showing, so the next line would then fail with
		// an exception.
		DZLoginDlg dlg = dialog(DZLoginDlg.class);
		assertTrue(dlg.isShowing());
		return dlg;
	}

	private static void login(DZLoginDlg dlg, String id, String pass) {
		((EditText) dlg.findViewById(R.id.et_userid)).setText(id);
		((EditText) dlg.findViewById(R.id.et_userpass)).setText(pass);
		dlg.findViewById(R.id.btn_goto_login).performClick();
	}

	@After
	public void closeDialogs() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			d.dismiss();
	}

	@Test
	public void challengeAsksForALoginThenOpens() {
		DZLoginDlg dlg = openLogin();
		login(dlg, ME, PASS);
		// Login waits on the server, so waitFor keeps running the main looper until the dialog
		// closes, or fails after 10 s.
		TestSupport.waitFor(() -> !dlg.isShowing());
		assertTrue(CSocial.getInstance().isLogin());
		assertEquals(ME, CMainApp.mStats.getValueStr("K_SOCIAL_USER_ID", ""));
		assertEquals(CUtility.getMD5(PASS), CMainApp.mStats.getValueStr("K_SOCIAL_USER_PASS", ""));

		// Once logged in, a tap at (270, 320) in 320x480 game units with y up reaches the level
		// select.
		TestSupport.tap(mGame, 270, 320);
		assertTrue(ChaLevelSelectDlg.isDialogShowing());
	}

	@Test
	public void badIdWrongPasswordAndServerDownAreRefused() {
		DZLoginDlg dlg = openLogin();
		// The e-mail check is local: the toast is already there, with no waiting.
		login(dlg, "not an e-mail", PASS);
		assertEquals(mGame.getString(R.string.msg_error_email_invalid), toast());

		login(dlg, ME, "wrong");
		// A wrong password is refused only after a server round trip, so this step waits for the
		// toast.
		TestSupport.waitFor(() -> toast().equals(mGame.getString(R.string.msg_error_user)));

		// With the server stopped the request fails: the toast reports a network error, the dialog
		// stays open, nothing is logged in and no user id is stored.
		RemoteServer.stop();
		login(dlg, ME, PASS);
		TestSupport.waitFor(() -> toast().equals(mGame.getString(R.string.msg_error_network)));
		assertTrue(dlg.isShowing());
		assertFalse(CSocial.getInstance().isLogin());
		assertEquals("", CMainApp.mStats.getValueStr("K_SOCIAL_USER_ID", ""));
	}
}
