/*
 * Runs one level of a falling-block game. The court starts with barrier rows taken from the level
 * map, and new barrier rows grow in from below every few placements. The outer scene builds a
 * GameState and a Court from stored progress before it creates the inner layer, because the layer
 * reads the tiles, the court and the level while it loads sprites. On each frame the layer moves
 * the current tile down on a timer; when the tile lands, it places it, clears lines, counts
 * combos, promotes the next tile and checks for win, auto-grow and game over. On-screen buttons,
 * swipes, taps and keys all feed the same onButton methods, and a win or loss writes progress to
 * stored stats and opens result dialogs through GameActivity.
 */
package com.soltarel.game;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.soltarel.demo.CSndManager;
import com.soltarel.demo.GameActivity;
import com.soltarel.social.CSocial;
import com.obmerel.core.common.MyLog;
import com.obmerel.facade.CMainApp;
import com.wiyun.engine.actions.Action;
import com.wiyun.engine.actions.Animate;
import com.wiyun.engine.actions.Blink;
import com.wiyun.engine.actions.FadeOut;
import com.wiyun.engine.actions.FadeTo;
import com.wiyun.engine.actions.IntervalAction;
import com.wiyun.engine.actions.MoveBy;
import com.wiyun.engine.actions.MoveTo;
import com.wiyun.engine.actions.RepeatForever;
import com.wiyun.engine.actions.ScaleTo;
import com.wiyun.engine.actions.Sequence;
import com.wiyun.engine.actions.Shake;
import com.wiyun.engine.actions.Spawn;
import com.wiyun.engine.nodes.Animation;
import com.wiyun.engine.nodes.ArrayTileMapAtlas;
import com.wiyun.engine.nodes.AtlasLabel;
import com.wiyun.engine.nodes.CharMap;
import com.wiyun.engine.nodes.ColorLayer;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.INodeVirtualMethods;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.NinePatchSprite;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.particle.ParticleSystem;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYColor4B;
import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.types.WYRect;
import com.wiyun.engine.utils.ResolutionIndependent;
import com.wiyun.engine.utils.TargetSelector;

import java.util.BitSet;
import java.util.Random;

public class SceneBarrierGame extends BaseGameScene
{
	private static final String TAG = "GameScene";

	/**
	 * Background image paths; LoadRandomBg picks one of them with equal chance each time the layer
	 * loads.
	 */
	private static final String[] BG_RES =
	{
	    "textures/game_bg1.jpg", "textures/game_bg2.jpg", "textures/game_bg3.jpg", "textures/game_bg4.jpg"
	};

	/**
	 * Mutable state of the running level: restoreGame fills it, and the layer's update, input and
	 * effect methods read and write it.
	 */
	GameState mGame = null;

	/**
	 * Tile under player control. It is replaced by mNextTile each time a landing is resolved, and
	 * the tile maps are rewritten from it every frame.
	 */
	TileView mCurrentTile = null;
	ArrayTileMapAtlas mCurrentTileMap = null;
	/**
	 * Ghost copy of the current tile, drawn at the row returned by getShadowOffsetY.
	 */
	ArrayTileMapAtlas mCurrentTileShadowMap = null;

	TileView mNextTile = null;
	ArrayTileMapAtlas mNextTileMap = null;

	/**
	 * Line-clear animations and their sprites, indexed by cleared line count minus one: index 0 is
	 * one line and index 3 is four lines.
	 */
	Animation mAnimDel[] = new Animation[4];
	Sprite mSpriteDel[] = new Sprite[4];
	Animation mAnimLight = null;

	Sprite mSpriteCombo = null;
	CharMap mCharMap = null;

	Sprite mSpriteLevelUp = null;
	Sprite mSpriteBg = null;
	Sprite mSpriteMain = null;

	/**
	 * Grid read and written as getMatrix()[x][y]. y grows towards the bottom row COURT_HEIGHT - 1,
	 * which is where barrier rows are placed.
	 */
	Court mCourt = null;
	ArrayTileMapAtlas mCourtTileMap = null;
	private MyLayer mLayer = null;

	/**
	 * Set from the stored virtual-pad flag. When it is true, swipe, tap and fling gestures are
	 * ignored and only buttons and keys drive play.
	 */
	boolean mEnableVPad = false;
	/**
	 * Colour index written into barrier cells loaded from the level map; restoreCourt replaces
	 * this default with the map's own value.
	 */
	private int mSeedColor = 9;

	// ///////////////////////////////////////////////////////////////////////////
	public SceneBarrierGame()
	{
		// Stops any game-over sound left over from the previous round before the music resumes.
		CSndManager.make().gotoStopSound("sounds/snd_game_over.ogg");
		CSndManager.make().gotoPlayMusic();

		// State must exist before the layer is built, because MyLayer's constructor reads
		// mCurrentTile, mNextTile, mCourt and mGame.mLevel while loading sprites.
		initGameState();

		mLayer = createLayer();
		addChild(mLayer);

		setKeyEnabled(true);

		GameActivity.gotoShowInterstitial();
	}

	
	/**
	 * Builds the layer and records it in mLayer. The constructor also stores the returned value,
	 * so both assignments hold the same object.
	 */
	protected MyLayer createLayer()
	{
		mLayer = new MyLayer();
		return mLayer;
	}
	
	/**
	 * Back opens the pause dialog instead of leaving the scene; returning true reports the key as
	 * handled.
	 */
	@Override
	protected boolean onBackButton(){
		GameActivity.gotoShowPauseDlg();
		return true;
	}

	public void initGameState()
	{
		restoreGame();
	}

	private void restoreGame()
	{
		if (mGame == null)
		{
			mGame = new GameState();
		}
		
		// Starts at the level after the highest one passed: a stored K_PASSED_LEVEL of 4 gives
		// level 5, and a missing or zero value gives level 1. The chosen level is then written to
		// settings as K_CUR_LEVEL.
		int nPassedLevel = CMainApp.mStats.getValueInt("K_PASSED_LEVEL", 0);
		if(nPassedLevel <= 0){    // not pass
			mGame.mLevel = 1;
		}
		else{
			mGame.mLevel = nPassedLevel + 1;
		}
		CMainApp.mSetting.setValueInt("K_CUR_LEVEL", mGame.mLevel);
		
		// The delay index is half the level, truncated by integer division: level 5 gives 250 /
		// 100 = 2, and level 1 gives 0.
		mGame.mMoveDelay = GameState.getLevelMoveDelay(mGame.mLevel * 50 / 100);
		
		mGame.mAutoGrowStep = CLevelManager.getAutoGrowStep(mGame.mLevel);
		
		
		mGame.mState = GameStateType.GST_PLAY;
		mGame.mHiscore = GameActivity.getBestScore();

		// Score, cleared-line and combo counters restart at zero on every entry; only the high
		// score carries over, read from GameActivity.
		mGame.mScore = 0;
		mGame.mDeLine = 0;
		mGame.mIsLanded = false;
		mGame.mComboNum = 0;
		
		restoreCourt();
		restoreTiles();
	}

	/**
	 * Copies the level's barrier map into the bottom rows of a new court. Each map entry is one
	 * row, and its set bits mark the filled columns. With a 3-row map, j runs from COURT_HEIGHT -
	 * 3 to COURT_HEIGHT - 1 and reads entries 0, 1 and 2, so the last entry becomes the bottom
	 * row. The map may hold at most COURT_HEIGHT rows, or j would start below zero.
	 */
	private void restoreCourt()
	{
		mCourt = new Court();
		int[][] court = mCourt.getMatrix();
		
		CLevelManager.CLevelMap levelMapObj = CLevelManager.make().getLevelMap(mGame.mLevel);
		
		int[] levelMap = levelMapObj.mLevelMap;
		int height = levelMap.length;
		int j = Court.COURT_HEIGHT - height;
		
		mSeedColor = levelMapObj.mSeedColor;
		while (j < Court.COURT_HEIGHT)
		{
			int seed = levelMap[j - Court.COURT_HEIGHT + height];
			BitSet bs = CLevelManager.getValueBitSet(seed);
			for (int i = 0; i < Court.COURT_WIDTH; i++)
			{
				// Only set bits write a cell; cleared bits leave the value the new Court started
				// with.
				if (bs.get(i))
				{
					court[i][j] =  mSeedColor;
				}
			}
			j++;
		}
	}

