/*
 * Builds the game's home screen and runs its intro animation and button clicks. The constructor
 * stops the music, then adds two background halves, a title with a shadow, a footer label and six
 * buttons; the footer and every button start at scale zero, and then doSpecial is scheduled once.
 * doSpecial slides the two halves together. When the right half's move ends, a sound plays and
 * doSpecial2 is scheduled, which scales the footer and all buttons up to full size. Clicking play
 * runs the slide in reverse and opens the mode scene only when the right half's move ends, so both
 * chains depend on mBgRight's callback.
 */
package com.soltarel.game;

import com.welviro.coolblock1.R;
import com.soltarel.demo.CSndManager;
import com.soltarel.demo.GameActivity;
import com.soltarel.social.CSocial;
import com.wiyun.engine.actions.IntervalAction;
import com.wiyun.engine.actions.MoveBy;
import com.wiyun.engine.actions.ScaleTo;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.NinePatchSprite;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYRect;
import com.wiyun.engine.utils.TargetSelector;

public class SceneHome extends BaseGameScene implements ButtonEx.IOnClickListener {
	/**
	 * Each button is made with this scene as its listener, and onClick tells them apart by click
	 * id; they stay invisible at scale zero until doSpecial2 runs.
	 */
	ButtonEx mBtnPlayGame = null;
	ButtonEx mBtnSetting = null;
	ButtonEx mBtnGameCenter = null;
	ButtonEx mBtnItemBox = null;
	ButtonEx mBtnMore = null;
	ButtonEx mBtnShare = null;
	Label mLabelHeader = null;
	Label mLabelFooter = null;
	/**
	 * The two halves begin outside the 320-wide layout and each slides 160 inward in doSpecial.
	 */
	Sprite mBgLeft = null;
	Sprite mBgRight = null;
	
	public SceneHome() {
		/// 首先停止音乐
		CSndManager.make().gotoStopMusic();

		/// Load bg
		loadBg();
		
		/// Load title
		loadTitle();
		
		/// Load buttons
		loadButtons();

		setKeyEnabled(true);
		
		/// 做一些必要操作
		loadSpecials();
	}
		
	/// 载入背景图片
	private void loadBg() {
		// The layout uses a 320x480 design space, so each background half is 160 wide.
		final int gw = 320;
		final int gh = 480;
		final float offsetX = 80;

		mBgLeft = Sprite.make(Texture2D.makePNG("textures/main_bg_left.png"));
		mBgLeft.setContentSize(gw/2, gh);
		mBgLeft.setAutoFit(true);
		// Positions are centres: the left half sits at -80 and so spans -160..0, fully off screen.
		// After doSpecial's +160 move it is centred at 80 and covers 0..160. The right half moves
		// from 400 to 240 and covers 160..320.
		mBgLeft.setPosition(-offsetX, gh/2);
		addChild(mBgLeft);

		mBgRight = Sprite.make(Texture2D.makePNG("textures/main_bg_right.png"));
		mBgRight.setContentSize(gw/2, gh);
		mBgRight.setAutoFit(true);
		mBgRight.setPosition(gw+offsetX, gh/2);
		addChild(mBgRight);
	}
	
