/*
 * Holds a 10-by-24 grid of cell colours indexed [column][row], with row 0 at the top, rows 0 to 3
 * hidden, and 0 meaning empty. Pieces are tested with availableForTile and stamped with placeTile,
 * then removeLines collapses full rows. Fixed rows decide loss and win, and the hole counters
 * score the stack column by column.
 */
package com.soltarel.game;

import com.wiyun.engine.nodes.ArrayTileMapAtlas;
import com.wiyun.engine.types.WYPoint;

import java.util.ArrayList;
import java.util.HashSet;

public class Court {
	//=======================================================================================================================
	public static final int COURT_WIDTH = 10;
	public static final int COURT_HEIGHT = 24;
	public static final int BLOCK_WIDTH = 18;
	public static final int BLOCK_HEIGHT = 18;	
	public static final int ABOVE_VISIBLE_TOP = 4;	
	public static final int ABOVE_WIN_TOP = 18;
	
	private int[][] mCourt;
	//=======================================================================================================================
	public Court() {
		mCourt = new int[COURT_WIDTH][COURT_HEIGHT];
		clearCourt();
	}
	//=======================================================================================================================
	public void clearCourt() {
		for (int i = 0; i < COURT_WIDTH; i++) {
			for (int j = 0; j < COURT_HEIGHT; j++) {
				mCourt[i][j] = 0;
			}
		}
	}
	
	/**
	 * Returns the first filled row from row 4 downward, or 24 if the visible court is empty.
	 */
	public int getTopRowIndex() {
		int j = ABOVE_VISIBLE_TOP;
		while (j < COURT_HEIGHT && isRowEmpty(j))
			j++;

		return j;
	}

	public int getTopRowIndex(int nCol) {
		int j = ABOVE_VISIBLE_TOP;
		while (j < COURT_HEIGHT && isSpace(nCol, j))
			j++;

		return j;
	}

