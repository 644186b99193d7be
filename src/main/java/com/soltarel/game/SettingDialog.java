/*
 * A modal settings layer that toggles the music, sound and Vpad flags kept by CSndManager and
 * offers a feedback button. The constructor builds a dimming layer, a panel, the title and version
 * text, a feedback button and three on/off button pairs. The two buttons of each pair share one
 * spot, and updateButtonStates shows only the one matching the current flag. showDialog attaches
 * the layer to a scene and disables that scene's clicks; the back key calls hideDialog, which
 * undoes both. Each click changes at most one flag and then refreshes which buttons are visible.
 */
package com.soltarel.game;

import com.welviro.coolblock1.R;
import com.soltarel.demo.CSndManager;
import com.soltarel.social.CSocial;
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

public class SettingDialog extends Layer implements ButtonEx.IOnClickListener {
    public static final String TAG = "PauseDialog";

    /**
     * Holds the dialog from the latest makeDialog call; each call replaces it with a new instance.
     */
    private static SettingDialog mInstance = null;
    /**
     * The panel is drawn at mWidth × half mHeight (256x120). The title and feedback button sit 0.4
     * × mHeight = 96 above and below the centre line y 240.
     */
    private int mWidth = 256, mHeight = 240;
    private ButtonEx mBtnMusicOn = null;  
    private ButtonEx mBtnMusicOff = null;  
    private ButtonEx mBtnSoundOn = null;  
    private ButtonEx mBtnSoundOff = null;  
    private ButtonEx mBtnVpadOn = null;  
    private ButtonEx mBtnVpadOff = null;  
    private ButtonEx mBtnOk = null;
    private ButtonEx mBtnCancel = null;
    private ButtonEx mBtnFeedback = null;
    private BaseGameScene mParent = null;
    
    /**
     * Returns the same fresh dialog as makeDialog, typed as a Layer.
     */
    public static Layer make() {
        return makeDialog();
    }

    public static SettingDialog makeDialog() {
        mInstance = new SettingDialog();
        mInstance.autoRelease(true);

        return mInstance;
    }

    protected SettingDialog() {
        loadBackground();
        loadTitle();
        loadContent();
        
        setKeyEnabled(true);
        setGestureEnabled(true);
    }
    
    private void loadContent() {
        // Three columns 75 apart (x 85, 160, 235) on y 240. Each column holds an on button and an
        // off button at the same spot.
        int posx1 = 160 - 75, posx2 = 160, posx3 = 160 + 75, posy = 240;
        
        Sprite s;
        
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
        
        s = Sprite.make(Texture2D.makePNG("textures/dz_vpad_on.png"));
        s.setContentSize(56, 56);
        s.setAutoFit(true);
        mBtnVpadOn = ButtonEx.make(s, null, null, null, this);
        mBtnVpadOn.setPosition(posx3, posy);
        
        s = Sprite.make(Texture2D.makePNG("textures/dz_vpad_off.png"));
        s.setContentSize(56, 56);
        s.setAutoFit(true);
        mBtnVpadOff = ButtonEx.make(s, null, null, null, this);
        mBtnVpadOff.setPosition(posx3, posy);

        // Must come after all six buttons exist, because updateButtonStates dereferences each one.
        updateButtonStates();
        
        addChild(mBtnMusicOn);
        addChild(mBtnSoundOn);
        addChild(mBtnVpadOn);
        addChild(mBtnMusicOff);
        addChild(mBtnSoundOff);
        addChild(mBtnVpadOff);
    }
    
    private void updateButtonStates() {
        // The visible button shows the current state. When music is on the on button shows, and
        // clicking it turns music off (see onClick).
        boolean bMusicOn = CSndManager.getMusicFlag();
        boolean bSoundOn = CSndManager.getSoundFlag();
        boolean bVpadOn = CSndManager.getVpadFlag();
        
        mBtnMusicOn.setVisible(bMusicOn);  
        mBtnMusicOff.setVisible(!bMusicOn);  
        mBtnSoundOn.setVisible(bSoundOn);  
        mBtnSoundOff.setVisible(!bSoundOn);  
        mBtnVpadOn.setVisible(bVpadOn);  
        mBtnVpadOff.setVisible(!bVpadOn);  
    }
    