	/**
	 * Both tiles start fresh here; the landing logic later promotes mNextTile and creates a new
	 * one in its place.
	 */
	private void restoreTiles()
	{
		mCurrentTile = new TileView();
		mNextTile = new TileView();
	}
	
	/**
	 * Reset and retry both rebuild the scene from scratch, which reads the passed level from
	 * stored stats again.
	 */
	@Override
	protected void onClickReset(){
		GameActivity.gotoBarrierGameScene();
	}
	
	@Override
	protected void onClickRetry(){
		GameActivity.gotoBarrierGameScene();
	}
	
	/**
	 * Continue plays the stars-to-coins animation, which then restarts the scene; see
	 * doUpdateCoinsSpecial.
	 */
	@Override
	protected void onClickContinue(){
		mLayer.tryUpdateCoinsSpecial();
	}

	
	/**
	 * Game layer that owns the sprites, the per-frame loop, all input handling and every effect.
	 * It reads and writes the outer scene's fields directly.
	 */
	class MyLayer extends Box2DLayer implements Action.Callback, INodeVirtualMethods,
	ButtonEx.IOnClickTouchListener
	{
		private ButtonEx mBtnControlLeft = null;
		private ButtonEx mBtnControlRight = null;
		private ButtonEx mBtnControlRotate = null;
		private ButtonEx mBtnControlDown = null;
		private ButtonEx mBtnControlDrop = null;
		private Label mLabelLevel = null;
		private AtlasLabel mLabelComboSum = null;
		private Sprite mSpriteStars = null;

		private ButtonEx mBtnCoin = null;
		private Label mLabelCoins = null;
		private Node mLayerThumbnail = null;
		
		/**
		 * Seconds before a held control button starts repeating; the repeat intervals are
		 * fractions or multiples of this value.
		 */
		private float S_CONSTANT_CLICK = 0.2f;
		
		private Label comboLabel = null;
		/**
		 * Stars already shown this round, so doUpdateStarsSpecial animates only when the count
		 * rises.
		 */
		private int mCurStarsCnt = 0;
		private int mUpdateCourtIndex = 0; // placed tiles since the last auto grow
		/**
		 * Time of the last hard drop, used to ignore another drop requested within 100 ms.
		 */
		private long mFastMoveDownTick = 0;
		private long mTouchesTick = 0; // last update tick for touches
		/**
		 * Stays true until a swipe step is accepted, so only a gesture with no accepted steps can
		 * count as a tap.
		 */
		private boolean mNoMove = true;
		private long mGestureStartTick = 0; // start of the whole gesture, used for fling detection
		private float mPrevX, mGestureStartX;
		private float mPrevY, mGestureStartY;
		/**
		 * Gesture limits in ms: a fling must finish within MS_TOUCH_FLING, a tap within
		 * MS_TOUCH_CLICK, and swipe steps must be more than MS_TOUCH_MOVE apart.
		 * VY_TOUCH_FLING_DOWN is in points per second, and negative means downward.
		 */
		private long MS_TOUCH_FLING = 350;
		private float VY_TOUCH_FLING_DOWN = -100;
		private long MS_TOUCH_CLICK = 200;
		private long MS_TOUCH_MOVE = 20;
		
		
		public MyLayer()
		{
			setGestureEnabled(true);
			setNoDraw(false);
			// Routes the engine's draw and enter/exit callbacks to the j-methods of this class.
			setJavaVirtualMethods(this);
			
			mEnableVPad = CSndManager.getVpadFlag();
			LoadSprites();
			// Sprites load before layout, so the frame and tile maps exist before the star, coin
			// and level widgets are placed over them; the scheduled update then runs every frame.
			ResetLayout();
			
			schedule(new TargetSelector(this, "update(float)", new Object[]{new Float(
			0.0f)}));
		}

		private void ResetLayout(){
			
			resetLayoutCtrlButtons();
			
			mLabelLevel = Label.make("", 20, "dz_font.ttf", false,
					1024);
			mLabelLevel.setPosition(117.0f, 72.0f);
			mLabelLevel.setText("Level. "
					+ mGame.mLevel);
			addChild(mLabelLevel);

			// Green bar that fades from opaque to clear over 0.75 s and back again, repeating
			// forever, as a pulsing marker.
			ColorLayer cl = ColorLayer.make(WYColor4B.make(0, 200, 0, 200));
			cl.setContentSize(144f, 5f);
			cl.setPosition(45.0f, 205.0f);
			IntervalAction a = (IntervalAction) FadeTo.make(0.75f, 255, 0).autoRelease();
			IntervalAction b = (IntervalAction) a.reverse().autoRelease();
			IntervalAction c = (IntervalAction) Sequence.make(a, b).autoRelease();
			Action d = (Action) RepeatForever.make(c).autoRelease();
			cl.runAction(d);
			addChild(cl, 100);

			Texture2D t2dStars = Texture2D.makePNG("textures/dz_small_stars.png");
			// First frame of the small-stars strip, a square whose side is the texture height; it
			// shows zero stars until doUpdateStarsSpecial swaps it.
			mSpriteStars = Sprite.make(t2dStars,
						frameAt(0, 0, (int) t2dStars.getHeight(), (int) t2dStars.getHeight()));
			mSpriteStars.setContentSize(60f, 60f);
			mSpriteStars.setAutoFit(true);
			mSpriteStars.setPosition(277, 136);
			mSpriteStars.autoRelease();
			addChild(mSpriteStars);
			
			int wObj = 72;
			int hObj = 48;
			Sprite sn = Sprite.make(Texture2D.makePNG("textures/dz_title_btn2_n.png"));
			sn.setContentSize(wObj, hObj);
			sn.setAutoFit(true);
			
			Sprite ss = Sprite.make(Texture2D.makePNG("textures/dz_title_btn2_s.png"));
			ss.setContentSize(wObj, hObj);
			ss.setAutoFit(true);
			
			mBtnCoin = ButtonEx.make(sn, ss, null, null, this);
			mBtnCoin.setPosition(277.0f, 88.0f);
			mBtnCoin.setScale(0.8f);
			addChild(mBtnCoin, 150);
			
			Sprite s = Sprite.make(Texture2D.makePNG("textures/coins.png"));
			s.setContentSize(54f, 36f);
			s.setAutoFit(true);
			s.setPosition(mBtnCoin.getWidth() / 2.0f, mBtnCoin.getHeight() / 2.0f);
			mBtnCoin.addChild(s);
			
			mLabelCoins = Label.make("" + CMainApp.mOffer.queryPoints(), 16, "dz_font.ttf", false,
				1024);
			mLabelCoins.setColor(WYColor3B.make(0xFF, 0x73, 0x13));
			// Places the coin count right of the button, offset by 45% of the label's own width so
			// that wider counts shift further right.
			mLabelCoins.setPosition(mBtnCoin.getWidth() + 10.8f + mLabelCoins.getWidth() * 0.45f, mBtnCoin.getHeight() / 2.0f);
			mBtnCoin.addChild(mLabelCoins);
			
			Texture2D t2d = Texture2D.makePNG("textures/dz_btn_n.png");
			// Stretchable backing for the coin count, with a one-pixel centre patch. It is sized
			// to 36 plus one and a half label widths and drawn behind the button content at z -1.
			NinePatchSprite ns = NinePatchSprite.make(t2d,
				WYRect.make(t2d.getWidth() / 2.0f, t2d.getHeight() / 2.0f, 1, 1));
			ns.setContentSize(36f + mLabelCoins.getWidth() * 1.5f, 36f);
			ns.setPosition(mBtnCoin.getWidth() + ns.getWidth() * 0.2f, mBtnCoin.getHeight()/2.0f);
			mBtnCoin.addChild(ns, -1);
			ns.autoRelease();			
			
			// Slides the whole coin widget left once, by about a third of the backing's width,
			// after the backing has been sized to the label.
			IntervalAction a1 = (IntervalAction) MoveBy.make(0.2f, -0.32f * ns.getWidth(), 0).autoRelease();
			mBtnCoin.runAction(a1);
			
		}
		
		/**
		 * With the virtual pad on, the banner ad is cleared and five buttons sit in a row at y 38:
		 * left at 32, right at 96, down at 160, drop at 224 and rotate at 288. Otherwise the ad is
		 * shown, a title image fills the bottom strip, and all button fields stay null.
		 */
		private void resetLayoutCtrlButtons(){
			if(CSndManager.getVpadFlag()){
				GameActivity.gotoClearAdview();
				
				int posy = 38;
				Sprite sn = Sprite.make(Texture2D.makePNG("textures/control_left_n.png"));
				sn.setContentSize(48f, 48f);
				sn.setAutoFit(true);
				Sprite ss = Sprite.make(Texture2D.makePNG("textures/control_left_s.png"));
				ss.setContentSize(48f, 48f);
				ss.setAutoFit(true);
				mBtnControlLeft = ButtonEx.make(
						sn, ss, null, null, this);
				mBtnControlLeft.setPosition(32f, posy);
				addChild(mBtnControlLeft);
	
				sn = Sprite.make(Texture2D.makePNG("textures/control_right_n.png"));
				sn.setContentSize(48f, 48f);
				sn.setAutoFit(true);
				ss = Sprite.make(Texture2D.makePNG("textures/control_right_s.png"));
				ss.setContentSize(48f, 48f);
				ss.setAutoFit(true);
				mBtnControlRight = ButtonEx.make(
						sn, ss, null, null, this);
				mBtnControlRight.setPosition(96f, posy);
				addChild(mBtnControlRight);
	
				sn = Sprite.make(Texture2D.makePNG("textures/control_rotate_n.png"));
				sn.setContentSize(64f, 64f);
				sn.setAutoFit(true);
				ss = Sprite.make(Texture2D.makePNG("textures/control_rotate_s.png"));
				ss.setContentSize(64f, 64f);
				ss.setAutoFit(true);
				mBtnControlRotate = ButtonEx.make(
						sn, ss, null, null, this);
				mBtnControlRotate.setPosition(288f, posy);
				addChild(mBtnControlRotate);
				
				sn = Sprite.make(Texture2D.makePNG("textures/control_down_n.png"));
				sn.setContentSize(48f, 48f);
				sn.setAutoFit(true);
				ss = Sprite.make(Texture2D.makePNG("textures/control_down_s.png"));
				ss.setContentSize(48f, 48f);
				ss.setAutoFit(true);
				mBtnControlDown = ButtonEx.make(
						sn, ss, null, null, this);
				mBtnControlDown.setPosition(160f, posy);
				addChild(mBtnControlDown);
	
				sn = Sprite.make(Texture2D.makePNG("textures/control_drop_n.png"));
				sn.setContentSize(48f, 48f);
				sn.setAutoFit(true);
				ss = Sprite.make(Texture2D.makePNG("textures/control_drop_s.png"));
				ss.setContentSize(48f, 48f);
				ss.setAutoFit(true);
				mBtnControlDrop = ButtonEx.make(
						sn, ss, null, null, this);
				mBtnControlDrop.setPosition(224f, posy);
				addChild(mBtnControlDrop);
				
			}
			else{
				GameActivity.gotoShowAdview();
				
				Texture2D t2d = Texture2D.makePNG("textures/dz_title.png");
				Sprite dzBottom = Sprite.make(t2d);
				dzBottom.setPosition(160f, 31f);
				dzBottom.setScale(0.5f);
				addChild(dzBottom, 1);
				
			}
		}
		
		/**
		 * The screen-left control calls the court's move-right, as the swipe handler does too;
		 * screen x is (8 - mOffsetX) * 18 + 28, which falls as mOffsetX grows. One move happens at
		 * once, and repeating starts after S_CONSTANT_CLICK.
		 */
		public void onClickControlLeftDown(){
			onButtonMoveRight();
			scheduleOnce(new TargetSelector(this, "onClickControlLeft(float)", new Object[]{new Float(
			0.0f)}), S_CONSTANT_CLICK);
		}

		/**
		 * Repeats every S_CONSTANT_CLICK / 4 (0.05 s) while the button stays selected. A D-pad key
		 * also arrives through this path, and because the check reads the on-screen button, a key
		 * press moves only once.
		 */
		public void onClickControlLeft(float delta){
			if(mBtnControlLeft != null && mBtnControlLeft.isSelected()){
				onButtonMoveRight();
				scheduleOnce(new TargetSelector(this, "onClickControlLeft(float)", new Object[]{new Float(
				0.0f)}), S_CONSTANT_CLICK/4.f);
			}
		}
		
		/**
		 * Left empty on purpose: releasing the button ends the repeat, because the next scheduled
		 * check sees the button unselected.
		 */
		public void onClickControlLeftUp(){
			
		}
		
		public void onClickControlRightDown(){
			onButtonMoveLeft();
			scheduleOnce(new TargetSelector(this, "onClickControlRight(float)", new Object[]{new Float(
			0.0f)}), S_CONSTANT_CLICK);
		}
		
		public void onClickControlRight(float delta){
			if(mBtnControlRight != null && mBtnControlRight.isSelected()){
				onButtonMoveLeft();
				scheduleOnce(new TargetSelector(this, "onClickControlRight(float)", new Object[]{new Float(
				0.0f)}), S_CONSTANT_CLICK/4.f);
			}
		}
		
		public void onClickControlRightUp(){
			
		}
	
		/**
		 * Rotates once per press; no repeat is scheduled from here.
		 */
		public void onClickControlRotateDown(){
			onButtonRotate();
		}
		
		public void onClickControlRotate(float delta){
			if(mBtnControlRotate.isSelected()){ 
				onButtonRotate();
				scheduleOnce(new TargetSelector(this, "onClickControlRotate(float)", new Object[]{new Float(
				0.0f)}), S_CONSTANT_CLICK*4);
			}
		}

		public void onClickControlRotateUp(){
			
		}
		
		/**
		 * Soft drop repeats every S_CONSTANT_CLICK * 2 (0.4 s) while held, slower than the
		 * sideways repeats.
		 */
		public void onClickControlDownDown(){
			onButtonMoveDown();
			scheduleOnce(new TargetSelector(this, "onClickControlDown(float)", new Object[]{new Float(
			0.0f)}), S_CONSTANT_CLICK);
		}
		
		public void onClickControlDown(float delta){
			if(mBtnControlDown != null && mBtnControlDown.isSelected()){
				onButtonMoveDown();
				scheduleOnce(new TargetSelector(this, "onClickControlDown(float)", new Object[]{new Float(
				0.0f)}), S_CONSTANT_CLICK*2);
			}
		}
		
		public void onClickControlDownUp(){
			
		}
		
		/**
		 * Hard drop fires once per press, and onButtonFastMoveDown rate-limits it further.
		 */
		public void onClickControlDrop(){
			onButtonFastMoveDown();
		}
		
		/////////////////////////////////////////////////////////////////////////
		private void LoadSprites(){
			// Builds every sprite, tile map, animation and label the layer uses. The tile maps
			// read mCurrentTile and mNextTile, so restoreTiles must already have run.
			MyLog.i(TAG, "LoadSprites");
			
			
			Texture2D t2d = LoadRandomBg();
			mSpriteBg = Sprite.make(t2d);
			mSpriteBg.setPosition(160, 240);
			mSpriteBg.setContentSize(ResolutionIndependent.resolveDp(320), ResolutionIndependent.resolveDp(480));
			mSpriteBg.setAutoFit(true);
			addChild(mSpriteBg, -1);
			
			t2d = Texture2D.makePNG("textures/main.png");
			t2d.setAntiAlias(false);
			int wObj = 318;
			int hObj = 402;
			mSpriteMain = Sprite.make(t2d);
			mSpriteMain.setPosition(159, 279);
			mSpriteMain.setContentSize(wObj, hObj);
			mSpriteMain.setAutoFit(true);
			mSpriteMain.setTouchEnabled(false);
			addChild(mSpriteMain, 2);
			
			t2d = Texture2D.makePNG("textures/tiles.png");
			// Current tile as a 4 by 4 grid of 18-point cells, rotated 180 degrees like every tile
			// map here; updateCurrentTile moves it each frame.
			mCurrentTileMap = ArrayTileMapAtlas.make(t2d, DP(18), DP(18), 4, 4);
			mCurrentTileMap.setTiles(mCurrentTile.getTile());
			mCurrentTileMap.getTexture().setAntiAlias(false);
			mCurrentTileMap.setPosition(0, 0);
			mCurrentTileMap.setRotation(180);
			mCurrentTileMap.setTouchEnabled(false);
			addChild(mCurrentTileMap, 3);
			
			mCurrentTileShadowMap = ArrayTileMapAtlas.make(Texture2D
							.makePNG("textures/tiles.png"), DP(18), DP(18), 4, 4);
			mCurrentTileShadowMap.setTiles(mCurrentTile.getTileShadow());
			mCurrentTileShadowMap.getTexture().setAntiAlias(false);
			mCurrentTileShadowMap.setPosition(0, 0);
			mCurrentTileMap.setTouchEnabled(false);
			mCurrentTileShadowMap.setRotation(180);
			addChild(mCurrentTileShadowMap, 3);

			// Next-tile preview at a fixed spot near the top right, scaled to 70%.
			mNextTileMap = ArrayTileMapAtlas.make(Texture2D.makePNG("textures/tiles.png"),
							DP(18), DP(18), 4, 4);
			mNextTileMap.setTiles(mNextTile.getTile());
			mNextTileMap.getTexture().setAntiAlias(false);
			mNextTileMap.setPosition(260, 410);
			mNextTileMap.setScale(0.7f);
			mNextTileMap.setRotation(180);
			addChild(mNextTileMap, 3);

			reloadCourtTileMap();
			
			for (int i = 0; i < 4; i++)
			{
				mAnimDel[i] = new Animation(i);
			}
			
			// Every frame lasts 0.05 s. The one-line sheet has five 201 by 71 frames in a single
			// row; the other sheets have ten frames in two rows of five, at heights of 91, 117 and
			// 149.
			float animDelLast = 0.05f;
			t2d = Texture2D.makePNG("textures/delete1.png");
			mSpriteDel[0] = Sprite.make(t2d);
			mAnimDel[0].addFrame(animDelLast, frameAt(0, 0, 71), frameAt(1, 0, 71), 
							frameAt(2, 0, 71), frameAt(3, 0, 71), frameAt(4, 0, 71));		
			
			t2d = Texture2D.makePNG("textures/delete2.png");
			mSpriteDel[1] = Sprite.make(t2d);
			mAnimDel[1].addFrame(animDelLast, frameAt(0, 0, 91), frameAt(1, 0, 91), 
							frameAt(2, 0, 91), frameAt(3, 0, 91), frameAt(4, 0, 91), frameAt(0, 1, 91), frameAt(1, 1, 91), 
							frameAt(2, 1, 91), frameAt(3, 1, 91), frameAt(4, 1, 91));
			
			t2d = Texture2D.makePNG("textures/delete3.png");
			mSpriteDel[2] = Sprite.make(t2d);
			mAnimDel[2].addFrame(animDelLast, frameAt(0, 0, 117), frameAt(1, 0, 117), 
							frameAt(2, 0, 117), frameAt(3, 0, 117), frameAt(4, 0, 117), frameAt(0, 1, 117), frameAt(1, 1, 117), 
							frameAt(2, 1, 117), frameAt(3, 1, 117), frameAt(4, 1, 117));
			
			t2d =Texture2D.makePNG("textures/delete4.png");
			mSpriteDel[3] = Sprite.make(t2d);
			mAnimDel[3].addFrame(animDelLast, frameAt(0, 0, 149), frameAt(1, 0, 149), 
							frameAt(2, 0, 149), frameAt(3, 0, 149), frameAt(4, 0, 149), frameAt(0, 1, 149), frameAt(1, 1, 149), 
							frameAt(2, 1, 149), frameAt(3, 1, 149), frameAt(4, 1, 149));

			mAnimLight = new Animation(5);
			// Thirteen 18 by 18 frames in a single row.
			mAnimLight.addFrame(animDelLast, frameAt(0, 0, 18, 18), frameAt(1, 0, 18, 18), 
							frameAt(2, 0, 18, 18), frameAt(3, 0, 18, 18), frameAt(4, 0, 18, 18), frameAt(5, 0, 18, 18),
							frameAt(6, 0, 18, 18), 
							frameAt(7, 0, 18, 18), frameAt(8, 0, 18, 18), frameAt(9, 0, 18, 18), frameAt(10, 0, 18, 18),
							frameAt(11, 0, 18, 18), frameAt(12, 0, 18, 18));

			// Maps glyph rectangles in the number sheet to the digits and '+', each with its own
			// width, for the combo count label.
			CharMap map = CharMap.make();
			mCharMap = map;
			mCharMap.autoRelease();
			
			map.mapChar(WYRect.make(0,					0,	ResolutionIndependent.resolveDp(20), ResolutionIndependent.resolveDp(25)), '0');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(20),	0,	ResolutionIndependent.resolveDp(10), ResolutionIndependent.resolveDp(25)), '1');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(30),	0,	ResolutionIndependent.resolveDp(22), ResolutionIndependent.resolveDp(25)), '2');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(52),	0,	ResolutionIndependent.resolveDp(20), ResolutionIndependent.resolveDp(25)), '3');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(72),	0,	ResolutionIndependent.resolveDp(21), ResolutionIndependent.resolveDp(25)), '4');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(93),	0,	ResolutionIndependent.resolveDp(22), ResolutionIndependent.resolveDp(25)), '5');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(115),	0,	ResolutionIndependent.resolveDp(21), ResolutionIndependent.resolveDp(25)), '6');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(136),	0,	ResolutionIndependent.resolveDp(21), ResolutionIndependent.resolveDp(25)), '7');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(157),	0,	ResolutionIndependent.resolveDp(22), ResolutionIndependent.resolveDp(25)), '8');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(179),	0,	ResolutionIndependent.resolveDp(21), ResolutionIndependent.resolveDp(25)), '9');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(200),	0,	ResolutionIndependent.resolveDp(20), ResolutionIndependent.resolveDp(25)), '+');

			Texture2D texture = Texture2D.makePNG("textures/number.png");
			mLabelComboSum = AtlasLabel.make("", texture, mCharMap);
			mLabelComboSum.setPosition(DP(80), DP(15));
			
			// Thumbnail is built for the level after the current one.
			mLayerThumbnail = LayerThumbnail.make(mGame.mLevel + 1);
			addChild(mLayerThumbnail);
		}
		
		/**
		 * Picks one BG_RES image with equal chance; a new Random is created on each call.
		 */
		private Texture2D LoadRandomBg(){
			Random r = new Random();
			
			Texture2D t2d = Texture2D
					.makeJPG(BG_RES[r.nextInt(BG_RES.length)]);
			t2d.setAntiAlias(false);
			return t2d;
		}

		private WYRect frameAt(int x, int y, int itemHeight)
		{
			// Frames on the delete sheets are all 201 points wide, so only the height varies.
			return frameAt(x, y, 201, itemHeight);
		}

		private WYRect frameAt(int x, int y, int itemWidth, int itemHeight)
		{
			// Sizes are converted to pixels and truncated before they are multiplied; for example,
			// frame (2, 1) of a 201 by 91 sheet at scale 1 starts at (402, 91).
			final int ITEM_WIDTH = DP(itemWidth);
			final int ITEM_HEIGHT = DP(itemHeight);

			return WYRect.make(x * ITEM_WIDTH, y * ITEM_HEIGHT, ITEM_WIDTH, ITEM_HEIGHT);
		}

		
		/**
		 * Replaces the court map with one built from the current matrix, removing the old child
		 * first so that two maps never stack. Called after lines are removed.
		 */
		private void reloadCourtTileMap(){
			if (mCourtTileMap != null)
			{
				removeChild(mCourtTileMap, true);
			}
			
			mCourtTileMap = ArrayTileMapAtlas.make(Texture2D
					.makePNG("textures/tiles.png"), DP(18), DP(18), Court.COURT_WIDTH,
							Court.COURT_HEIGHT);
			mCourtTileMap.setTiles(mCourt.getMatrix());
			mCourtTileMap.getTexture().setAntiAlias(false);
			mCourtTileMap.setPosition(118, 351);
			mCourtTileMap.setContentSize(180f, 360f);
			mCourtTileMap.setRotation(180);
			addChild(mCourtTileMap, 3);
		}
		
		@Override
		public void jDraw()
		{
		}

		@Override
		public void jOnEnter()
		{
		}

		@Override
		public void jOnEnterTransitionDidFinish()
		{
		}

		@Override
		public void jOnExit()
		{
			// Releases the four delete animations when the layer leaves the stage.
			for (int i = 0; i < 4; i++)
			{
				mAnimDel[i].autoRelease();
			}
		}

		private int DP(float v)
		{
			// Converts design points to pixels for the current screen and truncates the result to
			// an int.
			return (int)ResolutionIndependent.resolveDp(v);
		}
		
		@Override
		public void onStart(int type)
		{
		}

		@Override
		public void onStop(int type)
		{
		}

		@Override
		public void onUpdate(int type, float time)
		{
		}

		/**
		 * Same landing and step logic as update, run once on the frame after a hard drop via
		 * doFastPlaceSpecial, but with no move-delay wait and no place effect. If the drop left
		 * mIsLanded false, the moveDown here sets it, and the next update resolves the landing at
		 * once.
		 */
		public void doUpdate(float delta){
			if (!mGame.mIsPaused
							&& mGame.mState == GameStateType.GST_PLAY)
			{
				if (mGame.mIsLanded)
				{
					mCourt.placeTile(mCurrentTile);
					if (mCourt.isGameOver())
					{
						doGameOverSpecial();
						return;
					}
					else
					{
						Court.RemoveLinesData rld = mCourt.removeLines();
						if (rld.lineCount > 0 && rld.lineCount <= 4){
							mGame.mComboNum++;
							mGame.mDeLine += rld.lineCount;
							countScore(rld.lineCount);
							
							reloadCourtTileMap();
							doDeleteSpecial(rld);
							
							CSndManager.make().gotoPlaySound(CSndManager.V_SND_RUSSIA_DEL[rld.lineCount-1]);
						}
						else{
							mGame.mComboNum = 0;
						}

						mCurrentTile = mNextTile;
						mNextTile = new TileView();
						mGame.mIsLanded = false;

						updateCourt();
					}
				}

				moveDown();
				mGame.mLastMove = System.currentTimeMillis();

				updateCurrentTile();
				updateNextTile();
			}
		}
		
		@Override
		public void update(float delta)
		{
			// A paused layer skips both the game logic and the physics step of the base layer.
			if(isPausing()){
				return;
			}
			
			super.update(delta);

			long now = System.currentTimeMillis();

			// mIsLanded means the current tile could not move down any further. It bypasses
			// mMoveDelay so the landing is resolved on the very next frame.
			if ((now - mGame.mLastMove > mGame.mMoveDelay)
							|| mGame.mIsLanded)
			{
				if (mGame.mIsPaused || mGame.mState != GameStateType.GST_PLAY)
				{
					return;
				}
				else
				{
					// The tile is written into the court before isGameOver is asked, so that check
					// sees the placed tile and no cleared lines yet.
					if (mGame.mIsLanded)
					{
						mCourt.placeTile(mCurrentTile);
						doPlaceSpecial();
						if (mCourt.isGameOver())
						{
							doGameOverSpecial();
							return;
						}
						else
						{
							Court.RemoveLinesData rld = mCourt.removeLines();
							// Only one to four lines count, because lineCount - 1 also indexes the
							// sound table and the delete sprites; zero lines resets the combo.
							// Three placements in a row that each clear lines give mComboNum 1, 2
							// and 3, and the next one that clears nothing resets it to 0.
							if (rld.lineCount > 0 && rld.lineCount <= 4){
								mGame.mComboNum++;
								mGame.mDeLine += rld.lineCount;
								countScore(rld.lineCount);
								
								// The court map is rebuilt before the delete effect, so the
								// cleared rows are already gone under the animation.
								reloadCourtTileMap();
								doDeleteSpecial(rld);
								
								CSndManager.make().gotoPlaySound(CSndManager.V_SND_RUSSIA_DEL[rld.lineCount-1]);
							}
							else{
								mGame.mComboNum = 0;
							}

							mCurrentTile = mNextTile;
							mNextTile = new TileView();
							mGame.mIsLanded = false;

							// updateCourt runs after promotion, so the win check and the auto-grow
							// counter act on the court as it stands after clearing.
							updateCourt();
						}
					}

					// This still runs right after a new tile was promoted, so the new tile drops
					// one row on the tick it appears. If it cannot, mIsLanded is set again.
					moveDown();
					mGame.mLastMove = now;
				}
			}

			// Redrawn on frames that do not step too, so moves made by input appear immediately.
			updateCurrentTile();
			updateNextTile();
		}

		/**
		 * Runs at most once per round, guarded by GST_OVER. It saves the level as passed with a
		 * star count based on the best combo, hides the current tile and its shadow, sweeps a
		 * particle effect across the screen and opens the win, rate and ad views.
		 */
		private void doGameWinSpecial(){
			if (mGame.mState != GameStateType.GST_OVER)
			{
				mGame.mState = GameStateType.GST_OVER;

				mCurrentTileMap.setAlpha(0);
				mCurrentTileShadowMap.setAlpha(0);

				int nStar = GameActivity.getStarCnt(mGame.mMaxComboNum);
				CMainApp.mStats.setValueInt("K_PASSED_LEVEL", mGame.mLevel);
				CMainApp.mStats.setValueInt("K_PASSED_LEVEL_STAR_BASE_" + mGame.mLevel, nStar);
				
				ParticleSystem over = ParticleOver.make(1.5f);
				over.setTouchEnabled(false);
				over.autoRelease();
				over.setPosition(0, 205);
				IntervalAction a = (IntervalAction) MoveBy.make(
						3.0f, 320, 0).autoRelease();
				over.runAction(a);
				addChild(over, 100);
				
				CSndManager.make().gotoPlaySound("sounds/snd_passed_star_3.ogg");

				GameActivity.gotoShowResultWinDialog();
				GameActivity.gotoShowRateDialog();
				GameActivity.gotoShowAdview();
			}
		}
		
		/**
		 * Runs at most once per round: it blinks the court, sends a particle effect up the court
		 * for 3 s and opens the lose, rate and ad views.
		 */
		private void doGameOverSpecial()
		{
			if (mGame.mState != GameStateType.GST_OVER)
			{
				mGame.mState = GameStateType.GST_OVER;

				mCourtTileMap.runAction(Blink.make(0.2f, 1));
				
				ParticleSystem over = ParticleOver.make(3.0f);
				over.setTouchEnabled(false);
				over.autoRelease();
				over.setPosition(118, 99);
				IntervalAction a = (IntervalAction) MoveBy.make(
						3.0f, 0, DP(360)).autoRelease();
				over.runAction(a);
				addChild(over, 100);
				
				GameActivity.gotoShowResultLoseDialog();
				GameActivity.gotoShowRateDialog();
				GameActivity.gotoShowAdview();
			}
		}
		
		/**
		 * Shows the combo banner from the second clearing placement in a row onward. A new best
		 * combo updates mMaxComboNum and may award a star. The label is created once and reused:
		 * its old actions stop and the count label is detached before it is added back with the
		 * new number.
		 */
		private void doComboSpecial(){
			MyLog.i(TAG, "doComboSpecial" + mGame.mComboNum);
			if(mGame.mComboNum > 1){
				
				if(mGame.mComboNum > mGame.mMaxComboNum){
					mGame.mMaxComboNum = mGame.mComboNum;
					doUpdateStarsSpecial();
				}
				
				if(comboLabel == null){
					comboLabel = Label.make("COMBO\n  x", 24, "dz_font.ttf", false,
						1024);
					comboLabel.setColor(WYColor3B.make(0, 255, 0));
					addChild(comboLabel, 100);
				}
				
				comboLabel.stopAllActions();
				comboLabel.removeAllChildren(true);
				comboLabel.setTouchEnabled(false);
				
				int posx = 118;
				// Placed just above where the tile landed; mCurrentTile is still the placed tile,
				// because countScore runs before promotion. With a shadow row of 16, posy is 480 -
				// (10 * 18 + 21) = 279.
				int posy = 480- ((mCurrentTile.getShadowOffsetY(mCourt) - 6) * 18 + 21 );
				comboLabel.setPosition(posx, posy);

				
				mLabelComboSum.setText(String.valueOf(mGame.mComboNum));
				mLabelComboSum.setPosition(comboLabel.getWidth()/2.0f, DP(15));
				comboLabel.addChild(mLabelComboSum);
				
				// Pops in from half width to full size in 0.1 s, then fades out over 3 s.
				IntervalAction a1 =	(IntervalAction) ScaleTo.make(0.1f, 0.5f, 1.f).autoRelease();
				IntervalAction a2 = (IntervalAction) FadeOut.make(3.0f, true).autoRelease();
				IntervalAction seq = (IntervalAction) Sequence.make(a1, a2).autoRelease();
				comboLabel.runAction(seq);

				ParticleSystem flower = ParticleFlower.make(0.3f);
				flower.autoRelease();
				flower.setTouchEnabled(false);
				flower.setPosition(posx, posy);
				IntervalAction a = (IntervalAction) MoveBy.make(
						0.3f, 0, DP(36)).autoRelease();
				flower.runAction(a);
				
				addChild(flower, 100);
			}
		}
		
		/**
		 * Animates only when the best combo raises the star count above what is already shown.
		 */
		private void doUpdateStarsSpecial(){
			int starCnt = GameActivity.getStarCnt(mGame.mMaxComboNum);
			if(starCnt > mCurStarsCnt){
			
				mCurStarsCnt = starCnt;
				CSndManager.make().gotoPlaySound("sounds/snd_levelchange.ogg");

				Sprite s =	Sprite.make(Texture2D.makePNG("textures/dz_star.png"));
				s.setContentSize(48f, 48f);
				s.setAutoFit(true);
				s.setPosition(160, 240);
				
				// A large star grows for 0.2 s, then flies to the small-stars sprite over 1 s
				// while its height shrinks to zero over 1.5 s.
				IntervalAction a1 =	(IntervalAction) ScaleTo.make(0.2f, 1.0f, 1.0f).autoRelease();
				IntervalAction a2 = (IntervalAction) ScaleTo.make(1.5f, 1.0f, 0.0f).autoRelease();
				IntervalAction a3 = (IntervalAction) MoveTo.make(1, s.getPositionX(), s.getPositionY(), mSpriteStars.getPositionX(),mSpriteStars.getPositionY()).autoRelease();
				IntervalAction spawn = (IntervalAction) Spawn.make(a2, a3).autoRelease();

				IntervalAction seq = (IntervalAction) Sequence.make(a1, spawn).autoRelease();
				s.runAction(seq);
				s.autoRelease();
				
				addChild(s, 100);
				
				seq.setCallback(new CallbackEx(){
					@Override
					protected void onFinish(int actionId)
					{
						// Reads the star count again when the flight ends, so a rise that happened
						// during the flight is shown as well.
						int nStar = GameActivity.getStarCnt(mGame.mMaxComboNum);
						
						Texture2D t2dStars = Texture2D.makePNG("textures/dz_small_stars.png");
						Sprite s = Sprite.make(t2dStars,
									frameAt(nStar, 0, (int) t2dStars.getHeight(), (int) t2dStars.getHeight()));
						s.setContentSize(60f, 60f);
						s.setAutoFit(true);
						s.autoRelease();
						s.setPosition(mSpriteStars.getPositionX(),
								mSpriteStars.getPositionY());
						
						// The old sprite is swapped for the new frame at the same spot, and the
						// field now points at it so later flights aim there.
						removeChild(mSpriteStars, true);
						mSpriteStars = s;
						addChild(mSpriteStars);
						
						CSndManager.make().gotoPlaySound("sounds/snd_passed_star_1.ogg");
					}
				});
			}
		}
		
		/**
		 * Landing effect: a sound and a short particle burst at the tile's column and landed row,
		 * drifting right by 36 points.
		 */
		private void doPlaceSpecial(){
			CSndManager.make().gotoPlaySound("sounds/snd_down.ogg");
			ParticleSystem flower = ParticleFlower.make(0.3f);
			flower.autoRelease();
			flower.setTouchEnabled(false);
			// x uses the same mirrored column formula as updateCurrentTile; y uses the shadow row
			// minus one.
			flower.setPosition((10 - mCurrentTile.mOffsetX -2) * 18 + 28, 480 - ( (mCurrentTile.getShadowOffsetY(mCourt) - 1) * 18 + 21));
			IntervalAction a = (IntervalAction) MoveBy.make(
					0.3f, DP(36), 0).autoRelease();
			flower.runAction(a);
			
			addChild(flower, 100);
		}
		
		/**
		 * Hard-drop effect: shakes the frame and schedules doUpdate for the next frame, so the
		 * landing is handled without waiting for the move delay.
		 */
		private void doFastPlaceSpecial(){
			CSndManager.make().gotoPlaySound("sounds/snd_fast_down.ogg");
			IntervalAction a = (IntervalAction) Shake.make(0.1f, 3f).autoRelease();
			mSpriteMain.runAction(a);
			
			scheduleOnce(new TargetSelector(this, "doUpdate(float)", new Object[]{new Float(
			0.0f)}));
		}
		
		/**
		 * Plays the clear animation for the number of removed lines, falling back to the one-line
		 * version outside 1 to 4. The sprite is centred on the court with y taken from lowestLine:
		 * with lowestLine 10, y is 480 - (6 * 18 + 21) = 351.
		 */
		private void doDeleteSpecial(Court.RemoveLinesData rld){
			Sprite delSprite;
			Animation animDel;
			if(rld.lineCount > 0 && rld.lineCount <= 4){
				delSprite = mSpriteDel[rld.lineCount-1];
				animDel = mAnimDel[rld.lineCount-1];
			}
			else{
				delSprite = mSpriteDel[0];
				animDel = mAnimDel[0];
			}
			
			if(delSprite != null){
				delSprite.setPosition(118, 480 - ((rld.lowestLine - 4) * 18 + 21));
				delSprite.setTouchEnabled(false);
				final Sprite s = delSprite;
				IntervalAction anim = (IntervalAction) Animate.make(animDel, false).autoRelease();
				anim.setCallback(new Action.Callback(){
					public void onStart(int type){
						
					}
					public void onStop(int type){
						// Removed without cleanup so the same sprite can be added and animated
						// again on a later clear.
						removeChild(s, false);
					}
					public void onUpdate(int type, float time){
					}
				});
				addChild(delSprite, 4);
				delSprite.runAction(anim);
			}
		}
		
		/**
		 * Sets mIsLanded when the tile cannot drop another row; update resolves the landing on its
		 * next pass.
		 */
		private void moveDown() {
			if (!mGame.mIsLanded)
			{
				if (!mCurrentTile.moveDownOnCourt(mCourt))
				{
					mGame.mIsLanded = true;
				}
			}
		}
		
		/**
		 * Runs doComboSpecial whenever the combo count is positive, which after the increment in
		 * update means every clearing placement; doComboSpecial shows nothing below 2.
		 */
		private void countScore(int line) {
			if(mGame.mComboNum > 0){
				doComboSpecial();
			}
		}
		
		// ///////////////////////////////////////////////////////////////////////////
		private void updateCurrentTile()
		{
			// Copies the tile cells into both maps and converts tile offsets to screen points at
			// 18 per cell, with x mirrored. With mOffsetX 3 and mOffsetY 5, the tile sits at ((10
			// - 3 - 2) * 18 + 28, 480 - (3 * 18 + 21)) = (118, 405).
			if (mCurrentTileMap != null)
			{
				mCurrentTileMap.setTiles(mCurrentTile.getTile());
				int posx = (10 - mCurrentTile.mOffsetX -2) * 18 + 28;
				int posy = 480 - ( (mCurrentTile.mOffsetY - 2) * 18 + 21);
				mCurrentTileMap.setPosition(posx,
						posy);
			}

			if (mCurrentTileShadowMap != null)
			{
				mCurrentTileShadowMap.setTiles(mCurrentTile.getTileShadow());
				// The shadow shares the tile's column but sits at the row returned by
				// getShadowOffsetY.
				mCurrentTileShadowMap.setPosition((10 - mCurrentTile.mOffsetX -2)* 18 + 28,
								480- ( (mCurrentTile.getShadowOffsetY(mCourt) -2) * 18 + 21));
			}
		}

		private void updateNextTile()
		{
			if (mNextTileMap != null)
			{
				mNextTileMap.setTiles(mNextTile.getTile());
			}
		}

		/**
		 * Refreshes the court map. A win ends the round; otherwise the placement counts towards
		 * the next auto grow.
		 */
		private void updateCourt()
		{
			if (mCourtTileMap != null)
			{
				mCourtTileMap.setTiles(mCourt.getMatrix());
			}
			
			if(mCourt.isGameWin()){
				doGameWinSpecial();
			}else{
				tryAutoGrow(1);
			}
		}
		
		/**
		 * Counts placements and, every mAutoGrowStep of them, pushes the court up by nRow rows and
		 * fills the bottom with new barrier rows. With a step of 3, the first two calls only count
		 * and the third resets the counter and grows; a step of 1 or less grows on every call.
		 */
		private void tryAutoGrow(int nRow)
		{
			mUpdateCourtIndex++;
			if(mUpdateCourtIndex < mGame.mAutoGrowStep){
				return;
			}
			
			mUpdateCourtIndex = 0;
			int[][] court = mCourt.getMatrix();
			
			// shift the court up by nRow rows
			for (int i = 0; i < Court.COURT_WIDTH; i++)
			{
				// Row j takes row j + nRow, so the top nRow rows are dropped and the bottom nRow
				// rows keep their old values until they are overwritten below.
				for(int j=0;j<Court.COURT_HEIGHT - nRow; j++){
					court[i][j] = court[i][j + nRow];
				}
			}
			
			// fill the bottom rows with generated barrier lines
			int seed[] = new int[nRow];
			for(int i=0;i<nRow;i++){
				// Each new row gets its own seed from the level manager. Set bits become cells of
				// colour 8 and cleared bits become empty cells, so the whole row is overwritten.
				seed[i] = CLevelManager.make().generateLevelMapSeed(mGame.mLevel);
				
				BitSet bs = CLevelManager.getValueBitSet(seed[i]);
				for (int j = 0; j < Court.COURT_WIDTH; j++)
				{
					if (bs.get(j))
					{
						court[j][Court.COURT_HEIGHT-1 - i] = 8;
					}
					else
					{
						court[j][Court.COURT_HEIGHT-1 - i] = 0;
					}
				}
			}
			
			doAutoGrowSpecial();
		}
		
		/**
		 * Bounces the whole layer up 18 points and back over 0.4 s. Only when the bounce ends is
		 * the court map refreshed and checked, game over first and then win, since the shift can
		 * change either result.
		 */
		private void doAutoGrowSpecial(){
			
			CSndManager.make().gotoPlaySound("sounds/snd_passed_star_1.ogg");

			IntervalAction a = (IntervalAction) MoveBy.make(0.2f, 0, 18).autoRelease();
			IntervalAction b = (IntervalAction) a.reverse().autoRelease();
			IntervalAction c = (IntervalAction) Sequence.make(a, b).autoRelease();
			runAction(c);
			
			c.setCallback(new CallbackEx(){
					@Override
					protected void onFinish(int actionId)
					{
						if (mCourtTileMap != null)
						{
							mCourtTileMap.setTiles(mCourt.getMatrix());
						}
						
						if(mCourt.isGameOver()){
							doGameOverSpecial();
						}
						else if(mCourt.isGameWin()){
							doGameWinSpecial();
						}
					}	
			});
			
		}
		

		private void onButtonRotate(){
			// Acts only while playing and not paused. The move sound plays even after landing,
			// when the tile itself stays where it is; the two sideways handlers below work the
			// same way.
			if (mGame.mState == GameStateType.GST_PLAY
					&& !mGame.mIsPaused)
			{
				if (!mGame.mIsLanded)
				{
					mCurrentTile.rotateOnCourt(mCourt);
				}
				
				CSndManager.make().gotoPlaySound("sounds/snd_move.ogg");
			}
		}
		
		private void onButtonMoveLeft(){
			if (mGame.mState == GameStateType.GST_PLAY
					&& !mGame.mIsPaused)
			{
				if (!mGame.mIsLanded)
				{
					mCurrentTile.moveLeftOnCourt(mCourt);
				}
				
				CSndManager.make().gotoPlaySound("sounds/snd_move.ogg");
			}
		}
		
		private void onButtonMoveRight(){
			if (mGame.mState == GameStateType.GST_PLAY
					&& !mGame.mIsPaused)
			{
				if (!mGame.mIsLanded)
				{
					mCurrentTile.moveRightOnCourt(mCourt);
				}
				
				CSndManager.make().gotoPlaySound("sounds/snd_move.ogg");
			}
		}
		
		private void onButtonMoveDown(){
			// Soft drop does not set mIsLanded when blocked; the next timed moveDown in update
			// does that.
			if (mGame.mState == GameStateType.GST_PLAY
					&& !mGame.mIsPaused && 
							!mGame.mIsLanded)
			{
				mCurrentTile.moveDownOnCourt(mCourt);
			}
			
		}
		
		private void onButtonFastMoveDown(){
			// Ignores a request within 100 ms of the last successful drop. The drop effects and
			// the scheduled doUpdate still run when the tile has already landed.
			if(System.currentTimeMillis() - mFastMoveDownTick < 100){
				return;
			}
			
			if (mGame.mState == GameStateType.GST_PLAY
					&& !mGame.mIsPaused)
			{
				if (!mGame.mIsLanded)
				{
					mCurrentTile.fastDropOnCourt(mCourt);
					mFastMoveDownTick = System.currentTimeMillis();
				}
				
				doFastPlaceSpecial();
			}
		}
		
		@Override
		public boolean wyTouchesBegan(MotionEvent event)
		{
			if(isPausing()){
				return true;
			}
			
			MyLog.i(TAG, "wyTouchesBegan");
			
			// Starts a gesture: the step anchor and the gesture start both take this point and
			// time.
			mTouchesTick = System.currentTimeMillis();
			mPrevX = event.getX();
			mPrevY = event.getY();
			
			mGestureStartTick = mTouchesTick;
			mGestureStartX = mPrevX;
			mGestureStartY = mPrevY;
			
			mNoMove = true;

			
			return super.wyTouchesBegan(event);
		}
		
		@Override
		public boolean wyTouchesMoved(MotionEvent event)
		{
			if(isPausing()){
				return true;
			}
			
			// The raw deltas keep their sign for direction; the converted magnitudes decide
			// whether the step is big enough.
			int moveDisX = (int)(event.getX() - mPrevX);
			int moveDisY = (int)(event.getY() - mPrevY);
			
			WYPoint moveDis = Director.getInstance().convertToGL(Math.abs(moveDisX), Math.abs(moveDisY));
			// convertToGL flips y, so subtracting from 480 turns the converted y back into a
			// distance.
			moveDis.y = 480.0f - moveDis.y;
			
			long touchesLast = System.currentTimeMillis() - mTouchesTick;
			MyLog.i(TAG, "touchesLast: " + touchesLast);
			
			// A step needs at least 18 points on one axis and more than MS_TOUCH_MOVE ms since the
			// last accepted step; otherwise the anchor stays put, so small moves add up.
			if(moveDis.x < 18 && moveDis.y < 18 || touchesLast <= MS_TOUCH_MOVE){
				// move little, ignore...
				return true;
			}
			
			// Each accepted step moves the anchor, so a long drag gives one move per 18 points
			// covered.
			mPrevX = event.getX();
			mPrevY = event.getY();
			mTouchesTick = System.currentTimeMillis();
			mNoMove = false;
			
			MyLog.i(TAG, "moveDis: " + moveDis.toString());
			
			// The dominant axis picks the action, and a rightward drag calls the court's move-left
			// to match the mirrored x. Only downward vertical drags act; upward drags do nothing.
			// All of this is ignored when the virtual pad is on.
			if(moveDis.x >= moveDis.y){
				if(moveDisX > 0){
					if(!mEnableVPad){
					// swipe right
						onButtonMoveLeft();
					}
				}
				else{
					if(!mEnableVPad){
					// swipe left
						onButtonMoveRight();
					}
				}
			}
			else{
				if(moveDisY > 0){
					if(!mEnableVPad){
					// swipe down
						onButtonMoveDown();
					}
				}
			}
			return super.wyTouchesMoved(event);
		}
		

		@Override
		public boolean wyTouchesEnded(MotionEvent event)
		{
			if(isPausing()){
				return true;
			}
			
			long touchesLast = System.currentTimeMillis() - mTouchesTick;
			MyLog.i(TAG, "touchesLast: " + touchesLast);
			
			// A tap is a release within MS_TOUCH_CLICK of the touch start, with no accepted steps
			// and less than 18 points of travel; it rotates the tile.
			if(touchesLast <= MS_TOUCH_CLICK && mNoMove){
				// click
				int moveDisX = (int)(event.getX() - mPrevX);
				int moveDisY = (int)(event.getY() - mPrevY);
				
				WYPoint moveDis = Director.getInstance().convertToGL(Math.abs(moveDisX), Math.abs(moveDisY));
				moveDis.y = 480.0f - moveDis.y;
				
				if(moveDis.x < 18 && moveDis.y < 18){
					if(!mEnableVPad){
					// rotate
						onButtonRotate();
					}
				}
			}
			else{
				// Otherwise, a gesture shorter than MS_TOUCH_FLING counts as a fling, with its
				// velocity measured from start to end in GL points per second. Ending 100 points
				// below the start after 250 ms gives vy = -100 * 1000 / 250 = -400.
				touchesLast = System.currentTimeMillis() - mGestureStartTick;
				if(touchesLast < MS_TOUCH_FLING){
					// fling
					WYPoint ptPrev = Director.getInstance().convertToGL(mGestureStartX, mGestureStartY);
					WYPoint ptEnd = Director.getInstance().convertToGL(event.getX(), event.getY());
					
					float vx = (ptEnd.x - ptPrev.x ) * 1000.0f / (float)touchesLast;
					float vy = (ptEnd.y - ptPrev.y ) * 1000.0f / (float)touchesLast;
					
					onFling(vx, vy);
				}
			}
			
			return super.wyTouchesEnded(event);
		}
		
		private void onFling(float velocityX, float velocityY){
			if(isPausing()){
				return;
			}
			
			// A hard drop needs a downward speed above 100 points per second, with the vertical
			// speed more than twice the horizontal one: vy = -400 passes only if |vx| < 200.
			if(velocityY < VY_TOUCH_FLING_DOWN && Math.abs(2*velocityX) < Math.abs(velocityY))
				if(!mEnableVPad){
				// fast move down!
				onButtonFastMoveDown();
			}
		}
		
		@Override
		public boolean wyKeyDown(KeyEvent event){
			if(isPausing()){
				return true;
			}
			
			// D-pad keys go through the same handlers as the on-screen buttons, so they keep the
			// same state checks and the same single step per press.
			switch(event.getKeyCode()){
				case KeyEvent.KEYCODE_DPAD_UP:
					// rotate
					onClickControlRotateDown();
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					// down
					onClickControlDownDown();
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					// left
					onClickControlLeftDown();
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					// right
					onClickControlRightDown();
					break;
				// Centre has no break and falls through to Enter, so both keys trigger a hard
				// drop.
				case KeyEvent.KEYCODE_DPAD_CENTER:
					// drop
				case KeyEvent.KEYCODE_ENTER:
					onClickControlDrop();
					break;
				// S pauses only while playing, and unpauses what it paused.
				case KeyEvent.KEYCODE_S:
					if (mGame.mState == GameStateType.GST_PLAY && !mGame.mIsPaused)
					{
						mGame.mIsPaused = true;
					}
					else if (mGame.mIsPaused)
					{
						mGame.mIsPaused = false;
					}
					break;
				case KeyEvent.KEYCODE_SPACE:
					// Space toggles the game flag and also pauses or resumes the engine director
					// to match.
					mGame.mIsPaused = !mGame.mIsPaused;

					if (mGame.mIsPaused)
					{
						Director.getInstance().pause();
					}
					else
					{
						Director.getInstance().resume();
					}
					break;
				default:
					break;
			}
			return super.wyKeyDown(event);
		}

		@Override
		public void onClickDown(long clickId)
		{
			if(isPausing()){
				return;
			}
			
			// Matches the click id against each button. Control buttons exist only with the
			// virtual pad, hence the null checks.
			if(mBtnControlLeft != null && clickId == mBtnControlLeft.getClickId()){
				onClickControlLeftDown();
			}
			else if(mBtnControlRight != null && clickId == mBtnControlRight.getClickId()){
				onClickControlRightDown();
			}
			else if(mBtnControlDown != null && clickId == mBtnControlDown.getClickId()){
				onClickControlDownDown();
			}
			else if(mBtnControlDrop != null && clickId == mBtnControlDrop.getClickId()){
				onClickControlDrop();
			}
			else if(mBtnControlRotate != null && clickId == mBtnControlRotate.getClickId()){
				onClickControlRotateDown();
			}
			else if(mBtnCoin != null && clickId == mBtnCoin.getClickId()){
				// The coin button pauses a running game before it opens the item box.
				if (mGame.mState == GameStateType.GST_PLAY)
				{
					GameActivity.gotoShowPauseDlg();
				}
				
				CSocial.getInstance().showItemBox("110105");
			}
		}
		
		@Override
		public void onClickUp(long clickId)
		{
		}
		
		public void tryUpdateCoinsSpecial(){
			// Defers doUpdateCoinsSpecial to the layer's next scheduler pass.
			scheduleOnce(new TargetSelector(this, "doUpdateCoinsSpecial(float)", new Object[]{new Float(
			0.0f)}));
		}
		
		public void doUpdateCoinsSpecial(float delta)
		{
			
			// With at least one star earned, a big star frame flies from the centre to the coin
			// button; then the coin label pulses, shows the new balance at full size and the scene
			// restarts. With no stars the scene restarts at once.
			if(mCurStarsCnt > 0){
				Texture2D t2dStars = Texture2D.makePNG("textures/dz_big_stars2.png");
				// The big-stars sheet holds four equal frames side by side, and mCurStarsCnt
				// selects one of them.
				Sprite s1 = Sprite.make(t2dStars, GameActivity.frameAt(mCurStarsCnt, 0, t2dStars.getWidth()/4.f, t2dStars.getHeight()));
				s1.setContentSize(142f, 42f);
				s1.setAutoFit(true);
				s1.setPosition(160, 240);
				addChild(s1, 100);
				
				IntervalAction a1 = (IntervalAction) ScaleTo.make(0.2f, 1.0f, 1.0f).autoRelease();
				IntervalAction a2 = (IntervalAction) ScaleTo.make(1.5f, 1.0f, 0.0f).autoRelease();
				IntervalAction a3 = (IntervalAction) MoveTo.make(1.0f, 160, 240, mBtnCoin.getPositionX(), mBtnCoin.getPositionY()).autoRelease();
				IntervalAction spawn = (IntervalAction) Spawn.make(a2, a3).autoRelease();
				IntervalAction seq = (IntervalAction) Sequence.make(a1, spawn).autoRelease();
				s1.runAction(seq);
				s1.autoRelease();
				
				seq.setCallback(new CallbackEx(){
					@Override
					protected void onFinish(int actionId)
					{
						CSndManager.make().gotoPlaySound("sounds/snd_add_coins.ogg");
						
						IntervalAction a1 = (IntervalAction) ScaleTo.make(0.5f, 1.0f, 1.5f).autoRelease();
						IntervalAction a2 = (IntervalAction) a1.reverse().autoRelease();
						IntervalAction a3 = (IntervalAction) Sequence.make(a1, a2).autoRelease();
						mLabelCoins.runAction(a3);
						
						// The callback sits on the growth half, so the label updates and the
						// restart begins at the peak of the pulse, not after it shrinks back.
						a1.setCallback(new CallbackEx(){
							@Override
							protected void onFinish(int actionId)
							{
								mLabelCoins.setText(String.valueOf(CMainApp.mOffer.queryPoints()));
								
								GameActivity.gotoBarrierGameScene();
							}	
					});
						
					}	
				});
				
			}
			else{
				GameActivity.gotoBarrierGameScene();
			}
			
			
			
		}
	}
}
