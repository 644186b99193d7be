package com.soltarel.game;

import java.util.Random;

/**
 * The falling piece: one of the seven tetrominoes in a 4x4 matrix indexed [x][y], y growing
 * downward like the court's rows, with the matrix's corner on court cell (mOffsetX, mOffsetY). A
 * new piece starts centred in the hidden rows 0-3. Each shape has its own colour, the tile value
 * 1-7 its cells hold; its landing shadow shows as tile 16.
 */
public class TileView {
	private static final int START_OFFSET_X = 3;
	private static final int START_OFFSET_Y = 0;
	private static final int SHADOW_COLOR = 16;

	/**
	 * The {x, y} cells of each shape as it starts, named by how it shows: the court is drawn
	 * mirrored.
	 */
	private static final int[][][] SHAPES = {
		{ { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 } },	// I
		{ { 1, 1 }, { 2, 1 }, { 1, 2 }, { 2, 2 } },	// O
		{ { 1, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 } },	// T
		{ { 1, 0 }, { 2, 0 }, { 0, 1 }, { 1, 1 } },	// Z
		{ { 0, 0 }, { 1, 0 }, { 1, 1 }, { 2, 1 } },	// S
		{ { 0, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 } },	// L
		{ { 2, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 } },	// J
	};
	private static final Random S_RANDOM = new Random();

	int mShape;
	int mColor;
	int mOffsetX = START_OFFSET_X;
	int mOffsetY = START_OFFSET_Y;
	private final int[][] mMatrix = new int[4][4];

	public TileView() {
		this(S_RANDOM.nextInt(SHAPES.length));
	}

	public TileView(int shape) {
		mShape = shape;
		mColor = shape + 1;
		for (int[] cell : SHAPES[shape])
			mMatrix[cell[0]][cell[1]] = mColor;
	}

	/**
	 * The live array: writing to it changes the piece.
	 */
	public int[][] getMatrix() {
		return mMatrix;
	}

	public int[][] getTile() {
		return mMatrix;
	}

	/**
	 * The piece's cells as shadow tiles.
	 */
	public int[][] getTileShadow() {
		int[][] shadow = new int[4][4];
		for (int x = 0; x < 4; x++)
			for (int y = 0; y < 4; y++)
				if (mMatrix[x][y] != 0)
					shadow[x][y] = SHADOW_COLOR;
		return shadow;
	}

	public int getColor() {
		return mColor;
	}

	public int getOffsetX() {
		return mOffsetX;
	}

	public int getOffsetY() {
		return mOffsetY;
	}

	public void setOffsetX(int offsetX) {
		mOffsetX = offsetX;
	}

	public void setOffsetY(int offsetY) {
		mOffsetY = offsetY;
	}

	/**
	 * The row offset where the piece would land if it dropped straight down.
	 */
	public int getShadowOffsetY(Court court) {
		int y = mOffsetY;
		while (court.availableForTile(mMatrix, mOffsetX, y + 1))
			y++;
		return y;
	}

	/**
	 * Turns the piece a quarter within its box (4x4 for I and O, the top-left 3x3 for the others)
	 * if the turned piece fits where it is.
	 */
	public boolean rotateOnCourt(Court court) {
		int n = (mShape < 2) ? 4 : 3;
		int[][] turned = new int[4][4];
		for (int x = 0; x < n; x++)
			for (int y = 0; y < n; y++)
				turned[y][n - 1 - x] = mMatrix[x][y];
		if (!court.availableForTile(turned, mOffsetX, mOffsetY))
			return false;
		for (int x = 0; x < 4; x++)
			mMatrix[x] = turned[x];
		return true;
	}

	public boolean moveLeftOnCourt(Court court) {
		return moveOnCourt(court, -1, 0);
	}

	public boolean moveRightOnCourt(Court court) {
		return moveOnCourt(court, 1, 0);
	}

	/**
	 * False when the piece cannot go lower: it has landed.
	 */
	public boolean moveDownOnCourt(Court court) {
		return moveOnCourt(court, 0, 1);
	}

	public void fastDropOnCourt(Court court) {
		mOffsetY = getShadowOffsetY(court);
	}

	private boolean moveOnCourt(Court court, int dx, int dy) {
		if (!court.availableForTile(mMatrix, mOffsetX + dx, mOffsetY + dy))
			return false;
		mOffsetX += dx;
		mOffsetY += dy;
		return true;
	}
}
