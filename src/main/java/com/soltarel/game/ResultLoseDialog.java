/*
 * Builds a modal lose screen over a game scene in a 320 by 480 layout: a dimmed full-screen
 * backdrop, a panel with a title, a centred help button and two buttons below it. The constructor
 * only builds the nodes. showDialog attaches the dialog to a scene, blocks and pauses that scene,
 * stops its music and plays the game-over sound. onClick matches the click id to a button: one
 * goes home, one asks the stored scene to retry, and the centre button opens an item box.
 */
package com.soltarel.game;

import android.content.Context;

import com.welviro.coolblock1.R;
import com.soltarel.demo.CSndManager;
import com.soltarel.demo.GameActivity;
import com.soltarel.social.CSocial;
import com.obmerel.core.common.CPluginManager;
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

public class ResultLoseDialog extends Layer implements ButtonEx.IOnClickListener {
	public static final String	TAG						= "ResultLoseDialog";
	/**
	 * Holds the most recently built dialog; each makeDialog call replaces it.
	 */
	private static ResultLoseDialog	mInstance = null;
	
	/**
	 * Panel size in a layout centred at (160, 240). The title sits 0.4 of this height above the
	 * centre (240 + 96 = 336), and the button row sits the same distance below it (144).
	 */
	private int  mWidth = 256;
	private int  mHeight = 240;
	
	private ButtonEx mBtnOk = null;
	private ButtonEx mBtnCancel = null;
	private ButtonEx mBtnSeekHelp = null;
	
	private BaseGameScene mParent = null;
	/*
	 * Creates auto-released instance of ResultLoseDialog class
	 * 
	 * @return Auto-released ResultLoseDialog instance
	 */
	public static Layer make() {
		return makeDialog();		
	}
	
	/**
	 * The whole node tree is built in the constructor and marked auto-released, but nothing
	 * appears on screen until showDialog adds the dialog to a scene.
	 */
	public static ResultLoseDialog makeDialog(){
		mInstance = new ResultLoseDialog();
		mInstance.autoRelease(true);
		return mInstance;
	}
	
	/*
	 * Constructor
	 */
	protected ResultLoseDialog() {
		// Children are added in this order so the dim layer and panel are drawn first, with the
		// title and all buttons on top of them.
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
		
		// The normal and selected sprites are both forced to 122 by 40 and placed at (160, 240),
		// the middle of the panel.
		Sprite sn = Sprite.make(Texture2D.makePNG("textures/dz_title_btn_n.png"));
		sn.setContentSize(122, 40);
		sn.setAutoFit(true);
		
		Sprite ss = Sprite.make(Texture2D.makePNG("textures/dz_title_btn_s.png"));
		ss.setContentSize(122, 40);
		ss.setAutoFit(true);
		
		mBtnSeekHelp = ButtonEx.make(sn, ss, null, null,this);
		mBtnSeekHelp.setPosition(posx, posy);
		addChild(mBtnSeekHelp);
		
		Label label = Label.make(Director.getInstance().getContext().getString(R.string.title_pass),16, "dz_font.ttf", false,1024);
		label.setColor(WYColor3B.make(96, 56, 19));
		// The label is a child of the button, so it uses the button's local space: half its width
		// and height centres it. The lower labels are instead children of the dialog, placed at
		// their button's position.
		label.setPosition(mBtnSeekHelp.getWidth() / 2, mBtnSeekHelp.getHeight() / 2);
		mBtnSeekHelp.addChild(label);
	}
	
	private void loadButtons() {
		Context context = CPluginManager.getInstance().getMainContext();
		
		int posx1 = 100;
		// The buttons sit 100 px in from each edge of the 320 px width, at x 100 and 220. posy is
		// 240 - 240 * 0.4 = 144.
		int posx2 = 320 - 100;
		int posy = (int) (240 - mHeight * 0.4f);
		
		Texture2D t2d = Texture2D.makePNG("textures/dz_btn_n.png");
		// The 1 by 1 stretch rectangle at the texture centre lets the nine-patch grow to 100 by 56
		// while its borders keep their size.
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
		
		label = Label.make(context.getString(R.string.goto_retry), 20);
		label.setColor(new WYColor3B(96, 56, 19));
		label.setPosition(mBtnCancel.getPositionX(), mBtnCancel.getPositionY());
		addChild(label);
		label.autoRelease();
	}
	
	private void loadBackground() {
		// Half-transparent black over the full 320 by 480 area dims the game scene behind the
		// dialog.
		ColorLayer cl = ColorLayer.make(WYColor4B.make(0, 0, 0, 128));
		cl.setContentSize(320, 480);
		cl.setPosition(0, 0);
		addChild(cl);
		
		Texture2D t2d = Texture2D.makePNG("textures/dz_dialog_bg.png");
		Sprite bg = Sprite.make(t2d);
		bg.setContentSize(mWidth, mHeight);
		bg.setAutoFit(true);
		// This sprite is fully transparent. The visible panel is the nine-patch below it, mWidth
		// wide and half of mHeight tall (256 by 120).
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
		Label title = Label.make("Lose", 24, "dz_font.ttf", false,1024);
		title.setColor(WYColor3B.make(255, 255, 255));
		title.autoRelease();
		title.setPosition(160, 240 + mHeight * 0.4f);
		addChild(title);
	}

	@Override
	public void onClick(long clickId) {
		CSndManager.make().gotoPlaySound("sounds/snd_choose_main_level.ogg");
		if(clickId == mBtnOk.getClickId())
		{
		    GameActivity.gotoHomeScene();
		}
		else if(clickId == mBtnCancel.getClickId())
		{
		    if(mParent != null)
		    {
		        mParent.onClickRetry();
		    }
		}
		else if(clickId == mBtnSeekHelp.getClickId())
		{
			CSocial.getInstance().showItemBox("110105");
		}
	}

	@Override
	protected boolean onBackButton() {
		// The back key goes to the barrier game scene, a different target from either lower
		// button.
		GameActivity.gotoBarrierGameScene();
		return true;
	}
	
	public void showDialog(BaseGameScene scene)
	{
	    // A null scene is ignored. Otherwise the scene is blocked from clicks and flagged paused
	    // before the dialog is added on top of it.
	    if(scene != null)
	    {
	        mParent = scene;
	        mParent.setClickable(false);
	        mParent.setPauseFlag(true);
	        mParent.addChild(this);
	        CSndManager.make().gotoStopMusic();
	        CSndManager.make().gotoPlaySound("sounds/snd_game_over.ogg");
	    }
	}
}
