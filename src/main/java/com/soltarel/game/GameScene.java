/*
 * Runs one falling-block game session on an Android scene and saves and restores it through the
 * CMainApp.mStats key-value store. The outer GameScene builds the game state (GameState, Court,
 * current and next TileView) from saved keys or from scratch, and it must do this before the inner
 * MyLayer is built, because the layer reads those fields while it loads its sprites. MyLayer draws
 * the court and tiles as tile-map atlases rotated by 180 degrees. It runs gravity from its
 * scheduled update, turns buttons, keys and touch gestures into moves, and plays the effects for
 * landing, line clears, combos, level-ups and game over. Scoring is split in two: countScore
 * starts a floating label, and its callback adds the points once the label's animation stops.
 */
package com.soltarel.game;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.welviro.coolblock1.R;
import com.soltarel.demo.CSndManager;
import com.soltarel.demo.GameActivity;
import com.obmerel.core.common.MyLog;
import com.obmerel.facade.CMainApp;
import com.wiyun.engine.actions.Action;
import com.wiyun.engine.actions.Animate;
import com.wiyun.engine.actions.Blink;
import com.wiyun.engine.actions.DelayTime;
import com.wiyun.engine.actions.FadeOut;
import com.wiyun.engine.actions.IntervalAction;
import com.wiyun.engine.actions.MoveBy;
import com.wiyun.engine.actions.MoveTo;
import com.wiyun.engine.actions.ScaleTo;
import com.wiyun.engine.actions.Sequence;
import com.wiyun.engine.actions.Shake;
import com.wiyun.engine.actions.Spawn;
import com.wiyun.engine.nodes.Animation;
import com.wiyun.engine.nodes.ArrayTileMapAtlas;
import com.wiyun.engine.nodes.AtlasLabel;
import com.wiyun.engine.nodes.CharMap;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.INodeVirtualMethods;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.particle.ParticleSystem;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.types.WYRect;
import com.wiyun.engine.utils.ResolutionIndependent;
import com.wiyun.engine.utils.TargetSelector;

import java.util.Random;

public class GameScene extends BaseGameScene {
	private final static String TAG = "GameScene";
	
	/**
	 * Keys in the shared stats store. K_COURT_BASE holds the whole court as one string; the others
	 * hold single scalars.
	 */
	static final private String K_IS_GAME_OVER	= "K_IS_GAME_OVER";
	static final private String K_COURT_BASE = "K_COURT_BASE_";
	static final private String K_CUR_TILE_SHAPE = "K_CUR_TILE_SHAPE";
	static final private String K_NEXT_TILE_SHAPE = "K_NEXT_TILE_SHAPE";
	static final private String K_LEVEL = "K_LEVEL";
	static final private String K_SCORE	= "K_SCORE";
	static final private String K_LINES	= "K_LINES";
	static final private String K_IS_COMBO = "K_IS_COMBO";
	static final private String K_COMBO_NUM = "K_COMBO_NUM";
	
	/**
	 * One entry is picked at random on each load and on each level-up.
	 */
	static final private String BG_RES[] =
	{
		"textures/game_bg1.jpg",
		"textures/game_bg2.jpg",
		"textures/game_bg3.jpg",
		"textures/game_bg4.jpg",
	};
	
 	/**
 	 * Shared between the outer scene (save and restore) and MyLayer (game loop). Every MyLayer
 	 * method reads the current objects through these fields, so replacing one takes effect on the
 	 * next frame.
 	 */
 	GameState mGame = null;
	TileView mCurrentTile = null;
	ArrayTileMapAtlas mCurrentTileMap = null;
	/**
	 * Second copy of the current tile, placed at the row that TileView.getShadowOffsetY returns
	 * for the court.
	 */
	ArrayTileMapAtlas mCurrentTileShadowMap = null;
	TileView mNextTile = null;
	ArrayTileMapAtlas mNextTileMap = null;	
	
	/**
	 * One animation and sprite per number of removed lines at once, indexed lineCount - 1 (0 to
	 * 3).
	 */
	Animation mAnimDel[] = new Animation[4];
	Sprite mSpriteDel[] = new Sprite[4];
	Animation mAnimLight = null;
	Sprite mSpriteCombo = null;
	
	CharMap mCharMap = null;
	
	Sprite mSpriteLevelUp = null;
	
	Sprite mSpriteBg = null;
	Sprite mSpriteMain;
	Court mCourt = null;
	ArrayTileMapAtlas mCourtTileMap = null;
	private MyLayer mLayer = null;
	
	/**
	 * When true, the on-screen buttons drive the game and touch gestures are ignored. It is read
	 * from CSndManager when the layer is built.
	 */
	boolean mEnableVPad = false;
	
	/**
	 * Sound is set up first, then state, then the layer. initGameState must run before
	 * createLayer, because the MyLayer constructor reads mGame, mCourt, mCurrentTile and
	 * mNextTile.
	 */
	public GameScene() {
		super();
		
		CSndManager.make().gotoStopSound("sounds/snd_game_over.ogg");
		CSndManager.make().gotoPlayMusic();
		
		// 初始化游戏状态
		initGameState();
		
		mLayer = createLayer();
		addChild(mLayer);
		setKeyEnabled(true);
		
		GameActivity.gotoShowInterstitial();
	}
	
	/**
	 * Sets mLayer as well as returning it; the constructor assigns the returned value again, so
	 * both paths leave the same layer in mLayer.
	 */
	protected MyLayer createLayer() {
		mLayer = new MyLayer();
		return mLayer;
	}
	
	/**
	 * Shows the pause dialog at once and hands the save to the Director's runThread rather than
	 * running it inline. Returning true tells the caller the back press was handled.
	 */
	protected boolean onBackButton() {
		GameActivity.gotoShowPauseDlg();
		
		Director.getInstance().runThread(new Runnable() {
			public void run() {
				saveGame();
			}
		});
		return true;
	}
	
	public void initGameState() {
		restoreGame();
	}
	
	/**
	 * A pending K_RESET_FLAG always wins. It is cleared here, so it forces exactly one fresh game.
	 * Without it, K_IS_GAME_OVER decides, and its default of true means a first run with no saved
	 * data also starts fresh.
	 */
	private void restoreGame() {
		if (mGame == null)
			mGame = new GameState();
		
		boolean bGameOver = true;
		if (CMainApp.mStats.getValueBool("K_RESET_FLAG", false)) {
			CMainApp.mStats.setValueBool("K_RESET_FLAG", false);
			bGameOver = true;
		} else {
			bGameOver = CMainApp.mStats.getValueBool(K_IS_GAME_OVER, true);
		}
		
		// The state is set to playing and the best score is reloaded in both branches. Only level,
		// score, lines, combo and board depend on the saved flag.
		mGame.mState = GameStateType.GST_PLAY;
		mGame.mHiscore = GameActivity.getBestScore();
		// A fresh game creates new tiles and an empty court. The saved branch rebuilds them from
		// the keys that saveGame writes.
		if (bGameOver) {
			mGame.setLevel(1);
			mGame.mScore = 0;
			mGame.mDeLine = 0;
			mGame.mIsLanded = false;
			mGame.mComboNum = 0;

			mCurrentTile = new TileView();
			mNextTile = new TileView();
			mCourt = new Court();
		} else {
			int nLevel = CMainApp.mStats.getValueInt(K_LEVEL, 1);
			mGame.setLevel(nLevel);
			mGame.mScore = CMainApp.mStats.getValueInt(K_SCORE, 0);			
			mGame.mDeLine = CMainApp.mStats.getValueInt(K_LINES, 0);
			// K_IS_COMBO stores mIsLanded, not a combo flag. Restoring it true makes the first
			// update lock the current tile into the court at once.
			mGame.mIsLanded = CMainApp.mStats.getValueBool(K_IS_COMBO, false);
			mGame.mComboNum = CMainApp.mStats.getValueInt(K_COMBO_NUM, 0);
			
			restoreCourt();
			restoreTiles();
		}
	}
	
	/**
	 * Saves only the game-over flag when the court reports game over. The stale level, score and
	 * board keys stay in the store, but restoreGame ignores them because the flag is then true.
	 */
	public void saveGame() {
		boolean bGameOver = mCourt.isGameOver();
		
		// 如果已经GAME OVER就只保存GAME OVER状态
		// 否则连同游戏数据也保存
		CMainApp.mStats.setValueBool(K_IS_GAME_OVER, bGameOver);
		if (!bGameOver) {
			CMainApp.mStats.setValueInt(K_LEVEL, mGame.mLevel);
			CMainApp.mStats.setValueInt(K_SCORE, mGame.mScore);
			CMainApp.mStats.setValueInt(K_LINES, mGame.mDeLine);
			CMainApp.mStats.setValueBool(K_IS_COMBO, mGame.mIsLanded);
			CMainApp.mStats.setValueInt(K_COMBO_NUM, mGame.mComboNum);
			
			saveCourt();			
			saveTiles();
		}
	}