	// 载入标题
	private void loadTitle() {
		String title = Director.getInstance().getContext().getString(R.string.app_name_ex);
		// 480/3 equals 160, the horizontal centre of the 320-wide layout.
		final float posx = 480f/3;
		float posy = 384.0f;
		float offset = 2.0f;

		Label labelBg = Label.make(title, 48.0f, "dz_font.ttf", false, 1024.0f);
		labelBg.setFontStyle(1);
		labelBg.setColor(WYColor3B.make(0, 0, 0));
		// The black copy is added before the header, 2 units down and to the left, at alpha 0x80
		// (128 of 255), so the white header on top shows a soft drop shadow.
		labelBg.setPosition(posx-offset, posy-offset);
		labelBg.setAlpha(0x80);
		addChild(labelBg);
		
		mLabelHeader = Label.make(title, 48.0f, "dz_font.ttf", false, 1024.0f);
		mLabelHeader.setFontStyle(1);
		mLabelHeader.setColor(WYColor3B.make(0xff, 0xff, 0xff));
		mLabelHeader.setPosition(posx, posy);
		addChild(mLabelHeader);

		title = "partner@mail.example";
		posy = 36.0f;
		offset = 1.0f;
		
		labelBg = Label.make(title, 20.0f);
		labelBg.setFontStyle(1);
		labelBg.setColor(WYColor3B.make(0x00, 0x00, 0x00));
		// The shadow becomes a child of the footer, so this position is in the footer's own
		// coordinates: its centre shifted 1 left and 1 up.
		labelBg.setPosition(labelBg.getWidth()/2f-offset, labelBg.getHeight()/2f+offset);
		labelBg.setAlpha(0x80);
		
		mLabelFooter = Label.make(title, 20.0f);
		mLabelFooter.setFontStyle(1);
		mLabelFooter.setColor(WYColor3B.make(0xff, 0xff, 0xff));
		mLabelFooter.setPosition(posx, posy);
		// Scale zero hides the footer until doSpecial2; its child shadow scales with it.
		mLabelFooter.setScale(0.0f);
		// z-order -1 draws the shadow behind the footer's own text.
		mLabelFooter.addChild(labelBg, -1);
		addChild(mLabelFooter);
	}
	
