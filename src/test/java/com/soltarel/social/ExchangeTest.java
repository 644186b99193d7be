/*
 * Exercises the exchange box reached from the challenge's level select, where coins buy props and
 * each prop can be exchanged once an hour. openBox logs in, opens the challenge, taps the exchange
 * button and waits for the title to read "Me" as the sign the list loaded. row finds a prop's row
 * by the name part of its string resource, and hourLater moves the clock on an hour before the
 * game updates. The tests then read the exchange button's visibility and the countdown text.
 */
package com.soltarel.social;

import static com.welviro.coolblock1.TestSupport.dialog;
import static com.soltarel.cha_game.ChallengeEntryTest.text;
import static com.welviro.coolblock1.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obmerel.facade.CMainApp;
import com.soltarel.cha_game.ChaLevelSelectDlg;
import com.soltarel.cha_game.ChallengeEntryTest;
import com.soltarel.demo.GameActivity;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The exchange box of the challenge's level select; coins for props, once an hour. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
	/**
	 * One hour in milliseconds: 3600 × 1000 = 3,600,000.
	 */
	private static final long HOUR = 3600 * 1000;
	private GameActivity mGame;
	private DZExchangeBoxDlg mBox;

	/** Logged in: mode scene, challenge, the level select's exchange button; the list loaded. */
	private void openBox() {
		mGame = ChallengeEntryTest.launchLoggedIn();
		ChallengeEntryTest.tapChallenge(mGame);
		dialog(ChaLevelSelectDlg.class).findViewById(R.id.btn_exchange).performClick();
		mBox = dialog(DZExchangeBoxDlg.class);
		TestSupport.waitFor(() -> text(mBox.findViewById(R.id.tv_title)).equals("Me"));
	}

	/** The row of a prop, by the name its DZ_ITEM string gives. */
	private View row(int nameId) {
		ViewGroup rows = mBox.findViewById(R.id.ll_item_nodes);
		// The resource reads as a name, a colon and a description; only the name before the first
		// colon is matched, against the start of each row's description followed by a colon.
		String name = mGame.getString(nameId).split(":")[0];
		for (int i = 0; i < rows.getChildCount(); i++)
			if (text(rows.getChildAt(i).findViewById(R.id.tv_item1_desc)).startsWith(name + ":"))
				return rows.getChildAt(i);
		return null;
	}

	/** An hour passes (the device asleep, no frames), then a second of the game's clock. */
	private static void hourLater() {
		// Moves the clock on by an hour; the idle second after it lets the game refresh its
		// countdown and buttons.
		SystemClock.sleep(HOUR);
		TestSupport.idle(1000);
	}

	private boolean canExchange(View row) {
		return row.findViewById(R.id.btn_item1_buy).getVisibility() == View.VISIBLE;
	}

	/**
	 * Dismisses every shown dialog so the next test starts without stale ones.
	 */
	@After
	public void closeDialogs() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			d.dismiss();
	}

	@Test
	public void exchangeBoxListsExchangeablePropsOnceAnHour() {
		openBox();
		ViewGroup rows = mBox.findViewById(R.id.ll_item_nodes);
		int shown = 0;
		for (int i = 0; i < rows.getChildCount(); i++)
			shown += rows.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		// Of all rows, only three are visible: the props that can be exchanged.
		assertEquals(3, shown);
		View horn = row(R.string.DZ_ITEM_3);
		assertEquals(mGame.getString(R.string.title_cost) + "1500 " + mGame.getString(R.string.title_coin),
				text(horn.findViewById(R.id.tv_item1_promotion)));
		// the first open starts the hour
		TestSupport.idle(1000);
		// A second after the first open the hour is running: the button is hidden and the price
		// line counts down, matching 00:59:5x, so fifty-something seconds past 59 minutes are
		// left.
		assertFalse(canExchange(horn));
		assertTrue(text(horn.findViewById(R.id.tv_item1_price)).startsWith(mGame.getString(R.string.title_tick_to_next_exchange)));
		assertTrue(text(horn.findViewById(R.id.tv_item1_price)).matches(".* 00:59:5\\d"));

		hourLater();
		// After the hour the button is back and the price line reads the can-exchange text.
		assertTrue(canExchange(horn));
		assertEquals(mGame.getString(R.string.title_can_exchange), text(horn.findViewById(R.id.tv_item1_price)));
	}

	@Test
	public void exchangeTradesCoinsForAPropAndRestartsTheHour() {
		openBox();
		hourLater();
		View remover = row(R.string.DZ_ITEM_1);
		remover.findViewById(R.id.btn_item1_buy).performClick();
		DZExchangePropDlg dlg = dialog(DZExchangePropDlg.class);
		EditText num = dlg.findViewById(R.id.et_prop_num);
		// Entering 15 is clamped to 10, and the cost shown for 10 is 10000 coins, so one remover
		// costs 1000.
		num.setText("15");
		assertEquals("10", num.getText().toString());
		assertEquals("10000 " + mGame.getString(R.string.title_coin), text(dlg.findViewById(R.id.tv_dqb_num)));
		num.setText("1");

		// 999 coins fall one short of the 1000 a single remover costs, so the need-coin toast
		// shows, the dialog stays and no coins are taken.
		CMainApp.mOffer.updatePoints(999);
		dlg.findViewById(R.id.btn_ok).performClick();
		assertEquals(mGame.getString(R.string.msg_error_need_coin), toast());
		assertTrue(dlg.isShowing());
		assertEquals(999, CMainApp.mOffer.queryPoints());

		// Adding 1 brings the coins to exactly 1000, which the exchange spends down to 0.
		CMainApp.mOffer.updatePoints(1);
		dlg.findViewById(R.id.btn_ok).performClick();
		TestSupport.waitFor(() -> !dlg.isShowing());
		assertEquals(mGame.getString(R.string.msg_exchange_prop_succ), toast());
		assertEquals(0, CMainApp.mOffer.queryPoints());
		// The row's count updates after the exchange, and a second later the button is hidden
		// again because the hour restarted.
		TestSupport.waitFor(() -> text(remover.findViewById(R.id.tv_item1_amount)).equals("X 1"));
		TestSupport.idle(1000);
		assertFalse(canExchange(remover));
	}
}
