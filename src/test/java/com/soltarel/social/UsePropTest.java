/*
 * Tests using owned props from the item box, one effect per test. setUp resets the server and
 * launches with USER logged in. own sets the server's count of each prop and opens the box. apply
 * presses a prop row's apply button, waits for the toast and then for the box to reload from the
 * server. count reads a row's amount, shown as "X n". The effects are checked in the wallet
 * points, the ad container, the stats and settings stores, the passed-level count and the server's
 * recorded horn.
 */
package com.soltarel.social;

import static com.soltarel.social.ItemBoxTest.USER;
import static com.welviro.coolblock1.TestSupport.dialog;
import static com.soltarel.social.ItemBoxTest.press;
import static com.soltarel.social.ItemBoxTest.row;
import static com.soltarel.social.ItemBoxTest.text;
import static com.welviro.coolblock1.TestSupport.toast;
import static com.soltarel.social.ItemBoxTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.obmerel.core.common.COffer;
import com.obmerel.facade.CMainApp;
import com.soltarel.demo.GameActivity;
import com.soltarel.game.SceneMode;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;
import com.wiyun.engine.nodes.Director;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RemoteServer;

/** Using owned props from the item box, each for its effect. */
@RunWith(RobolectricTestRunner.class)
public class UsePropTest {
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

	/** Gives the user n of each prop and opens the box. */
	private void own(int n, String... props) {
		// The counts must be on the server before openBox, because the box loads them when it
		// opens.
		for (String p : props)
			mServer.setPropNum(USER, p, n);
		mBox = ItemBoxTest.openBox(mGame);
	}

	/** Applies a prop; waits for the toast and for the box to reload. */
	private void apply(String propId, int toastId) {
		press(propId, R.id.btn_item1_apply);
		waitForToast(mGame, toastId);
		// The amounts are read only after the box has reloaded following a use.
		ItemBoxTest.waitLoaded(mBox);
	}

	private static String count(String propId) {
		return text(row(propId), R.id.tv_item1_amount);
	}

	@Test
	public void coinPropsFillTheWalletUntilItIsFull() {
		own(2, "110104", "110110", "110111");
		apply("110104", R.string.msg_use_prop_succ);
		// After one use of 110104 the wallet reads 100; after all three coin props it reads 1120.
		assertEquals(100, CMainApp.mOffer.queryPoints());
		assertEquals("X 1", count("110104"));
		apply("110110", R.string.msg_use_prop_succ);
		apply("110111", R.string.msg_use_prop_succ);
		assertEquals(1120, CMainApp.mOffer.queryPoints());

		CMainApp.mOffer.updatePoints(COffer.MAX_POINTS);
		for (String p : new String[] {"110104", "110110", "110111"}) {
			press(p, R.id.btn_item1_apply);
			waitForToast(mGame, R.string.msg_error_package_full);
		}
		assertEquals(1120 + COffer.MAX_POINTS, CMainApp.mOffer.queryPoints());
		// A reopened box still shows one of each refused prop, so a refusal does not consume it.
		TestSupport.closeDialogs();
		mBox = ItemBoxTest.openBox(mGame);
		assertEquals("X 1", count("110104"));
		assertEquals("X 1", count("110111"));
	}

	@Test
	public void adPropsTurnTheAdsOffForTheSessionOrForEverOnce() {
		View ads = mGame.findViewById(R.id.ad_container);
		assertEquals(View.VISIBLE, ads.getVisibility());
		own(2, "100001", "100002");
		apply("100001", R.string.msg_use_prop_succ);
		// The hiding of the ads is posted, so 50 ms of looper time must pass before the visibility
		// is checked.
		TestSupport.idle(50);
		assertEquals(View.INVISIBLE, ads.getVisibility());
		// 100001 sets "ksicaever" in mSetting but not in mStats; 100002 sets it in mStats. Using
		// either one again is refused as already used.
		assertTrue(CMainApp.mSetting.getValueBool("ksicaever", false));
		assertFalse(CMainApp.mStats.getValueBool("ksicaever", false));
		press("100001", R.id.btn_item1_apply);
		waitForToast(mGame, R.string.msg_error_already_used);

		apply("100002", R.string.msg_use_prop_succ);
		assertTrue(CMainApp.mStats.getValueBool("ksicaever", false));
		press("100002", R.id.btn_item1_apply);
		waitForToast(mGame, R.string.msg_error_already_used);
	}

	@Test
	public void levelPassSkipsALevelUnlessTheServerRefuses() {
		int passed = CMainApp.mStats.getValueInt("K_PASSED_LEVEL", 0);
		own(1, "110105");
		apply("110105", R.string.msg_use_prop_succ);
		assertEquals(passed + 1, CMainApp.mStats.getValueInt("K_PASSED_LEVEL", 0));
		assertEquals("X 0", count("110105"));

		// the box shows one that the server no longer has
		TestSupport.closeDialogs();
		own(1, "110105");
		mServer.setPropNum(USER, "110105", 0);
		press("110105", R.id.btn_item1_apply);
		waitForToast(mGame, R.string.msg_use_prop_fail);
		assertEquals(passed + 1, CMainApp.mStats.getValueInt("K_PASSED_LEVEL", 0));
	}

	@Test
	public void luckyBoxNamesWhatItHeld() {
		int[] draws = {5, 6}; // PRIZES: the coin chest (110111), then nothing
		// The server's Random returns the draws in turn, whatever bound it is given: the first box
		// draws 5, the second draws 6.
		mServer.mRandom = new Random() {
			int mDraw;

			@Override
			public int nextInt(int bound) {
				return draws[mDraw++];
			}
		};
		own(2, "110112");
		press("110112", R.id.btn_item1_apply);
		// The reward toast is msg_get_reward formatted with the prize's name. After it, the chest
		// count goes from 0 to 1.
		String won = String.format(mGame.getString(R.string.msg_get_reward), "Coin chest");
		TestSupport.waitFor(() -> won.equals(toast()));
		ItemBoxTest.waitLoaded(mBox);
		assertEquals("X 1", count("110111"));
		apply("110112", R.string.msg_get_no_reward);
		assertEquals("X 0", count("110112"));
	}

	@Test
	public void hornMessageIsSentAndShownOnTheModeScene() {
		own(1, "100003");
		press("100003", R.id.btn_item1_apply);
		DZUseItemHornDlg dlg = dialog(DZUseItemHornDlg.class);
		dlg.findViewById(R.id.btn_commit).performClick();
		// An empty message is refused locally, and the dialog stays open.
		waitForToast(mGame, R.string.msg_error_empty_content);
		assertTrue(dlg.isShowing());

		((EditText) dlg.findViewById(R.id.et_msg)).setText("Hello all");
		// With the 9-character text typed, the length counter reads 151.
		assertEquals("151", text(dlg, R.id.tv_buffer_len));
		dlg.findViewById(R.id.btn_commit).performClick();
		waitForToast(mGame, R.string.msg_use_horn_succ);
		assertFalse(dlg.isShowing());
		// The server records the sent text in mHorn, and the box's horn count drops to 0.
		assertEquals("Hello all", mServer.mHorn);
		ItemBoxTest.waitLoaded(mBox);
		assertEquals("X 0", count("100003"));

		// the mode scene shows the newest horn
		mBox.dismiss();
		// A tap at (160, 240) with a second of looper time brings up the mode scene, which shows
		// the newest horn as a toast.
		TestSupport.tap(mGame, 160, 240);
		TestSupport.idle(1000);
		assertTrue(Director.getInstance().getRunningScene() instanceof SceneMode);
		TestSupport.waitFor(() -> "Hello all".equals(toast()));
	}
}
