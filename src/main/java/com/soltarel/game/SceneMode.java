/*
 * Builds the mode-selection screen and drives its scripted intro and idle animation. The
 * constructor creates two background halves parked past the screen edges, a shadowed title, a
 * centre button, three mode buttons and a coin button, all buttons at scale 0. It then schedules
 * doSpecial once and update every half second. The intro is a chain of callbacks: doSpecial slides
 * the halves together, its finish schedules doSpecial2 to pop the buttons in, and the centre
 * button's pop starts doSpecial3. From there doSpecial3 and doSpecial4 schedule each other in a
 * repeating turn-and-swap loop. The first two mode buttons slide the halves apart as they change
 * scene, and back does the same before returning home.
 */
package com.soltarel.game;

import android.app.Activity;

import com.welviro.coolblock1.R;
import com.soltarel.demo.CSndManager;
import com.soltarel.demo.GameActivity;
import com.soltarel.social.CSocial;
import com.soltarel.social.DZLoginDlg;
import com.obmerel.facade.CMainApp;
import com.wiyun.engine.actions.Action;
import com.wiyun.engine.actions.IntervalAction;
import com.wiyun.engine.actions.MoveBy;
import com.wiyun.engine.actions.MoveTo;
import com.wiyun.engine.actions.RotateBy;
import com.wiyun.engine.actions.ScaleTo;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.NinePatchSprite;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.types.WYRect;
import com.wiyun.engine.utils.TargetSelector;

public class SceneMode extends BaseGameScene implements ButtonEx.IOnClickListener {
    
    ButtonEx mBtnMode = null;
    ButtonEx mBtnCoin = null;
    Label mLabelCoin = null;
    /**
     * Index-aligned with mBtnTitles and mBtnPoints. Each title label is a child of its button, so
     * index 0 stays the classic-mode button wherever doSpecial4 has moved it.
     */
    private ButtonEx[] mBtnModes = new ButtonEx[3];
    private int[] mBtnTitles = {R.string.title_mode_classic, R.string.title_mode_barrier, R.string.title_mode_challenge};
    /**
     * Starting spots. doSpecial4 moves each button to the next entry's spot, so after one swap
     * button 0 is at (50,320), button 1 at (270,320) and button 2 at (160,120).
     */
    private WYPoint[] mBtnPoints = {
            WYPoint.make(160, 120),
            WYPoint.make(50, 320),
            WYPoint.make(270, 320)};
    /**
     * Each half is 160 wide. They start outside the 320-wide design area, doSpecial slides them
     * in, and the leave paths slide them out again.
     */
    Sprite mBgLeft = null;
    Sprite mBgRight = null;
    /**
     * Whether this scene's centre button rotates; a new scene's button starts rotating.
     */
    private boolean mIsBtnModeRotating = true;

    /**
     * Order matters: loadBg and loadButtons must run before loadSpecials, because the chained
     * animations act on the halves and buttons those create.
     */
    public SceneMode() {
        CSndManager.make().gotoStopMusic();
            
        loadBg();
        loadTitle();
        loadButtons();
        
        setKeyEnabled(true);

        loadSpecials();
        
        CSocial.getInstance().showLatestHorn();

        // Polls the points value every 0.5 s (1/2f) so the coin label follows it; the 0.0f is the
        // argument slot for update's dt.
        schedule(new TargetSelector(this, "update(float)", new Object[]{0.0f}), 1/2f);
    }
    
    public void update(float dt) {
        if (mLabelCoin != null) {
            mLabelCoin.setText(String.valueOf(CMainApp.mOffer.queryPoints()));
        }
    }
    
    private void loadBg() {
        // Worked positions: the left half starts at x -80 and the right at x 400, and doSpecial's
        // 160 shift brings them to 80 and 240.
        int gw = 320, gh = 480;
        float offsetX = 80;
        mBgLeft = Sprite.make(Texture2D.makePNG("textures/main_bg_left.png"));
        mBgLeft.setContentSize(80 * 2, gh);
        mBgLeft.setAutoFit(true);
        mBgLeft.setPosition(-offsetX, gh / 2);
        addChild(mBgLeft);
        
        mBgRight = Sprite.make(Texture2D.makePNG("textures/main_bg_right.png"));
        mBgRight.setContentSize(80 * 2, gh);
        mBgRight.setAutoFit(true);
        mBgRight.setPosition(gw + offsetX, gh / 2);
        addChild(mBgRight);
    }

