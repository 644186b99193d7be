package com.soltarel.game;

import static com.welviro.coolblock1.TestSupport.idle;
import static com.welviro.coolblock1.TestSupport.key;
import static com.welviro.coolblock1.TestSupport.swipe;
import static com.welviro.coolblock1.TestSupport.tap;
import static com.welviro.coolblock1.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.obmerel.facade.CMainApp;
import com.soltarel.demo.CSndManager;
import com.soltarel.demo.GameActivity;
import com.welviro.coolblock1.AppHost;
import com.welviro.coolblock1.TestSupport;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Node;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The classic game as a player plays it: pieces fall, move by touch, pad and keys, lines clear, Back saves. */
@RunWith(RobolectricTestRunner.class)
public class ClassicGameTest {
	static final int I = 0, O = 1;

	/** Home, Play, then the mode scene's Classic button, at its place before the buttons start to move. */
	static GameScene classic(GameActivity game) {
		tap(game, 160, 240);
		idle(1500);
		tap(game, 160, 120);
		idle(100);
		return (GameScene) Director.getInstance().getRunningScene();
	}

	/** Fills rows from..to of the court but the gap columns. */
	static void fillRows(Court court, int from, int to, int... gaps) {
		for (int x = 0; x < Court.COURT_WIDTH; x++) {
			boolean gap = false;
			for (int g : gaps)
				gap |= g == x;
			for (int y = from; y <= to && !gap; y++)
				court.getMatrix()[x][y] = 8;
		}
	}

	/** A stack (no full row) up to the first visible row under the piece: the next lock ends the game. */
	static void topOut(Court court) {
		for (int x = 3; x <= 6; x++)
			for (int y = 4; y < Court.COURT_HEIGHT; y++)
				court.getMatrix()[x][y] = 8;
	}

