/*
 * Charges DQB from the item box's charge button. Logged in, the charge dialog opens with 10 in its
 * amount field and each pay button is answered with the trade-failed toast while the dialog stays
 * open; without a login the same button opens the login dialog instead.
 */
package com.soltarel.social;

import static com.welviro.coolblock1.TestSupport.dialog;
import static com.soltarel.social.ItemBoxTest.text;
import static com.welviro.coolblock1.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltarel.demo.GameActivity;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.RemoteServer;

/** Charging DQB from the item box; the billing stand-in answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class ChargeTest {
	private RemoteServer mServer;

	@Before
	public void setUp() {
		mServer = TestSupport.startServer();
		mServer.reset();
	}

	@After
	public void tearDown() {
		TestSupport.closeDialogs();
	}

	@Test
	public void everyPayMethodIsRefusedUnpaid() {
		GameActivity game = ItemBoxTest.launchLoggedIn();
		DZItemBoxDlg box = ItemBoxTest.openBox(game);
		box.findViewById(R.id.btn_charge).performClick();
		DZChargeDlg dlg = dialog(DZChargeDlg.class);
		assertEquals("10", text(dlg, R.id.et_dqb_num));
		String failed = game.getString(R.string.msg_trade_failed);
		// Covers the five pay buttons in turn; the toast is reset first so every pass checks a
		// fresh message.
		for (int b : new int[] {R.id.btn_ok_alipay, R.id.btn_ok_tenpay, R.id.btn_mmb_5, R.id.btn_mmb_10, R.id.btn_mmb_20}) {
			ShadowToast.reset();
			dlg.findViewById(b).performClick();
			TestSupport.idle(50);
			assertEquals(failed, toast());
			assertTrue(dlg.isShowing());
		}
		dlg.cancel();
		// Cancelling marks the dialog cancelled and clears its showing flag, and the box's balance
		// stays at 0.00.
		assertTrue(dlg.isCancel());
		assertFalse(DZChargeDlg.isDialogShowing());
		assertEquals("0.00  DQB", text(box, R.id.tv_mydqb));
	}

	@Test
	public void chargingAsksForALoginFirst() {
		// No login is set up for this launch, which is what sends the charge button to the login
		// dialog.
		DZItemBoxDlg box = ItemBoxTest.openBox(AppHost.launch());
		box.findViewById(R.id.btn_charge).performClick();
		assertTrue(DZLoginDlg.isDialogShowing());
		assertFalse(DZChargeDlg.isDialogShowing());
	}
}
