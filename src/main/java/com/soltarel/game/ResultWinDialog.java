/*
 * Builds a modal win screen over a game scene: a dimmed full-screen backdrop, a panel with a
 * title, an animated star sprite for the current level and two buttons. The constructor reads the
 * level and its stored star count, picks the star frame and passes the count to the offer points.
 * It also starts a one-second delay whose end sets mClickable and plays a sound. showDialog
 * attaches the dialog to a scene and pauses it. Once mClickable is true, onClick either goes home
 * or tells the scene to continue and detaches the dialog through hideDialog, which restores the
 * scene.
 */
package com.soltarel.game;

import android.content.Context;

import com.welviro.coolblock1.R;
import com.soltarel.demo.CSndManager;
import com.soltarel.demo.GameActivity;
import com.obmerel.core.common.CPluginManager;
import com.obmerel.facade.CMainApp;
import com.wiyun.engine.actions.DelayTime;
import com.wiyun.engine.actions.IntervalAction;
import com.wiyun.engine.actions.ScaleTo;
import com.wiyun.engine.actions.Sequence;
import com.wiyun.engine.nodes.ColorLayer;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Layer;
import com.wiyun.engine.nodes.NinePatchSprite;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYColor4B;
import com.wiyun.engine.types.WYRect;

public class ResultWinDialog extends Layer implements ButtonEx.IOnClickListener {
	public static final String	TAG						= "ResultWinDialog";
	private static ResultWinDialog	mInstance = null;
	
	private int  mWidth = 256;
	private int  mHeight = 240;
	
	private ButtonEx mBtnOk = null;
	private ButtonEx mBtnCancel = null;
	
	/**
	 * Stays false until the star delay ends. Until then onClick ignores input, and so does the
	 * back key, which goes through onClick.
	 */
	boolean mClickable = false;
	private BaseGameScene mParent = null;
	/*
	 * Creates auto-released instance of ResultWinDialog class
	 * 
	 * @return Auto-released ResultWinDialog instance
	 */
	public static Layer make() {
		return makeDialog();
	}
	
	public static ResultWinDialog makeDialog()
	{
		// Replaces the static instance on each call. The constructor also triggers the points
		// update, so every call has that side effect.
		mInstance = new ResultWinDialog();
		mInstance.autoRelease(true);
		return mInstance;
	}
	
	/*
	 * Constructor
	 */
	protected ResultWinDialog() {
		loadBackground();
		loadTitle();
		loadContent();
		loadButtons();
		setKeyEnabled(true);
		setGestureEnabled(true);
	}

	private void loadContent() {
		int posx = 160;
		int posy = 240;
		
		// The star count for the current level comes from stored stats keyed by level. The level
		// defaults to 1 and the stars to 0; for example, level 3 reads K_PASSED_LEVEL_STAR_BASE_3.
		int nLevel = CMainApp.mSetting.getValueInt("K_CUR_LEVEL", 1);
		int nStar = CMainApp.mStats.getValueInt("K_PASSED_LEVEL_STAR_BASE_" + nLevel, 0);
		Texture2D t2dStars = Texture2D.makePNG("textures/dz_big_stars.png");
		// The star count picks the frame from the star texture, with the frame size given as a
		// quarter of the texture's width by its full height.
		Sprite stars = Sprite.make(t2dStars,GameActivity.frameAt(nStar, 0, t2dStars.getWidth() / 4, t2dStars.getHeight()));
		stars.setContentSize(142, 42);
		stars.setAutoFit(true);
		stars.setPosition(posx, posy);
		// The sprite starts at scale 0, hidden, and the action sequence below grows it back.
		stars.setScale(0);
		stars.autoRelease();
		
		addChild(stars);
		
		// The sequence waits 1 second, then scales to 1.0 over 0.1 seconds. The delay's own
		// callback is what unlocks the buttons.
		IntervalAction delay = (IntervalAction)DelayTime.make(1.0f).autoRelease();
		IntervalAction scale = (IntervalAction)ScaleTo.make(0.1f, 0.1f, 1.0f).autoRelease();
		IntervalAction seq = (IntervalAction)Sequence.make(delay, scale).autoRelease();
		stars.runAction(seq);
		
		// buttons become clickable once the delay before the star animation ends
		delay.setCallback(new CallbackEx() {
			@Override
			protected void onFinish(int actionId) {
				mClickable = true;
				CSndManager.make().gotoPlaySound("sounds/snd_clicked.ogg");
			}});
		
	    // Runs during construction, so each built dialog passes its star count to updatePoints
	    // whether or not it is ever shown.
	    CMainApp.mOffer.updatePoints(nStar);
	}

