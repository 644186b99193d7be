/*
 * Buys the coin bag prop (id 110104, 1.00 DQB each) from the item box as a logged-in user whose
 * DQB balance is set on the server. Each test resets the server and launches logged in; buy opens
 * the box, presses the row's buy button, enters a count and taps OK. Teardown closes any dialogs
 * left open.
 */
package com.soltarel.social;

import static com.soltarel.social.ItemBoxTest.USER;
import static com.welviro.coolblock1.TestSupport.dialog;
import static com.soltarel.social.ItemBoxTest.press;
import static com.soltarel.social.ItemBoxTest.row;
import static com.soltarel.social.ItemBoxTest.text;
import static com.soltarel.social.ItemBoxTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.soltarel.demo.GameActivity;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RemoteServer;

/** Buying a prop with DQB from the item box. */
@RunWith(RobolectricTestRunner.class)
public class BuyPropTest {
	private RemoteServer mServer;
	private GameActivity mGame;
	private DZItemBoxDlg mBox;

	@Before
	public void setUp() {
		mServer = TestSupport.startServer();
		mServer.reset();
		mGame = ItemBoxTest.launchLoggedIn();
	}

	@After
	public void tearDown() {
		TestSupport.closeDialogs();
	}

	/** Opens the buy dialog of the coin bag (1.00 DQB) and asks for num of them. */
	private DZBuyPropDlg buy(String num) {
		mBox = ItemBoxTest.openBox(mGame);
		press("110104", R.id.btn_item1_buy);
		DZBuyPropDlg dlg = dialog(DZBuyPropDlg.class);
		// Before a count is entered, the total shown is the price of one item.
		assertEquals("1.00 DQB", text(dlg, R.id.tv_dqb_num));
		((EditText) dlg.findViewById(R.id.et_prop_num)).setText(num);
		dlg.findViewById(R.id.btn_ok).performClick();
		return dlg;
	}

	@Test
	public void buyingSpendsDqbAndTheBoxShowsTheNewCount() {
		mServer.setDqb(USER, 5);
		DZBuyPropDlg dlg = buy("3");
		// The total follows the count: 3 × 1.00 gives 3.00 DQB.
		assertEquals("3.00 DQB", text(dlg, R.id.tv_dqb_num));
		waitForToast(mGame, R.string.msg_buy_prop_succ);
		assertFalse(dlg.isShowing());
		// After the success toast the box reloads; waiting for that before reading gives a count
		// of 3 and a balance of 5 − 3 = 2.00, shown with two spaces before DQB.
		ItemBoxTest.waitLoaded(mBox);
		assertEquals("X 3", text(row("110104"), R.id.tv_item1_amount));
		assertEquals("2.00  DQB", text(mBox, R.id.tv_mydqb));
	}

	@Test
	public void tooLittleDqbIsRefused() {
		// 1.5 DQB cannot cover 2 × 1.00, so the buy is refused and the dialog stays open.
		mServer.setDqb(USER, 1.5);
		DZBuyPropDlg dlg = buy("2");
		waitForToast(mGame, R.string.msg_error_need_dqb);
		assertTrue(dlg.isShowing());

		dlg.cancel();
		assertFalse(DZBuyPropDlg.isDialogShowing());
		TestSupport.closeDialogs();
		// Reopening the box after every dialog is closed shows the balance and the count
		// unchanged.
		mBox = ItemBoxTest.openBox(mGame);
		assertEquals("1.50  DQB", text(mBox, R.id.tv_mydqb));
		assertEquals("X 0", text(row("110104"), R.id.tv_item1_amount));
	}
}
