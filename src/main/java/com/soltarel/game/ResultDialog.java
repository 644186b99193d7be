/*
 * Builds the game-over layer: a dimmed backdrop, a panel, a title, two score labels, a ranking
 * button, and home and retry buttons. The constructor reads the scores once, from the stored
 * K_CUR_SCORE setting (0 if absent) and from GameActivity, so the labels show the values at
 * construction time. showDialog attaches it to a BaseGameScene, blocks and pauses that scene,
 * stops music, plays the game-over sound and sets K_RESET_FLAG to true in CMainApp.mStats. onClick
 * never detaches the dialog; each button hands off to the home scene, the parent's retry handler
 * or the social ranking view.
 */
package com.soltarel.game;

import android.content.Context;

import com.welviro.coolblock1.R;
import com.soltarel.demo.CSndManager;
import com.soltarel.demo.GameActivity;
import com.soltarel.social.CSocial;
import com.obmerel.core.common.CPluginManager;
import com.obmerel.facade.CMainApp;
import com.wiyun.engine.nodes.ColorLayer;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Layer;
import com.wiyun.engine.nodes.NinePatchSprite;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYColor4B;
import com.wiyun.engine.types.WYRect;

/**
 * Game-over layer showing the current score and GameActivity.getBestScore(), with home, retry and
 * score-ranking buttons. It uses the same 320x480 layout as the pause dialog.
 */
public class ResultDialog extends Layer implements ButtonEx.IOnClickListener {
	public static final String TAG = "PauseDialog";
	private int mWidth = 256;
	private int mHeight = 240;	
    
	private ButtonEx mBtnOk = null;
	private ButtonEx mBtnCancel = null;
	private ButtonEx mBtnCommitScore = null;
	
	/**
	 * Scene the dialog is attached to, set by showDialog; it stays null until then, and onClick
	 * checks it before retrying.
	 */
	private BaseGameScene mParent = null;
	
	public static Layer make() {
		return makeDialog();
	}
	
	private static ResultDialog mInstance = null;
	
	public static ResultDialog makeDialog() {
		mInstance = new ResultDialog();
		mInstance.autoRelease(true);
		return mInstance;
	}
	
	protected ResultDialog() {
		loadBackground();
		loadTitle();
		loadContent();
		loadButtons();
		
		setKeyEnabled(true);
		setGestureEnabled(true);
	}
	
	private void loadContent() {
		int posx = 80;
		// 240 + 240 * 0.05 = 252 and 240 - 240 * 0.15 = 204, so the two label rows sit 48 apart
		// around the centre.
		int posy1 = (int)(240.0f + mHeight * 0.05f);
		int posy2 = (int)(240.0f - mHeight * 0.15f);
		
		Context context = Director.getInstance().getContext();
		String strScoreTitle = context.getString(R.string.score_title);
		String strLineTitle  = context.getString(R.string.lines_title);
		
		int curScore  = CMainApp.mSetting.getValueInt("K_CUR_SCORE", 0);
		int bestScore = GameActivity.getBestScore();
		
		Label title1 = Label.make(strScoreTitle +": "+ curScore, 24.0f, 100);
		title1.setColor(WYColor3B.make(255, 255, 255));
		title1.autoRelease();
		// The anchor point is not applied to the position, so both labels start at x = 80 instead
		// of being centred there.
		title1.setRelativeAnchorPoint(false);
		title1.setPosition(posx, posy1);
		addChild(title1);
		
		Label title2 = Label.make(strLineTitle +": "+ bestScore, 24.0f, 100);
		title2.setColor(WYColor3B.make(255, 255, 255));
		title2.autoRelease();
		title2.setRelativeAnchorPoint(false);
		title2.setPosition(posx, posy2);
		addChild(title2);
		
		// shrink both labels so the wider one fits in the dialog
		float maxWidth = Math.max(title1.getWidth(), title2.getWidth());
		float scale = 1.0f;
		// The limit is 256 * 0.8 = 204.8; a widest label of 256 gives a scale of 0.8, and both
		// labels share it so their text stays the same size.
		if (maxWidth > mWidth * 0.8f)
			scale = mWidth*0.8f / maxWidth;
		title1.setScale(scale);
		title2.setScale(scale);
		
		Sprite sn, sp;

		sn = Sprite.make(Texture2D.makePNG("textures/nCommitScore_N.png"));
		sn.setContentSize(80, 21); 
		sn.setAutoFit(true);
		
		sp = Sprite.make(Texture2D.makePNG("textures/nCommitScore_S.png"));
		sp.setContentSize(80, 21); 
		sp.setAutoFit(true);
		
		mBtnCommitScore = ButtonEx.make(sn, sp, null, null, this);
		// 240 + 240 * 0.5 = 360 puts the button at the top right, above the title row at y = 336.
		mBtnCommitScore.setPosition(240, 240.0f + mHeight * 0.5f);
		addChild(mBtnCommitScore);
	}
	
