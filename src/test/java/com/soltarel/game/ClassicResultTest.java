/*
 * Plays classic games to their end through the UI and checks the result dialog's labels, the
 * stored best score and the dialog's buttons. Each game is ended by topOut, and waitForChild runs
 * the clock until a ResultDialog is a child of the scene. assertResult checks both the dialog's
 * text and the stored best score.
 */
package com.soltarel.game;

import static com.soltarel.game.ClassicGameTest.O;
import static com.soltarel.game.ClassicGameTest.classic;
import static com.soltarel.game.ClassicGameTest.fillRows;
import static com.soltarel.game.ClassicGameTest.labels;
import static com.soltarel.game.ClassicGameTest.topOut;
import static com.soltarel.game.ClassicGameTest.waitForChild;
import static com.welviro.coolblock1.TestSupport.idle;
import static com.welviro.coolblock1.TestSupport.key;
import static com.welviro.coolblock1.TestSupport.tap;
import static com.welviro.coolblock1.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import com.obmerel.facade.CMainApp;
import com.soltarel.demo.GameActivity;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.R;
import com.wiyun.engine.nodes.Director;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A classic game ends when the stack reaches the hidden row: best score, result dialog and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class ClassicResultTest {
	/**
	 * The best score is shown under the lines title. It must also be stored under K_BEST_SCORE;
	 * the default of -1 makes a missing key fail.
	 */
	private static void assertResult(GameActivity game, ResultDialog dlg, int score, int best) {
		assertTrue(labels(dlg).contains("GAME OVER"));
		assertTrue(labels(dlg).contains(game.getString(R.string.score_title) + ": " + score));
		assertTrue(labels(dlg).contains(game.getString(R.string.lines_title) + ": " + best));
		assertEquals(best, CMainApp.mStats.getValueInt("K_BEST_SCORE", -1));
	}

	@Test
	public void gameOverKeepsTheBestScoreAndAgainStartsANewGame() {
		GameActivity game = AppHost.launch();
		GameScene s = classic(game);
		// The bottom row is full except columns 4 and 5. The O's lower half completes it, so one
		// line is cleared and 100 points scored.
		fillRows(s.mCourt, 23, 23, 4, 5);
		s.mCurrentTile = new TileView(O);
		key(game, KeyEvent.KEYCODE_ENTER);
		idle(2000);
		// The 2000 ms wait lets the clear finish before the stack is built.
		topOut(s.mCourt);
		assertResult(game, waitForChild(s, ResultDialog.class), 100, 100);

		tap(game, 220, 144);
		// The tap at 220,144 on the result dialog starts a new game scene with a score of 0.
		GameScene again = (GameScene) Director.getInstance().getRunningScene();
		assertNotSame(s, again);
		assertEquals(0, again.mGame.mScore);
		// a lower score leaves the best one
		topOut(again.mCourt);
		// The score of 0 is below the stored 100, so 100 is kept.
		assertResult(game, waitForChild(again, ResultDialog.class), 0, 100);
	}

	@Test
	public void commitScoreShowsTheRankAndHomeLeaves() {
		GameActivity game = AppHost.launch();
		GameScene s = classic(game);
		topOut(s.mCourt);
		waitForChild(s, ResultDialog.class);
		// The tap at 240,360 commits the score; the toast text is expected to report rank 1.
		tap(game, 240, 360);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
		assertEquals(game.getString(R.string.msg_commit_score_succ_1, 1), text.getText().toString());

		// The tap at 100,144 on the result dialog returns to the home scene.
		tap(game, 100, 144);
		assertTrue(Director.getInstance().getRunningScene() instanceof SceneHome);
	}
}