	// 加载按键
	private void loadButtons() {
		Sprite sn, ss;
		int wObj, hObj;
		final float offsetY = 96.0f;
		
		// 大按钮
		wObj = 192;
		// The play button is 192x192 and sits at the screen centre (160, 240).
		hObj = wObj;
		sn = Sprite.make(Texture2D.makePNG("textures/play_n.png"));
		sn.setContentSize(wObj, hObj);
		sn.setAutoFit(true);
		ss = Sprite.make(Texture2D.makePNG("textures/play_s.png"));
		ss.setContentSize(wObj, hObj);
		ss.setAutoFit(true);
		mBtnPlayGame = ButtonEx.make(sn, ss, null, null, this);
		mBtnPlayGame.setPosition(160.0f, 240.0f);
		mBtnPlayGame.setScale(0.0f);
		addChild(mBtnPlayGame);
		
		// 设置按钮
		wObj = 52;
		hObj = wObj;
		sn = Sprite.make(Texture2D.makePNG("textures/option_n.png"));
		sn.setContentSize(wObj, hObj);
		sn.setAutoFit(true);
		ss = Sprite.make(Texture2D.makePNG("textures/option_s.png"));
		ss.setContentSize(wObj, hObj);
		ss.setAutoFit(true);
		mBtnSetting = ButtonEx.make(sn, ss, null, null, this);
		// The small buttons share the row y=96, with centres at x 33, 93, 154 and 270.
		mBtnSetting.setPosition(33.0f, offsetY);
		addChild(mBtnSetting);

		// 游戏中心按钮
		wObj = 52;
		hObj = wObj;
		sn = Sprite.make(Texture2D.makePNG("textures/top_n.png"));
		sn.setContentSize(wObj, hObj);
		sn.setAutoFit(true);
		ss = Sprite.make(Texture2D.makePNG("textures/top_s.png"));
		ss.setContentSize(wObj, hObj);
		ss.setAutoFit(true);
		mBtnGameCenter = ButtonEx.make(sn, ss, null, null, this);
		mBtnGameCenter.setPosition(93.0f, offsetY);
		addChild(mBtnGameCenter);

		// 宝盒按钮
		Texture2D t2d = Texture2D.makePNG("textures/dz_btn_n.png");
		// The stretch region is the single pixel at the texture centre, so resizing to 56x52
		// stretches only the middle and keeps the edges at their original size.
		NinePatchSprite sn1 = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2f, t2d.getHeight()/2f, 1f, 1f));
		t2d = Texture2D.makePNG("textures/dz_btn_s.png");
		NinePatchSprite ss1 = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2f, t2d.getHeight()/2f, 1f, 1f));
		sn1.setContentSize(56.0f, 52.0f);
		ss1.setContentSize(56.0f, 52.0f);
		mBtnItemBox = ButtonEx.make(sn1, ss1, null, null, this);
		mBtnItemBox.setPosition(154.0f, offsetY);
		addChild(mBtnItemBox);
		
		// 宝盒标志
		Sprite sPresent = Sprite.make(Texture2D.makePNG("textures/dz_big_present.png"));
		sPresent.setContentSize(36.0f, 36.0f);
		sPresent.setAutoFit(true);
		// The present icon is added as a child, so half the button size centres it on the button.
		sPresent.setPosition(mBtnItemBox.getWidth()/2, mBtnItemBox.getHeight()/2);
		mBtnItemBox.addChild(sPresent);
		t2d.autoRelease();
		
		// 更多按键
		t2d = Texture2D.makePNG("textures/dz_btn_n.png");
		sn1 = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2f, t2d.getHeight()/2f, 1f, 1f));
		t2d = Texture2D.makePNG("textures/dz_btn_s.png");
		ss1 = NinePatchSprite.make(t2d, WYRect.make(t2d.getWidth()/2f, t2d.getHeight()/2f, 1f, 1f));
		sn1.setContentSize(90.0f, 52.0f);
		ss1.setContentSize(90.0f, 52.0f);
		mBtnMore = ButtonEx.make(sn1, ss1, null, null, this);
		mBtnMore.setPosition(270.0f, offsetY);
		addChild(mBtnMore);
		
		// More按钮上面的标志
		Label label = Label.make(Director.getInstance().getContext().getString(R.string.title_more), 16.0f, "dz_font.ttf", false, 1024.0f);
		label.setColor(WYColor3B.make(0xff, 0x73, 0x13));
		label.setPosition(mBtnMore.getWidth()/2, mBtnMore.getHeight()/2);
		mBtnMore.addChild(label);
		t2d.autoRelease();

		Sprite sn2, ss2;
		t2d = Texture2D.makePNG("textures/dz_title_btn_n.png");
		sn2 = Sprite.make(t2d);
		t2d = Texture2D.makePNG("textures/dz_title_btn_s.png");
		ss2 = Sprite.make(t2d);
		sn2.setContentSize(80.0f, 28.0f);
		ss2.setContentSize(80.0f, 28.0f);
		sn2.setAutoFit(true);
		ss2.setAutoFit(true);
		mBtnShare = ButtonEx.make(sn2, ss2, null, null, this);
		// 480 - 1.5*96 = 336, which puts the share button in the upper part of the screen.
		mBtnShare.setPosition(270.0f, 480.0f - 1.5f*offsetY);
		addChild(mBtnShare);

		// 分享按钮上面的标志
		label = Label.make(Director.getInstance().getContext().getString(R.string.title_share), 16.0f, "dz_font.ttf", false, 1024.0f);
		label.setColor(WYColor3B.make(0xff, 0x73, 0x13));
		label.setPosition(mBtnShare.getWidth()/2, mBtnShare.getHeight()/2);
		mBtnShare.addChild(label);
		t2d.autoRelease();

		// These buttons are hidden here and the play button at its creation; all of them become
		// visible only through doSpecial2's ScaleTo.
		mBtnSetting.setScale(0.0f);
		mBtnGameCenter.setScale(0.0f);
		mBtnItemBox.setScale(0.0f);
		mBtnMore.setScale(0.0f);
		mBtnShare.setScale(0.0f);
	}
	
	@Override
	protected boolean onBackButton()
	{
		// The back key exits the game; returning true marks the event as handled.
		GameActivity.gotoExit();

		return true;
	}
	
	@Override
	public void onClick(long clickId)
	{
		// No sound plays and no action runs while isClickable returns false.
		if (!isClickable())
			return;

		CSndManager.make().gotoPlaySound("sounds/snd_choose_main_level.ogg");

		// Each branch checks the button for null before comparing click ids, so an id that matches
		// no button does nothing beyond the sound.
		if (null != mBtnGameCenter && clickId == mBtnGameCenter.getClickId()) {
			// The best score is submitted before the leaderboard opens, so the board can show
			// it.
			final int nBestScore = GameActivity.getBestScore();
			CSocial.getInstance().submitScore(nBestScore, false);
			CSocial.getInstance().showLeaderboard();
		}
		else
		if (null != mBtnSetting && clickId == mBtnSetting.getClickId()) {
			GameActivity.gotoShowSettingDlg();
		}
		else
		if (null != mBtnItemBox && clickId == mBtnItemBox.getClickId()) {
			CSocial.getInstance().showItemBox("110112");
		}
		else
		if (null != mBtnMore && clickId == mBtnMore.getClickId()) {
			CSocial.getInstance().showMore();
		}
		else
		if (null != mBtnShare && clickId == mBtnShare.getClickId()) {
			GameActivity.gotoShowShare();
		}
		else
		if (null != mBtnPlayGame && clickId == mBtnPlayGame.getClickId()) {
			// Play undoes the intro: the left half moves -160 back to -80 and the right half +160
			// back to 400.
			final float offsetX = 160;
			if (null != mBgLeft) {
				IntervalAction a = (IntervalAction) MoveBy.make(0.5f, -offsetX, 0).autoRelease();
				mBgLeft.runAction(a);
			}

			if (null != mBgRight) {
				IntervalAction a = (IntervalAction) MoveBy.make(0.5f, offsetX, 0).autoRelease();
				mBgRight.runAction(a);
				// Only the right half gets the callback. Both moves take 0.5s, so the mode scene
				// opens when both halves are off screen.
				a.setCallback(new CallbackEx() {
					@Override
					protected void onFinish(int code) {
						GameActivity.gotoModeScene();
					}
				});
			}
		}
	}

	// 做一些必要操作
	private void loadSpecials() {
		// TargetSelector finds the method by the string "doSpecial(float)", so doSpecial must stay
		// public with exactly this name and parameter; 0.0f is passed as dt.
		scheduleOnce(new TargetSelector(this, "doSpecial(float)", new Object[] { 0.0f }));	
	}
	
	public void doSpecial(float dt) {  
		final float offsetX = 160;
		if (null != mBgLeft) {
			// Each half moves by 160 over 0.5s toward the centre, the reverse of the play-click
			// moves.
			IntervalAction a = (IntervalAction) MoveBy.make(0.5f, offsetX, 0).autoRelease();
			mBgLeft.runAction(a);
		}

		if (null != mBgRight) {
			IntervalAction a = (IntervalAction) MoveBy.make(0.5f, -offsetX, 0).autoRelease();
			mBgRight.runAction(a);
			// The second stage is tied to the end of the right half's move, so the buttons appear
			// only after the background has closed.
			a.setCallback(new CallbackEx() {
				@Override
				protected void onFinish(int code) {
					// 播放声音 snd_block.ogg
					CSndManager.make().gotoPlaySound("sounds/snd_block.ogg");
					// Like doSpecial, doSpecial2 is found by its name and signature, so renaming
					// it would break this chain.
					SceneHome.this.scheduleOnce(new TargetSelector(SceneHome.this, "doSpecial2(float)", new Object[] { 0.0f }));	
				}
			});
		}
	}
	
	public void doSpecial2(float dt) {
		if (null != mLabelFooter) {
			// ScaleTo(0.2, 0, 1) grows each node from zero to full size in 0.2s; all seven nodes
			// start together and end together.
			IntervalAction a = (IntervalAction) ScaleTo.make(0.2f, 0.0f, 1.0f).autoRelease();
			mLabelFooter.runAction(a);
		}

		if (null != mBtnSetting) {
			IntervalAction a = (IntervalAction) ScaleTo.make(0.2f, 0.0f, 1.0f).autoRelease();
			mBtnSetting.runAction(a);
		}
		
		if (null != mBtnGameCenter) {
			IntervalAction a = (IntervalAction) ScaleTo.make(0.2f, 0.0f, 1.0f).autoRelease();
			mBtnGameCenter.runAction(a);
		}
		
		if (null != mBtnItemBox) {
			IntervalAction a = (IntervalAction) ScaleTo.make(0.2f, 0.0f, 1.0f).autoRelease();
			mBtnItemBox.runAction(a);
		}

		if (null != mBtnMore) {
			IntervalAction a = (IntervalAction) ScaleTo.make(0.2f, 0.0f, 1.0f).autoRelease();
			mBtnMore.runAction(a);
		}

		if (null != mBtnShare) {
			IntervalAction a = (IntervalAction) ScaleTo.make(0.2f, 0.0f, 1.0f).autoRelease();
			mBtnShare.runAction(a);
		}
		if (null != mBtnPlayGame) {
			IntervalAction a = (IntervalAction) ScaleTo.make(0.2f, 0.0f, 1.0f).autoRelease();
			mBtnPlayGame.runAction(a);
		}
	}
}
