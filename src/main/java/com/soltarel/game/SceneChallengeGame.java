/*
 * Runs a one-player challenge round of a falling-block game, played against a robot that runs in a
 * thumbnail layer. The outer scene owns the shared game data (GameState, Court, the current and
 * next TileView), and the inner MyLayer builds the sprites and controls, counts down, and then
 * schedules update on every frame. update applies gravity, locks landed pieces, clears lines,
 * tracks combos and bombs, and promotes the next piece; touch, key and on-screen button handlers
 * move the current piece. Multi-line clears and spent bombs send rows to the thumbnail layer,
 * whose callbacks push rows into this court or end the round.
 */
package com.soltarel.game;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.soltarel.demo.CSndManager;
import com.soltarel.demo.GameActivity;
import com.obmerel.core.common.MyLog;
import com.obmerel.facade.CMainApp;
import com.wiyun.engine.actions.Action;
import com.wiyun.engine.actions.IntervalAction;
import com.wiyun.engine.actions.MoveBy;
import com.wiyun.engine.actions.MoveTo;
import com.wiyun.engine.actions.ScaleTo;
import com.wiyun.engine.actions.Sequence;
import com.wiyun.engine.actions.Shake;
import com.wiyun.engine.actions.Spawn;
import com.wiyun.engine.nodes.Animation;
import com.wiyun.engine.nodes.ArrayTileMapAtlas;
import com.wiyun.engine.nodes.CharMap;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.INodeVirtualMethods;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.NinePatchSprite;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.types.WYRect;
import com.wiyun.engine.utils.ResolutionIndependent;
import com.wiyun.engine.utils.TargetSelector;

import java.util.BitSet;
import java.util.Random;

public class SceneChallengeGame extends BaseGameScene {
    private static final String TAG = "GameScene";

    /**
     * Background images; LoadRandomBg picks one uniformly at random for each new layer.
     */
    private static final String[] BG_RES = {
            "textures/game_bg1.jpg",
            "textures/game_bg2.jpg",
            "textures/game_bg3.jpg",
            "textures/game_bg4.jpg",
    };

    /**
     * Shared with MyLayer, which reads and writes its timing, landing, combo and state fields
     * every frame.
     */
    GameState mGame = null;
    /**
     * Stays null until the countdown in updateReadyGo promotes mNextTile, so anything that
     * dereferences it must run after the countdown ends.
     */
    TileView mCurrentTile = null;
    ArrayTileMapAtlas mCurrentTileMap = null;
    ArrayTileMapAtlas mCurrentTileShadowMap = null;
    TileView mNextTile = null;
    ArrayTileMapAtlas mNextTileMap = null;

    /**
     * One line-clear animation per clear size from one to four lines, built in LoadSprites and
     * released in jOnExit.
     */
    Animation[] mAnimDel = new Animation[4];
    Sprite[] mSpriteDel = new Sprite[4];
    Animation mAnimLight = null;
    Sprite mSpriteCombo = null;
    CharMap mCharMap = null;
    Sprite mSpriteLevelUp = null;
    Sprite mSpriteBg = null;
    Sprite mSpriteMain = null;
    Court mCourt = null;
    ArrayTileMapAtlas mCourtTileMap = null;
    private MyLayer mLayer = null;

    /**
     * Copied from the sound manager's vpad flag when the layer is built; when true, swipe and tap
     * gestures stop moving the piece and only the on-screen buttons and keys do.
     */
    boolean mEnableVPad = false;

    /**
     * Order matters: the game state and court must exist before createLayer, because MyLayer's
     * constructor reads mCourt, mNextTile and mCurrentTile while loading sprites.
     */
    public SceneChallengeGame() {
        CSndManager.make().gotoStopSound("sounds/snd_game_over.ogg");
        CSndManager.make().gotoPlayMusic();
        initGameState();
        mLayer = createLayer();
        addChild(mLayer);

        setKeyEnabled(true);

        GameActivity.gotoShowInterstitial();
    }

    /**
     * Assigns mLayer as well as returning it; the constructor stores the same instance again.
     */
    protected MyLayer createLayer() {
        mLayer = new MyLayer();
        return mLayer;
    }

    /**
     * Returning true tells the base scene the back press was handled here; the cancel dialog
     * decides what happens next.
     */
    @Override
    protected boolean onBackButton() {
        GameActivity.showCancelChaDlg();
        return true;
    }

    public void initGameState() {
        restoreGame();
    }

    /**
     * Reuses an existing GameState but resets every round field, so calling it again starts a
     * fresh round with an empty court and no current piece.
     */
    private void restoreGame() {
        if (mGame == null)
            mGame = new GameState();

        mGame.mLevel = 0;
        // With mLevel fixed at 0, the index passed is 0 * 50 / 100 = 0, so the challenge always
        // uses the level-0 move delay.
        mGame.mMoveDelay = GameState.getLevelMoveDelay(mGame.mLevel * 50 / 100);
        mGame.mAutoGrowStep = CLevelManager.getAutoGrowStep(mGame.mLevel);
        mGame.mState = GameStateType.GST_PLAY;
        // Loaded from the saved best score so the round can compare against it; mScore starts at
        // 0.
        mGame.mHiscore = GameActivity.getBestScore();
        mGame.mScore = 0;
        mGame.mDeLine = 0;

        mGame.mIsLanded = false;
        mGame.mComboNum = 0;

        restoreCourt();
        restoreTiles();
    }

    private void restoreCourt() {
        mCourt = new Court();
    }

    /**
     * Only the preview piece is made here; the countdown turns it into the current piece and makes
     * a new preview.
     */
    private void restoreTiles() {
        mNextTile = new TileView();
        mCurrentTile = null;
    }

    /**
     * Reset, retry and continue all rebuild the challenge scene from scratch rather than resuming
     * this one.
     */
    @Override
    protected void onClickReset() {
        GameActivity.gotoChallengeGameScene();
    }

    @Override
    protected void onClickRetry() {
        GameActivity.gotoChallengeGameScene();
    }

    @Override
    protected void onClickContinue() {
        GameActivity.gotoChallengeGameScene();
    }

    /**
     * Cancelling from the back-button dialog ends the round as a loss through the same path as a
     * topped-out court.
     */
    @Override
    public void onClickCancel() {
        mLayer.doGameOverSpecial();
    }

