/*
 * Stores an update offer in CMainApp.mStats before the launcher starts, then presses the prompt's
 * buttons and runs the clock. The stored version is one above the app's own, so the prompt is
 * shown. The stored code decides what the negative button does: with 1 the launcher goes on to
 * GameActivity, with 2 it finishes and the process is killed. The positive button waits the stored
 * delay, sends a VIEW intent for the stored link, then kills the process. Recorded kills are
 * cleared before each test so each test sees only its own.
 */
package com.soltarel.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Process;

import com.obmerel.facade.CMainApp;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** A stored newer version is offered at start; its code decides whether "later" may go on to the game. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
	private static final String LINK = "http://mobile.adhost.example/app/coolblocks-2.apk";

	@BeforeClass
	public static void startServer() {
		TestSupport.startServer();
	}

	@Before
	public void forgetKills() {
		ShadowProcess.clearKilledProcesses();
	}

	/** Starts the launcher with an update of the given code stored by an earlier start; returns its prompt. */
	private CMainActivity startWithUpdate(int code) {
		CMainApp.mStats.setValueInt(CONFIG_DATA.K_FORCE_UN_CODE, code);
		CMainApp.mStats.setValueStr(CONFIG_DATA.K_FORCE_UN_TIPS, "Version 2 is out");
		CMainApp.mStats.setValueStr(CONFIG_DATA.K_FORCE_UN_LINK, LINK);
		// The delay in ms before the link opens; the update test checks that nothing has opened at
		// 400 ms and that the link has opened by 600 ms.
		CMainApp.mStats.setValueInt(CONFIG_DATA.K_FORCE_UN_DELAYED, 500);
		// One above the running version, so the stored offer counts as newer.
		CMainApp.mStats.setValueInt(CONFIG_DATA.K_FORCE_UN_VERSION, CMainApp.getVersionCode() + 1);
		return AppHost.startLauncher();
	}

	private static AlertDialog prompt() {
		// The latest dialog the shadows recorded, taken to be the update prompt.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void laterOnAnOptionalUpdateGoesOnToTheGame() {
		CMainActivity main = startWithUpdate(1);
		AlertDialog dlg = prompt();
		assertEquals("Version 2 is out", shadowOf(dlg).getMessage().toString());
		assertEquals(main.getString(R.string.update_confirm), dlg.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Back does not close the prompt: after 2100 ms it still shows and no activity has
		// started.
		dlg.onBackPressed();
		TestSupport.idle(2100);
		assertTrue(dlg.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
		// The negative button closes the dialog within 10 ms, but the game starts only after a
		// further wait.
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.idle(10);
		assertFalse(dlg.isShowing());
		TestSupport.idle(2100);
		assertEquals(GameActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// With code 1, going on to the game does not kill the process.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void laterOnAForcedUpdateQuits() {
		CMainActivity main = startWithUpdate(2);
		prompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// With code 2, the launcher finishes and the process is killed without starting any
		// activity.
		TestSupport.idle(2100);
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void updateOpensTheLinkAfterItsDelayAndQuits() {
		CMainActivity main = startWithUpdate(1);
		prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(400);
		assertNull(shadowOf(main).getNextStartedActivity());
		TestSupport.idle(200);
		// By 600 ms, past the stored 500 ms delay, the VIEW intent for the link has been sent.
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(LINK, view.getDataString());
		TestSupport.idle(2100);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// The link is the only activity started; the process is then killed.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
