/*
 * Plays the barrier mode through the UI, using helpers shared from ClassicGameTest. Each test
 * launches the game and reaches the mode by taps. It then sets the court, the pieces or the stored
 * stats directly, and presses keys or taps while running the clock. Results are read from the
 * running scene's game state and court, from labels in the scene tree, from stored stats and coin
 * points, and from the item box dialog. The idle times between taps let scenes and dialogs come up
 * before the next tap lands.
 */
package com.soltarel.game;

import static com.soltarel.game.ClassicGameTest.O;
import static com.soltarel.game.ClassicGameTest.fillRows;
import static com.soltarel.game.ClassicGameTest.labels;
import static com.soltarel.game.ClassicGameTest.topOut;
import static com.soltarel.game.ClassicGameTest.waitForChild;
import static com.welviro.coolblock1.TestSupport.idle;
import static com.welviro.coolblock1.TestSupport.key;
import static com.welviro.coolblock1.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmerel.facade.CMainApp;
import com.soltarel.demo.GameActivity;
import com.soltarel.social.DZItemBoxDlg;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.R;
import com.wiyun.engine.nodes.Director;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The barrier game: levels with their maps, rising rows, stars, a win, a loss and the coin button. */
@RunWith(RobolectricTestRunner.class)
public class BarrierGameTest {
	/** Home, Play, then the mode scene's Barrier button, at its place before the buttons start to move. */
	private static SceneBarrierGame barrier(GameActivity game) {
		tap(game, 160, 240);
		// The mode scene needs this time to come up before its buttons can be tapped.
		idle(1500);
		tap(game, 50, 320);
		idle(100);
		return (SceneBarrierGame) Director.getInstance().getRunningScene();
	}

	private static SceneBarrierGame running() {
		// Looked up afresh each time, since a retry or a next level replaces the scene.
		return (SceneBarrierGame) Director.getInstance().getRunningScene();
	}

	/** The item box is open with the skip-level prop first; closes it. */
	private static void assertItemBoxAtSkipLevel(GameActivity game) {
		// The cast fails if another dialog was opened last.
		DZItemBoxDlg box = (DZItemBoxDlg) ShadowDialog.getLatestDialog();
		assertTrue(box.isShowing());
		LinearLayout items = box.findViewById(R.id.ll_item_nodes);
		TextView first = items.getChildAt(0).findViewById(R.id.tv_item1_desc);
		// The first item's text is the DZ_ITEM_5 string with a space added after each colon.
		assertEquals(game.getString(R.string.DZ_ITEM_5).replace(":", ": "), first.getText().toString());
		box.dismiss();
	}

	@Test
	public void theNextUnpassedLevelStartsWithItsMap() {
		GameActivity game = AppHost.launch();
		// With level 1 stored as passed, the start picks level 2 and stores it as the current
		// level.
		CMainApp.mStats.setValueInt("K_PASSED_LEVEL", 1);
		SceneBarrierGame s = barrier(game);
		assertEquals(2, s.mGame.mLevel);
		assertEquals(2, CMainApp.mSetting.getValueInt("K_CUR_LEVEL", 0));
		assertTrue(labels(s).contains("Level. 2"));
		CLevelManager.CLevelMap map = CLevelManager.make().getLevelMap(2);
		// The map sits at the bottom: map row i is court row top + i, and bit x of that row holds
		// column x. For example, a 10-row map starts 10 rows above the floor.
		int top = Court.COURT_HEIGHT - map.mLevelMap.length;
		for (int y = 0; y < Court.COURT_HEIGHT; y++)
			for (int x = 0; x < Court.COURT_WIDTH; x++)
				assertEquals(y >= top && (map.mLevelMap[y - top] >> x & 1) != 0 ? map.mSeedColor : 0,
						s.mCourt.getMatrix()[x][y]);
	}