	/** Runs the clock until a node of the type is in the scene, as after a lock that ends the game. */
	@SuppressWarnings("unchecked")
	static <T extends Node> T waitForChild(Node scene, Class<T> type) {
		for (int ms = 0; ms < 8000; ms += 100) {
			for (Node n : scene.getChildren())
				if (type.isInstance(n))
					return (T) n;
			idle(100);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	static List<String> labels(Node node) {
		List<String> texts = new ArrayList<String>();
		if (node instanceof Label)
			texts.add(((Label) node).getText());
		for (Node child : node.getChildren())
			texts.addAll(labels(child));
		return texts;
	}

	/** Lets the clock run until the piece falls a row by itself, at most a second at level 1; returns the row. */
	static int nextFall(GameScene s) {
		TileView t = s.mCurrentTile;
		int y = t.mOffsetY;
		for (int ms = 0; t.mOffsetY == y; ms += 16) {
			assertTrue("the piece did not fall", ms < 1000);
			idle(16);
		}
		return t.mOffsetY;
	}

	/** A finger put down, moved once after 50 ms and lifted 400 ms later (too slow for a fling). */
	private static void drag(GameActivity game, float x1, float y1, float x2, float y2) {
		View v = TestSupport.glView(game);
		float sx = v.getWidth() / 320f, sy = v.getHeight() / 480f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1 * sx, (480 - y1) * sy, 0));
		idle(50);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2 * sx, (480 - y2) * sy, 0));
		idle(400);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, x2 * sx, (480 - y2) * sy, 0));
	}

	/** A dropped piece locks two frames later; the upright I then fills the column's rows 20-23. */
	private static void assertVerticalLanded(GameScene s, TileView t, int column) {
		idle(50);
		assertNotSame(t, s.mCurrentTile);
		for (int y = 20; y < 24; y++)
			assertEquals(t.getColor(), s.mCourt.getMatrix()[column][y]);
	}

	@After
	public void padOff() {
		CSndManager.setVpadFlag(false);
	}

	@Test
	public void touchGesturesMoveRotateAndDropThePiece() {
		GameActivity game = AppHost.launch();
		GameScene s = classic(game);
		TileView t = s.mCurrentTile = new TileView(I);
		// the court is drawn turned half round: a drag to the right moves the piece to the court's left
		drag(game, 100, 300, 136, 300);
		assertEquals(2, t.mOffsetX);
		int y = nextFall(s);
		drag(game, 100, 300, 100, 264);
		assertEquals(y + 1, t.mOffsetY);
		tap(game, 100, 300);
		assertEquals(t.getColor(), t.getTile()[1][3]);
		swipe(game, 100, 400, 100, 250, 250);
		assertVerticalLanded(s, t, 3);
	}

	@Test
	public void padButtonsMoveRotateAndDropThePiece() {
		GameActivity game = AppHost.launch();
		CSndManager.setVpadFlag(true);
		GameScene s = classic(game);
		TileView t = s.mCurrentTile = new TileView(I);
		tap(game, 96, 38);
		assertEquals(2, t.mOffsetX);
		// held, the left button repeats until the piece stands at the court's right wall
		swipe(game, 32, 38, 32, 38, 500);
		assertEquals(6, t.mOffsetX);
		// with the pad on, a tap on the board does not rotate
		tap(game, 118, 300);
		assertEquals(0, t.getTile()[1][3]);
		int y = nextFall(s);
		tap(game, 160, 38);
		assertEquals(y + 1, t.mOffsetY);
		tap(game, 288, 38);
		tap(game, 224, 38);
		assertVerticalLanded(s, t, 7);
	}

	@Test
	public void keysMoveRotateAndDropThePieceAndTheWallStopsIt() {
		GameActivity game = AppHost.launch();
		GameScene s = classic(game);
		TileView t = s.mCurrentTile = new TileView(I);
		key(game, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(4, t.mOffsetX);
		for (int i = 0; i < 6; i++)
			key(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(0, t.mOffsetX);
		// the key's repeat (for a held pad button) comes and finds no button
		idle(300);
		int y = nextFall(s);
		key(game, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(y + 1, t.mOffsetY);
		key(game, KeyEvent.KEYCODE_DPAD_UP);
		key(game, KeyEvent.KEYCODE_ENTER);
		assertVerticalLanded(s, t, 1);
	}

	@Test
	public void clearedLinesScoreTimesTheComboAndTheLevelRises() {
		GameActivity game = AppHost.launch();
		GameScene s = classic(game);
		// three times four lines open in column 4, then one line open in columns 4 and 5
		fillRows(s.mCourt, 12, 23, 4);
		fillRows(s.mCourt, 11, 11, 4, 5);
		s.mCurrentTile = new TileView(I);
		int[] scores = { 1000, 3000, 7000 };
		for (int i = 0; i < 3; i++) {
			s.mNextTile = new TileView(i < 2 ? I : O);
			key(game, KeyEvent.KEYCODE_DPAD_UP);
			key(game, KeyEvent.KEYCODE_ENTER);
			idle(2000);
			assertEquals(scores[i], s.mGame.mScore);
			assertEquals(1, s.mGame.mLevel);
		}
		key(game, KeyEvent.KEYCODE_ENTER);
		idle(2100);
		// one line at combo 4: 100 x 8; above 5000 points the level rises and the pieces fall faster
		assertEquals(7800, s.mGame.mScore);
		assertEquals(2, s.mGame.mLevel);
		assertEquals(GameState.getLevelMoveDelay(2), s.mGame.mMoveDelay);
		assertTrue(s.mGame.mMoveDelay < GameState.getLevelMoveDelay(1));
		// the cleared lines are gone: only the square's upper half is left, sunk to the bottom row
		for (int x = 0; x < Court.COURT_WIDTH; x++)
			for (int y = 0; y < Court.COURT_HEIGHT; y++)
				assertEquals(y == 23 && (x == 4 || x == 5) ? O + 1 : 0, s.mCourt.getMatrix()[x][y]);
	}

	@Test
	public void backSavesTheGameAndALaterClassicResumesIt() {
		GameActivity game = AppHost.launch();
		GameScene s = classic(game);
		fillRows(s.mCourt, 20, 23, 0);
		s.mCourt.getMatrix()[1][19] = 5;
		s.mGame.mScore = 7800;
		s.mGame.setLevel(2);
		s.mGame.mComboNum = 3;
		int[][] court = new int[Court.COURT_WIDTH][];
		for (int x = 0; x < Court.COURT_WIDTH; x++)
			court[x] = s.mCourt.getMatrix()[x].clone();
		int cur = s.mCurrentTile.mShape, next = s.mNextTile.mShape;
		key(game, KeyEvent.KEYCODE_BACK);
		waitFor(() -> CMainApp.mStats.getValueInt("K_NEXT_TILE_SHAPE", -1) >= 0);
		idle(1100);
		tap(game, 160, 144);
		assertTrue(Director.getInstance().getRunningScene() instanceof SceneHome);
		idle(3000);

		GameScene r = classic(game);
		assertNotSame(s, r);
		for (int x = 0; x < Court.COURT_WIDTH; x++)
			assertArrayEquals(court[x], r.mCourt.getMatrix()[x]);
		assertEquals(7800, r.mGame.mScore);
		assertEquals(2, r.mGame.mLevel);
		assertEquals(GameState.getLevelMoveDelay(2), r.mGame.mMoveDelay);
		assertEquals(3, r.mGame.mComboNum);
		assertEquals(cur, r.mCurrentTile.mShape);
		assertEquals(next, r.mNextTile.mShape);
	}
}
