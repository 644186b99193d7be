/*
 * Checks the classic game's pause dialog, reusing ClassicGameTest's helpers to start a game, fill
 * rows and wait for a piece to fall. Every test opens the dialog with Back through pause, which
 * asserts it is both flagged as showing and attached to the scene as a child. Taps at fixed screen
 * points then pick resume, restart, music or sound.
 */
package com.soltarel.game;

import static com.soltarel.game.ClassicGameTest.classic;
import static com.soltarel.game.ClassicGameTest.fillRows;
import static com.soltarel.game.ClassicGameTest.nextFall;
import static com.welviro.coolblock1.TestSupport.idle;
import static com.welviro.coolblock1.TestSupport.key;
import static com.welviro.coolblock1.TestSupport.swipe;
import static com.welviro.coolblock1.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.obmerel.facade.CMainApp;
import com.soltarel.demo.CSndManager;
import com.soltarel.demo.GameActivity;
import com.welviro.coolblock1.AppHost;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The classic game's pause dialog, opened with Back: play stops; resume, restart, music and sound. */
@RunWith(RobolectricTestRunner.class)
public class PauseDialogTest {
	/** Back, and the second the dialog takes to drop in. */
	private static void pause(GameActivity game, GameScene s) {
		key(game, KeyEvent.KEYCODE_BACK);
		idle(1100);
		assertTrue(PauseDialog.isDialogShowing());
		assertTrue(hasDialog(s));
	}

	/**
	 * Looks only at the scene's direct children, which is where the dialog is added.
	 */
	private static boolean hasDialog(Node scene) {
		return scene.getChildren().stream().anyMatch(n -> n instanceof PauseDialog);
	}

	@Test
	public void playStopsUntilResumeOrBack() {
		GameActivity game = AppHost.launch();
		GameScene s = classic(game);
		pause(game, s);
		// The falling piece and its offsets are kept so any move or fall while paused shows up as
		// a new tile or changed offset.
		TileView t = s.mCurrentTile;
		int x = t.mOffsetX, y = t.mOffsetY;
		// Left, Enter and a swipe are all tried to show no input reaches the piece, and three
		// seconds give gravity time to move it if play were still running.
		key(game, KeyEvent.KEYCODE_DPAD_LEFT);
		key(game, KeyEvent.KEYCODE_ENTER);
		swipe(game, 100, 400, 100, 250, 250);
		idle(3000);
		assertSame(t, s.mCurrentTile);
		assertEquals(x, t.mOffsetX);
		assertEquals(y, t.mOffsetY);

		// A tap on the resume button clears the flag at once, with no idle, and nextFall confirms
		// pieces fall again.
		tap(game, 240, 144);
		assertFalse(PauseDialog.isDialogShowing());
		assertFalse(hasDialog(s));
		nextFall(s);

		pause(game, s);
		// A second Back closes the dialog the same way resume does.
		key(game, KeyEvent.KEYCODE_BACK);
		assertFalse(hasDialog(s));
		nextFall(s);
	}

	@Test
	public void restartStartsANewGame() {
		GameActivity game = AppHost.launch();
		GameScene s = classic(game);
		// Filled rows and a score of 1600 make a restart that kept state visible: the new scene
		// must have score 0 and every cell 0.
		fillRows(s.mCourt, 20, 23, 0);
		s.mGame.mScore = 1600;
		pause(game, s);
		tap(game, 80, 144);
		GameScene n = (GameScene) Director.getInstance().getRunningScene();
		assertNotSame(s, n);
		assertFalse(PauseDialog.isDialogShowing());
		assertEquals(0, n.mGame.mScore);
		for (int[] column : n.mCourt.getMatrix())
			for (int cell : column)
				assertEquals(0, cell);
	}

	@Test
	public void musicAndSoundToggle() {
		GameActivity game = AppHost.launch();
		GameScene s = classic(game);
		pause(game, s);
		// Taps the music then the sound toggle; each flips both the CSndManager flag and the
		// stored setting. The stored reads use the opposite default, so a missing key would fail
		// the check.
		tap(game, 110, 240);
		tap(game, 210, 240);
		assertFalse(CSndManager.getMusicFlag());
		assertFalse(CSndManager.getSoundFlag());
		assertFalse(CMainApp.mStats.getValueBool("K_SETTING_MUSIC", true));
		assertFalse(CMainApp.mStats.getValueBool("K_SETTING_SOUND", true));
		tap(game, 110, 240);
		tap(game, 210, 240);
		assertTrue(CSndManager.getMusicFlag());
		assertTrue(CSndManager.getSoundFlag());
		assertTrue(CMainApp.mStats.getValueBool("K_SETTING_MUSIC", false));
		// Back closes the dialog so the test ends unpaused.
		key(game, KeyEvent.KEYCODE_BACK);
	}
}
