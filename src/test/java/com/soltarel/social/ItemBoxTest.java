package com.soltarel.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmerel.core.common.CUtility;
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

/** The item box lists the props with their prices, owned counts and the DQB from the server. */
@RunWith(RobolectricTestRunner.class)
public class ItemBoxTest {
	static final String USER = "ann@mail.example";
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

	// Shared by the item box tests of this package

	/** Registers USER on the server and stores it as the app's user: the launch logs it in (initSocial). */
	static GameActivity launchLoggedIn() {
		return TestSupport.launchLoggedIn(USER, "secret", "Ann");
	}

	private static GameActivity launchAs(RemoteServer server, String pass) {
		server.addAccount(USER, CUtility.getMD5("secret"), "Ann");
		CSocial.getInstance().trackUser(USER, CUtility.getMD5(pass));
		return AppHost.launch();
	}

	/** Taps the present on the home screen; returns the item box once its props have loaded. */
	static DZItemBoxDlg openBox(GameActivity game) {
		TestSupport.tap(game, 154, 96);
		TestSupport.waitFor(() -> TestSupport.dialog(DZItemBoxDlg.class) != null);
		DZItemBoxDlg box = TestSupport.dialog(DZItemBoxDlg.class);
		waitLoaded(box);
		return box;
	}

	/** Waits until the box's note no longer says it is loading. */
	static void waitLoaded(DZItemBoxDlg box) {
		String loading = box.getContext().getString(R.string.msg_loading);
		View note = box.findViewById(R.id.tv_note);
		TestSupport.waitFor(() -> note.getVisibility() == View.GONE || !loading.equals(text(note, R.id.tv_note)));
	}

	static View row(String propId) {
		return DZItemBoxDlg.mDataItemNodes.get(propId).itemView;
	}

	static String text(Object parent, int id) {
		View v = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** Taps a row's button, which must be enabled, as a player can only tap those. */
	static void press(String propId, int button) {
		View b = row(propId).findViewById(button);
		assertTrue(b.isEnabled());
		ShadowToast.reset();
		b.performClick();
		TestSupport.idle(50);
	}

	/** Waits for the app's toast with this text (DZSocialCommon's custom view). */
	static void waitForToast(GameActivity game, int resId) {
		String want = game.getString(resId);
		TestSupport.waitFor(() -> want.equals(TestSupport.toast()));
	}

	// The tests

	@Test
	public void boxListsThePropsWithPricesCountsAndDqb() {
		GameActivity game = launchLoggedIn();
		mServer.setDqb(USER, 12.5);
		mServer.setPropNum(USER, "110104", 3);
		DZItemBoxDlg box = openBox(game);

		assertEquals("12.50  DQB", text(box, R.id.tv_mydqb));
		assertEquals("Ann", text(box, R.id.tv_title));
		LinearLayout rows = box.findViewById(R.id.ll_item_nodes);
		assertEquals(8, rows.getChildCount());
		// the present opens the box at the lucky box
		assertEquals(row("110112"), rows.getChildAt(0));
		assertEquals("Lucky box: Gives a random prop.", text(row("110112"), R.id.tv_item1_desc));

		assertEquals("X 3", text(row("110104"), R.id.tv_item1_amount));
		assertTrue(row("110104").findViewById(R.id.btn_item1_apply).isEnabled());
		assertEquals("X 0", text(row("100002"), R.id.tv_item1_amount));
		assertFalse(row("100002").findViewById(R.id.btn_item1_apply).isEnabled());
		assertEquals("Price: 10.00 DQB", text(row("100002"), R.id.tv_item1_price));
		assertEquals("Sale: 8.00 DQB", text(row("100002"), R.id.tv_item1_promotion));
		// a prop without a sale price sells at its price
		assertEquals("Sale: 1.00 DQB", text(row("110104"), R.id.tv_item1_promotion));
		assertEquals(View.GONE, box.findViewById(R.id.tv_note).getVisibility());
	}

	@Test
	public void withoutAUserThePricesShowAndBuyingAsksForALogin() {
		GameActivity game = AppHost.launch();
		DZItemBoxDlg box = openBox(game);
		assertEquals("0.00  DQB", text(box, R.id.tv_mydqb));
		assertEquals(game.getString(R.string.title_item_box), text(box, R.id.tv_title));
		assertEquals("X 0", text(row("110104"), R.id.tv_item1_amount));
		assertEquals("Price: 1.00 DQB", text(row("110104"), R.id.tv_item1_price));

		press("110104", R.id.btn_item1_buy);
		assertTrue(DZLoginDlg.isDialogShowing());
		assertFalse(DZBuyPropDlg.isDialogShowing());
	}

	@Test
	public void aRefusedPasswordOrNoServerShowsANote() {
		GameActivity game = launchAs(mServer, "wrong");
		DZItemBoxDlg box = openBox(game);
		assertFalse(CSocial.getInstance().isLogin());
		assertEquals(game.getString(R.string.msg_error_server), text(box, R.id.tv_note));
		box.dismiss();

		RemoteServer.stop();
		box = openBox(game);
		assertEquals(game.getString(R.string.msg_error_network), text(box, R.id.tv_note));
		assertEquals(View.VISIBLE, box.findViewById(R.id.tv_note).getVisibility());
	}
}
