/*
 * Tests the dialog that changes a logged-in user's password and phone. open launches with an
 * account already logged in, opens the item box, clicks its title and keeps the
 * DZModifyUserInfoDlg in mDlg. modify fills all four fields and submits. expectToast waits for the
 * resulting message. Success is checked in CSocial, in the stored stats and by the server
 * accepting the new password.
 */
package com.soltarel.social;

import static com.soltarel.cha_game.ChallengeEntryTest.PASS;
import static com.welviro.coolblock1.TestSupport.dialog;
import static com.soltarel.cha_game.ChallengeEntryTest.text;
import static com.welviro.coolblock1.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.obmerel.core.common.CUtility;
import com.obmerel.facade.CMainApp;
import com.soltarel.cha_game.ChallengeEntryTest;
import com.soltarel.demo.GameActivity;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.RemoteServer;

/** Changing the password and phone from the item box's title. */
@RunWith(RobolectricTestRunner.class)
public class ModifyUserInfoTest {
	private GameActivity mGame;
	private DZModifyUserInfoDlg mDlg;

	/** The home scene's present button: the item box, loaded with my account from the server. */
	private DZItemBoxDlg openItemBox() {
		// (154, 96) is in 320x480 game units with y up.
		TestSupport.tap(mGame, 154, 96);
		DZItemBoxDlg box = dialog(DZItemBoxDlg.class);
		assertTrue(box.isShowing());
		// The title reads the nickname "Me" only once the account has loaded from the server, so
		// this returns a loaded box.
		TestSupport.waitFor(() -> text(box.findViewById(R.id.tv_title)).equals("Me"));
		return box;
	}

	private void open() {
		mGame = ChallengeEntryTest.launchLoggedIn();
		// Clicking the box's title opens the modify dialog.
		openItemBox().findViewById(R.id.tv_title).performClick();
		mDlg = dialog(DZModifyUserInfoDlg.class);
		// The dialog opens with the logged-in e-mail already filled in.
		assertEquals(ChallengeEntryTest.ME, text(mDlg.findViewById(R.id.et_userid)));
	}

	private void modify(String old, String pass, String confirm, String phone) {
		((EditText) mDlg.findViewById(R.id.et_old_userpass)).setText(old);
		((EditText) mDlg.findViewById(R.id.et_new_userpass)).setText(pass);
		((EditText) mDlg.findViewById(R.id.et_userpass_confirm)).setText(confirm);
		((EditText) mDlg.findViewById(R.id.et_user_phone)).setText(phone);
		mDlg.findViewById(R.id.btn_goto_modify).performClick();
	}

	private void expectToast(int msgId, Object... args) {
		// The message resource is formatted with args, so msg_error_passwd_tooshort with 6 reads
		// as the text with 6 in its placeholder; with no args the text is compared as it is.
		String msg = String.format(mGame.getString(msgId), args);
		TestSupport.waitFor(() -> msg.equals(toast()));
	}

	@After
	public void closeDialogs() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			d.dismiss();
	}

	@Test
	public void passwordAndPhoneAreChanged() {
		open();
		modify(PASS, "newpass1", "newpass1", "5550100");
		expectToast(R.string.msg_modify_user_info_ok);
		assertFalse(mDlg.isShowing());
		// Like the login, the new password is kept as its MD5 hash, both in CSocial and in the
		// stored stats.
		assertEquals(CUtility.getMD5("newpass1"), CSocial.getInstance().getUserPass());
		assertEquals(CUtility.getMD5("newpass1"), CMainApp.mStats.getValueStr("K_SOCIAL_USER_PASS", ""));
		// the server takes the new password: the item box loads my account with it
		dialog(DZItemBoxDlg.class).dismiss();
		// openItemBox waits for the title to read "Me", which it can only do if the server accepts
		// the new password hash.
		openItemBox();
	}

	@Test
	public void mismatchShortWrongOldPasswordAndServerDownAreRefused() {
		open();
		// A mismatch is reported before any length check.
		modify(PASS, "newpass1", "newpass2", "");
		expectToast(R.string.msg_error_passwd_inconsistence);
		// "short" has five characters, one under the minimum of 6 that the message is formatted
		// with.
		modify(PASS, "short", "short", "");
		expectToast(R.string.msg_error_passwd_tooshort, 6);
		// A wrong old password passes the local checks and is refused by the server with the
		// general server error.
		modify("wrong1", "newpass1", "newpass1", "");
		expectToast(R.string.msg_error_server);
		// After a network failure the dialog stays open and CSocial still holds the old password's
		// hash.
		RemoteServer.stop();
		modify(PASS, "newpass1", "newpass1", "");
		expectToast(R.string.msg_error_network);
		assertTrue(mDlg.isShowing());
		assertEquals(CUtility.getMD5(PASS), CSocial.getInstance().getUserPass());
	}
}
