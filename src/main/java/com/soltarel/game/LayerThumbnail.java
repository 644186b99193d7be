/*
 * Shows a small robot-played court inside a layer. Construction loads the level's starting rows
 * and builds the board sprites, and startRobot then creates the pieces and schedules update and
 * doEvaluateActions for every frame. update drops the current piece every mMoveDelay ms; once the
 * piece lands, it places it, clears lines, reports to the listener and starts a background search
 * for the next plan. doEvaluateActions replays that plan one step at a time, while tryAutoGrow
 * pushes rows up from the bottom.
 */
package com.soltarel.game;

import com.soltarel.demo.CSndManager;
import com.obmerel.facade.CMainApp;
import com.wiyun.engine.actions.IntervalAction;
import com.wiyun.engine.actions.MoveBy;
import com.wiyun.engine.actions.Sequence;
import com.wiyun.engine.nodes.ArrayTileMapAtlas;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Layer;
import com.wiyun.engine.nodes.NinePatchSprite;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYRect;
import com.wiyun.engine.utils.TargetSelector;

import java.util.BitSet;
import java.util.List;
import java.util.Random;

public class LayerThumbnail extends Layer {
	public static final String TAG = "LayerThumbnail";
	private static final int S_TOTAL_LEVEL = 8;
	/**
	 * Set by make to the most recent instance; each call to make replaces it.
	 */
	private static LayerThumbnail mInstance = null;
	/**
	 * Static, so the attack counter is shared across instances and survives a new make.
	 */
	private static int mRobotAttackIndex = 0;
	
	ArrayTileMapAtlas mCourtTileMap = null;
	Court mCourt = null;
	ArrayTileMapAtlas mCurrentTileMap = null;
	TileView mCurrentTile = null;
	TileView mNextTile = null;

	private int mLevel = 0;
	private int mSeedColor = 9;
	private ILayerThumbnailListener mListener = null;
	private GameState mGame = new GameState();	
	private OpponentParam mRobotParam = null;
	
	//中心X坐标
	private int mCenterX = 277;
	//Y坐标
	private int mCenterY = 246;
	//格子的宽高
	private int mItemLen = (int) (1.0f * 8);
	//水平偏移坐标
	private int mMarginX = mCenterX - mItemLen * Court.COURT_WIDTH / 2;
	//垂直偏移坐标
	private int mMarginY = (int) (mCenterY - mItemLen * Court.COURT_HEIGHT / 2 + mItemLen*0.5f);
	
	/**
	 * Plan produced by the background evaluator; doEvaluateActions consumes it from the front, and
	 * each doEvaluating replaces it once the search ends.
	 */
	private List<CEvaluator.ITetrisAction> mActions = null;
	private long mLastActionTick = 0;
	
	//=============================================================================================================
	public static interface ILayerThumbnailListener
	{
		public void onDeleteLines(int nLineCnt);
		public void onGameOver(int nWin);
	}
	
	//==============================================================================
	private class OpponentParam
	{
		int mRobotLevel = 0;			//机器人等级
		float mRobotSpeed = 0.0f;		//机器人速度
		int mRobotFreq = 0;				//机器人攻击频率
		
		/**
		 * Rolls a robot level from 1 to 8, and higher levels act faster and attack more often.
		 * Level 1 waits 0.15 s per action and attacks on every 10th call; level 8 waits 0.08 s and
		 * attacks on every 3rd.
		 */
		public void refreshOpponentParam()
		{
			mRobotLevel = new Random().nextInt(8) + 1;
			mRobotSpeed = (8 - mRobotLevel) * 0.01f + 0.08f;
			mRobotSpeed = Math.max(0.08f, mRobotSpeed);
			mRobotFreq = 11 - mRobotLevel;
		}
	}
	
	//=============================================================================================================
	public static LayerThumbnail make(int level) {
		// Construction happens here; startRobot must follow before the robot moves.
		mInstance = new LayerThumbnail(level);
		mInstance.autoRelease(true);
		return mInstance;
	}
	