    private void loadTitle() {
        String title = Director.getInstance().getContext().getString(R.string.title_mode);
        
        // The title is drawn twice: a half-transparent black copy offset by 2 on both axes sits
        // under the white one as a shadow.
        float posx = 160, posy = 384, offset = 2;
        Label labelBg = Label.make(title, 36, "dz_font.ttf", false, 1024);
        labelBg.setFontStyle(1);
        labelBg.setColor(WYColor3B.make(0, 0, 0));
        labelBg.setPosition(posx - offset, posy - offset);
        labelBg.setAlpha(128);
        addChild(labelBg);

        Label label = Label.make(title, 36, "dz_font.ttf", false, 1024);
        label.setFontStyle(1);
        label.setColor(WYColor3B.make(255, 255, 255));
        label.setPosition(posx, posy);
        addChild(label);
    }

    private void loadButtons() {
        // Every button below starts at scale 0, which keeps it hidden until doSpecial2 scales it
        // up.
        int wObj = 192, hObj = wObj;
        Sprite sn = Sprite.make(Texture2D.makePNG("textures/dz_mode_n.png"));
        sn.setContentSize(wObj, hObj);
        sn.setAutoFit(true);
        Sprite ss = Sprite.make(Texture2D.makePNG("textures/dz_mode_s.png"));
        ss.setContentSize(wObj, hObj);
        ss.setAutoFit(true);
        mBtnMode = ButtonEx.make(sn, ss, null, null, this);
        mBtnMode.setPosition(160, 240);
        mBtnMode.setScale(0.0f);
        addChild(mBtnMode);
        
        Texture2D t2d_n = Texture2D.makePNG("textures/dz_btn_n.png");
        Texture2D t2d_s = Texture2D.makePNG("textures/dz_btn_s.png");

        for (int i = 0; i < mBtnModes.length; i++) {
            // The stretch region is the single texel at the texture's centre, so resizing to 90x52
            // stretches only the middle of the image.
            NinePatchSprite sn1 = NinePatchSprite.make(t2d_n,
                    WYRect.make(t2d_n.getWidth() / 2, t2d_n.getHeight() / 2, 1, 1));
            NinePatchSprite ss1 = NinePatchSprite.make(t2d_s,
                    WYRect.make(t2d_s.getWidth() / 2, t2d_s.getHeight() / 2, 1, 1));
            sn1.setContentSize(90, 52);
            ss1.setContentSize(90, 52);
            mBtnModes[i] = ButtonEx.make(sn1, ss1, null, null, this);
            mBtnModes[i].setPosition(mBtnPoints[i]);
            mBtnModes[i].setScale(0.0f);
            addChild(mBtnModes[i]);

            Label label = Label.make(Director.getInstance().getContext().getString(mBtnTitles[i]), 16, "dz_font.ttf", false, 1024);
            label.setColor(WYColor3B.make(255, 115, 19));
            // The label is centred in the button's own coordinates, so it moves and scales along
            // with the button.
            label.setPosition(mBtnModes[i].getWidth() / 2, mBtnModes[i].getHeight() / 2);
            mBtnModes[i].addChild(label);
        }
        
        t2d_n.autoRelease();
        t2d_s.autoRelease();
        
        wObj = 72;
        hObj = 48;
        sn = Sprite.make(Texture2D.makePNG("textures/dz_title_btn2_n.png"));
        sn.setContentSize(wObj, hObj);
        sn.setAutoFit(true);
        ss = Sprite.make(Texture2D.makePNG("textures/dz_title_btn2_s.png"));
        ss.setContentSize(wObj, hObj);
        ss.setAutoFit(true);
        mBtnCoin = ButtonEx.make(sn, ss, null, null, this);
        mBtnCoin.setPosition(43, 64);
        mBtnCoin.setScale(0.0f);
        addChild(mBtnCoin);
        
        Sprite s = Sprite.make(Texture2D.makePNG("textures/coins.png"));
        s.setContentSize(54, 36);
        s.setAutoFit(true);
        s.setPosition(mBtnCoin.getWidth() / 2, mBtnCoin.getHeight() / 2);
        mBtnCoin.addChild(s);
        
        mLabelCoin = Label.make("" + CMainApp.mOffer.queryPoints(), 16, "dz_font.ttf", false, 1024);
        mLabelCoin.setColor(WYColor3B.make(255, 115, 19));
        // Placed right of the coin button at button width + 10.8 + 0.45 × label width. For
        // example, a 20-wide label sits 19.8 past the button's width.
        mLabelCoin.setPosition(mBtnCoin.getWidth() + 36 * 0.3f + mLabelCoin.getWidth() * 0.45f, mBtnCoin.getHeight() / 2);
        mBtnCoin.addChild(mLabelCoin);
            
        NinePatchSprite ns = NinePatchSprite.make(t2d_n,
                WYRect.make(t2d_n.getWidth() / 2, t2d_n.getHeight() / 2, 1, 1));
        // The backdrop is sized from the label: a 20-wide label gives a 66x36 panel. Z -1 draws it
        // under the coin sprite and the label.
        ns.setContentSize(36 + mLabelCoin.getWidth() * 1.5f, 36);
        ns.setPosition(mBtnCoin.getWidth() + ns.getWidth() * 0.2f, mBtnCoin.getHeight() / 2);
        mBtnCoin.addChild(ns, -1);
        
        ns.autoRelease();
    }