    private void loadBackground() {
        // A full-screen 320x480 black layer at alpha 196 of 255 dims the scene underneath.
        ColorLayer cl = ColorLayer.make(WYColor4B.make(0, 0, 0, 196));
        cl.setContentSize(320, 480);
        cl.setPosition(0, 0);
        addChild(cl);
        
        Texture2D t2d = Texture2D.makePNG("textures/dz_effect_menu2_bg.png");
        NinePatchSprite bg = NinePatchSprite.make(t2d,
                WYRect.make(t2d.getWidth() / 2, t2d.getHeight() / 2, 1, 1));
        bg.autoRelease();
        
        bg.setContentSize(mWidth, mHeight * 0.5f);
        bg.setPosition(160, 240);
        addChild(bg);
    }

    private void loadTitle() {
        Label title = Label.make("SETTING", 24, "dz_font.ttf", false, 1024);
        title.setColor(WYColor3B.make(255, 255, 255));
        title.autoRelease();
        // The title sits at y 336; the version text goes to (230, 326), tilted by -15.
        title.setPosition(160, 240 + mHeight * 0.4f);
        addChild(title);

        title = Label.make("Ver. " + CMainApp.getVersionCode(), 14, "dz_font.ttf", false, 1024);
        title.setColor(WYColor3B.make(255, 115, 19));
        title.autoRelease();
        title.setPosition(230, 240 + mHeight * 0.4f - 10);
        title.setRotation(-15);
        addChild(title);

        Texture2D t2d = Texture2D.makePNG("textures/dz_btn_n.png");
        NinePatchSprite sn = NinePatchSprite.make(t2d,
                WYRect.make(t2d.getWidth() / 2, t2d.getHeight() / 2, 1, 1));
        t2d = Texture2D.makePNG("textures/dz_btn_s.png");
        NinePatchSprite ss = NinePatchSprite.make(t2d,
                WYRect.make(t2d.getWidth() / 2, t2d.getHeight() / 2, 1, 1));
        // The feedback button is 0.6 × 256 = 153.6 wide, placed at y 144.
        sn.setContentSize(mWidth * 0.6f, 52);
        ss.setContentSize(mWidth * 0.6f, 52);
        mBtnFeedback = ButtonEx.make(sn, ss, null, null, this);
        mBtnFeedback.setPosition(160, 240 - mHeight * 0.4f);
        addChild(mBtnFeedback);

        title = Label.make(Director.getInstance().getContext().getString(R.string.title_feedback), 16, "dz_font.ttf", false, 1024);
        title.setColor(WYColor3B.make(255, 115, 19));
        title.autoRelease();
        title.setPosition(mBtnFeedback.getWidth() / 2, mBtnFeedback.getHeight() / 2);
        mBtnFeedback.addChild(title);
    }
    
    @Override
    public void onClick(long clickId) {
        CSndManager.make().gotoPlaySound("sounds/snd_choose_main_level.ogg");
        // A click on the visible button of a pair sets the opposite flag. The music branches also
        // stop or start music at once, while the sound and Vpad branches only call the setter.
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
        } else if (clickId == mBtnVpadOn.getClickId()) {
            CSndManager.setVpadFlag(false);
        } else if (clickId == mBtnVpadOff.getClickId()) {
            CSndManager.setVpadFlag(true);
        } else if (clickId == mBtnFeedback.getClickId()) {
            CSocial.getInstance().showFeedback();
        }
        
        // Runs after every click, including feedback, to swap which button of each pair is
        // visible.
        updateButtonStates();
    }

    @Override
    protected boolean onBackButton() {
        // The back key always closes this dialog and returns true.
        hideDialog();
        return true;
    }

    /**
     * A null scene is ignored. The parent is kept so hideDialog can re-enable its clicks and
     * detach this layer. Showing calls gotoPlayMusic and hiding calls gotoStopMusic.
     */
    public void showDialog(BaseGameScene scene) {
        if (scene != null) {
            CSndManager.make().gotoPlayMusic();
            
            mParent = scene;
            mParent.setClickable(false);
            mParent.addChild(this);
        }
    }
    
    private void hideDialog() {
        // mParent is cleared after detaching, so a second hideDialog does nothing.
        if (mParent != null) {
            CSndManager.make().gotoStopMusic();

            mParent.setClickable(true);
            mParent.removeChild(this, true);
            mParent = null;
        }
    }
}