	//=====================================================================================================================
	protected LayerThumbnail(int level) {
		// Order matters: initData builds the court that loadContent draws.
		mLevel = level; 
		initData();
		loadBackground();
		loadTitle();	
		loadContent();
		loadButtons();
		setKeyEnabled(false);
		setGestureEnabled(false);	
		setTouchEnabled(false);
	}
	
	//=====================================================================================================================
	public int getAutoAttackPower()
	{
		// Every mRobotFreq-th call resets the counter and returns 1 or 2, and other calls return
		// 0; mRobotParam is created in startRobot, so startRobot must run first.
		int power = 0;
		mRobotAttackIndex++;
		if(mRobotAttackIndex % mRobotParam.mRobotFreq == 0)
		{
			mRobotAttackIndex = 0; 
			power = new Random().nextInt(2) + 1;
		}
		return power;
	}
	//=====================================================================================================================
	public void startRobot(ILayerThumbnailListener listener)
	{
		mListener = listener;
		// Pieces exist only from this point on, and update is scheduled after them, so no tick
		// sees a null current piece.
		restoreTiles();
		
		Texture2D t2d = Texture2D.makePNG("textures/tiles.png");
		// The piece map is a 4x4 atlas of 18-pixel tiles, scaled by 1/2.25 to 8 pixels to match
		// mItemLen and rotated 180 degrees like the court.
		mCurrentTileMap = ArrayTileMapAtlas.make(t2d, 18, 18, 4, 4);
		mCurrentTileMap.getTexture().setAntiAlias(false);
		mCurrentTileMap.setPosition(0, 0);
		mCurrentTileMap.setScale(1.0f/2.25f);
		mCurrentTileMap.setRotation(180);
		mCurrentTileMap.setTiles(mCurrentTile.getTile());
		
		mCurrentTileMap.setTouchEnabled(false);
		addChild(mCurrentTileMap);
		
		mRobotParam = new OpponentParam();
		mRobotParam.refreshOpponentParam();
		
		schedule(new TargetSelector(this, "update(float)", new Object[] { 0.0f }));
		schedule(new TargetSelector(this, "doEvaluateActions(float)", new Object[] { 0.0f }));
	}

	//=====================================================================================================================
	private void initData() {
		mGame.mLevel = mLevel;
		// Gravity always starts at the level-0 delay of 1000 ms, whatever mLevel is.
		mGame.mMoveDelay = GameState.getLevelMoveDelay(0);
		mGame.mState = GameStateType.GST_PLAY;
		mGame.mIsLanded = false;
		mGame.mComboNum = 0;
		restoreCourt();		
	}

	/**
	 * Starts a search right away so the first piece has a plan.
	 */
	private void restoreTiles() {
		mCurrentTile = new TileView();
		mNextTile = new TileView();
		doEvaluating();
	}
	
	private void restoreCourt() {
		mCourt = new Court();		
		//读取关卡地图
		if(mLevel != 0)
		{
			int[][] court = mCourt.getMatrix();
			CLevelManager.CLevelMap levelMapObj = CLevelManager.make().getLevelMap(mLevel);
			int[] levelMap = levelMapObj.mLevelMap;
			int height = levelMap.length;
			// The level map fills the bottom rows: with 5 seeds, rows 19 to 23 are filled, seed 0
			// goes to row 19, and bit i of each seed sets column i.
			int j = Court.COURT_HEIGHT - height;
			mSeedColor = levelMapObj.mSeedColor;											//设置地图的种子颜色
			for(; j < Court.COURT_HEIGHT; j++)
			{
				int seed = levelMap[j - Court.COURT_HEIGHT + height];	//得到一行的种子
				BitSet bs = CLevelManager.getValueBitSet(seed);		
				for(int i = 0; i < Court.COURT_WIDTH; i++)
				{
					if(bs.get(i))
					{
						court[i][j] = mSeedColor;					//设置种子颜色
					}
				}
			}
		}
	}