	/**
	 * Reads the format written by saveCourt: COURT_WIDTH groups of COURT_HEIGHT integers. On an
	 * empty or too-short string the court stays as the new Court built here. A column with fewer
	 * than 18 values is skipped and keeps its initial contents. Text that is not an integer makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	private void restoreCourt() {
		mCourt = new Court();
		int[][] court = mCourt.getMatrix();
		
		String courtStr = CMainApp.mStats.getValueStr(K_COURT_BASE, "");
		if (courtStr.length() > 0)
		{
			// Each column ends with "," and then ";", so ",;" separates columns and also drops the
			// last comma of each. For example "1,2,;3,4,;" splits into "1,2" and "3,4". The
			// trailing ";" becomes an empty last piece, which String.split removes.
			String[] lineStrs = courtStr.split(",;");
			if (lineStrs != null && lineStrs.length >= Court.COURT_WIDTH) {
				for(int i = 0; i < Court.COURT_WIDTH; i++)
				{
					String[] lineValues = lineStrs[i].split(",");
					if ( lineValues.length >= 18 ) {
						for(int j = 0; j < Court.COURT_HEIGHT; j++) {
							court[i][j] = Integer.valueOf(lineValues[j]);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes each court cell column by column (outer index i to COURT_WIDTH, inner j to
	 * COURT_HEIGHT). Every value is followed by "," and every column by ";". A 2x2 court
	 * [[1,2],[3,4]] becomes "1,2,;3,4,;".
	 */
	private void saveCourt() {
		int[][] court = mCourt.getMatrix();
		String courtStr = "";
		for (int i = 0; i < Court.COURT_WIDTH; i++)
		{
			for (int j = 0; j < Court.COURT_HEIGHT; j++)
			{
				int v = court[i][j];
				courtStr += v;
				courtStr += ",";
			}
			courtStr += ";";
		}
		CMainApp.mStats.setValueStr(K_COURT_BASE, courtStr);
		
		MyLog.i(TAG, courtStr);
	}
	
	/**
	 * Only the shape numbers are stored, so restored tiles are rebuilt from shape alone. A missing
	 * key gives shape 0.
	 */
	private void restoreTiles() {
		int curTileShape, nextTileShape;
		curTileShape = CMainApp.mStats.getValueInt(K_CUR_TILE_SHAPE, 0);
		nextTileShape = CMainApp.mStats.getValueInt(K_NEXT_TILE_SHAPE, 0);
		
		mCurrentTile = new TileView(curTileShape);
		mNextTile = new TileView(nextTileShape);
	}
	
	private void saveTiles() {
		CMainApp.mStats.setValueInt(K_CUR_TILE_SHAPE, mCurrentTile.mShape);
		CMainApp.mStats.setValueInt(K_NEXT_TILE_SHAPE, mNextTile.mShape);
	}
	
	/**
	 * Sets the flag that restoreGame reads, so the scene that gotoGamePageScene builds starts a
	 * fresh game.
	 */
	protected void onClickReset() {
		CMainApp.mStats.setValueBool("K_RESET_FLAG", true);
		GameActivity.gotoGamePageScene();
	}
	
	/**
	 * Reloads the page without the reset flag, so restoreGame resumes the saved game unless
	 * K_IS_GAME_OVER is stored as true.
	 */
	protected void onClickRetry() {
		GameActivity.gotoGamePageScene();
	}
	
////////////////////////////////////////////////////////////////////////////////////////	
	
