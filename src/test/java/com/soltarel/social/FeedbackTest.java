/*
 * Sends feedback from the settings overlay's feedback dialog to the server, which records each
 * message with its fields. setUp opens the overlay; send taps the feedback button, types the text,
 * checks the remaining-length counter and commits. A sent message stores a tick in the stats, and
 * within ten minutes of it a further message gets the same thank-you toast without reaching the
 * server.
 */
package com.soltarel.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.obmerel.facade.CMainApp;
import com.soltarel.demo.GameActivity;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.RemoteServer;

/** Feedback from the settings overlay to the server's fankui.php. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	/**
	 * Ten minutes in milliseconds: 10 × 60 × 1000 = 600,000.
	 */
	private static final long TEN_MINUTES = 10 * 60 * 1000;
	private RemoteServer mServer;
	private GameActivity mGame;

	@Before
	public void setUp() {
		mServer = TestSupport.startServer();
		mServer.reset();
		mGame = AppHost.launch();
		TestSupport.tap(mGame, 33, 96); // gear: the settings overlay
	}

	@After
	public void tearDown() {
		TestSupport.closeDialogs();
	}

	/** Taps the overlay's feedback button and sends text from the dialog it opens. */
	private Dialog send(String text) {
		TestSupport.tap(mGame, 160, 144);
		TestSupport.idle(50);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof DZFeedbackDlg);
		((EditText) dlg.findViewById(R.id.et_msg)).setText(text);
		// The counter shows the characters left of 160: "Great game" has 10, so it reads 150.
		assertEquals(String.valueOf(160 - text.length()), ItemBoxTest.text(dlg, R.id.tv_buffer_len));
		dlg.findViewById(R.id.btn_commit).performClick();
		TestSupport.idle(50);
		return dlg;
	}

	@Test
	public void feedbackIsSentAtMostOnceInTenMinutes() {
		Dialog dlg = send("Great game");
		assertFalse(dlg.isShowing());
		assertEquals(mGame.getString(R.string.msg_feedback), TestSupport.toast());
		TestSupport.waitFor(() -> mServer.mFeedback.size() == 1);
		assertEquals("Great game", mServer.mFeedback.get(0).get("msg"));
		assertEquals("105", mServer.mFeedback.get(0).get("gameid"));
		// The stored tick is what holds back the next message until ten minutes pass.
		assertTrue(CMainApp.mStats.getValueStr("last_feedback_tick", "").length() > 0);

		ShadowToast.reset();
		// This second message closes with the usual toast, yet it is never recorded: after ten
		// minutes the server's second entry is "Later".
		dlg = send("Again");
		assertFalse(dlg.isShowing());
		assertEquals(mGame.getString(R.string.msg_feedback), TestSupport.toast());

		TestSupport.idle(TEN_MINUTES);
		send("Later");
		TestSupport.waitFor(() -> mServer.mFeedback.size() == 2);
		assertEquals("Later", mServer.mFeedback.get(1).get("msg"));
	}

	@Test
	public void emptyTextIsRefused() {
		// Whitespace-only text counts as empty: the dialog stays with the empty-content toast, and
		// half a second later the server still has nothing.
		Dialog dlg = send("   ");
		assertTrue(dlg.isShowing());
		assertEquals(mGame.getString(R.string.msg_error_empty_content), TestSupport.toast());
		TestSupport.idle(500);
		assertTrue(mServer.mFeedback.isEmpty());
	}
}