	//=====================================================================================================================
	private void loadContent() {		
		mCourtTileMap = ArrayTileMapAtlas.make(Texture2D.makePNG("textures/tiles.png"), 
				18, 18, Court.COURT_WIDTH, Court.COURT_HEIGHT);
		mCourtTileMap.getTexture().setAntiAlias(false);
		// Uses the same scale and rotation as the piece map, so both line up on 8-pixel cells.
		mCourtTileMap.setPosition(mCenterX, mCenterY + 32);
		mCourtTileMap.setContentSize(180, 360);
		mCourtTileMap.setScale(1.0f/2.25f);
		mCourtTileMap.setRotation(180);
		mCourtTileMap.setTiles(mCourt.getMatrix());
		
	
		mCourtTileMap.setTouchEnabled(false);
		addChild(mCourtTileMap);
	}

	//=====================================================================================================================
	private void loadButtons() {
		
	}

	//=====================================================================================================================
	private void loadBackground() {
		Texture2D t2d = Texture2D.makePNG("textures/dz_effect_menu2_bg.png");
    	// The 1x1 rect at the texture centre is the stretchable part, so the frame's edges keep
    	// their size.
    	NinePatchSprite bg = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2.0f, t2d.getHeight()/2.0f, 1, 1));
		bg.autoRelease();
		bg.setContentSize(88, 168);
		bg.setPosition(mCenterX, mCenterY);
		addChild(bg);
		
		Sprite bg1 = Sprite.make(Texture2D.makePNG("textures/main_thumbnail.png"));
		bg1.autoRelease();
		bg1.setContentSize(80, 160);
		bg1.setAutoFit(true);
		bg1.setPosition(mCenterX, mCenterY);
		addChild(bg1);
	}

	//=====================================================================================================================
	private void loadTitle() {
		//name
		Texture2D stex = Texture2D.makePNG("textures/dz_title_btn_s.png");
		Sprite ss = Sprite.make(stex);
		ss.setContentSize(54, 18);
		ss.setAutoFit(true);
		ss.setPosition(mCenterX, 152);					//Y坐标
		addChild(ss);

		String nick = CMainApp.mSetting.getValueStr("K_CUR_CHA_HIS_NICK", "DouDou");
		
		Label title = Label.make(nick, 12.0F, "dz_font.ttf", false, 1024.0F);
		title.setColor(WYColor3B.make(255, 255, 255));
		title.autoRelease();
		title.setPosition(mCenterX, 152);				//Y坐标
		
		// Shrinks a nickname wider than the badge to fit, so a 108-wide label on a 54-wide badge
		// is scaled by 0.5.
		if (title.getWidth() > ss.getWidth()){
			title.setScale(ss.getWidth() * 1.0f / title.getWidth());
		}
		addChild(title);

	}	
	
	/**
	 * Performs one step at once, without the mMoveDelay check or the drop sound that update has.
	 */
	public void doUpdate(float delta) {
		if (!mGame.mIsPaused && mGame.mState == GameStateType.GST_PLAY) {
			if (mGame.mIsLanded) {
				mCourt.placeTile(mCurrentTile);				
				if (mCourt.isGameOver()) {
					doGameOverSpecial();
					return;
				}				
				Court.RemoveLinesData rld = mCourt.removeLines();		
				// Only 1 to 4 removed rows extend the combo; any other count, including 0, resets
				// it.
				if (rld.lineCount > 0 && rld.lineCount <= 4) {	
					mGame.mComboNum += 1;
					mGame.mDeLine += rld.lineCount;
					reloadCourtTileMap();
					doDeleteSpecial(rld);
				} else {
					mGame.mComboNum = 0;
				}
				mCurrentTile = mNextTile;
				mNextTile = new TileView();
				mGame.mIsLanded = false;				
				updateCourt();
				
				doEvaluating(); 
			}
			
			moveDown();
			
			mGame.mLastMove = System.currentTimeMillis();
			updateCurrentTile();
		}
	}
	
	public void doGameWin()
	{
		// The state guard adds the result label only once and stops both scheduled callbacks.
		if (mGame.mState != GameStateType.GST_OVER) {
			mGame.mState = GameStateType.GST_OVER;		
			Label label = Label.make("Win", 24.0f, "dz_font.ttf", false, 1024.0F);
			label.setPosition(mCenterX, mCenterY);
			label.setColor(WYColor3B.make(255, 255, 255));
			addChild(label);
		}
	}
	
	public void doGameLose()
	{
		if (mGame.mState != GameStateType.GST_OVER) {
			mGame.mState = GameStateType.GST_OVER;		
			Label label = Label.make("Lose", 24.0f, "dz_font.ttf", false, 1024.0F);
			label.setPosition(mCenterX, mCenterY);
			label.setColor(WYColor3B.make(255, 255, 255));
			addChild(label);
		}
	}
	
	public void update(float delta) {
		if (!mGame.mIsPaused && mGame.mState == GameStateType.GST_PLAY) {
			long now = System.currentTimeMillis();
			// is it time to move?
			if (now - mGame.mLastMove > mGame.mMoveDelay || mGame.mIsLanded) {				
				if (mGame.mIsPaused || mGame.mState != GameStateType.GST_PLAY)	return;			
				if (mGame.mIsLanded) {
					mCourt.placeTile(mCurrentTile);
					doPlaceSpecial();
					
					if (mCourt.isGameOver()) {
						doGameOverSpecial();
						return;
					}
					
					// Game over is checked before line removal, so a piece reaching row 3 ends the
					// game even if its lines would clear.
					Court.RemoveLinesData rld = mCourt.removeLines();					
					if (rld.lineCount > 0 && rld.lineCount <= 4) {					
						mGame.mComboNum += 1;
						mGame.mDeLine += rld.lineCount;
						reloadCourtTileMap();
						doDeleteSpecial(rld);
						
					} else {
						mGame.mComboNum = 0;
					}
					// The preview piece becomes current and a fresh one is made before the search
					// restarts for the new pair.
					mCurrentTile = mNextTile;
					mNextTile = new TileView();
					mGame.mIsLanded = false;				
					updateCourt();
					
					doEvaluating(); 
				}
				
				moveDown();
				
				mGame.mLastMove = now;
			}
			updateCurrentTile();
		}
	}
	
	private void doEvaluating() {
		// The search runs off the frame thread; until it assigns mActions, the previous list stays
		// in use.
		Director.getInstance().runThread(new Runnable() {
			@Override
			public void run() {				
				mActions = CEvaluator.make().getBestActions(mCourt, mCurrentTile, mNextTile);
			}			
		});
	}
	
	public void doEvaluateActions(float delta)
	{
		if(mGame.mState == GameStateType.GST_PLAY) {
			if (mActions != null) {
				if(mActions.size() > 0) {
					long tick = System.currentTimeMillis();
					
					// Rate-limits the plan: with a speed of 0.13, an action runs at most every 130
					// ms.
					if((tick - mLastActionTick) < (mRobotParam.mRobotSpeed * 1000)) {
						return;
					}
					mLastActionTick = tick;
					
					CEvaluator.ITetrisAction action = mActions.get(0);
					// The action moves the live current piece against the live court, and then the
					// piece sprite is repositioned.
					action.doAction(mCurrentTile, mCourt);
					mActions.remove(0);
					updateCurrentTile();	
				}
			}
		}
	}
	
	private void updateCourt() {
		if (mCourtTileMap != null) {
			mCourtTileMap.setTiles(mCourt.getMatrix());
		}
	}

	/**
	 * Maps the piece offset to pixels, with columns counted from the right: with mMarginX 237 and
	 * mMarginY 154, offsets 3 and 0 give x = (10-3-2)*8+237 = 277 and y = 480-(154-16) = 342.
	 */
	private void updateCurrentTile() {
		if (mCurrentTileMap != null) {
			mCurrentTileMap.setTiles(mCurrentTile.getTile());
			//设置当前格子坐标
			int posx = (Court.COURT_WIDTH - mCurrentTile.mOffsetX - 2) * mItemLen + mMarginX;
			int posy = 480 - (mMarginY + (mCurrentTile.mOffsetY - 2) * mItemLen);
			mCurrentTileMap.setPosition(posx , posy);
		}
	}
	
	/**
	 * A piece that cannot fall is only flagged as landed; placement happens on the next tick.
	 */
	private void moveDown() {
		if (!mGame.mIsLanded && 
				!mCurrentTile.moveDownOnCourt(mCourt)) {
			mGame.mIsLanded = true;
		}
	}

	/**
	 * Replaces the court atlas with a new one built the same way as in loadContent, rather than
	 * only resetting its tiles.
	 */
	private void reloadCourtTileMap() {
		if (mCourtTileMap != null)
			removeChild(mCourtTileMap, true);
			
		Texture2D t2d = Texture2D.makePNG("textures/tiles.png");
		
		mCourtTileMap = ArrayTileMapAtlas.make(t2d, 18, 18, Court.COURT_WIDTH,	Court.COURT_HEIGHT);
	
		mCourtTileMap.getTexture().setAntiAlias(false);
		mCourtTileMap.setPosition(mCenterX, mCenterY + 32);
		mCourtTileMap.setContentSize(180, 360);
		mCourtTileMap.setScale(1.0f/2.25f);
		mCourtTileMap.setRotation(180);
		mCourtTileMap.setTiles(mCourt.getMatrix());
		
		mCourtTileMap.setTouchEnabled(false);
		addChild(mCourtTileMap);
	}
	
	private void doPlaceSpecial() {
		CSndManager.make().gotoPlaySound("sounds/snd_down.ogg");	
	}
	
	private void doDeleteSpecial(Court.RemoveLinesData rld) {
		if(mListener != null){
			mListener.onDeleteLines(rld.lineCount);
		}			
		// One cleared line plays entry 0 of the sound table; update only calls this for 1 to 4
		// lines.
		CSndManager.make().gotoPlaySound(CSndManager.V_SND_RUSSIA_DEL[rld.lineCount-1]);
	}
	
	private void doGameOverSpecial() {		
		doGameLose();		
		if(mListener != null)
			mListener.onGameOver(-1);
	}
	
	/**
	 * Shifts every column up by nRow, dropping the top nRow rows, then fills the bottom nRow rows
	 * from generated seeds in colour 8; with nRow 2, the first seed fills row 23 and the second
	 * fills row 22. The court map is redrawn only when the bounce animation ends.
	 */
	public void tryAutoGrow(int nRow)
	{
		if(nRow > 0)
		{
			int i,j;
			int[][] court = mCourt.getMatrix();
			
			for(i=0; i<Court.COURT_WIDTH; i++)
			{			
				for(j=0; j<Court.COURT_HEIGHT-nRow; j++)
				{
					court[i][j] = court[i][j+nRow];
				}
			}
			
			int[] seed = new int[nRow];
			for(i=0; i<nRow; i++)
			{
				seed[i] = CLevelManager.make().generateLevelMapSeed(mGame.mLevel);
				
				BitSet bs = CLevelManager.getValueBitSet(seed[i]);		
				for(int col=0; col<Court.COURT_WIDTH; col++)
				{
					if(bs.get(col))
					{
						court[col][Court.COURT_HEIGHT-1-i] = 8;
					}
					else
					{
						court[col][Court.COURT_HEIGHT-1-i] = 0;
					}
				}
			}
			
			doAutoGrowSpecial();
		}
	}
	
	private void doAutoGrowSpecial() {
		CSndManager.make().gotoPlaySound("sounds/snd_passed_star_1.ogg");
		
		// Bounces the layer 18 along y and back, 0.2 s each way; the callback then redraws the
		// court and checks for loss, since the grown rows can reach row 3.
		IntervalAction moveAction = (IntervalAction)MoveBy.make(0.2f, 0, 18).autoRelease();
		IntervalAction reverseAction = (IntervalAction)moveAction.reverse().autoRelease();
		IntervalAction sequence = (IntervalAction)Sequence.make(moveAction, reverseAction).autoRelease();
		runAction(sequence);
		sequence.setCallback(new CallbackEx() {
			@Override
			protected void onFinish(int result) {
				if (mCourtTileMap != null) {
					mCourtTileMap.setTiles(mCourt.getMatrix());
				}					
				//刷新后检查是否结束
				if(mCourt.isGameOver()){
					doGameOverSpecial();
				}	
			}});
	}
}