    @Override
    protected boolean onBackButton() {
        // Reverses doSpecial by sliding the halves apart by 160 over 0.5 s. The home scene is
        // requested only when the right half's move finishes, so the slide plays first. If
        // mBgRight is null, no callback is set and the scene does not change. Returns true in
        // every case.
        float offsetX = 160, duration = 0.5f;
        
        if (mBgLeft != null) {
            IntervalAction action = (IntervalAction) MoveBy.make(duration, -offsetX, 0).autoRelease();
            mBgLeft.runAction(action);
        }
        
        if (mBgRight != null) {
            IntervalAction action = (IntervalAction) MoveBy.make(duration, offsetX, 0).autoRelease();
            mBgRight.runAction(action);

            action.setCallback(new CallbackEx() {
                @Override
                protected void onFinish(int id) {
                    GameActivity.gotoHomeScene();
                }
            });
        }
        
        return true;
    }
    
    @Override
    public void onClick(long clickId) {
        // Clicks are ignored while the scene is not clickable, e.g. while SettingDialog is shown,
        // since its showDialog turns clickable off.
        if (isClickable()) {
            CSndManager.make().gotoPlaySound("sounds/snd_choose_main_level.ogg");
            boolean needSplit = false;
            
            if (clickId == mBtnMode.getClickId()) {
                // Pausing the centre button's actions also halts the turn-and-swap loop.
                // doSpecial4 is scheduled only from the rotation's onStop, which cannot fire while
                // the rotation is paused.
                mIsBtnModeRotating = !mIsBtnModeRotating;
                if (mIsBtnModeRotating) {
                    mBtnMode.resumeAllActions();
                } else {
                    mBtnMode.pauseAllActions();
                }
            } else if (mBtnModes[0] != null && clickId == mBtnModes[0].getClickId()) {
                needSplit = true;
                GameActivity.gotoGamePageScene();
            } else if (mBtnModes[1] != null && clickId == mBtnModes[1].getClickId()) {
                needSplit = true;
                GameActivity.gotoBarrierGameScene();
            } else if (mBtnModes[2] != null && clickId == mBtnModes[2].getClickId()) {
                // Challenge mode needs a social login. Without one, the login dialog is requested
                // and the click ends before any split or dialog.
                if (!CSocial.getInstance().isLogin()) {
                    tryLogin();
                    return;
                }
                
                // The challenge level dialog opens over this scene, so the halves stay closed and
                // the rotation is paused. Setting mIsBtnModeRotating to false lets the next centre
                // click resume it.
                needSplit = false;
                GameActivity.ShowChaLevelSelectDlg();
                
                mIsBtnModeRotating = false;
                mBtnMode.pauseAllActions();
            } else if (clickId == mBtnCoin.getClickId()) {
                CSocial.getInstance().showItemBox("110104");
            }
            
            // Unlike onBackButton, no callback is set here, because the scene change was already
            // requested in the branch above.
            if (needSplit) {
                float offsetX = 160, duration = 0.5f;
                
                if (mBgLeft != null) {
                    IntervalAction action = (IntervalAction) MoveBy.make(duration, -offsetX, 0).autoRelease();
                    mBgLeft.runAction(action);
                }

                if (mBgRight != null) {
                    IntervalAction action = (IntervalAction) MoveBy.make(duration, offsetX, 0).autoRelease();
                    mBgRight.runAction(action);
                }
            }
        }
    }

