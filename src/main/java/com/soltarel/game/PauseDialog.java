/*
 * Builds and runs the in-game pause overlay: a dimmed full-screen layer with a panel, a title,
 * music and sound toggles, and reset, home and resume buttons. makeDialog constructs it, then
 * showDialog attaches it to a BaseGameScene, pauses and blocks that scene, stops music and shows
 * the ad view. Every button routes to onClick by click id. Toggles flip CSndManager flags and
 * redraw which toggle is visible, while the exit buttons call hideDialog, which restores the
 * scene, restarts music and detaches the layer. The static mShowing flag lets other code ask
 * whether a pause dialog is up.
 */
package com.soltarel.game;

import android.content.Context;

import com.welviro.coolblock1.R;
import com.soltarel.demo.CSndManager;
import com.soltarel.demo.GameActivity;
import com.obmerel.core.common.CPluginManager;
import com.wiyun.engine.actions.IntervalAction;
import com.wiyun.engine.actions.MoveBy;
import com.wiyun.engine.actions.ease.EaseBounceIn;
import com.wiyun.engine.nodes.ColorLayer;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Layer;
import com.wiyun.engine.nodes.NinePatchSprite;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYColor4B;
import com.wiyun.engine.types.WYRect;

public class PauseDialog extends Layer implements ButtonEx.IOnClickListener {
    public static final String TAG = "PauseDialog";
    /**
     * Panel size in the 320x480 layout; field initializers run before the constructor body, so the
     * load methods already see these values.
     */
    private int mWidth = 256;
    private int mHeight = 240;	
    private ButtonEx mBtnMusicOn = null;
    private ButtonEx mBtnMusicOff = null;
    private ButtonEx mBtnSoundOn = null;
    private ButtonEx mBtnSoundOff = null;
    private ButtonEx mBtnReset = null;
    private ButtonEx mBtnOk = null;
    private ButtonEx mBtnCancel = null;
	
    /**
     * Scene the dialog is attached to; showDialog sets it and hideDialog clears it, so null means
     * not shown.
     */
    private BaseGameScene mParent = null;
    
    public static Layer make() {
        return makeDialog();
    }

    /**
     * Holds the most recently built dialog; each makeDialog call replaces it.
     */
    private static PauseDialog mInstance = null;
    /**
     * Shared across instances, so it reflects only the last showDialog or hideDialog call made on
     * any pause dialog.
     */
    private static boolean mShowing = false;
    
    public static PauseDialog makeDialog() {
    	mInstance = new PauseDialog();
    	mInstance.autoRelease(true);
        return mInstance;
    }

    protected PauseDialog() {
		loadBackground();
		loadTitle();
		loadContent();
		loadButtons();
		
		setKeyEnabled(true);
		setGestureEnabled(true);
    }

    private void loadContent() {
    	Sprite s = null;
    	int posx1 = 110;
    	// Mirrors posx1 across the 320-wide layout: 320 - 110 = 210, so music and sound sit
    	// symmetric about x = 160.
    	int posx2 = 320 - posx1;
    	int posy = 240;
    	
    	// on/off buttons share a position; only one of each pair is visible
    	s = Sprite.make(Texture2D.makePNG("textures/dz_music_on.png"));
    	s.setContentSize(56, 56);
    	s.setAutoFit(true);
    	mBtnMusicOn = ButtonEx.make(s, null, null, null, this);
    	mBtnMusicOn.setPosition(posx1, posy);

    	s = Sprite.make(Texture2D.makePNG("textures/dz_music_off.png"));
    	s.setContentSize(56, 56);
    	s.setAutoFit(true);
    	mBtnMusicOff = ButtonEx.make(s, null, null, null, this);
    	mBtnMusicOff.setPosition(posx1, posy);

    	s = Sprite.make(Texture2D.makePNG("textures/dz_sound_on.png"));
    	s.setContentSize(56, 56);
    	s.setAutoFit(true);
    	mBtnSoundOn = ButtonEx.make(s, null, null, null, this);
    	mBtnSoundOn.setPosition(posx2, posy);

    	s = Sprite.make(Texture2D.makePNG("textures/dz_sound_off.png"));
    	s.setContentSize(56, 56);
    	s.setAutoFit(true);
    	mBtnSoundOff = ButtonEx.make(s, null, null, null, this);
    	mBtnSoundOff.setPosition(posx2, posy);
    	
    	// Runs only after all four toggles exist, since it dereferences each one; the stored flags
    	// pick which button of each pair shows.
    	updateButtonStates();
    	
        addChild(mBtnMusicOn);
        addChild(mBtnSoundOn);
        addChild(mBtnMusicOff);
        addChild(mBtnSoundOff);
    }
    
