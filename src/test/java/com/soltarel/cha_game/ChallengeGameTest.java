/*
 * Drives a full challenge match under Robolectric against the robot board. startGame logs in, pays
 * 2 of 10 coins to challenge the rival, and waits out the countdown, so every test begins
 * mid-game. The tests then reach the scene's private game layer and the robot's thumbnail layer by
 * reflection. They write straight into those court matrices to force line clears, top-outs and
 * bomb use. Results are read from engine-drawn dialogs through their label texts, from the coin
 * count, and from the win/loss figures on the opponents list, while the remote server is stopped
 * or restarted to steer the result report.
 */
package com.soltarel.cha_game;

import static com.soltarel.cha_game.ChallengeEntryTest.ME;
import static com.soltarel.cha_game.ChallengeEntryTest.PASS;
import static com.welviro.coolblock1.TestSupport.dialog;
import static com.soltarel.cha_game.ChallengeEntryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obmerel.core.common.CUtility;
import com.obmerel.facade.CMainApp;
import com.soltarel.demo.GameActivity;
import com.soltarel.game.Court;
import com.soltarel.game.SceneChallengeGame;
import com.soltarel.game.SceneMode;
import com.welviro.coolblock1.R;
import com.welviro.coolblock1.TestSupport;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Node;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.RemoteServer;