	@Test
	public void aRowRisesEveryFortyLocks() {
		GameActivity game = AppHost.launch();
		SceneBarrierGame s = barrier(game);
		int[][] court = s.mCourt.getMatrix();
		for (int lock = 1; lock <= 40; lock++) {
			// a column that keeps the win row taken, and room for the next piece
			s.mCourt.clearCourt();
			// Only column 0 from row 10 down is filled before each lock, so the court never fills
			// up over 40 locks.
			for (int y = 10; y < Court.COURT_HEIGHT; y++)
				court[0][y] = 9;
			key(game, KeyEvent.KEYCODE_ENTER);
			idle(100);
			// Locks 1 to 39 leave row 9 empty. The 40th raises a row, which pushes column 0 up so
			// that row 9 holds its 9.
			assertEquals(lock == 40 ? 9 : 0, court[0][9]);
		}
		for (int x = 1; x < Court.COURT_WIDTH; x++)
			assertTrue(court[x][23] == 0 || court[x][23] == 8);
		idle(500);
		// Half a second later the game is still in play, so the rising row did not end it.
		assertEquals(GameStateType.GST_PLAY, s.mGame.mState);
	}

	@Test
	public void aWinKeepsTheLevelAndTheStarsOfTheCombosPaysThemAndContinues() {
		GameActivity game = AppHost.launch();
		// Coin points before the win, to check that exactly one is paid for the single star.
		int coins = CMainApp.mOffer.queryPoints();
		SceneBarrierGame s = barrier(game);
		// two clears in a row (a combo of 2, one star) leave the win row empty
		s.mCourt.clearCourt();
		fillRows(s.mCourt, 20, 23, 4, 5);
		// Rows 20-23 are full except columns 4 and 5, and only column 0 is filled in rows 14-19.
		// Each O dropped into the gap completes two rows.
		fillRows(s.mCourt, 14, 19, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		s.mCurrentTile = new TileView(O);
		s.mNextTile = new TileView(O);
		key(game, KeyEvent.KEYCODE_ENTER);
		idle(150);
		assertEquals(GameStateType.GST_PLAY, s.mGame.mState);
		key(game, KeyEvent.KEYCODE_ENTER);
		ResultWinDialog win = waitForChild(s, ResultWinDialog.class);
		assertTrue(labels(win).contains("Win"));
		// The win stores level 1 as passed, with one star, and adds one coin point.
		assertEquals(1, CMainApp.mStats.getValueInt("K_PASSED_LEVEL", 0));
		assertEquals(1, CMainApp.mStats.getValueInt("K_PASSED_LEVEL_STAR_BASE_1", 0));
		assertEquals(coins + 1, CMainApp.mOffer.queryPoints());

		idle(1000);
		// The tap at 220,144 on the win dialog brings a new scene at level 2 that shows the new
		// coin total.
		tap(game, 220, 144);
		idle(2500);
		assertNotSame(s, running());
		assertEquals(2, running().mGame.mLevel);
		assertTrue(labels(running()).contains(String.valueOf(coins + 1)));
	}

	@Test
	public void aLossOffersSkipRetryAndHome() {
		GameActivity game = AppHost.launch();
		SceneBarrierGame s = barrier(game);
		// Stacking to the top loses; the tap at 160,240 on the lose dialog opens the item box.
		topOut(s.mCourt);
		ResultLoseDialog lose = waitForChild(s, ResultLoseDialog.class);
		assertTrue(labels(lose).contains("Lose"));
		tap(game, 160, 240);
		assertItemBoxAtSkipLevel(game);

		tap(game, 220, 144);
		SceneBarrierGame retry = running();
		assertNotSame(s, retry);
		// Retry builds a new scene at the same level 1.
		assertEquals(1, retry.mGame.mLevel);
		topOut(retry.mCourt);
		waitForChild(retry, ResultLoseDialog.class);
		// The tap at 100,144 on the lose dialog returns to the home scene.
		tap(game, 100, 144);
		assertTrue(Director.getInstance().getRunningScene() instanceof SceneHome);
	}

	@Test
	public void theCoinButtonPausesAndOpensTheItemBox() {
		GameActivity game = AppHost.launch();
		SceneBarrierGame s = barrier(game);
		idle(200);
		// The tap at 262,88 pauses the game and opens the item box. The pause dialog is both
		// flagged as showing and a child of the scene.
		tap(game, 262, 88);
		assertTrue(PauseDialog.isDialogShowing());
		assertTrue(s.getChildren().stream().anyMatch(n -> n instanceof PauseDialog));
		assertItemBoxAtSkipLevel(game);
		idle(1100);
		tap(game, 240, 144);
	}
}
