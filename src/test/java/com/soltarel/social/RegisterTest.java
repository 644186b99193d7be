/*
 * Tests registration from the login dialog. openRegister resets the server to one account (ME,
 * nickname "Me"), launches the app, taps challenge and opens DZRegisterDlg from the login dialog.
 * fill only sets the fields. submitAndExpect then presses register and confirms the question that
 * follows. It checks each refusal's toast, and that the register dialog stays open with nobody
 * logged in. The tests cover a successful registration, the local checks in the order they run,
 * and the server refusing an e-mail or nickname that is already taken.
 */
package com.soltarel.social;

import static com.soltarel.cha_game.ChallengeEntryTest.ME;
import static com.welviro.coolblock1.TestSupport.dialog;
import static com.welviro.coolblock1.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obmerel.core.common.CUtility;
import com.obmerel.facade.CMainApp;
import com.soltarel.cha_game.ChallengeEntryTest;
import com.soltarel.demo.GameActivity;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import standin.RemoteServer;

/** Registering from the login dialog; the local checks in order, then the server's. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	private GameActivity mGame;
	private DZLoginDlg mLogin;
	private DZRegisterDlg mDlg;

	/** An account "Me" on the server; challenge, login dialog, register. */
	private void openRegister() {
		RemoteServer s = RemoteServer.start();
		s.reset();
		// This existing account is what takenEmailOrNicknameIsRefused collides with, first by
		// e-mail and then by nickname "Me".
		s.addAccount(ME, CUtility.getMD5("secret1"), "Me");
		mGame = AppHost.launch();
		ChallengeEntryTest.tapChallenge(mGame);
		mLogin = dialog(DZLoginDlg.class);
		mLogin.findViewById(R.id.btn_goto_register).performClick();
		mDlg = dialog(DZRegisterDlg.class);
	}

	/**
	 * Only sets the fields; submitting is left to the caller, so a test can change one field and
	 * submit again.
	 */
	private void fill(String id, String pass, String confirm, String nick, boolean agree) {
		((EditText) mDlg.findViewById(R.id.et_userid)).setText(id);
		((EditText) mDlg.findViewById(R.id.et_userpass)).setText(pass);
		((EditText) mDlg.findViewById(R.id.et_userpass_confirm)).setText(confirm);
		((EditText) mDlg.findViewById(R.id.et_user_nickname)).setText(nick);
		((CheckBox) mDlg.findViewById(R.id.cb_agree_protocol)).setChecked(agree);
	}

	/** Register, yes to the question, and the toast it leads to. */
	private void submitAndExpect(int msgId, Object... args) {
		// Every submit first raises an AlertDialog asking for confirmation; the toast is awaited
		// only after its positive button is clicked.
		mDlg.findViewById(R.id.btn_goto_register).performClick();
		AlertDialog ask = dialog(AlertDialog.class);
		// The question's text is read through Robolectric's shadow of the AlertDialog.
		assertEquals(mGame.getString(R.string.msg_register_confirm), Shadows.shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String msg = String.format(mGame.getString(msgId), args);
		TestSupport.waitFor(() -> msg.equals(toast()));
		assertTrue(mDlg.isShowing());
		assertFalse(CSocial.getInstance().isLogin());
	}

	@After
	public void closeDialogs() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			d.dismiss();
	}

	@Test
	public void registerCreatesTheAccountAndLogsIn() {
		openRegister();
		fill("new@mail.example", "secret2", "secret2", "Newbie7", true);
		mDlg.findViewById(R.id.btn_goto_register).performClick();
		dialog(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Success closes the register dialog and, in the next check, the login dialog under it,
		// and leaves the new e-mail stored as the user id.
		TestSupport.waitFor(() -> !mDlg.isShowing());
		assertFalse(mLogin.isShowing());
		assertTrue(CSocial.getInstance().isLogin());
		assertEquals("new@mail.example", CMainApp.mStats.getValueStr("K_SOCIAL_USER_ID", ""));
		// the server knows the account: the level select qualifies it
		TestSupport.tap(mGame, 270, 320);
		// The level select's server exchange sets a stats flag whose key is
		// "K_IS_CHA_ENABLE_BASE_" followed by the MD5 of the e-mail; waitFor pumps the looper
		// until it turns true.
		TestSupport.waitFor(() -> CMainApp.mStats.getValueBool("K_IS_CHA_ENABLE_BASE_" + CUtility.getMD5("new@mail.example"), false));
	}

	@Test
	public void localChecksComeInOrder() {
		openRegister();
		// Each fill corrects only the field the previous toast named, which proves the order:
		// e-mail, password match, length, agreement, nickname.
		fill("new", "abc", "abd", "new_one", false);
		submitAndExpect(R.string.msg_error_email_invalid);
		fill("new@mail.example", "abc", "abd", "new_one", false);
		submitAndExpect(R.string.msg_error_passwd_inconsistence);
		fill("new@mail.example", "abc", "abc", "new_one", false);
		// "abc" matches its confirmation but has 3 characters, under the 6 the message is
		// formatted with.
		submitAndExpect(R.string.msg_error_passwd_tooshort, 6);
		fill("new@mail.example", "abcdef", "abcdef", "new_one", false);
		submitAndExpect(R.string.msg_error_agree_protocol);
		fill("new@mail.example", "abcdef", "abcdef", "new_one", true);
		// The nickname check comes last, after the agreement box is ticked.
		submitAndExpect(R.string.msg_error_nickname_invalid);
	}

	@Test
	public void takenEmailOrNicknameIsRefused() {
		openRegister();
		// Both refusals pass the local checks and come back from the server: first for the taken
		// e-mail, then for the taken nickname.
		fill(ME, "secret2", "secret2", "Other1", true);
		submitAndExpect(R.string.msg_error_user_registered);
		fill("new@mail.example", "secret2", "secret2", "Me", true);
		submitAndExpect(R.string.msg_error_nickname_used);
	}
}