	public boolean isGameOver() {
		//game over 3在不可见区域的上一行
		for (int i = 0; i < COURT_WIDTH; i++) {
			if (mCourt[i][ABOVE_VISIBLE_TOP - 1] != 0){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when all of row 17 is empty, whatever the other rows hold.
	 */
	public boolean isGameWin() {
		//game win 17在可见区域的底边
		for (int i = 0; i < COURT_WIDTH; i++) {
			if (mCourt[i][ABOVE_WIN_TOP - 1] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Cells outside the grid count as occupied, so walls and floor block pieces.
	 */
	public boolean isSpace(int posX, int posY) {
		if (posX >= 0 && posX < COURT_WIDTH && posY >= 0 && posY < COURT_HEIGHT && mCourt[posX][posY] == 0)
			return true;
		return false;
	}
	
	/**
	 * Shape cell [i][j] maps to court (x+i, y+j); only non-zero shape cells are tested.
	 */
	public boolean availableForTile(int[][] tile, int x, int y) {
		for (int i = 0; i < 4; i++) 
			for (int j = 0; j < 4; j++) {
				if (tile[i][j] != 0 && !isSpace(x + i, y + j)){
					return false;
				}
			}
		return true;
	}
	
	/**
	 * Writes without bounds checks, so the position must already pass availableForTile.
	 */
	public void placeTile(TileView tile) {
		for (int i = 0; i < 4; i++) 
			for (int j = 0; j < 4; j++) {
				if (tile.getTile()[i][j] != 0)
					mCourt[tile.getOffsetX() + i][tile.getOffsetY() + j] = tile.getColor();
			}
	}
	
	//=======================================================================================================================	
	public static class RemoveLinesData {
		/**
		 * highestLine and lowestLine bound the span that was checked; lineCount is how many rows
		 * were actually removed.
		 */
		int highestLine = 0;
		int lowestLine = 0;
		int lineCount = 0;
	}
	
	public RemoveLinesData removeLines() {
		int high = highestFullRowIndex();
		int low = lowestFullRowIndex();
		// The span may include rows that are not full, so full rows 20 and 22 give a span of 3.
		// With no full row, high is 24 and low is -1, which gives -24, and nothing is removed.
		int lineCount = low - high + 1;
		RemoveLinesData rld = new RemoveLinesData();
		rld.highestLine = high;
		rld.lowestLine = low;
		rld.lineCount = 0;
		
		if (lineCount > 0) {			
			rld.lineCount = eliminateRows(high, lineCount);
		}
		return rld;
	}
	
	/**
	 * Walks up from the bottom of the span, swapping each full row with the nearest non-full row
	 * above it, so full rows climb as a block and the rest sink.
	 */
	private int eliminateRows(int highRow, int rowAmount) {
		int remLines = 0;
		for (int r = highRow; r < highRow + rowAmount; r++)
			if (isRowRemovable(r))
				remLines++;
		
		int i;
		boolean bNull;
		for (i = highRow + rowAmount - 1; i >= rowAmount; i--) {
			bNull = true;
			if (isRowRemovable(i)) {
				int m = i - 1;
				while (m >= rowAmount && isRowRemovable(m))
					m--;
				for (int j = 0; j < COURT_WIDTH; j++) {
					int tmp =  mCourt[j][i];
					mCourt[j][i] = mCourt[j][m];
					
					// Hidden rows are zeroed rather than receiving a full row.
					if (m >= ABOVE_VISIBLE_TOP)
						mCourt[j][m] = tmp;
					else{
						mCourt[j][m] = 0;
					}
					
					if (mCourt[j][i] > 0)
						bNull = false;
				}
				
			}
			if (bNull)
				break;
		}
		
		// Clears the rows from above the stopping point up to row 4, which erases the full rows
		// that climbed there.
		for (i -= 1; i >= ABOVE_VISIBLE_TOP; i--) {
			for (int j = 0; j < COURT_WIDTH; j++)
				mCourt[j][i] = 0;
		}
		
		return remLines;
	}
	
	private boolean isRowEmpty(int rowIndex) {
		for (int j = 0; j < COURT_WIDTH; j++) {
			if (!isSpace(j, rowIndex))
				return false;
		}
		return true;
	}

	private boolean isRowRemovable(int rowIndex) {
		for (int j = 0; j < COURT_WIDTH; j++) {
			if (isSpace(j, rowIndex))
				return false;
		}
		return true;
	}
	
	/**
	 * Counts non-full rows from the top until it reaches a full one, which gives that row's index,
	 * or 24 if there is none.
	 */
	private int highestFullRowIndex() {
		int result = 0;
		for (int i = 0; i < COURT_HEIGHT; i++) {		
			boolean removeable = true;
			for (int j = 0; j < COURT_WIDTH && removeable; j++) {
				if (isSpace(j, i)) {
					result++;
					removeable = false;
				}
			}
			if (removeable)
				break;
		}
		return result;
	}
	
	private int lowestFullRowIndex() {
		int result = COURT_HEIGHT - 1;
		for (int i = COURT_HEIGHT - 1; i >= 0; i--) {		
			boolean removeable = true;
			for (int j = 0; j < COURT_WIDTH && removeable; j++) {
				if (isSpace(j, i)) {
					result--;
					removeable = false;
				}
			}
			if (removeable)
				break;
		}
		return result;
	}
	
	public void paintCourt(ArrayTileMapAtlas atma) {
		if(atma != null) {		
			atma.setTiles(mCourt);
		}
	}
	
	/**
	 * Counts empty cells below each column's top filled cell; empty columns add nothing.
	 */
	public int getHoleCnt()
	{
		int i,j;
		int k=0;
		int nHoleCnt = 0;
		for(i=0; i<COURT_WIDTH; i++)
		{
			k = getTopRowIndex(i);
			for(j=k+1; j<COURT_HEIGHT; j++)
			{
				if(isSpace(i,j))
				{
					nHoleCnt++;
				}
			}
		}
		
		return nHoleCnt;
	}
	
	/**
	 * Counts gaps rather than cells: below each column's first filled cell, each run of empty
	 * cells counts once, so filled, empty, empty, filled, empty gives 2.
	 */
	public int getRealHoleCnt()
	{		
		int i,j;
		int nHoleCnt = 0;
		int nHoleLen = 0;
		boolean bGetTop = false;
		ArrayList<HashSet<WYPoint>> holeList = new ArrayList<HashSet<WYPoint>>();
		for(i=0; i<COURT_WIDTH; i++)
		{
			bGetTop = false;
			nHoleLen = 0;
			for(j=ABOVE_VISIBLE_TOP; j<COURT_HEIGHT; j++)
			{
				if(bGetTop)
				{
					if(mCourt[i][j] <= 0)
					{
						while(holeList.size() <= nHoleCnt)
						{
							holeList.add(new HashSet<WYPoint>());
						}
						
						holeList.get(nHoleCnt).add(WYPoint.make(i, j));
						nHoleLen++;
					}
					else
					{
						if(nHoleLen > 0)
						{
							nHoleCnt++;
							nHoleLen = 0;
						}
					}
				}
				else
				{
					if(mCourt[i][j] > 0)
					{
						bGetTop = true;
						nHoleLen = 0;
					}
				}
			}
			
			if(nHoleLen > 0)
			{
				nHoleCnt++;
			}
		}
		
		return nHoleCnt;
	}
	
	/**
	 * Returns the live array, so writes by callers change the court.
	 */
	public int[][] getMatrix()
	{
		return mCourt;
	}
}