/** A challenge played against the robot board; its end, and the report to the server. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeGameTest {
	/**
	 * Added to the server in startGame, so the opponents list holds exactly two rows, Me and this
	 * rival.
	 */
	private static final String RIVAL = "rival@mail.example";
	private GameActivity mGame;
	private SceneChallengeGame mScene;
	/**
	 * mLayer is the scene's private game layer; mRobot is that layer's thumbnail layer, which owns
	 * the court the robot plays on.
	 */
	private Object mLayer, mRobot;
	/**
	 * My wins and losses as read before the challenge starts, so a later test can check that
	 * exactly one win was added.
	 */
	private int[] mMyRecord;

	/** Logged in with 10 coins: level select, challenge, the rival's row (2 chips), the 3-2-1. */
	private void startGame() {
		mGame = ChallengeEntryTest.launchLoggedIn();
		RemoteServer.start().addAccount(RIVAL, CUtility.getMD5("rival1"), "Rival");
		// Starting from 10 coins, the 2-coin challenge fee leaves the 8 asserted below and in the
		// other tests.
		CMainApp.mOffer.updatePoints(10);
		ChallengeEntryTest.tapChallenge(mGame);
		dialog(ChaLevelSelectDlg.class).findViewById(R.id.btn_challenge).performClick();
		ViewGroup rows = dialog(ChaChooseUserDlg.class).findViewById(R.id.ll_item_nodes);
		// The opponents list fills asynchronously; two rows means both my row and the rival's have
		// arrived.
		TestSupport.waitFor(() -> rows.getChildCount() == 2);
		// Read while the opponents dialog is still open, before the challenge click moves on to
		// the game.
		mMyRecord = myRecord();
		row(rows, "Rival").findViewById(R.id.btn_node_challenge).performClick();
		TestSupport.waitFor(() -> Director.getInstance().getRunningScene() instanceof SceneChallengeGame);
		assertEquals(8, CMainApp.mOffer.queryPoints());
		mScene = (SceneChallengeGame) Director.getInstance().getRunningScene();
		mLayer = field(mScene, "mLayer");
		mRobot = field(mLayer, "mLayerThumbnail");
		// Lets the 3-2-1 countdown finish, so pieces are falling when the test body begins.
		TestSupport.idle(4200);
	}

	/**
	 * Matches on the nick text followed by a colon, so "Me" never matches a longer nick by prefix
	 * alone. Returns null when no row matches, and callers then fail with a NullPointerException.
	 */
	private static View row(ViewGroup rows, String nick) {
		for (int i = 0; i < rows.getChildCount(); i++)
			if (text(rows.getChildAt(i).findViewById(R.id.tv_node_nick)).startsWith(nick + ":"))
				return rows.getChildAt(i);
		return null;
	}

	/** Wins and losses on my row of the opponents list: "W_win, L_lose". */
	private static int[] myRecord() {
		// Splitting "3_win, 1_lose" on either "_win, " or "_lose" gives ["3", "1"], because split
		// drops the trailing empty string.
		String[] s = text(row(dialog(ChaChooseUserDlg.class).findViewById(R.id.ll_item_nodes), "Me").findViewById(R.id.tv_node_desc1)).split("_win, |_lose");
		return new int[] {Integer.parseInt(s[0]), Integer.parseInt(s[1])};
	}

	/**
	 * Walks up the superclass chain because the field may be declared on a parent class. Throws
	 * IllegalArgumentException if no class in the chain declares it.
	 */
	private static Object field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	private static int[][] court(Object owner) {
		// The matrix is indexed [x][y], with y growing downward to COURT_HEIGHT - 1, as fill,
		// garbageRows and clearLines all assume.
		return ((Court) field(owner, "mCourt")).getMatrix();
	}

	/** Fills rows from..23 with garbage, one hole a row in a staircase, so no line is full. */
	private static void fill(int[][] court, int from) {
		for (int y = from; y < Court.COURT_HEIGHT; y++)
			for (int x = 0; x < Court.COURT_WIDTH; x++)
				court[x][y] = x == y % Court.COURT_WIDTH ? 0 : 8;
	}

	/**
	 * Counts the rows holding at least one cell of value 8. The break stops after the first hit,
	 * so each row is counted once however many of its cells are 8.
	 */
	private static int garbageRows(int[][] court) {
		int n = 0;
		for (int y = 0; y < Court.COURT_HEIGHT; y++)
			for (int x = 0; x < Court.COURT_WIDTH; x++)
				if (court[x][y] == 8) {
					n++;
					break;
				}
		return n;
	}

	/** What the texts of a node and its children read. */
	private static List<String> texts(Node n) {
		// Depth-first collection, each label's text placed before those of its children.
		List<String> all = new ArrayList<String>();
		if (n instanceof Label) all.add(((Label) n).getText());
		for (Node c : n.getChildren())
			all.addAll(texts(c));
		return all;
	}

	/**
	 * Looks only at direct children of the scene and returns the first instance found, or null.
	 */
	private <T> T child(Class<T> c) {
		for (Node n : mScene.getChildren())
			if (c.isInstance(n)) return c.cast(n);
		return null;
	}

	@After
	public void closeDialogs() {
		// Dismisses every dialog Robolectric recorded as shown during the test.
		for (Dialog d : ShadowDialog.getShownDialogs())
			d.dismiss();
	}

	/** My court cleared but for full rows at the bottom, then a hard drop. */
	private void clearLines(int[][] mine, int lines) {
		// Every cell is rewritten: the bottom `lines` rows become full and everything above
		// becomes empty. For lines = 2, rows COURT_HEIGHT-2 and COURT_HEIGHT-1 are full. The
		// DPAD_CENTER hard drop then lands the current piece, and those rows clear.
		for (int x = 0; x < Court.COURT_WIDTH; x++)
			for (int y = 0; y < Court.COURT_HEIGHT; y++)
				mine[x][y] = y >= Court.COURT_HEIGHT - lines ? 8 : 0;
		TestSupport.key(mGame, KeyEvent.KEYCODE_DPAD_CENTER);
		TestSupport.idle(30);
	}

	@Test
	public void robotPlaysAndTakesGarbageRowsAndBombs() {
		startGame();
		// Both courts are live matrices, so writes into mine take effect in the running game, and
		// robot reflects the robot's moves as they happen.
		int[][] mine = court(mScene), robot = court(mRobot);
		// the robot's moves are planned off the main thread, then played on the game's clock
		TestSupport.waitFor(() -> field(mRobot, "mActions") != null);
		TestSupport.idle(3500);
		int robotCells = 0;
		for (int[] col : robot)
			for (int v : col)
				robotCells += v == 0 ? 0 : 1;
		// At least four occupied cells means the robot has landed at least one piece; no garbage
		// row has been sent to it yet.
		assertTrue(robotCells >= 4);
		assertEquals(0, garbageRows(robot));

		clearLines(mine, 2);
		// Clearing two lines with one drop sent exactly one garbage row to the robot.
		assertEquals(1, garbageRows(robot));

		// single lines send nothing, but each clearing drop may earn a bomb (1 in 5)
		for (int i = 0; i < 200 && (int) field(mLayer, "mCurBombCnt") == 0; i++)
			clearLines(mine, 1);
		// Both values are snapshotted before the tap, so the effect of the bomb button can be
		// measured against them.
		int bombs = (int) field(mLayer, "mCurBombCnt"), rows = garbageRows(robot);
		assertTrue(bombs > 0);
		Node bomb = (Node) field(mLayer, "mBtnBomb");
		TestSupport.tap(mGame, bomb.getPositionX(), bomb.getPositionY());
		assertEquals(0, (int) field(mLayer, "mCurBombCnt"));
		// Each bomb adds one garbage row. For example, 2 bombs with 1 row already present gives 3.
		assertEquals(rows + bombs, garbageRows(robot));
	}

	@Test
	public void robotToppingOutWinsAndTheReportPaysTheChips() {
		startGame();
		// With the server down, the win report cannot be sent, so the dialog offers a retry
		// instead of paying out.
		RemoteServer.stop();
		fill(court(mRobot), 3); // a block in the hidden row: the robot's next landing ends its game
		TestSupport.idle(3000);
		ChaResultWinDialog win = child(ChaResultWinDialog.class);
		TestSupport.waitFor(() -> texts(win).contains(mGame.getString(R.string.title_report_retry)));
		assertTrue(texts(win).contains(mGame.getString(R.string.msg_error_network)));
		// Still 8 coins: nothing is paid until the report reaches the server.
		assertEquals(8, CMainApp.mOffer.queryPoints());

		RemoteServer.start().addAccount(ME, CUtility.getMD5(PASS), "Me");
		// The same point is the retry button here and the OK button below.
		TestSupport.tap(mGame, 160, 144);
		// The win message is formatted with 2, the chips staked.
		String won = String.format(mGame.getString(R.string.msg_cha_win), 2);
		TestSupport.waitFor(() -> texts(win).contains(won));
		// 8 + 4 = 12: the paid report adds 4 coins to the 8 left after the stake.
		assertEquals(12, CMainApp.mOffer.queryPoints());

		// OK: back to the mode scene; the opponents list (cached) counts the win
		TestSupport.tap(mGame, 160, 144);
		assertTrue(Director.getInstance().getRunningScene() instanceof SceneMode);
		ChallengeEntryTest.tapChallenge(mGame);
		dialog(ChaLevelSelectDlg.class).findViewById(R.id.btn_challenge).performClick();
		// The list comes from the cache, yet it already counts the new win, while losses stay as
		// they were.
		int[] now = myRecord();
		assertEquals(mMyRecord[0] + 1, now[0]);
		assertEquals(mMyRecord[1], now[1]);
	}

	@Test
	public void cancelAsksFirstAndCountsAsALoss() {
		startGame();
		// with the pad off, the keys' repeats (for a held pad button) come and find no button
		for (int k : new int[] {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN})
			TestSupport.key(mGame, k);
		TestSupport.idle(300);
		TestSupport.key(mGame, KeyEvent.KEYCODE_BACK);
		AlertDialog ask = dialog(AlertDialog.class);
		// Back does not end the challenge at once; it opens a confirmation with the cancel
		// message.
		assertEquals(mGame.getString(R.string.msg_cancel_cha), shadowMessage(ask));
		// The negative button closes the confirmation and play goes on, with no lose dialog added.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.idle(500);
		assertFalse(ask.isShowing());
		assertEquals(null, child(ChaResultLoseDialog.class));

		TestSupport.key(mGame, KeyEvent.KEYCODE_BACK);
		// The positive button confirms the cancel, which counts as a loss.
		dialog(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(100);
		assertNotNull(child(ChaResultLoseDialog.class));
		assertTrue(texts(child(ChaResultLoseDialog.class)).contains(String.format(mGame.getString(R.string.msg_cha_lose), 2)));
		// Still 8: the lost stake was already taken when the challenge started.
		assertEquals(8, CMainApp.mOffer.queryPoints());
	}

	private static String shadowMessage(AlertDialog d) {
		// The message is read through Robolectric's shadow of the dialog.
		return org.robolectric.Shadows.shadowOf(d).getMessage().toString();
	}

	@Test
	public void toppingOutLosesAndTheReportReachesTheServer() {
		startGame();
		// Fills my court from row 4 down, so the next hard drop cannot fit and my game tops out.
		fill(court(mScene), 4);
		TestSupport.key(mGame, KeyEvent.KEYCODE_DPAD_CENTER);
		TestSupport.idle(100);
		assertNotNull(child(ChaResultLoseDialog.class));
		// OK on the lose dialog returns to the mode scene.
		TestSupport.tap(mGame, 160, 144);
		assertTrue(Director.getInstance().getRunningScene() instanceof SceneMode);

		// the opponents list is kept 10 minutes; then it comes from the server again
		SystemClock.sleep(10 * 60 * 1000);
		ChallengeEntryTest.tapChallenge(mGame);
		dialog(ChaLevelSelectDlg.class).findViewById(R.id.btn_challenge).performClick();
		ViewGroup rows = dialog(ChaChooseUserDlg.class).findViewById(R.id.ll_item_nodes);
		// The refreshed list has the rival first; the wait lasts until the server's new data has
		// replaced the cached rows.
		TestSupport.waitFor(() -> rows.getChildCount() == 2 && text(rows.getChildAt(0).findViewById(R.id.tv_node_nick)).startsWith("Rival"));
		assertTrue(text(rows.getChildAt(0).findViewById(R.id.tv_node_desc1)).startsWith("1_win, 0_lose"));
		assertEquals(0, myRecord()[0]);
		assertEquals(1, myRecord()[1]);
	}
}