	private void loadButtons() {
		Context context = CPluginManager.getInstance().getMainContext();
		
		int posx1 = 100;
		int posx2 = 320 - 100;
		int posy = (int) (240 - mHeight * 0.4f);
		
		Texture2D t2d = Texture2D.makePNG("textures/dz_btn_n.png");
		NinePatchSprite sn = NinePatchSprite.make(t2d,
				WYRect.make(t2d.getWidth() / 2, t2d.getHeight() / 2, 1, 1));
		
		t2d = Texture2D.makePNG("textures/dz_btn_s.png");
		NinePatchSprite ss = NinePatchSprite.make(t2d,
				WYRect.make(t2d.getWidth() / 2, t2d.getHeight() / 2, 1, 1));
		sn.setContentSize(100, 56);
		ss.setContentSize(100, 56);
		
		mBtnOk = ButtonEx.make(sn, ss, null, null,this);
		mBtnOk.setPosition(posx1, posy);
		addChild(mBtnOk);
		
		Label label = Label.make(context.getString(R.string.goto_main), 20);
		label.setColor(new WYColor3B(96, 56, 19));
		label.setPosition(mBtnOk.getPositionX(), mBtnOk.getPositionY());
		addChild(label);
		label.autoRelease();
		
		t2d = Texture2D.makePNG("textures/dz_btn_n.png");
		sn = NinePatchSprite.make(t2d,
				WYRect.make(t2d.getWidth() / 2, t2d.getHeight() / 2, 1, 1));
		
		t2d = Texture2D.makePNG("textures/dz_btn_s.png");
		ss = NinePatchSprite.make(t2d,
				WYRect.make(t2d.getWidth() / 2, t2d.getHeight() / 2, 1, 1));
		sn.setContentSize(100, 56);
		ss.setContentSize(100, 56);
		
		mBtnCancel = ButtonEx.make(sn, ss, null, null,this);
		mBtnCancel.setPosition(posx2, posy);
		addChild(mBtnCancel);
		
		label = Label.make(context.getString(R.string.goto_resume), 20);
		label.setColor(new WYColor3B(96, 56, 19));
		label.setPosition(mBtnCancel.getPositionX(), mBtnCancel.getPositionY());
		addChild(label);
		label.autoRelease();
	}
	
	private void loadBackground() {
		ColorLayer cl = ColorLayer.make(WYColor4B.make(0, 0, 0, 128));
		cl.setContentSize(320, 480);
		cl.setPosition(0, 0);
		addChild(cl);
		
		Texture2D t2d = Texture2D.makePNG("textures/dz_dialog_bg.png");
		Sprite bg = Sprite.make(t2d);
		bg.setContentSize(mWidth, mHeight);
		bg.setAutoFit(true);
		bg.setAlpha(0);
		bg.autoRelease();
		bg.setPosition(160, 240);
		addChild(bg);
		
		t2d = Texture2D.makePNG("textures/dz_effect_menu2_bg.png");
		NinePatchSprite bg1 = NinePatchSprite.make(t2d,
				WYRect.make(t2d.getWidth() / 2, t2d.getHeight() / 2, 1, 1));
		bg1.autoRelease();
		bg1.setContentSize(mWidth, mHeight * 0.5f);
		bg1.setPosition(160, 240);
		addChild(bg1);
	}
	
	private void loadTitle() {
		Label title = Label.make("Win", 24, "dz_font.ttf", false,1024);
		title.setColor(WYColor3B.make(255, 255, 255));
		title.autoRelease();
		title.setPosition(160, 240 + mHeight * 0.4f);
		addChild(title);
	}

	@Override
	public void onClick(long clickId) {
	    // Before the star delay ends, every click and the back key are dropped without playing a
	    // sound.
	    if(!mClickable)
	    {
	        return;
	    }
        CSndManager.make().gotoPlaySound("sounds/snd_choose_main_level.ogg");
		if(clickId == mBtnOk.getClickId())
		{
		    GameActivity.gotoHomeScene();
		}
		else if(clickId == mBtnCancel.getClickId())
		{
		    if(mParent != null)
		    {
		        // The scene is told to continue before hideDialog clears mParent. In the other
		        // order, the null check would skip this callback.
		        mParent.onClickContinue();
		    }
		    hideDialog();
		}
	}

	@Override
	protected boolean onBackButton() {
	    // The back key acts as the continue button, so it is also ignored until mClickable is set.
	    onClick(mBtnCancel.getClickId());
		return true;
	}
	
	public void showDialog(BaseGameScene scene)
	{
	    // A null scene is ignored. Otherwise the scene is blocked from clicks and paused, the
	    // dialog is added on top and the music stops. hideDialog reverses all of these steps
	    // except the music stop.
	    if(scene != null)
	    {
	        mParent = scene;
	        mParent.setClickable(false);
	        mParent.setPauseFlag(true);
	        mParent.addChild(this);
	        CSndManager.make().gotoStopMusic();
	    }
	}
	
	private void hideDialog()
	{
	    // Undoes showDialog: it re-enables clicks, clears the pause flag, removes this dialog with
	    // cleanup and resumes the scene's actions. It then drops mParent, so a second call does
	    // nothing.
	    if(mParent != null)
	    {
	        mParent.setClickable(true);
	        mParent.setPauseFlag(false);
	        mParent.removeChild(this, true);
	        mParent.resumeAllActions(true);
	        mParent = null;
	    }
	}
}