    private void tryLogin() {
        // Does nothing while a login dialog is already showing or when there is no current
        // activity. The dialog is created inside runOnUiThread because Android dialogs must be
        // built and shown on the UI thread.
        if (!DZLoginDlg.isDialogShowing()) {
            final Activity act = (Activity) CMainApp.getCurActivity();
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        DZLoginDlg dlg = new DZLoginDlg(act, R.style.Theme_SocialDialog);
                        dlg.show();
                    }
                });
            }
        }
    }
    
    private void loadSpecials() {
        // Defers doSpecial through the scheduler instead of calling it inside the constructor.
        scheduleOnce(new TargetSelector(this, "doSpecial(float)", new Object[]{0.0f}));
    }
    
    /**
     * First intro step: over 0.5 s the left half goes from -80 to 80 and the right from 400 to
     * 240. Both moves share the duration, so only the right half's move carries the callback that
     * plays the block sound and schedules doSpecial2.
     */
    public void doSpecial(float dt) {
        float offsetX = 160, duration = 0.5f;
        
        if (mBgLeft != null) {
            IntervalAction action = (IntervalAction) MoveBy.make(duration, offsetX, 0).autoRelease();
            mBgLeft.runAction(action);
        }

        if (mBgRight != null) {
            IntervalAction action = (IntervalAction) MoveBy.make(duration, -offsetX, 0).autoRelease();
            mBgRight.runAction(action);

            action.setCallback(new CallbackEx() {
                @Override
                protected void onFinish(int id) {
                    CSndManager.make().gotoPlaySound("sounds/snd_block.ogg");
                    scheduleOnce(new TargetSelector(SceneMode.this, "doSpecial2(float)", new Object[]{0.0f}));
                }
             });
            
        }
    }
    
    /**
     * Pops the buttons in over 0.2 s from scale 0: the mode and centre buttons grow to 1, the coin
     * button to 0.8. Only the centre button's ScaleTo continues the chain, by scheduling
     * doSpecial3 from its onStop.
     */
    public void doSpecial2(float dt) {
        for (int i = 0; i < mBtnModes.length; i++) {
            IntervalAction action = (IntervalAction) ScaleTo.make(0.2f, 0.0f, 1.0f).autoRelease();
            mBtnModes[i].runAction(action);
        }
        
        if (mBtnMode != null) {
            IntervalAction action = (IntervalAction) ScaleTo.make(0.2f, 0.0f, 1.0f).autoRelease();
            mBtnMode.runAction(action);

            action.setCallback(new Action.Callback() { 
                @Override public void onStart(int id) {}
                
                @Override public void onStop(int id) {
                    scheduleOnce(new TargetSelector(SceneMode.this, "doSpecial3(float)", new Object[]{0.0f}));
                }
                
                @Override public void onUpdate(int id, float progress) {}
            });

        }

        if (mBtnCoin != null) {
            IntervalAction action = (IntervalAction) ScaleTo.make(0.2f, 0.0f, 0.8f).autoRelease();
            mBtnCoin.runAction(action);
        }
    }
    
    /**
     * Turns the centre button by -360 degrees over 5 s. The callback is attached before runAction,
     * and its onStop schedules doSpecial4.
     */
    public void doSpecial3(float dt) {
        if (mBtnMode != null) {
            IntervalAction action = (IntervalAction) RotateBy.make(5.0f, -360.0f).autoRelease();
            action.setCallback(new Action.Callback() { 
                @Override public void onStart(int id) {}
                
                @Override public void onStop(int id) {
                    scheduleOnce(new TargetSelector(SceneMode.this, "doSpecial4(float)", new Object[]{0.0f}));
                }
                
                @Override public void onUpdate(int id, float progress) {}
            });

            mBtnMode.runAction(action);
        }
    }
    
    /**
     * Each mode button moves over 1 s to where the next one stands, rotating the three through
     * their spots. Only the move with j == 0 (button 2 heading to button 0's spot) restarts
     * doSpecial3. The loop therefore alternates a 5 s turn with a 1 s swap.
     */
    public void doSpecial4(float dt) {
        CSndManager.make().gotoPlaySound("sounds/snd_move_bricks.ogg");
        if (mBtnMode != null) {
            for (int i = 0; i < mBtnModes.length; i++) {
                // Wraps around: for i = 2, j = (2 + 1) % 3 = 0.
                int j = (i + 1) % mBtnModes.length;
    
                IntervalAction action = (IntervalAction) MoveTo.make(1.0f,
                        mBtnModes[i].getPositionX(), mBtnModes[i].getPositionY(),
                        mBtnModes[j].getPositionX(), mBtnModes[j].getPositionY()).autoRelease();
                mBtnModes[i].runAction(action);
    
                if (j == 0) {
                    action.setCallback(new Action.Callback() { 
                        @Override public void onStart(int id) {}
                        
                        @Override public void onStop(int id) {
                            scheduleOnce(new TargetSelector(SceneMode.this, "doSpecial3(float)", new Object[]{0.0f}));
                        }
                        
                        @Override public void onUpdate(int id, float progress) {}
                    });
                }
            }
        }
    }
}