	class MyLayer extends Box2DLayer
	implements Action.Callback, INodeVirtualMethods, ButtonEx.IOnClickTouchListener {
	/**
	 * Created only when the virtual pad is on. Otherwise these fields stay null, and the repeat
	 * callbacks check for null before they use them.
	 */
	private ButtonEx mBtnControlLeft = null,
		 mBtnControlRight = null,
		 mBtnControlRotate = null,
		 mBtnControlDown = null,
		 mBtnControlDrop = null;	
	
	private AtlasLabel mLabelLevel = null,
		mLabelScore = null,
		mLabelLines = null,
		mLabelComboSum = null;
	
	private Label mSpriteScore = null;
	private Sprite mSpriteWelviro = null;
	
	/**
	 * Delay in seconds before a held button starts repeating. The repeat periods are derived from
	 * it: /4 for sideways, *2 for down.
	 */
	private float 
		S_CONSTANT_CLICK = 0.2f
		;
	
	private Label comboLabel = null;
	
	/**
	 * Time of the last accepted hard drop. onButtonFastMoveDown uses it to ignore drops less than
	 * 100 ms apart.
	 */
	private long mFastMoveDownTick = 0;
	
	/**
	 * LoadSprites must run before ResetLayout, because ResetLayout positions and fills the
	 * AtlasLabels that LoadSprites creates. The update selector is scheduled last, so the game
	 * loop never sees a half-built layer.
	 */
	public MyLayer() {
		setGestureEnabled(true);
		setNoDraw(false);
		setJavaVirtualMethods(this);
		
		mEnableVPad = CSndManager.getVpadFlag();
		
		LoadSprites();
		
		ResetLayout();
		
		schedule(new TargetSelector(this, "update(float)",
				new Object[] { 0f }));
	}
	
	/**
	 * Builds three title-plus-box pairs stacked 50 dp apart (307/287, 257/237, 207/187), then
	 * fills the boxes from mGame. All three boxes share one texture t2d.
	 */
	private void ResetLayout() {
		resetLayoutCtrlButtons();
		
		Context context = Director.getInstance().getContext();
		
		Label labelLevelTitle = Label.make(context.getString(R.string.level_title));
		labelLevelTitle.setFontSize(14);
		labelLevelTitle.setPosition(DP(265), DP(307));
		labelLevelTitle.setFontStyle(1);
		labelLevelTitle.setColor(WYColor3B.make(255, 238, 86));					
		addChild(labelLevelTitle);
		
		Texture2D t2d = Texture2D.makePNG("textures/dz_num_bg.png");
		Sprite labelContainer = Sprite.make(t2d);
		labelContainer.setContentSize(80, 30);
		labelContainer.setAutoFit(true);
		labelContainer.setPosition(DP(265), DP(287));
		addChild(labelContainer);
		
		// The label becomes a child of its box, so its position is half the box size, relative to
		// the box.
		mLabelLevel.setScale(0.5f);
		mLabelLevel.setPosition(labelContainer.getWidth()/2, labelContainer.getHeight()/2);
		labelContainer.addChild(mLabelLevel);
		
		Label labelScoreTitle = Label.make(context.getString(R.string.score_title));
		labelScoreTitle.setFontSize(14);
		labelScoreTitle.setPosition(DP(265), DP(257));
		labelScoreTitle.setFontStyle(1);
		labelScoreTitle.setColor(WYColor3B.make(255, 238, 86));					
		addChild(labelScoreTitle);
		
		labelContainer = Sprite.make(t2d);
		labelContainer.setContentSize(80, 30);
		labelContainer.setAutoFit(true);
		labelContainer.setPosition(DP(265), DP(237));
		addChild(labelContainer);		
		
		mLabelScore.setScale(0.5f);
		mLabelScore.setPosition(labelContainer.getWidth()/2, labelContainer.getHeight()/2);
		labelContainer.addChild(mLabelScore);
		
		Label labelLinesTitle = Label.make(context.getString(R.string.lines_title));
		labelLinesTitle.setFontSize(14);
		labelLinesTitle.setPosition(DP(265), DP(207));
		labelLinesTitle.setFontStyle(1);
		labelLinesTitle.setColor(WYColor3B.make(255, 238, 86));					
		addChild(labelLinesTitle);
		
		labelContainer = Sprite.make(t2d);
		labelContainer.setContentSize(80, 30);
		labelContainer.setAutoFit(true);
		labelContainer.setPosition(DP(265), DP(187));
		addChild(labelContainer);		
				
		mLabelLines.setScale(0.5f);
		mLabelLines.setPosition(labelContainer.getWidth()/2, labelContainer.getHeight()/2);
		labelContainer.addChild(mLabelLines);
		
		mLabelLevel.setText(String.format("%d", mGame.mLevel));
		mLabelScore.setText(String.format("%d", mGame.mScore));
		// The third box is titled with the lines string but shows the best score. update later
		// shows the larger of the current score and the stored best score.
		mLabelLines.setText(String.format("%d", GameActivity.getBestScore()));
	}

	/**
	 * Lays out five buttons in a row at y = 38 when the virtual pad is on and clears the ad view.
	 * Otherwise it shows the ad view and puts a title image in the same strip.
	 */
	private void resetLayoutCtrlButtons() {
		if (CSndManager.getVpadFlag())
		{
			GameActivity.gotoClearAdview();
			
			final int posy = 38;
		
			Sprite sn = Sprite.make(Texture2D.makePNG("textures/control_left_n.png"));
			sn.setContentSize(48, 48);
			sn.setAutoFit(true);
			
			Sprite ss = Sprite.make(Texture2D.makePNG("textures/control_left_s.png"));
			ss.setContentSize(48, 48);
			ss.setAutoFit(true);
			
			mBtnControlLeft = ButtonEx.make(sn, ss, null, null, this);
			mBtnControlLeft.setPosition(32, posy);
			addChild(mBtnControlLeft);
			
			sn = Sprite.make(Texture2D.makePNG("textures/control_right_n.png"));
			sn.setContentSize(48, 48);
			sn.setAutoFit(true);
			
			ss = Sprite.make(Texture2D.makePNG("textures/control_right_s.png"));
			ss.setContentSize(48, 48);
			ss.setAutoFit(true);
			
			mBtnControlRight = ButtonEx.make(sn, ss, null, null, this);
			mBtnControlRight.setPosition(96, posy);
			addChild(mBtnControlRight);
			
			sn = Sprite.make(Texture2D.makePNG("textures/control_rotate_n.png"));
			sn.setContentSize(64, 64);
			sn.setAutoFit(true);
			
			ss = Sprite.make(Texture2D.makePNG("textures/control_rotate_s.png"));
			ss.setContentSize(64, 64);
			ss.setAutoFit(true);
			
			mBtnControlRotate = ButtonEx.make(sn, ss, null, null, this);
			mBtnControlRotate.setPosition(288, posy);
			addChild(mBtnControlRotate);
			
			sn = Sprite.make(Texture2D.makePNG("textures/control_down_n.png"));
			sn.setContentSize(48, 48);
			sn.setAutoFit(true);
			
			ss = Sprite.make(Texture2D.makePNG("textures/control_down_s.png"));
			ss.setContentSize(48, 48);
			ss.setAutoFit(true);
			
			mBtnControlDown = ButtonEx.make(sn, ss, null, null, this);
			mBtnControlDown.setPosition(160, posy);
			addChild(mBtnControlDown);
			
			sn = Sprite.make(Texture2D.makePNG("textures/control_drop_n.png"));
			sn.setContentSize(48, 48);
			sn.setAutoFit(true);
			
			ss = Sprite.make(Texture2D.makePNG("textures/control_drop_s.png"));
			ss.setContentSize(48, 48);
			ss.setAutoFit(true);
			
			mBtnControlDrop = ButtonEx.make(sn, ss, null, null, this);
			mBtnControlDrop.setPosition(224, posy);
			addChild(mBtnControlDrop);
		}
		else
		{
			GameActivity.gotoShowAdview();
			
			Texture2D t2d = Texture2D.makePNG("textures/dz_title.png");
			Sprite dzBottom = Sprite.make(t2d);
			dzBottom.setPosition(160, 31);
			dzBottom.setScale(0.5f);
			addChild(dzBottom, 1);
		}
	}
	
	// The court is drawn rotated by 180 degrees, so screen left is court right.
	public void onClickControlLeftDown() {
		// Moves one step at once, then schedules the first repeat after S_CONSTANT_CLICK seconds.
		onButtonMoveRight();
		
		scheduleOnce(new TargetSelector(this,
				"onClickControlLeft(float)", new Object[] { 0f }),
				S_CONSTANT_CLICK);
	}
	
	/**
	 * Repeats only while the button is still held, and each call schedules the next. With 0.2 s
	 * that gives a first repeat at 0.2 s and then one every 0.05 s. From the D-pad the button
	 * field is null, so only the first step happens.
	 */
	public void onClickControlLeft(float delta) {
		if (mBtnControlLeft != null && mBtnControlLeft.isSelected()) {
			onButtonMoveRight();
			
			scheduleOnce(new TargetSelector(this,
					"onClickControlLeft(float)", new Object[] { 0f }),
					S_CONSTANT_CLICK/4);
		}
	}
	
	public void onClickControlLeftUp() {
	}
	
	/**
	 * Mirror of the left button: screen right moves the tile toward court left.
	 */
	public void onClickControlRightDown() {
		onButtonMoveLeft();
		
		scheduleOnce(new TargetSelector(this,
				"onClickControlRight(float)", new Object[] { 0f }),
				S_CONSTANT_CLICK);
	}
	
	public void onClickControlRight(float delta) {
		if (mBtnControlRight != null && mBtnControlRight.isSelected()) {
			onButtonMoveLeft();
			
			scheduleOnce(new TargetSelector(this,
					"onClickControlRight(float)", new Object[] { 0f }),
					S_CONSTANT_CLICK/4);
		}
	}
	
	public void onClickControlRightUp() {
	}
	
	/**
	 * Rotation has no hold repeat: one press rotates once.
	 */
	public void onClickControlRotateDown() {
		onButtonRotate();
	}
	
	public void onClickControlRotate(float delta) {
		if (mBtnControlRotate.isSelected()) {
			onButtonRotate();
			
			scheduleOnce(new TargetSelector(this,
					"onClickControlRotate(float)", new Object[] { 0f }),
					S_CONSTANT_CLICK*4);
		}
	}
	
	public void onClickControlRotateUp() {
	}	
	
	/**
	 * Soft drop on a held button: first repeat after 0.2 s, then every 0.4 s (S_CONSTANT_CLICK*2).
	 */
	public void onClickControlDownDown() {
		onButtonMoveDown();
		
		scheduleOnce(new TargetSelector(this,
				"onClickControlDown(float)", new Object[] { 0f }),
				S_CONSTANT_CLICK);
	}
	
	public void onClickControlDown(float delta) {
		if (mBtnControlDown != null && mBtnControlDown.isSelected()) {
			onButtonMoveDown();
			
			scheduleOnce(new TargetSelector(this,
					"onClickControlDown(float)", new Object[] { 0f }),
					S_CONSTANT_CLICK*2);
		}
	}
	
	public void onClickControlDownUp() {
	}
	
	/**
	 * Hard drop has a single action per press. Its rate limit is in onButtonFastMoveDown.
	 */
	public void onClickControlDrop() {
		onButtonFastMoveDown();
	}
	
	/**
	 * Z-orders set here layer the scene: background -1, frame image 2, tile maps 3, line-clear
	 * animations 4 and effects 100. This order keeps tiles above the frame and effects above
	 * everything.
	 */
	private void LoadSprites() {
		MyLog.i(TAG, "LoadSprites");
		Texture2D t2d;
		
		// load background
		t2d = LoadRandomBg();

		mSpriteBg = Sprite.make(t2d);
		mSpriteBg.setPosition(160, 240);
		// Sized to the 320x480 design area in dp, and auto-fit stretches the texture to that size.
		mSpriteBg.setContentSize(ResolutionIndependent.resolveDp(320), ResolutionIndependent.resolveDp(480));
		mSpriteBg.setAutoFit(true);
		addChild(mSpriteBg, -1);
		
		t2d = Texture2D.makePNG("textures/main.png");
		t2d.setAntiAlias(false);
		int wObj = 318, hObj = 402;
		mSpriteMain = Sprite.make(t2d);
		mSpriteMain.setPosition(159, 279);
		mSpriteMain.setContentSize(wObj, hObj);
		mSpriteMain.setAutoFit(true);
		mSpriteMain.setTouchEnabled(false);
		addChild(mSpriteMain, 2);
		
		t2d = Texture2D.makePNG("textures/tiles.png");
		// A 4x4 grid of 18 dp cells is enough for any tile shape. The 180-degree rotation matches
		// the court, so tile cells line up with court cells.
		mCurrentTileMap = ArrayTileMapAtlas.make(t2d, DP(18), DP(18), 4, 4);
		mCurrentTileMap.setTiles(mCurrentTile.getTile());
		mCurrentTileMap.getTexture().setAntiAlias(false);
		mCurrentTileMap.setPosition(0, 0);
		mCurrentTileMap.setRotation(180);
		mCurrentTileMap.setTouchEnabled(false);
		addChild(mCurrentTileMap, 3);

		// Uses its own texture instance, loaded from the same file as the current tile map.
		mCurrentTileShadowMap = ArrayTileMapAtlas.make(Texture2D.makePNG("textures/tiles.png"), DP(18), DP(18), 4, 4);
		mCurrentTileShadowMap.setTiles(mCurrentTile.getTileShadow());
		mCurrentTileShadowMap.getTexture().setAntiAlias(false);
		mCurrentTileShadowMap.setPosition(0, 0);
		mCurrentTileMap.setTouchEnabled(false);
		mCurrentTileShadowMap.setRotation(180);
		addChild(mCurrentTileShadowMap, 3);

		// Preview of the next tile, drawn at 70% in the top-right area. Only its tiles change each
		// frame, not its position.
		mNextTileMap = ArrayTileMapAtlas.make(Texture2D.makePNG("textures/tiles.png"), DP(18), DP(18), 4, 4);
		mNextTileMap.setTiles(mNextTile.getTile());
		mNextTileMap.getTexture().setAntiAlias(false);
		mNextTileMap.setPosition(260, 410);
		mNextTileMap.setScale(0.7f);
		mNextTileMap.setRotation(180);
		addChild(mNextTileMap, 3);

		reloadCourtTileMap();
		
		// Each line-clear animation gets its own id 0-3; mAnimLight below uses id 5.
		for(int i = 0; i < 4; i++) {
			mAnimDel[i] = new Animation(i);
		}
		
		float animDelLast = 0.05f;
		
		t2d = Texture2D.makePNG("textures/delete1.png");
		mSpriteDel[0] = Sprite.make(t2d);
		// Cells are 201 dp wide. For example frameAt(3, 1, 91) is the rect (603, 91, 201, 91) in
		// dp: column 3 and row 1 of the sheet. Sheet 1 has one row of five frames and sheets 2 to
		// 4 have two rows of five, all shown for 0.05 s each.
		mAnimDel[0].addFrame(animDelLast,
				frameAt(0, 0, 71), frameAt(1, 0, 71), frameAt(2, 0, 71), frameAt(3, 0, 71), frameAt(4, 0, 71)
				);		
		
		t2d = Texture2D.makePNG("textures/delete2.png");
		mSpriteDel[1] = Sprite.make(t2d);
		mAnimDel[1].addFrame(animDelLast,
				frameAt(0, 0, 91), frameAt(1, 0, 91), frameAt(2, 0, 91), frameAt(3, 0, 91), frameAt(4, 0, 91),
				frameAt(0, 1, 91), frameAt(1, 1, 91), frameAt(2, 1, 91), frameAt(3, 1, 91), frameAt(4, 1, 91)
				);
		
		t2d = Texture2D.makePNG("textures/delete3.png");
		mSpriteDel[2] = Sprite.make(t2d);
		mAnimDel[2].addFrame(animDelLast,
				frameAt(0, 0, 117), frameAt(1, 0, 117), frameAt(2, 0, 117), frameAt(3, 0, 117), frameAt(4, 0, 117),
				frameAt(0, 1, 117), frameAt(1, 1, 117), frameAt(2, 1, 117), frameAt(3, 1, 117), frameAt(4, 1, 117)
				);
		
		t2d = Texture2D.makePNG("textures/delete4.png");
		mSpriteDel[3] = Sprite.make(t2d);
		mAnimDel[3].addFrame(animDelLast,
				frameAt(0, 0, 149), frameAt(1, 0, 149), frameAt(2, 0, 149), frameAt(3, 0, 149), frameAt(4, 0, 149),
				frameAt(0, 1, 149), frameAt(1, 1, 149), frameAt(2, 1, 149), frameAt(3, 1, 149), frameAt(4, 1, 149)
				);
		
		mAnimLight = new Animation(5);
		mAnimLight.addFrame(animDelLast, 
				frameAt(0, 0, 18, 18), frameAt(1, 0, 18, 18), frameAt(2, 0, 18, 18), frameAt(3, 0, 18, 18)
				, frameAt(4, 0, 18, 18), frameAt(5, 0, 18, 18), frameAt(6, 0, 18, 18), frameAt(7, 0, 18, 18)
				, frameAt(8, 0, 18, 18), frameAt(9, 0, 18, 18), frameAt(10, 0, 18, 18), frameAt(11, 0, 18, 18)
				, frameAt(12, 0, 18, 18)
				);				
		
		// 数字字符图
		CharMap map = mCharMap = CharMap.make();
		{
			// Each glyph is a rectangle on one horizontal strip of number.png. Each x is the sum
			// of the widths before it, e.g. '2' starts at 30 = 20 ('0') + 10 ('1').
			map.autoRelease();
			
			// 0-9 and '+'
			map.mapChar(WYRect.make(0, 0, ResolutionIndependent.resolveDp(20), ResolutionIndependent.resolveDp(25)), '0');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(20), 0, ResolutionIndependent.resolveDp(10), ResolutionIndependent.resolveDp(25)), '1');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(30), 0, ResolutionIndependent.resolveDp(22), ResolutionIndependent.resolveDp(25)), '2');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(52), 0, ResolutionIndependent.resolveDp(20), ResolutionIndependent.resolveDp(25)), '3');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(72), 0, ResolutionIndependent.resolveDp(21), ResolutionIndependent.resolveDp(25)), '4');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(93), 0, ResolutionIndependent.resolveDp(22), ResolutionIndependent.resolveDp(25)), '5');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(115), 0, ResolutionIndependent.resolveDp(21), ResolutionIndependent.resolveDp(25)), '6');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(136), 0, ResolutionIndependent.resolveDp(21), ResolutionIndependent.resolveDp(25)), '7');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(157), 0, ResolutionIndependent.resolveDp(22), ResolutionIndependent.resolveDp(25)), '8');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(179), 0, ResolutionIndependent.resolveDp(21), ResolutionIndependent.resolveDp(25)), '9');
			map.mapChar(WYRect.make(ResolutionIndependent.resolveDp(200), 0, ResolutionIndependent.resolveDp(20), ResolutionIndependent.resolveDp(25)), '+');
		}
		
		t2d = Texture2D.makePNG("textures/number.png");
		// One CharMap and texture are shared by all four number labels.
		mLabelComboSum = AtlasLabel.make("", t2d, map);
		mLabelComboSum.setPosition(DP(80), DP(15));
		
		mLabelLevel = AtlasLabel.make("", t2d, map);
		mLabelScore = AtlasLabel.make("", t2d, map);
		mLabelLines = AtlasLabel.make("", t2d, map);
		
		// Starts at scale 0, so it stays invisible until doUpdateScoreSpecial scales it up.
		mSpriteScore = Label.make("", 20, "dz_font.ttf",
				false, 1024);
		mSpriteScore.setColor(WYColor3B.make(255, 255, 0));
		mSpriteScore.setScale(0);
		
		// Starts fully transparent and is only made visible during the level-up effect.
		mSpriteWelviro = Sprite.make(Texture2D.makePNG("textures/dz_icon.png"));
		mSpriteWelviro.setAlpha(0);
		mSpriteWelviro.setContentSize(64, 46);
		mSpriteWelviro.setAutoFit(true);
		
		addChild(mSpriteWelviro, 100);
	}
	
	private Texture2D LoadRandomBg() {
		// 随机找一张
		Texture2D t2d;
		Random r = new Random();
		t2d = Texture2D.makeJPG(BG_RES[r.nextInt(BG_RES.length)]);
		t2d.setAntiAlias(false);
		return t2d;
	}
	
	// Frame of a sprite sheet laid out as a grid of 201-wide cells.
	private WYRect frameAt(int x, int y, int itemHeight) {
		return frameAt(x, y, 201, itemHeight);
	}
	
	/**
	 * Turns a grid cell (x, y) of size itemWidth x itemHeight design units into a rect in dp
	 * pixels. Each size is rounded down by DP before it is multiplied, so frame positions are
	 * exact multiples of the scaled cell size.
	 */
	private WYRect frameAt(int x, int y, int itemWidth, int itemHeight) {
		final int ITEM_WIDTH = DP(itemWidth);
		final int ITEM_HEIGHT = DP(itemHeight);

		return WYRect.make(x * ITEM_WIDTH, y * ITEM_HEIGHT, ITEM_WIDTH, ITEM_HEIGHT);
	}
	
	/**
	 * Removes and rebuilds the court atlas instead of only resetting its tiles. Callers use it
	 * after line removal, while updateCourt only calls setTiles.
	 */
	private void reloadCourtTileMap() {
		if (mCourtTileMap != null) {
			removeChild(mCourtTileMap, true);
		}

		mCourtTileMap = ArrayTileMapAtlas.make(Texture2D.makePNG("textures/tiles.png"), DP(18), DP(18),
				Court.COURT_WIDTH, Court.COURT_HEIGHT);
		mCourtTileMap.setTiles(mCourt.getMatrix());
		mCourtTileMap.getTexture().setAntiAlias(false);
		mCourtTileMap.setPosition(118, 351);
		mCourtTileMap.setContentSize(180, 360);
		mCourtTileMap.setRotation(180);
		addChild(mCourtTileMap, 3);
	}
	
	/**
	 * Scales a design value to dp and truncates toward zero, so fractional pixels are dropped.
	 */
	private int DP(float v)
	{
		return (int) ResolutionIndependent.resolveDp(v);
	}
	
	/**
	 * Hard-drop path, scheduled once by doFastPlaceSpecial. It runs the same landing steps as
	 * update, but it does not wait for mMoveDelay, play doPlaceSpecial, or refresh the level,
	 * score and best labels.
	 */
	public void doUpdate(float delta) {
		if (mGame.mIsPaused)
			return;

		if (mGame.mState != GameStateType.GST_PLAY)
			return;

		if (mGame.mIsLanded) {
			mCourt.placeTile(mCurrentTile);
			
			if (mCourt.isGameOver()) {
				mGame.mState = GameStateType.GST_OVER;
				doGameOverSpecial();
				return;
			} else {
				Court.RemoveLinesData rld = mCourt.removeLines();
				if (rld.lineCount > 0 && rld.lineCount <= 4) {
					mGame.mComboNum++;					

					mGame.mDeLine += rld.lineCount;
					countScore(rld.lineCount);
					reloadCourtTileMap();
					doDeleteSpecial(rld);
					CSndManager.make().gotoPlaySound(CSndManager.V_SND_RUSSIA_DEL[rld.lineCount - 1]);
				} else {
					mGame.mComboNum = 0;
				}

				// The next tile becomes current and a new random preview is made. mIsLanded is
				// cleared so moveDown works on the new tile.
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
	
	/**
	 * Scheduled every frame. It first forwards to Box2DLayer's update. Gravity runs only once
	 * mMoveDelay ms have passed, while the tile maps are refreshed on every frame so input is
	 * shown at once.
	 */
	public void update(float delta) {
		if (GameScene.this.isPausing())
			return;

		super.update(delta);
		long now = System.currentTimeMillis();
		// Gravity runs only once mMoveDelay ms have passed since the last step. A landed tile
		// (mIsLanded) is handled at once, without waiting for the delay.
		if (now - mGame.mLastMove > mGame.mMoveDelay
				|| mGame.mIsLanded) {
			if (mGame.mIsPaused)
				return;

			if (mGame.mState != GameStateType.GST_PLAY)
				return;

			// mIsLanded means the tile could not move down on the previous step. It is locked into
			// the court here, before the game-over check and line removal.
			if (mGame.mIsLanded) {
				// placeTile writes the tile into the court matrix before isGameOver is asked. Game
				// over is therefore judged on the board that includes the landed tile.
				mCourt.placeTile(mCurrentTile);
				doPlaceSpecial();
				
				if (mCourt.isGameOver()) {
					mGame.mState = GameStateType.GST_OVER;

					doGameOverSpecial();
					return;
				} else {
					// A result outside 1..4 counts as no clear and breaks the combo. A clear bumps
					// mComboNum before countScore reads it, so the first clear in a row uses
					// multiplier 1.
					Court.RemoveLinesData rld = mCourt.removeLines();
					if (rld.lineCount > 0 && rld.lineCount <= 4) {
						mGame.mComboNum++;					

						mGame.mDeLine += rld.lineCount;
						countScore(rld.lineCount);
						reloadCourtTileMap();
						doDeleteSpecial(rld);
						CSndManager.make().gotoPlaySound(CSndManager.V_SND_RUSSIA_DEL[rld.lineCount - 1]);
					} else {
						mGame.mComboNum = 0;
					}

					mCurrentTile = mNextTile;
					mNextTile = new TileView();
					mGame.mIsLanded = false;

					updateCourt();
					
					// These labels show the score before the new points, because countScore only
					// adds them when the floating label's animation stops. That callback updates
					// mLabelScore itself.
					mLabelLevel.setText("" + mGame.mLevel);
					mLabelScore.setText("" + mGame.mScore);
					mLabelLines.setText("" + ((mGame.mScore > mGame.mHiscore ? mGame.mScore : mGame.mHiscore)));
				}
			}

			// Runs after a lock too, so the freshly spawned tile takes its first step in the same
			// tick. mLastMove is stamped with the tick time to restart the gravity delay.
			moveDown();
			
			mGame.mLastMove = now;
		}
		
		updateCurrentTile();
		updateNextTile();
	}
	
	/**
	 * Stores a higher best score under K_BEST_SCORE and the final score under K_CUR_SCORE in
	 * mSetting, not mStats. It then blinks the court, plays the rising particles, and asks the
	 * activity for the result, rate and ad views.
	 */
	private void doGameOverSpecial() {		
		int bestScore = CMainApp.mStats.getValueInt("K_BEST_SCORE", 0);
		if (mGame.mScore > bestScore) {
			CMainApp.mStats.setValueInt("K_BEST_SCORE", mGame.mScore);
		}
		CMainApp.mSetting.setValueInt("K_CUR_SCORE", mGame.mScore);
		mCourtTileMap.runAction(Blink.make(0.2f, 1));
		
		ParticleSystem over = ParticleOver.make(3f);
		over.setTouchEnabled(false);
		over.autoRelease();
		over.setPosition(118, 99);
		// Particles start at the court bottom and travel 360 dp up over 3 s, the height of the
		// court map.
		IntervalAction a = MoveBy.make(3f, 0, DP(360));
		a.autoRelease();
		over.runAction(a);
		addChild(over, 100);
		
		GameActivity.gotoShowResultDialog();
		
		GameActivity.gotoShowRateDialog();
		
		GameActivity.gotoShowAdview();
	}
	
	/**
	 * The line argument is not used; only score is shown.
	 */
	private void doUpdateScoreSpecial(int score, int line) {
		// Court columns are mirrored because the map is rotated by 180 degrees. Column c sits at x
		// = (COURT_WIDTH - c - 2) * 18 + 28, so each column step moves 18 design units to the
		// left.
		int posx = (Court.COURT_WIDTH - mCurrentTile.getOffsetX() - 2) * 18 + 28;
		// Rows count down from the top while GL y grows upward, so the row is turned into a
		// distance from the top of the 480-high layout. Row 4 gives y = 480 - 21 = 459, and each
		// further row lowers y by 18.
		int posy = 480 - ((mCurrentTile.getShadowOffsetY(mCourt) - 4) * 18 + 21);
		mSpriteScore.setPosition(posx, posy);
		mSpriteScore.setText(String.format("+ %d", score));
		mSpriteScore.setTouchEnabled(false);

		// Pops the label to half size in 0.1 s, floats it up 18 units over 1.6 s, and shrinks it
		// back to 0. The whole sequence takes 1.8 s.
		IntervalAction a = ScaleTo.make(0.1f, 0, 0.5f);
		a.autoRelease();
		IntervalAction b = MoveBy.make(1.6f, 0, 18);
		b.autoRelease();
		IntervalAction c = ScaleTo.make(0.1f, 0.5f, 0);
		c.autoRelease();
		IntervalAction seq = Sequence.make(a, b, c);
		seq.autoRelease();

		mSpriteScore.runAction(seq);
		final int myScore = score;
		// The callback captures score in a final local, because each clear starts its own sequence
		// and must add its own amount.
		seq.setCallback(new Action.Callback() {
			public void onStart(int arg0) {
				
			}
			
			public void onStop(int arg0) {
				// the score is added once the floating "+ n" label has finished
				mGame.mScore += myScore;				
				mLabelScore.setText(""+mGame.mScore);
				CSndManager.make().gotoPlaySound("sounds/snd_numchange.ogg");
			}
			
			public void onUpdate(int arg0, float arg1) {
				
			}
		});
		addChild(mSpriteScore, 100);
	}
	
	/**
	 * Reuses one sprite. stopAllActions cuts short any previous level-up animation before it
	 * starts again. The level itself changes only when seq2 stops.
	 */
	private void doLevelUpSpecial() {
		if (mSpriteLevelUp == null) {
			mSpriteLevelUp = Sprite.make(Label.make("LEVEL UP", 36, "dz_font.ttf",
					false, 1024).getTexture());
			mSpriteLevelUp.setColor(WYColor3B.make(255, 232, 0));
			addChild(mSpriteLevelUp, 100);
		}
		mSpriteLevelUp.stopAllActions();
		mSpriteLevelUp.removeAllChildren(true);
		
		mSpriteLevelUp.setTouchEnabled(false);
		
		int posx = 118;
		int posy = 369;
		mSpriteLevelUp.setPosition(posx, posy);
		
		IntervalAction a1 = (IntervalAction) ScaleTo.make(0.1f, 0.5f, 1).autoRelease();
		IntervalAction a2 = (IntervalAction) FadeOut.make(2, true).autoRelease();
		IntervalAction a3 = (IntervalAction) MoveBy.make(3f, 0f, 90f).autoRelease();
		IntervalAction spawn = (IntervalAction) Spawn.make(a2, a3).autoRelease();
		IntervalAction seq = (IntervalAction) Sequence.make(a1, spawn).autoRelease();
		mSpriteLevelUp.runAction(seq);
		
		ParticleSystem flower = ParticleFlower.make(0.3f);
		flower.autoRelease();
		flower.setTouchEnabled(false);
		flower.setPosition(posx, posy);
		IntervalAction fa = (IntervalAction) MoveBy.make(0.3f, 0f, DP(36)).autoRelease();
		flower.runAction(fa);
		addChild(flower, 100);
		
		mSpriteWelviro.setAlpha(255);
		// The icon flies from the next-tile area (255, 432) to the level-up point and waits 1 s.
		// Then it shrinks into the level box at (265, 287), the position ResetLayout gives that
		// box.
		IntervalAction a11 = (IntervalAction) MoveTo.make(0.5f, DP(255), DP(432), posx, posy).autoRelease();
		IntervalAction b1 = (IntervalAction) ScaleTo.make(0.5f, 0.5f, 1).autoRelease();
		IntervalAction spawn1 = (IntervalAction) Spawn.make(a11, b1).autoRelease();
		IntervalAction a21 = (IntervalAction) DelayTime.make(1).autoRelease();
		IntervalAction a31 = (IntervalAction) MoveTo.make(0.5f, posx, posy, DP(265), DP(287)).autoRelease();
		IntervalAction b3 = (IntervalAction) ScaleTo.make(0.5f, 1, 0).autoRelease();
		IntervalAction spawn3 = (IntervalAction) Spawn.make(a31, b3).autoRelease();
		IntervalAction seq1 = (IntervalAction) Sequence.make(spawn1, a21).autoRelease();
		IntervalAction seq2 = (IntervalAction) Sequence.make(seq1, spawn3).autoRelease();
		
		
		mSpriteWelviro.runAction(seq2);
		
		CSndManager.make().gotoPlaySound("sounds/snd_levelchange.ogg");

		seq2.setCallback(new Action.Callback() {
			public void onStart(int arg0) {

			}

			public void onStop(int arg0) {
				// Level is recomputed from the score at the end of the animation. That score by
				// then usually includes the points whose label has finished floating.
				int nLevel = (mGame.mScore + GameState.LEVEL_SCORE - 1) / GameState.LEVEL_SCORE;
				mGame.setLevel(nLevel);
				mLabelLevel.setText(""+nLevel);
			}

			public void onUpdate(int arg0, float arg1) {

			}
		});
		
		// A level-up also swaps the background for another random one, which may be the same
		// image.
		if (mSpriteBg != null) {
			mSpriteBg.setTexture(LoadRandomBg());
		}
	}
	
	// Level-up effect using the levelup image.
	private void doLevelUpSpecial2() {		
		// Shares mSpriteLevelUp with doLevelUpSpecial, so whichever runs first decides whether
		// that sprite shows text or the levelup image.
		if (mSpriteLevelUp == null) {
			mSpriteLevelUp = Sprite.make(Texture2D.makePNG("textures/levelup.png"));
			addChild(mSpriteLevelUp, 100);
		}
		mSpriteLevelUp.stopAllActions();
		mSpriteLevelUp.removeAllChildren(true);
		
		mSpriteLevelUp.setTouchEnabled(false);
		
		int posx = 118;
		int posy = 369;
		mSpriteLevelUp.setPosition(posx, posy);
		
		IntervalAction a1 = (IntervalAction) ScaleTo.make(0.1f, 0.5f, 1).autoRelease();
		IntervalAction a2 = (IntervalAction) FadeOut.make(2, true).autoRelease();
		IntervalAction a3 = (IntervalAction) MoveBy.make(3f, 0f, 90f).autoRelease();
		IntervalAction spawn = (IntervalAction) Spawn.make(a2, a3).autoRelease();
		IntervalAction seq = (IntervalAction) Sequence.make(a1, spawn).autoRelease();
		mSpriteLevelUp.runAction(seq);
		
		if (mSpriteBg != null) {
			mSpriteBg.setTexture(LoadRandomBg());
		}
	}
	
	/**
	 * Shows only for a second or later clear in a row (mComboNum > 1). The count is drawn with
	 * mLabelComboSum attached as a child of the combo label.
	 */
	private void doComboSpecial() {
		MyLog.i(TAG, "doComboSpecial" + mGame.mComboNum);
		if (mGame.mComboNum > 1) {
			if (comboLabel == null) {
				comboLabel = Label.make("COMBO\n  x", 24, "dz_font.ttf", false, 1024);
				comboLabel.setColor(WYColor3B.make(0, 255, 0));
				addChild(comboLabel, 100);
			}
			comboLabel.stopAllActions();
			// Removing the children first detaches mLabelComboSum from the previous run before it
			// is added again below.
			comboLabel.removeAllChildren(true);
			
			comboLabel.setTouchEnabled(false);
			
			int posx = 118;
			// Same row-to-y formula as the score label, but 6 rows up instead of 4, so the combo
			// text sits above the floating score.
			int posy = 480 - ((mCurrentTile.getShadowOffsetY(mCourt) - 6) * 18 + 21);
		
			comboLabel.setPosition(posx, posy);
			
			mLabelComboSum.setText(String.valueOf(mGame.mComboNum));
			mLabelComboSum.setPosition(comboLabel.getWidth()/2, DP(15));
			comboLabel.addChild(mLabelComboSum);
			
			IntervalAction a1 = (IntervalAction) ScaleTo.make(0.1f, 0.5f, 1).autoRelease();
			IntervalAction a2 = (IntervalAction) FadeOut.make(3, true).autoRelease();
			IntervalAction seq = (IntervalAction) Sequence.make(a1, a2).autoRelease();
			comboLabel.runAction(seq);			
			
			ParticleSystem flower = ParticleFlower.make(0.3f);
			flower.autoRelease();
			flower.setTouchEnabled(false);
			flower.setPosition(posx, posy);
			IntervalAction a = (IntervalAction) MoveBy.make(0.3f, 0f, DP(36)).autoRelease();
			flower.runAction(a);
			addChild(flower, 100);
		}
	}
	
	// Combo effect using the combo image.
	private void doComboSpecial2() {
		MyLog.i(TAG, "doComboSpecial" + mGame.mComboNum);
		// Same rules as doComboSpecial, using combo.png as the base. It is also shared with
		// mLabelComboSum as the number child.
		if (mGame.mComboNum > 1) {
			if (mSpriteCombo == null) {
				mSpriteCombo = Sprite.make(Texture2D.makePNG("textures/combo.png"));
				addChild(mSpriteCombo, 100);
			}
			mSpriteCombo.stopAllActions();
			mSpriteCombo.removeAllChildren(true);
			
			mSpriteCombo.setTouchEnabled(false);
			
			mSpriteCombo.setPosition(118, 480 - ((mCurrentTile.getShadowOffsetY(mCourt) - 6) * 18 + 21));
			
			mLabelComboSum.setText(String.valueOf(mGame.mComboNum));
			mSpriteCombo.addChild(mLabelComboSum);
			
			IntervalAction a1 = (IntervalAction) ScaleTo.make(0.1f, 0.5f, 1).autoRelease();
			IntervalAction a2 = (IntervalAction) FadeOut.make(3, true).autoRelease();
			IntervalAction seq = (IntervalAction) Sequence.make(a1, a2).autoRelease();
			mSpriteCombo.runAction(seq);			
		}
	}
	
	/**
	 * Landing effect. The particles start at the tile's column and the row just above its shadow
	 * row, then move 36 dp sideways.
	 */
	private void doPlaceSpecial() {
		CSndManager.make().gotoPlaySound("sounds/snd_down.ogg");
	    
		ParticleSystem flower = ParticleFlower.make(0.3f);
		flower.autoRelease();
		flower.setTouchEnabled(false);
		// The column uses mOffsetX directly here, while doUpdateScoreSpecial calls getOffsetX();
		// both feed the same mirrored formula.
		flower.setPosition((Court.COURT_WIDTH - mCurrentTile.mOffsetX - 2) * 18 + 28, 480 - ((mCurrentTile.getShadowOffsetY(mCourt) - 1) * 18 + 21));
		IntervalAction a = (IntervalAction) MoveBy.make(0.3f, DP(36), 0f).autoRelease();
		flower.runAction(a);
		addChild(flower, 100);	    
	}
	
	/**
	 * Shakes the frame image and schedules doUpdate once. The tile that fastDropOnCourt placed is
	 * then processed without waiting for the next gravity step.
	 */
	private void doFastPlaceSpecial() {
		CSndManager.make().gotoPlaySound("sounds/snd_fast_down.ogg");
		IntervalAction a = (IntervalAction) Shake.make(0.1f, 3).autoRelease();
		mSpriteMain.runAction(a);
		
		scheduleOnce(new TargetSelector(this,
				"doUpdate(float)", new Object[] {0f}));
	}
	
	/**
	 * Chooses the animation by lines removed at once, falling back to the single-line one. The
	 * sprite is centred on the court at rld.lowestLine and shown at z-order 4.
	 */
	private void doDeleteSpecial(Court.RemoveLinesData rld) {
		Sprite delSprite;
		Animation animDel;
		if (rld.lineCount > 0 && rld.lineCount <= 4) {
			delSprite = mSpriteDel[rld.lineCount - 1];
			animDel = mAnimDel[rld.lineCount - 1];
		} else {
			delSprite = mSpriteDel[0];
			animDel = mAnimDel[0];
		}
				
		if (delSprite != null) {
			delSprite.setPosition(118, 480 - ((rld.lowestLine - 4) * 18 + 21));

			delSprite.setTouchEnabled(false);
			
			final Sprite s = delSprite;
			IntervalAction anim = Animate.make(animDel, false);
			anim.autoRelease();
			anim.setCallback(new Action.Callback() {					
				public void onUpdate(int _arg0, float _arg1) {
					
				}
				
				// Detaches the sprite when its animation ends, because the same sprite object is
				// added again on the next clear of that size.
				public void onStop(int _arg0) {
					removeChild(s, false);
				}
				
				public void onStart(int _arg0) {
					
				}
			});
			addChild(delSprite, 4);
			delSprite.runAction(anim);
		}
	}
	
	/**
	 * Does nothing once the tile has landed. The landed flag is cleared only after update or
	 * doUpdate has placed the tile.
	 */
	private void moveDown() {
		if (!mGame.mIsLanded) {
			// When the tile cannot move down, mIsLanded marks it as landed. The next update locks
			// it into the court.
			boolean bImmovable = !mCurrentTile.moveDownOnCourt(mCourt);			
			if (bImmovable) {
				mGame.mIsLanded = true;
			}
		}
	}
	
	// each further combo doubles the score of the removed lines
	private void countScore(int line) {
		int nScore = 0;
		// 1 to 4 lines score 100, 300, 600 and 1000. Any other count scores 0.
		switch (line) {
		case 1:
			nScore = 100;
			break;
		case 2:
			nScore = 300;
			break;
			
		case 3:
			nScore = 600;
			break;

		case 4:
			nScore = 1000;
			break;
				
		case 0:
		default:
			
			break;
		}
		
		// mComboNum is already counted for this clear. A third clear in a row of 2 lines gives 300
		// * 2^(3-1) = 1200. The multiplication is done in double and narrowed back to int by the
		// compound assignment.
		if (mGame.mComboNum > 0) {
			doComboSpecial();
			nScore *= Math.pow(2, mGame.mComboNum-1);
		}
		
		// Best single award is kept under its own key, separate from the best total score.
		int bestSingleScore = CMainApp.mStats.getValueInt("K_BEST_SINGLE_SCORE", 0);
		if (nScore > bestSingleScore) {
			CMainApp.mStats.setValueInt("K_BEST_SINGLE_SCORE", nScore);
		}
		{
			doUpdateScoreSpecial(nScore, line);
		}
		{
		// Ceiling of score / LEVEL_SCORE using the score before this award is added. With
		// LEVEL_SCORE L, a score of L + 1 gives (2L) / L = level 2.
		int nLevel = (mGame.mScore + GameState.LEVEL_SCORE - 1) / GameState.LEVEL_SCORE;
		if (nLevel > mGame.mLevel)
			doLevelUpSpecial();
		}
	}
	
	public void onStart(int arg0) {
	};
	
	public void onStop(int arg0) {
	};

	public void onUpdate(int arg0, float arg1) {
	};
	
	public void jDraw() {		
	}
	
	public void jOnEnter() {
	}
	
	public void jOnEnterTransitionDidFinish() {
		
	}
	
	/**
	 * Releases the four line-clear animations when the layer leaves the scene.
	 */
	public void jOnExit() {
		for(int i = 0; i < 4; i++) {
			mAnimDel[i].autoRelease();
		}
	}
	
	/**
	 * Reloads the tile cells and moves both maps on every frame. The tile goes to its own row and
	 * the shadow goes to the row that getShadowOffsetY reports. Both use the mirrored column
	 * formula and are shifted 2 rows from the label formula.
	 */
	private void updateCurrentTile() {
		if (mCurrentTileMap != null) {
			mCurrentTileMap.setTiles(mCurrentTile.getTile());
			int posx = (Court.COURT_WIDTH - mCurrentTile.mOffsetX - 2) * 18 + 28;
			// Offset row 2 maps to y = 480 - 21 = 459, and each extra row lowers y by 18.
			int posy = 480 - ((mCurrentTile.mOffsetY - 2) * 18 + 21);
			mCurrentTileMap.setPosition(posx, posy);
		}
		
		if (mCurrentTileShadowMap != null) {
			mCurrentTileShadowMap.setTiles(mCurrentTile.getTileShadow());			
			mCurrentTileShadowMap.setPosition((Court.COURT_WIDTH - mCurrentTile.mOffsetX - 2) * 18 + 28, 480 - ((mCurrentTile.getShadowOffsetY(mCourt) - 2) * 18 + 21));
		}
	}
	
	private void updateNextTile() {
		if (mNextTileMap != null) {
			mNextTileMap.setTiles(mNextTile.getTile());
		}
	}
	
	/**
	 * Only resets the cells on the existing atlas. Changes that need a rebuilt map go through
	 * reloadCourtTileMap.
	 */
	private void updateCourt() {
		if (mCourtTileMap != null) {
			mCourtTileMap.setTiles(mCourt.getMatrix());
		}
	}
	
	/**
	 * All four move handlers ignore input unless the game is playing and not paused. A landed tile
	 * is no longer moved, while the move sound still plays for rotate and sideways moves.
	 */
	private void onButtonRotate() {
		if (mGame.mState != GameStateType.GST_PLAY)
			return;

		if (mGame.mIsPaused)
			return;
		
		if (!mGame.mIsLanded)
			mCurrentTile.rotateOnCourt(mCourt);
		CSndManager.make().gotoPlaySound("sounds/snd_move.ogg");
	}

	private void onButtonMoveLeft() {
		if (mGame.mState != GameStateType.GST_PLAY)
			return;

		if (mGame.mIsPaused)
			return;
		
		if (!mGame.mIsLanded)
			mCurrentTile.moveLeftOnCourt(mCourt);
		CSndManager.make().gotoPlaySound("sounds/snd_move.ogg");
	}

	private void onButtonMoveRight() {
		if (mGame.mState != GameStateType.GST_PLAY)
			return;

		if (mGame.mIsPaused)
			return;
		
		if (!mGame.mIsLanded)
			mCurrentTile.moveRightOnCourt(mCourt);
		CSndManager.make().gotoPlaySound("sounds/snd_move.ogg");
	}

	private void onButtonMoveDown() {
		if (mGame.mState != GameStateType.GST_PLAY)
			return;

		if (mGame.mIsPaused)
			return;

		if (!mGame.mIsLanded)
			mCurrentTile.moveDownOnCourt(mCourt);
	}
	
	/**
	 * Presses within 100 ms of the last accepted drop are dropped. The time is stamped only when a
	 * drop really happened, while the shake and scheduled update run on every press that passes
	 * the checks.
	 */
	private void onButtonFastMoveDown() {
		if (System.currentTimeMillis() - mFastMoveDownTick < 100)
			return;
		
		if (mGame.mState != GameStateType.GST_PLAY)
			return;

		if (mGame.mIsPaused)
			return;

		if (!mGame.mIsLanded) {
			mCurrentTile.fastDropOnCourt(mCourt);
			mFastMoveDownTick = System.currentTimeMillis();
		}
		
		doFastPlaceSpecial();		
	}

//////////////////////////////////////////////////////////////////////////////
	
	private long mTouchesTick = 0;
	/**
	 * Position and time of the last handled move step. Each step is measured from here, not from
	 * where the touch began.
	 */
	private float mPrevX, mPrevY;
	private boolean mNoMove = true;
	
	// start of the whole gesture, used for fling detection
	private long mGestureStartTick = 0;
	private float mGestureStartX, mGestureStartY;
	/**
	 * A gesture must end within 350 ms of its start to count as a fling.
	 */
	private long MS_TOUCH_FLING = 350;
	/**
	 * Fling speed in GL units per second. Downward flings are negative because GL y grows upward.
	 */
	private float VY_TOUCH_FLING_DOWN = -100;
	/**
	 * Maximum time since the last handled step for a touch to count as a tap.
	 */
	private long MS_TOUCH_CLICK = 200;
	/**
	 * Minimum time between two handled move steps.
	 */
	private long MS_TOUCH_MOVE = 20;
	
	public boolean wyTouchesBegan (MotionEvent event) {
		if (GameScene.this.isPausing())
			return true;
		
		MyLog.i(TAG, "wyTouchesBegan");
		
		// The same time and point start both the step tracker (mPrev*, mTouchesTick) and the
		// whole-gesture tracker used for flings.
		mTouchesTick = System.currentTimeMillis();			
		mPrevX = event.getX();
		mPrevY = event.getY();
		
		mGestureStartTick = mTouchesTick;
		mGestureStartX = mPrevX;
		mGestureStartY = mPrevY;
		
		mNoMove = true;

		return super.wyTouchesBegan(event);
	}

	/**
	 * Turns a drag into one move per step. It handles a step only after the finger has gone 18
	 * units on some axis and more than 20 ms have passed since the last one. A long drag therefore
	 * moves the tile once per tile width.
	 */
	public boolean wyTouchesMoved (MotionEvent event) {
		if (GameScene.this.isPausing())
			return true;

		boolean handleMove = false;
					
		int moveDisX = (int)(event.getX() - mPrevX);
		int moveDisY = (int)(event.getY() - mPrevY);
		
		// Absolute distances go through convertToGL. Subtracting from 480 turns the converted y
		// back into a vertical distance in the 480-high layout.
		WYPoint moveDis = Director.getInstance().convertToGL(Math.abs(moveDisX), Math.abs(moveDisY));
		moveDis.y = 480 - moveDis.y;
		{
			long touchesLast = System.currentTimeMillis() - mTouchesTick;
			MyLog.i(TAG, "touchesLast: " + touchesLast );
			
			// a move needs at least one tile of distance
			if (!( moveDis.x < 18 && moveDis.y < 18 ) && touchesLast > MS_TOUCH_MOVE)
			{
				handleMove = true;					
			}
			
			if (handleMove)
			{
				// Restarting the reference point after each step makes the next step need another
				// 18 units of travel.
				mPrevX = event.getX();
				mPrevY = event.getY();
				mTouchesTick = System.currentTimeMillis();
				
				mNoMove = false;
				MyLog.i(TAG, "moveDis: " + moveDis.toString() );
				
				// The larger axis wins, with ties going sideways. A finger moving right moves the
				// tile toward court left because of the 180-degree rotation.
				if (moveDis.x >= moveDis.y)
				{
					if (moveDisX > 0) {
						if (!mEnableVPad)
							onButtonMoveLeft();
					} else {
						if (!mEnableVPad)
							onButtonMoveRight();
					}
				}
				else
				{
					// MotionEvent y grows downward, so a positive Y is a downward drag and gives a
					// soft drop. Upward drags do nothing.
					if (moveDisY > 0) {
						if (!mEnableVPad)
							onButtonMoveDown();
					}
				}
				return super.wyTouchesMoved(event);
			} // if (handleMove)
		}

		// Returns true without calling the superclass when no step was handled.
		return true;
	}

	/**
	 * A tap is short (≤ 200 ms since the last reference time) with no handled move and under 18
	 * units of travel, and it rotates. Anything else is checked as a possible fling over the whole
	 * gesture.
	 */
	public boolean wyTouchesEnded (MotionEvent event) {
		long touchesLast;
		
		if (GameScene.this.isPausing())
			return true;
		
		touchesLast = System.currentTimeMillis() - mTouchesTick;
		MyLog.i(TAG, "touchesLast: " + touchesLast);
		
		if (touchesLast <= MS_TOUCH_CLICK && mNoMove) {
			int moveDisX = (int)(event.getX() - mPrevX);
			int moveDisY = (int)(event.getY() - mPrevY);
			WYPoint moveDis = Director.getInstance().convertToGL(Math.abs(moveDisX), Math.abs(moveDisY));
			moveDis.y = 480 - moveDis.y;
			
			if ((moveDis.x < 18 && moveDis.y < 18) ) {
				if (!mEnableVPad) 
					onButtonRotate();
			}
		}			
		else 
		{
			// This branch also takes slow taps and drags that already moved, so a fast drag can
			// both step and hard drop.
			touchesLast = System.currentTimeMillis() - mGestureStartTick;
			if (touchesLast < MS_TOUCH_FLING) {
				WYPoint ptPrev = Director.getInstance().convertToGL(mGestureStartX, mGestureStartY); 
				WYPoint ptEnd = Director.getInstance().convertToGL(event.getX(), event.getY());
				// Velocity is GL distance per second. A 200-unit drop in 250 ms gives vY = -200 *
				// 1000 / 250 = -800.
				float vX = (ptEnd.x - ptPrev.x) * 1000 / touchesLast;
				float vY = (ptEnd.y - ptPrev.y) * 1000 / touchesLast;
				MyLog.i(TAG, "onFling, vX=" + vX + "; vY=" + vY + "; pt1: (" + ptPrev + "); pt2: (" + ptEnd + ");");
			    		
				onFling(vX, vY);
			}
		}
		
		return super.wyTouchesEnded(event);
	}
	
	/**
	 * Hard drop needs a downward speed beyond 100 per second and a mostly vertical path (|2vX| <
	 * |vY|). For example vX = 300 and vY = -800 passes, but vX = 500 does not.
	 */
	private void onFling(float velocityX, float velocityY) {
		if (GameScene.this.isPausing())
			return;

		if ( velocityY < VY_TOUCH_FLING_DOWN 
			&& Math.abs(2 * velocityX) < Math.abs(velocityY) ) {
			if (!mEnableVPad)
				onButtonFastMoveDown();
		}
	}	

	/**
	 * D-pad keys go through the same handlers as the on-screen buttons. Without the virtual pad
	 * the button fields are null, so held keys do not repeat.
	 */
	public boolean wyKeyDown(KeyEvent event) {
		if (GameScene.this.isPausing())
			return true;

		switch(event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			onClickControlLeftDown();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			onClickControlRightDown();
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			onClickControlDownDown();
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			onClickControlRotateDown();
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			onClickControlDrop();
			break;
		case KeyEvent.KEYCODE_S:
			// S pauses only while playing and unpauses whenever paused. It changes mIsPaused only,
			// so the update checks stop the game but the Director keeps running.
			if (mGame.mState == GameStateType.GST_PLAY && !mGame.mIsPaused)
				mGame.mIsPaused = true;
			else if (mGame.mIsPaused)
				mGame.mIsPaused = false;
			break;
	    // SPACE toggles pause and also pauses the Director. KEYCODE_S only flips the flag, and
	    // pauses only while playing.
	    case KeyEvent.KEYCODE_SPACE:
	    	mGame.mIsPaused = !mGame.mIsPaused;
	    	if (mGame.mIsPaused)
	    		Director.getInstance().pause();
	    	else
	    		Director.getInstance().resume();
	    	break;
		}
		
		return super.wyKeyDown(event);
	}

	/**
	 * Matches the click id against each button in turn and runs the same handler as the matching
	 * D-pad key.
	 */
	public void onClickDown(long clickId) {
		if (GameScene.this.isPausing())
			return;

		if (clickId == mBtnControlLeft.getClickId()) {
			onClickControlLeftDown();
		} else if (clickId == mBtnControlRight.getClickId()) {
			onClickControlRightDown();
		} else if (clickId == mBtnControlDown.getClickId()) {
			onClickControlDownDown();
		} else if (clickId == mBtnControlDrop.getClickId()) {
			onClickControlDrop();
		} else if (clickId == mBtnControlRotate.getClickId()) {
			onClickControlRotateDown();
		}
	}
	
	public void onClickUp(long clickId) {
	}
	}

}