    private void updateButtonStates() {
    	boolean bMusicOn = CSndManager.getMusicFlag();
    	boolean bSoundOn = CSndManager.getSoundFlag();
    	
    	// The visible button shows the current state: with music on, the "on" button shows, and
    	// clicking it turns music off.
    	mBtnMusicOn.setVisible(bMusicOn);
    	mBtnMusicOff.setVisible(!bMusicOn);
    	mBtnSoundOn.setVisible(bSoundOn);
    	mBtnSoundOff.setVisible(!bSoundOn);
    }

    private void loadButtons() {
		Context context = CPluginManager.getInstance().getMainContext();
		
    	NinePatchSprite sn, ss;
    	int posx1 = 80;
    	int posx2 = 160;
    	int posx3 = 240;
    	// 240 - 240 * 0.4 = 144, a row below the centre; the title uses the matching +96 offset at
    	// y = 336.
    	int posy = (int)(240.0f - mHeight * 0.4f);
    	
    	Texture2D t2d = Texture2D.makePNG("textures/dz_btn_n.png");
		// The 1x1 patch at the texture's centre is the stretchable part, so setContentSize(75, 56)
		// grows the middle while edges keep their size.
		sn = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2.0f, t2d.getHeight()/2.0f, 1, 1));
		t2d = Texture2D.makePNG("textures/dz_btn_s.png");
		ss = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2.0f, t2d.getHeight()/2.0f, 1, 1));
		sn.setContentSize(75, 56);
		ss.setContentSize(75, 56);
    	mBtnReset = ButtonEx.make(sn, ss, null, null, this);
    	mBtnReset.setPosition(posx1, posy);
    	addChild(mBtnReset);
        // Label text comes from Android string resources through the plugin manager's main
        // context, and the label is placed at the button's centre.
        Label label = Label.make(context.getString(R.string.goto_reset), 20.0f);
        label.setColor(new WYColor3B(0x60, 0x38, 0x13));
        label.setPosition(mBtnReset.getPositionX(), mBtnReset.getPositionY());
        label.setScale(0.75f);
        addChild(label);
        label.autoRelease();
    	
    	t2d = Texture2D.makePNG("textures/dz_btn_n.png");
		sn = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2.0f, t2d.getHeight()/2.0f, 1, 1));
		t2d = Texture2D.makePNG("textures/dz_btn_s.png");
		ss = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2.0f, t2d.getHeight()/2.0f, 1, 1));	
		sn.setContentSize(75, 56);
		ss.setContentSize(75, 56);
    	mBtnOk = ButtonEx.make(sn, ss, null, null, this);
    	mBtnOk.setPosition(posx2, posy);
    	addChild(mBtnOk);
        label = Label.make(context.getString(R.string.goto_main), 20.0f);
        label.setColor(new WYColor3B(0x60, 0x38, 0x13));
        label.setPosition(mBtnOk.getPositionX(), mBtnOk.getPositionY());
        label.setScale(0.75f);
        addChild(label);
        label.autoRelease();
        
    	t2d = Texture2D.makePNG("textures/dz_btn_n.png");
		sn = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2.0f, t2d.getHeight()/2.0f, 1, 1));
		t2d = Texture2D.makePNG("textures/dz_btn_s.png");
		ss = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2.0f, t2d.getHeight()/2.0f, 1, 1));	
		sn.setContentSize(75, 56);
		ss.setContentSize(75, 56);
    	mBtnCancel = ButtonEx.make(sn, ss, null, null, this);
    	mBtnCancel.setPosition(posx3, posy);
    	addChild(mBtnCancel);
        label = Label.make(context.getString(R.string.goto_resume), 20.0f);
        label.setColor(new WYColor3B(0x60, 0x38, 0x13));
        label.setPosition(mBtnCancel.getPositionX(), mBtnCancel.getPositionY());
        label.setScale(0.75f);
        addChild(label);
        label.autoRelease();
    }
	
    private void loadBackground() {
        // Translucent black (alpha 128 of 255) covers the whole 320x480 screen and dims the scene
        // under the dialog.
        ColorLayer cl = ColorLayer.make(WYColor4B.make(0, 0, 0, 128));
        cl.setContentSize(320, 480);
        cl.setPosition(0, 0);
        addChild(cl);
    	
    	Texture2D t2d = Texture2D.makePNG("textures/dz_effect_menu2_bg.png");
    	NinePatchSprite bg = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2.0f, t2d.getHeight()/2.0f, 1, 1));
        bg.autoRelease();
        // The panel is 256 wide and 240 * 0.5 = 120 tall, centred at (160, 240).
        bg.setContentSize(mWidth, mHeight * 0.5f);
        bg.setPosition(160, 240);
        addChild(bg);
    }

	private void loadTitle() {
    	Label title = Label.make("PAUSE", 24.0f, "dz_font.ttf", false, 1024.0f);
    	title.setColor(WYColor3B.make(255, 255, 255));
        title.autoRelease();
        title.setPosition(160, 240.0f + mHeight * 0.4f);
        addChild(title);
    }
	
	@Override
	public void onClick(long clickId) {
		// The click sound plays before the branch, for every click, including the toggles.
		CSndManager.make().gotoPlaySound("sounds/snd_choose_main_level.ogg");
		if (clickId == mBtnMusicOn.getClickId()) {
			CSndManager.setMusicFlag(false);
			CSndManager.make().gotoStopMusic();
		} else if (clickId == mBtnMusicOff.getClickId()) {
			CSndManager.setMusicFlag(true);
			CSndManager.make().gotoPlayMusic();
		} else if (clickId == mBtnSoundOn.getClickId()) {
			CSndManager.setSoundFlag(false);
		} else if (clickId == mBtnSoundOff.getClickId()) {
			CSndManager.setSoundFlag(true);
		} else if (clickId == mBtnOk.getClickId()) {
			hideDialog(false);
			GameActivity.gotoHomeScene();
			// Exit branches return early and skip updateButtonStates, because the dialog has just
			// been removed.
			return;
		} else if (clickId == mBtnCancel.getClickId()) {
			// Resume is the only button that passes true, so only it and the back key may clear
			// the ad view, and only when the vpad flag is set.
			hideDialog(true);
			return;
		} else if (clickId == mBtnReset.getClickId()) {
			// Reset lets the parent scene act first and then hides the dialog; with no parent it
			// only hides.
			if (mParent != null) {
				mParent.onClickReset();
			}
			hideDialog(false);
			return;
		}
		// Reached only by toggle clicks or an unmatched click id; it re-reads the flags so the
		// other button of the changed pair becomes visible.
		updateButtonStates();
	}

	@Override
	protected boolean onBackButton() {
		// Back acts like resume, and returning true consumes the key.
		hideDialog(true);
		return true;
	}
	
	public void showDialog(BaseGameScene scene) {
		// A null scene is ignored: nothing is attached and mShowing keeps its value.
		if (scene != null) {
			mParent = scene;
			// drop in from above the screen
			setPosition(0, 480);
			IntervalAction move = (IntervalAction)MoveBy.make(1, 0, -480).autoRelease();
			IntervalAction bounce = (IntervalAction)EaseBounceIn.make(move).autoRelease();
			runAction(bounce);
			// The parent stops taking clicks and is flagged paused before the dialog becomes its
			// child.
			mParent.setClickable(false);
			mParent.setPauseFlag(true);
			mParent.addChild(this);
			
			CSndManager.make().gotoStopMusic();
			CSndManager.make().gotoPlaySound("sounds/snd_load_btns.ogg");
			GameActivity.gotoShowAdview();
			mShowing = true;
		}
	}
	
	private void hideDialog(boolean closeAd) {
		// The guard keeps a second call from touching a scene, but the ad check and mShowing still
		// run each time.
		if (mParent != null) {
			CSndManager.make().gotoPlayMusic();
			mParent.setClickable(true);
			mParent.setPauseFlag(false);
			mParent.removeChild(this, true);
			mParent.resumeAllActions(true);
			mParent = null;
		}
		
		if (closeAd && CSndManager.getVpadFlag()) GameActivity.gotoClearAdview();
		mShowing = false;
	}
	
	public static boolean isDialogShowing() {
		return mShowing;
	}
}
