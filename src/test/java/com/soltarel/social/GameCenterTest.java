/*
 * Opens the game center dialog's pages from the home screen and checks its web view. page waits
 * for the dialog and checks its title, web reaches the web view's shadow, and rankOf submits
 * another player's score straight to the server and reads the rank back, which shows where the
 * app's own submitted best score stands. The tests cover the leaderboard, the More page's link
 * handling and Back, a load error, and the item box's tips page.
 */
package com.soltarel.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obmerel.facade.CMainApp;
import com.soltarel.demo.GameActivity;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import standin.RemoteServer;

/** The web pages of DZGameCenterDlg: the leaderboard, the item tips and "More". */
@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {
	private RemoteServer mServer;
	private GameActivity mGame;

	@Before
	public void setUp() {
		mServer = TestSupport.startServer();
		mServer.reset();
		mGame = AppHost.launch();
	}

	@After
	public void tearDown() {
		TestSupport.closeDialogs();
	}

	/** The game center dialog now showing, with the title it shows. */
	private DZGameCenterDlg page(int title) {
		// 50 ms lets the tap open the dialog before its flag is read.
		TestSupport.idle(50);
		assertTrue(DZGameCenterDlg.isDialogShowing());
		DZGameCenterDlg dlg = TestSupport.dialog(DZGameCenterDlg.class);
		assertEquals(mGame.getString(title), ItemBoxTest.text(dlg, R.id.tv_title));
		return dlg;
	}

	private static ShadowWebView web(Dialog dlg) {
		return shadowOf((WebView) dlg.findViewById(R.id.wv_entry));
	}

	/** The rank the server gives another, anonymous player with this score. */
	private static int rankOf(int score) throws Exception {
		// Scores go in with an empty email and a fixed device id, so they count as a different
		// player from the app's own.
		try (InputStream in = new URL("http://social.adhost.example:8090/submitScore.php?email=&imei=other&gameid=105&score="
				+ score).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getInt("rank");
		}
	}

	@Test
	public void topButtonSubmitsTheBestScoreAndOpensTheLeaderboard() throws Exception {
		// A stored best of 4321 is what the top button submits before the leaderboard opens.
		CMainApp.mStats.setValueInt("K_BEST_SCORE", 4321);
		TestSupport.tap(mGame, 93, 96);
		DZGameCenterDlg dlg = page(R.string.title_forum);
		// The leaderboard address carries the game id, an empty email, the device id and a
		// timestamp; only the part up to the timestamp is fixed.
		assertTrue(web(dlg).getLastLoadedUrl().startsWith(
				"http://social.example:8090/web/leaderboard.html?gameid=105&email=&i=" + CMainApp.getIMEI() + "&ts="));
		// The submit runs in the background, so this polls: 4320 ranks 2nd only once 4321 is on
		// the board, and 4322 then ranks 1st. An exception while polling counts as not yet.
		TestSupport.waitFor(() -> {
			try {
				return rankOf(4320) == 2;
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals(1, rankOf(4322));
	}

	@Test
	public void morePageFollowsLinksAndBackLeavesIt() {
		TestSupport.tap(mGame, 270, 96);
		DZGameCenterDlg dlg = page(R.string.title_more);
		ShadowWebView web = web(dlg);
		assertEquals("http://m.example/index_en.htm", web.getLastLoadedUrl());

		// a page loads in place, a package opens outside; Back goes back a page, then closes
		WebViewClient client = web.getWebViewClient();
		WebView view = (WebView) dlg.findViewById(R.id.wv_entry);
		// A true result means the client handled the URL itself: a web page loads into the same
		// view, while a package link starts a view intent and leaves the page where it was.
		assertTrue(client.shouldOverrideUrlLoading(view, "http://m.example/page2.htm"));
		assertEquals("http://m.example/page2.htm", web.getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(view, "http://m.example/game.apk"));
		Intent open = shadowOf(mGame).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://m.example/game.apk", open.getDataString());
		assertEquals("http://m.example/page2.htm", web.getLastLoadedUrl());
		// with no app for a store link, the page stays
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example"));
		assertTrue(dlg.isShowing());

		// canGoBack is set by hand to pick each branch: with history, Back calls goBack once and
		// keeps the dialog; without it, Back closes the dialog.
		web.setCanGoBack(true); // the host's web view keeps the history
		dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, web.getGoBackInvocations());
		assertTrue(dlg.isShowing());
		web.setCanGoBack(false);
		dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dlg.isShowing());
		assertFalse(DZGameCenterDlg.isDialogShowing());
	}

	@Test
	public void pageErrorClosesTheDialogWithANetworkMessage() {
		TestSupport.tap(mGame, 270, 96);
		DZGameCenterDlg dlg = page(R.string.title_more);
		// A load error closes the dialog and shows the network-error toast.
		web(dlg).getWebViewClient().onReceivedError((WebView) dlg.findViewById(R.id.wv_entry), -2, "offline",
				"http://m.example/index_en.htm");
		TestSupport.idle(50);
		assertFalse(dlg.isShowing());
		assertEquals(mGame.getString(R.string.msg_error_network), TestSupport.toast());
	}

	@Test
	public void itemBoxTipsButtonOpensTheTipsPage() {
		TestSupport.tap(mGame, 154, 96);
		// The tips button sits in the item box, so the box must be showing first.
		TestSupport.waitFor(DZItemBoxDlg::isDialogShowing);
		TestSupport.dialog(DZItemBoxDlg.class).findViewById(R.id.btn_tips).performClick();
		DZGameCenterDlg dlg = page(R.string.title_tips);
		// The tips page is a bundled asset rather than a page from the server.
		assertEquals("file:///android_asset/item_tips.htm", web(dlg).getLastLoadedUrl());
		dlg.findViewById(R.id.btn_close).performClick();
		assertFalse(DZGameCenterDlg.isDialogShowing());
	}
}
