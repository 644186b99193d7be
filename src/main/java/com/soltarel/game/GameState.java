/*
 * Holds one game's mutable fields, which the game layer reads and writes directly, and converts a
 * level into the gravity delay in milliseconds.
 */
package com.soltarel.game;

public class GameState {
	public static final int MAX_LEVEL = 50;
	public static final int LEVEL_SCORE = 5000;

	public static final int MAX_MOVE_DELAY = 1000;
	public static final int MIN_MOVE_DELAY = 100;
	
	GameStateType mState = GameStateType.GST_PLAY;
	public int mDeLine = 0;
	public int mScore = 0;
	public int mLevel = 1;
	public int mHiscore;
	boolean mIsLanded = false;
	int mComboNum = 0;
	int mMaxComboNum = 0;
	boolean mIsPaused = false;
	boolean mIsVoice = true;
	long mMoveDelay = MAX_MOVE_DELAY;
	long mLastMove = 0;
	long mAutoGrowStep = Integer.MAX_VALUE;
	
	public void setLevel(int nLevel)
	{
		mLevel = nLevel;
		mMoveDelay = getLevelMoveDelay(nLevel);
	}
	
	/**
	 * Falls linearly by 18 ms per level, capped at level 50: level 10 gives 820, and level 50 or
	 * more gives 100.
	 */
	public static long getLevelMoveDelay(int nLevel)
	{
		float moveDelay = MAX_MOVE_DELAY;
		moveDelay -= ((MAX_MOVE_DELAY-MIN_MOVE_DELAY) * 1.0f / MAX_LEVEL) * (nLevel > MAX_LEVEL ? MAX_LEVEL : nLevel);
		return (long)moveDelay;
	}
}