    /**
     * Game layer that draws the board, owns input handling and the per-frame loop, and listens
     * both to engine actions and to the thumbnail layer's game-over and line-clear reports.
     */
    class MyLayer
            extends Box2DLayer
            implements Action.Callback, INodeVirtualMethods, ButtonEx.IOnClickTouchListener,
            LayerThumbnail.ILayerThumbnailListener {

        /**
         * The countdown shows 3, 2, 1 one second apart; updateReadyGo counts mReadyGoNum down from
         * this value to 0.
         */
        private static final int S_READY_GO_TICK = 3;
        private long mBeginTick = 0;
        private int mReadyGoNum = S_READY_GO_TICK;
        private Label mReadyGoLabel = null;

        private ButtonEx mBtnControlLeft = null;
        private ButtonEx mBtnControlRight = null;
        private ButtonEx mBtnControlRotate = null;
        private ButtonEx mBtnControlDown = null;
        private ButtonEx mBtnControlDrop = null;
        private Label mLabelLevel = null;
        private ButtonEx mBtnBomb = null;
        private Label mLabelBomb = null;
        private LayerThumbnail mLayerThumbnail = null;
        /**
         * Button auto-repeat base interval in seconds: the first repeat comes after 0.2 s, later
         * left/right repeats after 0.05 s, down after 0.4 s and rotate after 0.8 s.
         */
        private float S_CONSTANT_CLICK = 0.20f;
        /**
         * Bombs earned so far; doUpdateBombSpecial only adds one while the count is below 10, so
         * it never goes past 10.
         */
        private int mCurBombCnt = 0;
        /**
         * Upper bound for Random.nextInt; a roll of 0 wins a bomb, a 1-in-5 chance on each
         * line-clearing lock.
         */
        private final int mBombRatio = 5;
        /**
         * Time of the last accepted hard drop, used to ignore repeat drops within 100 ms.
         */
        private long mFastMoveDownTick = 0;

        public MyLayer() {
            setGestureEnabled(true);
            setNoDraw(false);
            setJavaVirtualMethods(this);

            // Read before LoadSprites and ResetLayout so the gesture handlers and the control
            // layout agree on which input mode is active.
            mEnableVPad = CSndManager.getVpadFlag();

            LoadSprites();
            ResetLayout();

            // The countdown starts one second after construction; update is not scheduled until it
            // finishes.
            doReadyGo();
        }

        /**
         * Called four times one second apart. Trace: the first call creates the label and shows
         * "3", the second shows "2", the third shows "1" and sets mReadyGoNum to 0, and the fourth
         * unpauses and starts play, about four seconds after the layer is built.
         */
        public void updateReadyGo(float dt) {
            // Setup runs only on the first call, while the counter still equals its start value,
            // so the sound and label are created once.
            if (mReadyGoNum == S_READY_GO_TICK) {
                CSndManager.make().gotoPlaySound("sounds/snd_ready.ogg");
                setPauseFlag(true);
                mReadyGoLabel = Label.make("", 24.0f, "dz_font.ttf", false, 1024.0f);
                mReadyGoLabel.setPosition(117, 300);
                addChild(mReadyGoLabel, 100);
            }

            if (mReadyGoNum > 0) {
                mReadyGoLabel.setText(String.valueOf(mReadyGoNum));
                mReadyGoNum--;
                // Rescheduling itself one second later drives the count; the Object[] carries the
                // float dt argument the selector signature expects.
                scheduleOnce(new TargetSelector(this, "updateReadyGo(float)", new Object[]{0.0f}), 1.0f);
            } else {
                setPauseFlag(false);
                // The preview piece becomes the first current piece here, which is what makes
                // mCurrentTile non-null before update first runs.
                mCurrentTile = mNextTile;
                mNextTile = new TileView();
                removeChild(mReadyGoLabel, true);
                // The robot opponent starts at the same moment as the player's gravity.
                mLayerThumbnail.startRobot(this);

                // The bomb button was created at scale 0 in ResetLayout, so it stays hidden during
                // the countdown and grows to 0.8 here.
                IntervalAction a = (IntervalAction) ScaleTo.make(0.20f, 0, 0.8f).autoRelease();
                mBtnBomb.runAction(a);

                // Start time for the win record; doGameWinSpecial stores the time from here to the
                // win in milliseconds.
                mBeginTick = System.currentTimeMillis();
                // With no interval given, update runs on every frame from now on.
                schedule(new TargetSelector(this, "update(float)", new Object[]{0.0f}));
            }
        }

        private void doReadyGo() {
            scheduleOnce(new TargetSelector(this, "updateReadyGo(float)", new Object[]{0.0f}), 1.0f);
        }

        /**
         * Builds the control area, the "V.S" label and the bomb button with its icon, count label
         * and stretchable backing.
         */
        private void ResetLayout() {
            resetLayoutCtrlButtons();

            mLabelLevel = Label.make("", 20.0f, "dz_font.ttf", false, 1024.0f);
            mLabelLevel.setPosition(117.0f, 72.0f);
            mLabelLevel.setText("V.S");
            addChild(mLabelLevel);

            final int wObj = 72;
            final int hObj = 48;
            Texture2D texture = Texture2D.makePNG("textures/dz_title_btn2_n.png");
            Sprite sn = Sprite.make(texture);
            sn.setContentSize(wObj, hObj);
            sn.setAutoFit(true);
            texture = Texture2D.makePNG("textures/dz_title_btn2_s.png");
            Sprite ss = Sprite.make(texture);
            ss.setContentSize(wObj, hObj);
            ss.setAutoFit(true);
            mBtnBomb = ButtonEx.make(sn, ss, null, null, this);
            mBtnBomb.setPosition(277.0f, 88.0f);
            // Hidden until the countdown finishes and scales it up.
            mBtnBomb.setScale(0);
            addChild(mBtnBomb, 150);

            texture = Texture2D.makePNG("textures/dz_bomb.png");
            Sprite s = Sprite.make(texture);
            s.setContentSize(36.0f, 36.0f);
            s.setAutoFit(true);
            // Child positions are in the button's own space, so the icon sits at the button's
            // centre whatever its size.
            s.setPosition(mBtnBomb.getWidth() / 2.0f, mBtnBomb.getHeight() / 2.0f);
            mBtnBomb.addChild(s);

            mLabelBomb = Label.make(String.valueOf(mCurBombCnt), 16.0f, "dz_font.ttf", false, 1024.0f);
            mLabelBomb.setColor(WYColor3B.make(255, 115, 19));
            // Placed to the right of the button, pushed further out as the label grows wider.
            mLabelBomb.setPosition(mBtnBomb.getWidth() + 10.8f + mLabelBomb.getWidth() * 0.45f, mBtnBomb.getHeight() / 2.0f);
            mBtnBomb.addChild(mLabelBomb);

            texture = Texture2D.makePNG("textures/dz_btn_n.png");
            // The stretch region is the single pixel at the texture's centre, so only the middle
            // stretches and the corners keep their size.
            NinePatchSprite ns = NinePatchSprite.make(texture,
                    WYRect.make(texture.getWidth() / 2.0f,
                            texture.getHeight() / 2.0f,
                            1, 1
                    ));
            // Backing width follows the label. Example: a label 10 wide gives 36 + 10 * 1.5 = 51.
            ns.setContentSize(
                    36.0f + mLabelBomb.getWidth() * 1.5f,
                    36.0f);
            // Placed past the button's right edge; z -1 on addChild keeps it behind the icon and
            // label.
            ns.setPosition(mBtnBomb.getWidth() + ns.getWidth() * 0.2f, mBtnBomb.getHeight() / 2.0f);
            mBtnBomb.addChild(ns, -1);
            ns.autoRelease();
            // Slides the whole button left by 32% of the backing width over 0.2 s; with the
            // 51-wide backing above, about 16.3 units.
            IntervalAction a = (IntervalAction) MoveBy.make(0.2F, -0.32f * ns.getWidth(), 0).autoRelease();
            mBtnBomb.runAction(a);
        }

        /**
         * Either lays out five on-screen buttons and clears the ad view, or shows the ad view with
         * a title image in the same bottom strip.
         */
        private void resetLayoutCtrlButtons() {
            if (CSndManager.getVpadFlag()) {

                GameActivity.gotoClearAdview();

                // All five buttons share this baseline; x runs 32, 96, 160, 224, 288 for left,
                // right, down, drop and rotate.
                final int posy = 38;

                Texture2D texture = Texture2D.makePNG("textures/control_left_n.png");
                Sprite sn = Sprite.make(texture);
                sn.setContentSize(48.0f, 48.0f);
                sn.setAutoFit(true);
                texture = Texture2D.makePNG("textures/control_left_s.png");
                Sprite ss = Sprite.make(texture);
                ss.setContentSize(48.0f, 48.0f);
                ss.setAutoFit(true);
                mBtnControlLeft = ButtonEx.make(sn, ss, null, null, this);
                mBtnControlLeft.setPosition(32.0f, posy);
                addChild(mBtnControlLeft);

                texture = Texture2D.makePNG("textures/control_right_n.png");
                sn = Sprite.make(texture);
                sn.setContentSize(48.0f, 48.0f);
                sn.setAutoFit(true);
                texture = Texture2D.makePNG("textures/control_right_s.png");
                ss = Sprite.make(texture);
                ss.setContentSize(48.0f, 48.0f);
                ss.setAutoFit(true);
                mBtnControlRight = ButtonEx.make(sn, ss, null, null, this);
                mBtnControlRight.setPosition(96.0f, posy);
                addChild(mBtnControlRight);

                texture = Texture2D.makePNG("textures/control_rotate_n.png");
                sn = Sprite.make(texture);
                sn.setContentSize(64.0f, 64.0f);
                sn.setAutoFit(true);
                texture = Texture2D.makePNG("textures/control_rotate_s.png");
                ss = Sprite.make(texture);
                ss.setContentSize(64.0f, 64.0f);
                ss.setAutoFit(true);
                mBtnControlRotate = ButtonEx.make(sn, ss, null, null, this);
                mBtnControlRotate.setPosition(288.0f, posy);
                addChild(mBtnControlRotate);

                texture = Texture2D.makePNG("textures/control_down_n.png");
                sn = Sprite.make(texture);
                sn.setContentSize(48.0f, 48.0f);
                sn.setAutoFit(true);
                texture = Texture2D.makePNG("textures/control_down_s.png");
                ss = Sprite.make(texture);
                ss.setContentSize(48.0f, 48.0f);
                ss.setAutoFit(true);
                mBtnControlDown = ButtonEx.make(sn, ss, null, null, this);
                mBtnControlDown.setPosition(160.0f, posy);
                addChild(mBtnControlDown);

                texture = Texture2D.makePNG("textures/control_drop_n.png");
                sn = Sprite.make(texture);
                sn.setContentSize(48.0f, 48.0f);
                sn.setAutoFit(true);
                texture = Texture2D.makePNG("textures/control_drop_s.png");
                ss = Sprite.make(texture);
                ss.setContentSize(48.0f, 48.0f);
                ss.setAutoFit(true);
                mBtnControlDrop = ButtonEx.make(sn, ss, null, null, this);
                mBtnControlDrop.setPosition(224.0f, posy);
                addChild(mBtnControlDrop);
            } else {
                GameActivity.gotoShowAdview();

                Texture2D t2d = Texture2D.makePNG("textures/dz_title.png");
                Sprite dzBottom = Sprite.make(t2d);
                dzBottom.setPosition(160.0f, 31.0f);
                dzBottom.setScale(0.5f);
                addChild(dzBottom, 1);
            }
        }

        @Override
        public void onClickUp(long clickId) {
        }

        /**
         * Routes a press to the matching handler by comparing click ids; presses are dropped while
         * the layer is pausing.
         */
        @Override
        public void onClickDown(long clickId) {
            if (isPausing()) return;

            if (mBtnControlLeft != null && clickId == mBtnControlLeft.getClickId()) {
                onClickControlLeftDown();
            } else if (mBtnControlRight != null && clickId == mBtnControlRight.getClickId()) {
                onClickControlRightDown();
            } else if (mBtnControlDown != null && clickId == mBtnControlDown.getClickId()) {
                onClickControlDownDown();
            } else if (mBtnControlDrop != null && clickId == mBtnControlDrop.getClickId()) {
                onClickControlDrop();
            } else if (mBtnControlRotate != null && clickId == mBtnControlRotate.getClickId()) {
                onClickControlRotateDown();
            } else if (mBtnBomb != null && clickId == mBtnBomb.getClickId()) {
                // Spends every stored bomb at once, handing the count to the thumbnail layer as
                // rows, then zeroes the counter and its label.
                mLayerThumbnail.tryAutoGrow(mCurBombCnt);
                mCurBombCnt = 0;
                mLabelBomb.setText(String.valueOf(mCurBombCnt));
            }
        }

        // The board is drawn rotated by 180 degrees, so horizontal moves are mirrored.
        public void onClickControlLeftDown() {
            // One step happens at once on press; the delayed check below starts auto-repeat only
            // if the button is still held after 0.2 s.
            onButtonMoveRight();
            scheduleOnce(new TargetSelector(this, "onClickControlLeft(float)", new Object[]{0.0f}), S_CONSTANT_CLICK);
        }

        /**
         * Repeats every 0.05 s while the button stays selected; releasing it stops the chain at
         * the next check.
         */
        public void onClickControlLeft(float dt) {
            if (mBtnControlLeft != null && mBtnControlLeft.isSelected()) {
                onButtonMoveRight();
                scheduleOnce(new TargetSelector(this, "onClickControlLeft(float)", new Object[]{0.0f}), S_CONSTANT_CLICK / 4);
            }
        }

        public void onClickControlLeftUp() {
        }

        /**
         * Mirrors the left button: the visual right press moves the piece the court's left way
         * because of the 180-degree rotation.
         */
        public void onClickControlRightDown() {
            onButtonMoveLeft();
            scheduleOnce(new TargetSelector(this, "onClickControlRight(float)", new Object[]{0.0f}), S_CONSTANT_CLICK);
        }

        /**
         * Same hold-to-repeat loop as the left button, 0.05 s per step.
         */
        public void onClickControlRight(float dt) {
            if (mBtnControlRight != null && mBtnControlRight.isSelected()) {
                onButtonMoveLeft();
                scheduleOnce(new TargetSelector(this, "onClickControlRight(float)", new Object[]{0.0f}), S_CONSTANT_CLICK / 4);
            }
        }

        public void onClickControlRightUp() {
        }

        public void onClickControlRotateDown() {
            onButtonRotate();
        }

        /**
         * Rotates again every 0.8 s while the rotate button stays selected; it does not check the
         * button for null.
         */
        public void onClickControlRotate(float dt) {
            if (mBtnControlRotate.isSelected()) {
                onButtonRotate();
                scheduleOnce(new TargetSelector(this, "onClickControlRotate(float)", new Object[]{0.0f}), S_CONSTANT_CLICK * 4);
            }
        }

        public void onClickControlRotateUp() {
        }

        /**
         * One soft-drop step at once, then after 0.2 s the hold loop continues every 0.4 s.
         */
        public void onClickControlDownDown() {
            onButtonMoveDown();
            scheduleOnce(new TargetSelector(this, "onClickControlDown(float)", new Object[]{0.0f}), S_CONSTANT_CLICK);
        }

        public void onClickControlDown(float dt) {
            if (mBtnControlDown != null && mBtnControlDown.isSelected()) {
                onButtonMoveDown();
                scheduleOnce(new TargetSelector(this, "onClickControlDown(float)", new Object[]{0.0f}), S_CONSTANT_CLICK * 2);
            }
        }

        public void onClickControlDownUp() {
        }

        /**
         * A single hard drop per press, with no repeat.
         */
        public void onClickControlDrop() {
            onButtonFastMoveDown();
        }

        /**
         * Creates every sprite and tile map the board needs; mCurrentTile and mNextTile may not
         * exist yet, so each map is filled only when its piece is non-null.
         */
        private void LoadSprites() {
            MyLog.i(TAG, "LoadSprites");
            //bg
            Texture2D t2d = LoadRandomBg();
            mSpriteBg = Sprite.make(t2d);
            // Centre of a 320 x 480 design screen; the size is scaled to the device density before
            // auto-fit.
            mSpriteBg.setPosition(320 / 2, 480 / 2);
            mSpriteBg.setContentSize(ResolutionIndependent.resolveDp(320), ResolutionIndependent.resolveDp(480));
            mSpriteBg.setAutoFit(true);
            addChild(mSpriteBg, -1);

            t2d = Texture2D.makePNG("textures/main.png");
            t2d.setAntiAlias(false);
            final int wObj = 318;
            final int hObj = 402;
            mSpriteMain = Sprite.make(t2d);
            // Playfield frame, drawn above the background (z -1) and below the tile maps (z 3).
            mSpriteMain.setPosition(159, 279);
            mSpriteMain.setContentSize(wObj, hObj);
            mSpriteMain.setAutoFit(true);
            mSpriteMain.setTouchEnabled(false);
            addChild(mSpriteMain, 2);

            t2d = Texture2D.makePNG("textures/tiles.png");
            // A 4 x 4 grid of 18-dp cells holds one piece; the shadow and preview maps use the
            // same shape.
            mCurrentTileMap = ArrayTileMapAtlas.make(t2d, DP(18), DP(18), 4, 4);
            if (mCurrentTile != null) {
                mCurrentTileMap.setTiles(mCurrentTile.getTile());
            }
            mCurrentTileMap.getTexture().setAntiAlias(false);
            mCurrentTileMap.setPosition(0, 0);
            // All board maps are rotated 180 degrees, which is why updateCurrentTile computes
            // mirrored positions and the buttons swap left and right.
            mCurrentTileMap.setRotation(180);
            mCurrentTileMap.setTouchEnabled(false);
            addChild(mCurrentTileMap, 3);

            // Ghost piece showing where the current piece would land; it is positioned from
            // getShadowOffsetY in updateCurrentTile.
            mCurrentTileShadowMap = ArrayTileMapAtlas.make(Texture2D.makePNG("textures/tiles.png"), DP(18), DP(18), 4, 4);
            if (mCurrentTile != null) {
                mCurrentTileShadowMap.setTiles(mCurrentTile.getTileShadow());
            }
            mCurrentTileShadowMap.getTexture().setAntiAlias(false);
            mCurrentTileShadowMap.setPosition(0, 0);
            mCurrentTileShadowMap.setTouchEnabled(false);
            mCurrentTileShadowMap.setRotation(180);
            addChild(mCurrentTileShadowMap, 3);

            mNextTileMap = ArrayTileMapAtlas.make(Texture2D.makePNG("textures/tiles.png"), DP(18), DP(18), 4, 4);
            if (mNextTile != null) {
                mNextTileMap.setTiles(mNextTile.getTile());
            }
            mNextTileMap.getTexture().setAntiAlias(false);
            // Preview area near the top right, drawn at 70% scale.
            mNextTileMap.setPosition(260, 410);
            mNextTileMap.setScale(0.7f);
            mNextTileMap.setRotation(180);
            addChild(mNextTileMap, 3);

            reloadCourtTileMap();

            // Animation ids 0 to 3 match the clear sizes; the light animation below uses id 5.
            for (int i = 0; i < 4; i++)
                mAnimDel[i] = new Animation(i);
            // Time per frame, in seconds, shared by all clear and light animations.
            float animDelLast = 0.05f;
            t2d = Texture2D.makePNG("textures/delete1.png");
            mSpriteDel[0] = Sprite.make(t2d);
            // Sheet 1 holds five frames in one row of 201 x 71 cells; sheets 2 to 4 hold ten
            // frames in two rows of five, at heights 91, 117 and 149.
            mAnimDel[0].addFrame(animDelLast,
                    frameAt(0, 0, 71),
                    frameAt(1, 0, 71),
                    frameAt(2, 0, 71),
                    frameAt(3, 0, 71),
                    frameAt(4, 0, 71));
            t2d = Texture2D.makePNG("textures/delete2.png");
            mSpriteDel[1] = Sprite.make(t2d);
            mAnimDel[1].addFrame(animDelLast,
                    frameAt(0, 0, 91),
                    frameAt(1, 0, 91),
                    frameAt(2, 0, 91),
                    frameAt(3, 0, 91),
                    frameAt(4, 0, 91),
                    frameAt(0, 1, 91),
                    frameAt(1, 1, 91),
                    frameAt(2, 1, 91),
                    frameAt(3, 1, 91),
                    frameAt(4, 1, 91));
            t2d = Texture2D.makePNG("textures/delete3.png");
            mSpriteDel[2] = Sprite.make(t2d);
            mAnimDel[2].addFrame(animDelLast,
                    frameAt(0, 0, 117),
                    frameAt(1, 0, 117),
                    frameAt(2, 0, 117),
                    frameAt(3, 0, 117),
                    frameAt(4, 0, 117),
                    frameAt(0, 1, 117),
                    frameAt(1, 1, 117),
                    frameAt(2, 1, 117),
                    frameAt(3, 1, 117),
                    frameAt(4, 1, 117));
            t2d = Texture2D.makePNG("textures/delete4.png");
            mSpriteDel[3] = Sprite.make(t2d);
            mAnimDel[3].addFrame(animDelLast,
                    frameAt(0, 0, 149),
                    frameAt(1, 0, 149),
                    frameAt(2, 0, 149),
                    frameAt(3, 0, 149),
                    frameAt(4, 0, 149),
                    frameAt(0, 1, 149),
                    frameAt(1, 1, 149),
                    frameAt(2, 1, 149),
                    frameAt(3, 1, 149),
                    frameAt(4, 1, 149));

            // The sprites are made autoreleased here, while the animations are released separately
            // in jOnExit.
            for (int i = 0; i < 4; i++) {
                mSpriteDel[i].autoRelease(true);
            }

            // Thirteen 18 x 18 frames laid out in a single row.
            mAnimLight = new Animation(5);
            mAnimLight.addFrame(animDelLast,
                    frameAt(0, 0, 18, 18),
                    frameAt(1, 0, 18, 18),
                    frameAt(2, 0, 18, 18),
                    frameAt(3, 0, 18, 18),
                    frameAt(4, 0, 18, 18),
                    frameAt(5, 0, 18, 18),
                    frameAt(6, 0, 18, 18),
                    frameAt(7, 0, 18, 18),
                    frameAt(8, 0, 18, 18),
                    frameAt(9, 0, 18, 18),
                    frameAt(10, 0, 18, 18),
                    frameAt(11, 0, 18, 18),
                    frameAt(12, 0, 18, 18));

            // The opponent's miniature board; it reports line clears and game over back through
            // onDeleteLines and onGameOver.
            mLayerThumbnail = LayerThumbnail.make(0);
            addChild(mLayerThumbnail);
            mLayerThumbnail.autoRelease(true);
        }

        private Texture2D LoadRandomBg() {
            Texture2D t2d = null;

            Random r = new Random();
            // nextInt(BG_RES.length) returns 0 to 3, so every entry can be chosen and none past
            // the end.
            t2d = Texture2D.makeJPG(BG_RES[r.nextInt(BG_RES.length)]);

            t2d.setAntiAlias(false);

            return t2d;
        }

        /**
         * Shortcut for sprite sheets whose cells are 201 units wide.
         */
        private WYRect frameAt(int x, int y, int itemHeight) {
            return frameAt(x, y, 201, itemHeight);
        }

        /**
         * Returns the rectangle of cell (x, y) in a grid of equal cells. Example at density 1:
         * frameAt(2, 1, 91) gives x 402, y 91, width 201, height 91.
         */
        private WYRect frameAt(int x, int y, int itemWidth, int itemHeight) {
            final int ITEM_WIDTH = DP(itemWidth);
            final int ITEM_HEIGHT = DP(itemHeight);
            return WYRect.make(x * ITEM_WIDTH, y * ITEM_HEIGHT, ITEM_WIDTH, ITEM_HEIGHT);
        }

        /**
         * Rebuilds the whole court map from the court matrix; it runs after line clears, when many
         * rows change at once.
         */
        private void reloadCourtTileMap() {
            // Removing the old map first keeps only one court map on the layer.
            if (mCourtTileMap != null) {
                removeChild(mCourtTileMap, true);
            }
            mCourtTileMap = ArrayTileMapAtlas.make(Texture2D.makePNG("textures/tiles.png"), DP(18), DP(18), Court.COURT_WIDTH, Court.COURT_HEIGHT);
            mCourtTileMap.setTiles(mCourt.getMatrix());
            mCourtTileMap.getTexture().setAntiAlias(false);
            // Same 180-degree rotation as the piece maps; 180 x 360 fits 10 x 20 cells of 18
            // units.
            mCourtTileMap.setPosition(118, 351);
            mCourtTileMap.setContentSize(180, 360);
            mCourtTileMap.setRotation(180);
            addChild(mCourtTileMap, 3);
        }

        @Override
        public void jDraw() {
        }

        @Override
        public void jOnEnter() {
        }

        @Override
        public void jOnEnterTransitionDidFinish() {
        }

        /**
         * Releases the four clear animations built in LoadSprites when the layer leaves the stage.
         */
        @Override
        public void jOnExit() {
            for (int i = 0; i < 4; i++)
                mAnimDel[i].autoRelease();
        }

        /**
         * Converts dp to pixels and truncates toward zero, so fractional results are cut down.
         */
        private int DP(float v) {
            return (int) ResolutionIndependent.resolveDp(v);
        }

        /**
         * One gravity step scheduled once right after a hard drop. It follows update's landing
         * path without the elapsed-time check or the place sound; if the dropped piece cannot
         * descend, moveDown marks it landed so the next frame locks it at once.
         */
        public void doUpdate(float dt) {
            if (!mGame.mIsPaused && mGame.mState == GameStateType.GST_PLAY) {
                // A piece landed on an earlier step is written into the court before any line
                // check.
                if (mGame.mIsLanded) {
                    mCourt.placeTile(mCurrentTile);

                    if (mCourt.isGameOver()) {
                        doGameOverSpecial();
                        return;
                    }

                    Court.RemoveLinesData rld = mCourt.removeLines();
                    if (rld.lineCount > 0 && rld.lineCount <= 4) {
                        mGame.mComboNum++;

                        doUpdateBombSpecial();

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
                }
                // Runs even right after a new piece was promoted, so a new piece that cannot move
                // is marked landed at once.
                moveDown();

                mGame.mLastMove = System.currentTimeMillis();

                updateCurrentTile();
                updateNextTile();
            }
        }

        /**
         * Per-frame loop, scheduled only after the countdown. It moves the piece one row when
         * mMoveDelay has passed and redraws the current and preview pieces on every frame.
         */
        @Override
        public void update(float dt) {
            if (isPausing()) return;

            super.update(dt);

            long now = System.currentTimeMillis();
            // Example: with mMoveDelay 500 and the last move at 1000 ms, frames at 1400 ms do
            // nothing and the first frame after 1500 ms steps; a landed piece skips the wait.
            if (now - mGame.mLastMove > mGame.mMoveDelay || mGame.mIsLanded) {

                // Paused or finished games return before the redraw below, so the board stays
                // frozen as it was.
                if (mGame.mIsPaused || mGame.mState != GameStateType.GST_PLAY) return;

                // mIsLanded is set when the piece could not move down on the previous step; it
                // bypasses the delay so the piece locks on the very next frame.
                if (mGame.mIsLanded) {
                    mCourt.placeTile(mCurrentTile);
                    doPlaceSpecial();

                    if (mCourt.isGameOver()) {
                        doGameOverSpecial();
                        return;
                    }

                    Court.RemoveLinesData rld = mCourt.removeLines();
                    // Only one to four lines count; the sound array is indexed with lineCount - 1,
                    // so 4 lines play entry 3. A lock with no clear ends the combo.
                    if (rld.lineCount > 0 && rld.lineCount <= 4) {
                        mGame.mComboNum++;

                        doUpdateBombSpecial();

                        mGame.mDeLine += rld.lineCount;
                        countScore(rld.lineCount);

                        reloadCourtTileMap();
                        doDeleteSpecial(rld);

                        CSndManager.make().gotoPlaySound(CSndManager.V_SND_RUSSIA_DEL[rld.lineCount - 1]);
                    } else {
                        mGame.mComboNum = 0;
                    }

                    // The preview becomes the current piece and a new random preview is made; both
                    // maps are refreshed at the end of the frame.
                    mCurrentTile = mNextTile;
                    mNextTile = new TileView();

                    mGame.mIsLanded = false;

                    updateCourt();
                }
                moveDown();

                // Uses this frame's timestamp, so the next step waits a full mMoveDelay from now.
                mGame.mLastMove = now;
            }

            // Redrawn every frame so moves made by buttons, keys and gestures appear right away.
            updateCurrentTile();
            updateNextTile();
        }

        /**
         * Guarded by the GST_OVER check, so the first of win or loss wins the race and later calls
         * do nothing.
         */
        private void doGameWinSpecial() {
            if (mGame.mState != GameStateType.GST_OVER) {
                mGame.mState = GameStateType.GST_OVER;
                long tick = System.currentTimeMillis();
                // Stores the round time in milliseconds as an int. Example: started at 10,000 ms
                // and won at 95,000 ms stores 85,000.
                CMainApp.mSetting.setValueInt("K_CUR_CHA_MY_TICK", (int) (tick - mBeginTick));
                // The player's win is reported to the thumbnail layer as its loss.
                mLayerThumbnail.doGameLose();
                GameActivity.gotoShowAdview();
                GameActivity.gotoShowChaResultWinDialog();
                CSndManager.make().gotoPlaySound("sounds/snd_passed_star_3.ogg");
            }
        }

        /**
         * Player loss: the thumbnail layer is told it won and the lose dialog is shown; the same
         * GST_OVER guard makes repeat calls do nothing.
         */
        private void doGameOverSpecial() {
            if (mGame.mState != GameStateType.GST_OVER) {
                mGame.mState = GameStateType.GST_OVER;
                mLayerThumbnail.doGameWin();
                GameActivity.gotoShowAdview();
                GameActivity.gotoShowChaResultLoseDialog();
                CSndManager.make().gotoPlaySound("sounds/snd_failed.ogg");
            }
        }

        /**
         * Keeps the best combo of the round, counting only chains of two or more consecutive
         * clearing locks.
         */
        private void doComboSpecial() {
            MyLog.i(TAG, "doComboSpecial" + mGame.mComboNum);
            if (mGame.mComboNum > 1 && mGame.mComboNum > mGame.mMaxComboNum) {
                mGame.mMaxComboNum = mGame.mComboNum;
            }
        }

        /**
         * Called on each line-clearing lock. A won bomb flies from the screen centre to the bomb
         * button, and the label catches up only when the flight ends.
         */
        private void doUpdateBombSpecial() {
            if (mCurBombCnt < 10) {
                // nextInt(5) returns 0 to 4; only 0 awards a bomb.
                int value = new Random().nextInt(mBombRatio);
                if (value == 0) {
                    mCurBombCnt++;

                    CSndManager.make().gotoPlaySound("sounds/snd_levelchange.ogg");
                    Sprite s = Sprite.make(Texture2D.makePNG("textures/dz_bomb.png"));
                    s.setContentSize(48.0f, 48.0f);
                    s.setAutoFit(true);
                    s.setPosition(320 / 2, 480 / 2);
                    // Sequence: hold full size for 0.2 s, then shrink to 0 over 1.5 s while moving
                    // to the button over 1 s, so the sprite reaches the button before it vanishes.
                    IntervalAction a1 = (IntervalAction) ScaleTo.make(0.20f, 1, 1).autoRelease();
                    IntervalAction a2 = (IntervalAction) ScaleTo.make(1.5F, 1, 0).autoRelease();
                    IntervalAction a3 = (IntervalAction) MoveTo.make(1, s.getPositionX(), s.getPositionY(), mBtnBomb.getPositionX(), mBtnBomb.getPositionY()).autoRelease();
                    IntervalAction spawn = (IntervalAction) Spawn.make(a2, a3).autoRelease();
                    IntervalAction seq = (IntervalAction) Sequence.make(a1, spawn).autoRelease();
                    s.runAction(seq);
                    s.autoRelease();
                    addChild(s, 100);

                    // The counter was already raised above, so a bomb spent mid-flight can briefly
                    // leave the label showing a count that is no longer held.
                    seq.setCallback(new CallbackEx() {
                        @Override
                        protected void onFinish(int actionId) {
                            mLabelBomb.setText(String.valueOf(mCurBombCnt));
                        }
                    });
                }
            }
        }

        private void doPlaceSpecial() {
            CSndManager.make().gotoPlaySound("sounds/snd_down.ogg");
        }

        /**
         * Hard-drop feedback: a sound, a short shake of the playfield frame, and one immediate
         * doUpdate so the drop locks without waiting for the gravity timer.
         */
        private void doFastPlaceSpecial() {
            CSndManager.make().gotoPlaySound("sounds/snd_fast_down.ogg");

            IntervalAction a =
                    (IntervalAction) Shake.make(0.1f, 3).autoRelease();
            mSpriteMain.runAction(a);

            // With no delay given, doUpdate runs once on a later engine tick, not inside this
            // call.
            scheduleOnce(new TargetSelector(this, "doUpdate(float)", new Object[]{0.0f}));

        }

        /**
         * Sends rows to the opponent for multi-line clears: n lines send n - 1, so 4 lines send 3
         * and a single line sends none.
         */
        private void doDeleteSpecial(Court.RemoveLinesData rld) {
            if (rld == null) return;

            if (rld.lineCount > 1) mLayerThumbnail.tryAutoGrow(rld.lineCount - 1);
        }

        /**
         * A failed one-row move marks the piece landed; the next update then locks it.
         */
        private void moveDown() {
            if (!mGame.mIsLanded && !mCurrentTile.moveDownOnCourt(mCourt)) {
                mGame.mIsLanded = true;
            }
        }

        /**
         * Only updates the combo record; the line count does not affect it.
         */
        private void countScore(int line) {
            if (mGame.mComboNum > 0)
                doComboSpecial();
        }

        /**
         * Moves the current and ghost maps to match the piece's court offsets; positions are
         * mirrored because the maps are rotated 180 degrees.
         */
        private void updateCurrentTile() {
            if (mCurrentTileMap != null) {
                mCurrentTileMap.setTiles(mCurrentTile.getTile());
                // Example: mOffsetX 3 gives (10 - 3 - 2) * 18 + 28 = 118; each column to the right
                // on the court moves the map 18 units left on screen.
                int posx = (10 - mCurrentTile.mOffsetX - 2) * 18 + 28;
                // Example: mOffsetY 2 gives 480 - 21 = 459; each row the piece falls lowers the
                // map by 18.
                int posy = 480 - ((mCurrentTile.mOffsetY - 2) * 18 + 21);
                mCurrentTileMap.setPosition(posx, posy);
            }
            if (mCurrentTileShadowMap != null) {
                mCurrentTileShadowMap.setTiles(mCurrentTile.getTileShadow());
                // Same x as the piece; y uses the row where the piece would come to rest.
                mCurrentTileShadowMap.setPosition((10 - mCurrentTile.mOffsetX - 2) * 18 + 28, 480 - ((mCurrentTile.getShadowOffsetY(mCourt) - 2) * 18 + 21));
            }
        }

        private void updateNextTile() {
            if (mNextTileMap != null) {
                mNextTileMap.setTiles(mNextTile.getTile());
            }
        }

        /**
         * Copies the matrix into the existing map, which is cheaper than the full rebuild, then
         * checks the win condition.
         */
        private void updateCourt() {
            if (mCourtTileMap != null) {
                mCourtTileMap.setTiles(mCourt.getMatrix());
            }
            // isGameWin returns false in this class, so a round here ends only through game over,
            // a cancel or the opponent's onGameOver.
            if (isGameWin()) {
                doGameWinSpecial();
            }
        }

        @Override
        public void onStart(int actionId) {
        }

        @Override
        public void onUpdate(int actionId, float progress) {
        }

        @Override
        public void onStop(int actionId) {
        }

        /**
         * Pushes nRow rows into the court from below: the top nRow rows are lost, everything else
         * moves toward index 0, and the freed bottom rows are filled with generated rows.
         */
        private void tryAutoGrow(int nRow) {
            // The matrix is indexed [column][row] and is changed in place; the map refresh waits
            // for the bump animation's callback.
            int court[][] = mCourt.getMatrix();

            // Shift the court up by nRow rows.
            for (int i = 0; i < Court.COURT_WIDTH; i++) {
                // Row j takes row j + nRow. Example with nRow 2: row 0 takes row 2, and rows H-2
                // and H-1 are left to be overwritten below.
                for (int j = 0; j < Court.COURT_HEIGHT - nRow; j++) {
                    court[i][j] = court[i][j + nRow];
                }
            }

            // Fill the freed bottom rows with generated garbage.
            int seed[] = new int[nRow];
            // Each new row gets its own seed for the current level; a set bit in the seed's BitSet
            // puts a block in that column.
            for (int i = 0; i < nRow; i++) {
                seed[i] = CLevelManager.make().generateLevelMapSeed(mGame.mLevel);
                BitSet bs = CLevelManager.getValueBitSet(seed[i]);

                for (int x = 0; x < Court.COURT_WIDTH; x++) {
                    if (bs.get(x)) {
                        // Value 8 is the tile index used for every garbage cell; clear bits empty
                        // the cell.
                        court[x][Court.COURT_HEIGHT - 1 - i] = 8;
                    } else {
                        court[x][Court.COURT_HEIGHT - 1 - i] = 0;
                    }
                }
            }

            // The game-over check happens only after the bump animation, so a court pushed past
            // the top ends the round in that callback.
            doAutoGrowSpecial();
        }

        /**
         * Bumps the whole layer up 18 units and back over 0.4 s, then refreshes the court map and
         * checks for game over or a win.
         */
        private void doAutoGrowSpecial() {
            CSndManager.make().gotoPlaySound("sounds/snd_passed_star_1.ogg");

            IntervalAction a =
                    (IntervalAction) MoveBy.make(0.2f, 0.0f, 18.0f).autoRelease();

            IntervalAction b = (IntervalAction) a.reverse().autoRelease();

            IntervalAction c = (IntervalAction) Sequence.make(a, b).autoRelease();

            runAction(c);

            // Game over is checked before the win, so a push that tops out the court counts as a
            // loss.
            c.setCallback(new CallbackEx() {
                @Override
                protected void onFinish(int actionId) {
                    if (mCourtTileMap != null) {
                        mCourtTileMap.setTiles(mCourt.getMatrix());
                    }
                    if (mCourt.isGameOver()) {
                        doGameOverSpecial();
                    } else if (isGameWin()) {
                        doGameWinSpecial();
                    }
                }
            });
        }

        /**
         * Win hook checked after each lock and after each garbage push; subclasses can override
         * it.
         */
        protected boolean isGameWin() {
            return false;
        }

        /**
         * Each piece control works only while playing and unpaused. A landed piece ignores moves
         * but the move sound still plays.
         */
        private void onButtonRotate() {
            if (mGame.mState == GameStateType.GST_PLAY && !mGame.mIsPaused) {
                if (!mGame.mIsLanded) {
                    mCurrentTile.rotateOnCourt(mCourt);
                }
                CSndManager.make().gotoPlaySound("sounds/snd_move.ogg");
            }
        }

        private void onButtonMoveLeft() {
            if (mGame.mState == GameStateType.GST_PLAY && !mGame.mIsPaused) {
                if (!mGame.mIsLanded) {
                    mCurrentTile.moveLeftOnCourt(mCourt);
                }
                CSndManager.make().gotoPlaySound("sounds/snd_move.ogg");
            }
        }

        private void onButtonMoveRight() {
            if (mGame.mState == GameStateType.GST_PLAY && !mGame.mIsPaused) {
                if (!mGame.mIsLanded) {
                    mCurrentTile.moveRightOnCourt(mCourt);
                }
                CSndManager.make().gotoPlaySound("sounds/snd_move.ogg");
            }
        }

        /**
         * Soft-drop step without sound; a failed move here does not set mIsLanded, leaving landing
         * to the gravity step.
         */
        private void onButtonMoveDown() {
            if (mGame.mState == GameStateType.GST_PLAY && !mGame.mIsPaused) {
                if (!mGame.mIsLanded) {
                    mCurrentTile.moveDownOnCourt(mCourt);
                }
            }
        }

        /**
         * Hard drop, limited to one every 100 ms.
         */
        private void onButtonFastMoveDown() {
            // The tick is updated only when a drop is made, so presses while the piece is landed
            // never reset the 100 ms window.
            if (System.currentTimeMillis() - mFastMoveDownTick < 100) return;

            if (mGame.mState == GameStateType.GST_PLAY && !mGame.mIsPaused) {
                if (!mGame.mIsLanded) {
                    mCurrentTile.fastDropOnCourt(mCourt);
                    mFastMoveDownTick = System.currentTimeMillis();
                }

                // Feedback and the immediate doUpdate run even when the piece had already landed.
                doFastPlaceSpecial();
            }
        }

        /**
         * mTouchesTick and mPrevX/mPrevY track the last accepted drag step; the mGesture fields
         * keep the touch's start for fling speed.
         */
        private long mTouchesTick = 0;
        private float mPrevX;
        private float mPrevY;
        private boolean mNoMove = true;

        /**
         * Records both the drag reference point and the gesture start, and clears mNoMove so a tap
         * can be detected when the touch ends.
         */
        @Override
        public boolean wyTouchesBegan(MotionEvent event) {
            if (isPausing()) return true;
            MyLog.i(TAG, "wyTouchesBegan");
            mTouchesTick = System.currentTimeMillis();
            mPrevX = event.getX();
            mPrevY = event.getY();

            mGestureStartTick = mTouchesTick;
            mGestureStartX = mPrevX;
            mGestureStartY = mPrevY;

            mNoMove = true;
            return super.wyTouchesBegan(event);
        }

        private long mGestureStartTick = 0;
        private float mGestureStartX;
        private float mGestureStartY;

        /**
         * Turns drags into one-cell moves: each step needs at least 18 GL units of travel and more
         * than 20 ms since the last accepted step, and resets the reference point so a long drag
         * moves one cell per 18 units.
         */
        @Override
        public boolean wyTouchesMoved(MotionEvent event) {
            if (isPausing()) return true;
            // Screen-space deltas from the last accepted point; their sign gives the direction,
            // and the GL conversion below gives the size.
            int moveDisX = (int) (event.getX() - mPrevX);
            int moveDisY = (int) (event.getY() - mPrevY);
            WYPoint moveDis = Director.getInstance().convertToGL(Math.abs(moveDisX), Math.abs(moveDisY));
            // convertToGL flips y against the screen height, so 480 - y turns the converted value
            // back into a plain vertical distance.
            moveDis.y = 480 - moveDis.y;

            long touchesLast = System.currentTimeMillis() - mTouchesTick;
            MyLog.i(TAG, "touchesLast: " + touchesLast);
            // Short or too-fast moves are passed to the base class without moving the piece or
            // resetting the reference point, so small movements add up across events.
            if ((moveDis.x < 18 && moveDis.y < 18) || touchesLast <= MS_TOUCH_MOVE) {
                return super.wyTouchesMoved(event);
            }

            // Resetting the reference here makes the next step measure from this point.
            mPrevX = event.getX();
            mPrevY = event.getY();

            mTouchesTick = System.currentTimeMillis();

            mNoMove = false;

            MyLog.i(TAG, "moveDis: " + moveDis.toString());
            // The larger axis wins. Example: a 25-unit rightward drag with 5 units vertical calls
            // onButtonMoveLeft, which shows as rightward on the rotated board.
            if (moveDis.x >= moveDis.y) {
                if (moveDisX > 0) {
                    if (!mEnableVPad)
                        onButtonMoveLeft();
                } else {
                    if (!mEnableVPad)
                        onButtonMoveRight();
                }
            } else {
                // Android screen y grows downward, so only downward drags take a soft-drop step;
                // upward drags do nothing.
                if (moveDisY > 0) {
                    if (!mEnableVPad)
                        onButtonMoveDown();
                }
            }

            return super.wyTouchesMoved(event);
        }

        /**
         * Gesture thresholds in milliseconds, with the fling speed in GL units per second,
         * negative meaning down.
         */
        private long MS_TOUCH_MOVE = 20;
        private long MS_TOUCH_CLICK = 200;
        private float VY_TOUCH_FLING_DOWN = -100.0f;
        private long MS_TOUCH_FLING = 350;

        /**
         * A hard drop needs downward speed over 100 units/s with the vertical speed more than
         * twice the horizontal, and the virtual pad turned off.
         */
        private void onFling(float velocityX, float velocityY) {
            if (isPausing()) return;
            if (velocityY < VY_TOUCH_FLING_DOWN) {
                // Example: vy -300 and vx 100 give 200 < 300, so it drops; vx 200 gives 400, so it
                // does not.
                if (Math.abs(2 * velocityX) < Math.abs(velocityY) && !mEnableVPad) {
                    onButtonFastMoveDown();
                }
            }
        }

        /**
         * Ends a touch as either a tap (rotate) or a possible fling (hard drop); a touch that
         * counts as a tap is never also a fling.
         */
        @Override
        public boolean wyTouchesEnded(MotionEvent event) {
            if (isPausing()) return true;
            long touchesLast = System.currentTimeMillis() - mTouchesTick;
            MyLog.i(TAG, "touchesLast: " + touchesLast);
            // A tap needs at most 200 ms since the last accepted step, no accepted drag steps, and
            // under 18 units of total travel.
            if (touchesLast <= MS_TOUCH_CLICK && mNoMove) {
                int moveDisX = (int) (event.getX() - mPrevX);
                int moveDisY = (int) (event.getY() - mPrevY);
                WYPoint moveDis = Director.getInstance().convertToGL(Math.abs(moveDisX), Math.abs(moveDisY));
                moveDis.y = 480 - moveDis.y;
                if (moveDis.x < 18 && moveDis.y < 18) {
                    if (!mEnableVPad)
                        onButtonRotate();
                }
            } else {
                // Speed is measured from the gesture start, not the last drag step, so a quick
                // swipe that already moved the piece sideways can still hard-drop.
                touchesLast = System.currentTimeMillis() - mGestureStartTick;
                if (touchesLast < MS_TOUCH_FLING) {
                    WYPoint ptPrev = Director.getInstance().convertToGL(mGestureStartX, mGestureStartY);
                    WYPoint ptEnd = Director.getInstance().convertToGL(event.getX(), event.getY());
                    // Units per second in GL space. Example: 60 units down in 200 ms gives 1000 *
                    // -60 / 200 = -300.
                    float vx = 1000 * (ptEnd.x - ptPrev.x) / touchesLast;
                    float vy = 1000 * (ptEnd.y - ptPrev.y) / touchesLast;
                    onFling(vx, vy);
                }
            }
            return super.wyTouchesEnded(event);
        }

        /**
         * Arrow keys call the same press handlers as the on-screen buttons, including the
         * left/right mirroring and the auto-repeat checks.
         */
        @Override
        public boolean wyKeyDown(KeyEvent event) {
            if (isPausing()) return true;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    onClickControlDrop();
                    break;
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

                // Space toggles both the game's pause flag and the engine director, which stops
                // and restarts scheduled updates.
                case KeyEvent.KEYCODE_SPACE:
                    mGame.mIsPaused = !mGame.mIsPaused;
                    if (mGame.mIsPaused) {
                        Director.getInstance().pause();
                    } else {
                        Director.getInstance().resume();
                    }
                    break;
                // S sets only the game flag, and it reads mState: pause while playing, unpause
                // when the state is GST_PAUSE.
                case KeyEvent.KEYCODE_S:
                    if (mGame.mState == GameStateType.GST_PLAY) {
                        mGame.mIsPaused = true;
                    } else if (mGame.mState == GameStateType.GST_PAUSE) {
                        mGame.mIsPaused = false;
                    }
                    break;
            }
            return super.wyKeyDown(event);
        }

        /**
         * Any result the thumbnail layer reports counts as a player win; the result value is not
         * read.
         */
        @Override
        public void onGameOver(int result) {
            doGameWinSpecial();
        }

        /**
         * The opponent's clears come back as rows: first its attack power, then lines - 1.
         * Example: attack power 2 with a 3-line clear pushes 2 rows and then 2 more.
         */
        @Override
        public void onDeleteLines(int lines) {
            int nRow = mLayerThumbnail.getAutoAttackPower();
            if (nRow > 0) tryAutoGrow(nRow);
            // Each call runs its own bump animation and deferred game-over check.
            if (lines > 1) tryAutoGrow(lines - 1);
        }
    }
}
