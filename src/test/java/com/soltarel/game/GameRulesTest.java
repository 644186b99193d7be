/*
 * Checks the game rules directly on Court, TileView, CLevelManager and CEvaluator, without the UI.
 * Each test builds a court and sets fixed blocks to 8 in its matrix. It then moves or drops a
 * piece, locks it with placeTile, and reads the cells, the line counts and the win or loss flags.
 * The matrix is indexed [x][y], with y growing down to the floor row COURT_HEIGHT - 1. The robot
 * tests apply the actions CEvaluator picks for the piece and check the court that results.
 */
package com.soltarel.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the falling pieces, the court, the barrier maps and the robot. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
	/**
	 * Shape numbers passed to TileView.
	 */
	private static final int I = 0, O = 1, L = 5;

	private static void fill(Court court, int x, int fromRow, int toRow) {
		// Sets rows fromRow to toRow of column x to 8, inclusive at both ends.
		for (int y = fromRow; y <= toRow; y++)
			court.getMatrix()[x][y] = 8;
	}

	/** Fills the rows except the given column. */
	private static void fillRowsBut(Court court, int fromRow, int toRow, int gapColumn) {
		for (int x = 0; x < Court.COURT_WIDTH; x++)
			if (x != gapColumn)
				fill(court, x, fromRow, toRow);
	}

	@Test
	public void movesStopAtTheWallsAndAtBlocks() {
		Court court = new Court();
		TileView tile = new TileView(O);
		int steps = 0;
		while (tile.moveLeftOnCourt(court))
			steps++;
		// O's cells are the middle columns of its matrix, which starts at column 3
		assertEquals(4, steps);
		// From its start offset 3, four moves left give 3 - 4 = -1; the matrix's empty first
		// column then lies outside the court.
		assertEquals(-1, tile.getOffsetX());

		while (tile.moveDownOnCourt(court))
			;
		// On an empty court it stops at COURT_HEIGHT - 3, with its cells in the last two rows.
		assertEquals(Court.COURT_HEIGHT - 3, tile.getOffsetY());

		fill(court, 3, 22, 23);
		assertTrue(tile.moveRightOnCourt(court));
		assertFalse(tile.moveRightOnCourt(court));
		// Blocks in column 3, rows 22-23. From offset -1 (cells in columns 0 and 1), one move
		// right fits; a second would put a cell into column 3.
		assertEquals(0, tile.getOffsetX());
	}

	@Test
	public void rotationTurnsThePieceOnlyWhereItFits() {
		Court court = new Court();
		TileView tile = new TileView(I);
		int[][] flat = copy(tile.getTile());
		fill(court, 4, 3, 3);
		// A block at column 4, row 3 stands in the turned piece's place, so the turn fails and
		// leaves the matrix as it was.
		assertFalse(tile.rotateOnCourt(court));
		assertArrayEquals(flat, tile.getTile());

		court.clearCourt();
		assertTrue(tile.rotateOnCourt(court));
		for (int y = 0; y < 4; y++)
			assertEquals(tile.getColor(), tile.getTile()[1][y]);
		assertTrue(tile.rotateOnCourt(court));
		assertTrue(tile.rotateOnCourt(court));
		assertTrue(tile.rotateOnCourt(court));
		assertArrayEquals(flat, tile.getTile());
	}

	@Test
	public void hardDropLandsOnTheShadowRow() {
		Court court = new Court();
		fill(court, 4, 15, 23);
		TileView tile = new TileView(O);
		int shadow = tile.getShadowOffsetY(court);
		// Column 4 is full from row 15, so the O rests at offset 12, with cells in rows 13 and 14.
		assertEquals(12, shadow);

		tile.fastDropOnCourt(court);
		assertEquals(shadow, tile.getOffsetY());
		// The dropped piece is already on the shadow row and cannot move further down.
		assertFalse(tile.moveDownOnCourt(court));
		court.placeTile(tile);
		assertEquals(tile.getColor(), court.getMatrix()[4][14]);
		assertEquals(tile.getColor(), court.getMatrix()[5][13]);
	}

	@Test
	public void clearsOneToFourFullRowsAndTheRestSinks() {
		for (int rows = 1; rows <= 4; rows++) {
			Court court = new Court();
			int firstFull = Court.COURT_HEIGHT - rows;
			fillRowsBut(court, firstFull, Court.COURT_HEIGHT - 1, 0);
			// one block standing on the rows
			fill(court, 5, firstFull - 1, firstFull - 1);
			TileView tile = new TileView(I);
			assertTrue(tile.rotateOnCourt(court));
			while (tile.moveLeftOnCourt(court))
				;
			tile.fastDropOnCourt(court);
			court.placeTile(tile);

			assertEquals(rows, court.removeLines().lineCount);
			assertEquals(8, court.getMatrix()[5][Court.COURT_HEIGHT - 1]);
			assertEquals(0, court.getMatrix()[5][Court.COURT_HEIGHT - 2]);
			assertEquals(rows < 4 ? tile.getColor() : 0, court.getMatrix()[0][Court.COURT_HEIGHT - 1]);
		}
	}

	@Test
	public void aPieceLockedInRowThreeEndsTheGame() {
		Court court = new Court();
		// Column 4 is filled from row 6, so the first O stops with cells in rows 4 and 5, which
		// does not end the game.
		fill(court, 4, 6, 23);
		TileView tile = new TileView(O);
		while (tile.moveDownOnCourt(court))
			;
		court.placeTile(tile);
		assertFalse(court.isGameOver());

		tile = new TileView(O);
		// The second O moves down once before resting on the first; locked with cells in rows 2
		// and 3, it ends the game.
		assertTrue(tile.moveDownOnCourt(court));
		assertFalse(tile.moveDownOnCourt(court));
		court.placeTile(tile);
		assertTrue(court.isGameOver());
	}

	@Test
	public void aBarrierIsWonOnceRowSeventeenIsEmpty() {
		Court court = new Court();
		// Columns 3-6 are filled from ABOVE_WIN_TOP to the floor, and the row above is filled from
		// column 4 on.
		for (int x = 3; x <= 6; x++)
			fill(court, x, Court.ABOVE_WIN_TOP, Court.COURT_HEIGHT - 1);
		for (int x = 4; x < Court.COURT_WIDTH; x++)
			fill(court, x, Court.ABOVE_WIN_TOP - 1, Court.ABOVE_WIN_TOP - 1);
		assertFalse(court.isGameWin());

		TileView tile = new TileView(I);
		for (int i = 0; i < 3; i++)
			tile.moveLeftOnCourt(court);
		tile.fastDropOnCourt(court);
		court.placeTile(tile);
		assertFalse(court.isGameWin());
		assertEquals(1, court.removeLines().lineCount);
		// Locking alone does not win; the win comes only once the clear has emptied that row.
		assertTrue(court.isGameWin());
	}

	@Test
	public void barrierLevelsHaveFixedOrGeneratedKeptMaps() {
		CLevelManager manager = CLevelManager.make();
		CLevelManager.CLevelMap first = manager.getLevelMap(0);
		// Levels 0 and 1 return the same map object.
		assertSame(manager.getLevelMap(1), first);
		assertEquals(13, first.mSeedColor);
		assertEquals(10, first.mLevelMap.length);
		for (int row : first.mLevelMap)
			assertEquals(120, row);

		CLevelManager.CLevelMap top = manager.getLevelMap(999);
		// Levels 400 and 999 share one kept map, with 13 to 16 rows, a seed color of 9 to 15, and
		// each row a mask of COURT_WIDTH bits.
		assertSame(top, manager.getLevelMap(400));
		assertTrue(top.mLevelMap.length >= 13 && top.mLevelMap.length <= 16);
		assertTrue(top.mSeedColor >= 9 && top.mSeedColor <= 15);
		for (int row : top.mLevelMap)
			assertTrue(row >= 0 && row < 1 << Court.COURT_WIDTH);
	}

	@Test
	public void theRobotPlacesThePieceWhereItCompletesARow() {
		Court court = new Court();
		fillRowsBut(court, Court.COURT_HEIGHT - 1, Court.COURT_HEIGHT - 1, 8);
		// The bottom row is open only in columns 8 and 9, where the robot's O completes it.
		court.getMatrix()[9][Court.COURT_HEIGHT - 1] = 0;
		playRobot(court, new TileView(O), new TileView(I));
		assertEquals(1, court.removeLines().lineCount);
	}

	/** The robot's actions for the piece, done on the court, and the piece locked there. */
	private static void playRobot(Court court, TileView tile, TileView next) {
		// The actions are applied to the piece in the order returned, then the piece is locked
		// where they left it.
		for (CEvaluator.ITetrisAction action : CEvaluator.make().getBestActions(court, tile, next))
			action.doAction(tile, court);
		court.placeTile(tile);
	}

	@Test
	public void theRobotTurnsThePieceAsItScoredIt() {
		// a well in the first column: the L turned three times fills it and clears two rows
		Court court = new Court();
		fillRowsBut(court, Court.COURT_HEIGHT - 4, Court.COURT_HEIGHT - 1, 0);
		TileView tile = new TileView(L);
		// A null next piece checks that the robot can choose with no look-ahead.
		playRobot(court, tile, null);
		assertEquals(2, court.removeLines().lineCount);
	}

	@Test
	public void theRobotLeavesRoomForTheNextPiece() {
		// a crowded court with a hole in each row, a gap of four cells under the hidden rows
		Court court = new Court();
		for (int y = 2; y < Court.COURT_HEIGHT; y++)
			fillRowsBut(court, y, y, y == 2 ? -1 : y % Court.COURT_WIDTH);
		for (int x = 2; x <= 5; x++)
			court.getMatrix()[x][2] = 0;
		TileView next = new TileView(O);
		playRobot(court, new TileView(O), next);
		// an O in the gap's middle would leave the next O no place
		boolean fits = false;
		for (int x = -1; x < Court.COURT_WIDTH; x++)
			fits |= court.availableForTile(next.getMatrix(), x, next.getOffsetY());
		assertTrue(fits);
	}

	@Test
	public void realHolesCountEachRunOfEmptyCellsOnce() {
		// one run down to the floor in the first column; the empty columns after it have none
		Court court = new Court();
		// One block in column 0 over three empty cells below it counts as a single hole.
		court.getMatrix()[0][Court.COURT_HEIGHT - 4] = 8;
		assertEquals(1, court.getRealHoleCnt());
	}

	private static int[][] copy(int[][] m) {
		int[][] c = new int[m.length][];
		for (int i = 0; i < m.length; i++)
			c[i] = m[i].clone();
		return c;
	}
}