	private void loadButtons() {
		Context context = CPluginManager.getInstance().getMainContext();
		NinePatchSprite sn, ss;
		int posx1 = 100;
		// 320 - 100 = 220, so home and retry sit symmetric about x = 160, at y = 144.
		int posx2 = 320 - posx1;
		int posy = (int)(240.0f - mHeight * 0.4f);
		
		Texture2D t2d = Texture2D.makePNG("textures/dz_btn_n.png");
		sn = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2.0f, t2d.getHeight()/2.0f, 1, 1));
		t2d = Texture2D.makePNG("textures/dz_btn_s.png");
		ss = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2.0f, t2d.getHeight()/2.0f, 1, 1));
		// This is the same centre-pixel nine-patch as the pause buttons, stretched wider to 100x56
		// because there are only two buttons.
		sn.setContentSize(100, 56);
		ss.setContentSize(100, 56);
		mBtnOk = ButtonEx.make(sn, ss, null, null, this);
		mBtnOk.setPosition(posx1, posy);
		addChild(mBtnOk);
        Label label = Label.make(context.getString(R.string.goto_main), 20.0f);
        label.setColor(new WYColor3B(0x60, 0x38, 0x13));
        label.setPosition(mBtnOk.getPositionX(), mBtnOk.getPositionY());
        addChild(label);
        label.autoRelease();
        
        t2d = Texture2D.makePNG("textures/dz_btn_n.png");
		sn = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2.0f, t2d.getHeight()/2.0f, 1, 1));
		t2d = Texture2D.makePNG("textures/dz_btn_s.png");
		ss = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2.0f, t2d.getHeight()/2.0f, 1, 1));	
		sn.setContentSize(100, 56);
		ss.setContentSize(100, 56);
		mBtnCancel = ButtonEx.make(sn, ss, null, null, this);
		mBtnCancel.setPosition(posx2, posy);
		addChild(mBtnCancel);
        label = Label.make(context.getString(R.string.goto_again), 20.0f);
        label.setColor(new WYColor3B(0x60, 0x38, 0x13));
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
		// Zero alpha keeps this 256x240 sprite in the tree without showing it; the visible panel
		// is the nine-patch below.
		bg.setAlpha(0);
		bg.autoRelease();
		bg.setPosition(160, 240);
		addChild(bg);
	    
	    t2d = Texture2D.makePNG("textures/dz_effect_menu2_bg.png");
	    NinePatchSprite bg1 = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2.0f, t2d.getHeight()/2.0f, 1, 1));
	    bg1.autoRelease();
	    // The panel is 256 wide and 240 * 0.6 = 144 tall, spanning y 168 to 312.
	    bg1.setContentSize(mWidth, mHeight * 0.6f);
	    bg1.setPosition(160, 240);
	    addChild(bg1);
	}

	private void loadTitle() {
		Label title = Label.make("GAME OVER", 24.0f, "dz_font.ttf", false, 1024.0f);
		title.setColor(WYColor3B.make(255, 255, 255));
		title.autoRelease();
		title.setPosition(160, 240.0f + mHeight * 0.4f);
		addChild(title);
	}
	
	@Override
	public void onClick(long clickId) {
		// The click sound plays first, for every click.
		CSndManager.make().gotoPlaySound("sounds/snd_choose_main_level.ogg");
		if (clickId == mBtnOk.getClickId()) {
			GameActivity.gotoHomeScene();
		} else if (clickId == mBtnCancel.getClickId()) {
			// Retry is delegated to the parent scene and is skipped if showDialog has not set it
			// yet.
			if (mParent != null) {
				mParent.onClickRetry();
			}
		} else if (clickId == mBtnCommitScore.getClickId()) {
			CSocial.getInstance().showUserRank();
		}
	}
	
	@Override
	protected boolean onBackButton() {
		// Back leaves for the game page scene instead of hiding the dialog, and returning true
		// consumes the key.
		GameActivity.gotoGamePageScene();
		return true;
	}
	
	public void showDialog(BaseGameScene scene) {
		// Unlike the pause dialog, there is no drop-in animation and no ad call; a null scene is
		// ignored.
		if (scene != null) {
			mParent = scene;
			mParent.setClickable(false);
			mParent.setPauseFlag(true);
			mParent.addChild(this);
			CMainApp.mStats.setValueBool("K_RESET_FLAG", true);
			CSndManager.make().gotoStopMusic();
			CSndManager.make().gotoPlaySound("sounds/snd_game_over.ogg");
		}
	}
	
	private void hideDialog() {
		// Undoes what showDialog changed on the parent; the guard makes a repeat call do nothing.
		if (mParent != null) {
			mParent.setClickable(true);
			mParent.setPauseFlag(false);
			mParent.removeChild(this, true);
			mParent.resumeAllActions(true);
			mParent = null;
		}
	}
	
}
