/*
 * Builds the defeat dialog layer shown at the end of a lost challenge: a dimmed backdrop, a "Lose"
 * title, a message label and an OK button laid out on a 320x480 grid centred at (160, 240).
 * Building it also reports the loss: on the current activity's UI thread it reads the match
 * parameters saved under the K_CUR_CHA_* settings, sends them to the server without waiting for a
 * reply, and posts the lose message back to the GL thread for the label. OK or Back returns to the
 * mode scene.
 */
package com.soltarel.cha_game;

import android.app.Activity;
import android.content.Context;

import com.welviro.coolblock1.R;
import com.soltarel.demo.CSndManager;
import com.soltarel.demo.GameActivity;
import com.soltarel.game.BaseGameScene;
import com.soltarel.game.ButtonEx;
import com.soltarel.social.CSocial;
import com.obmerel.core.common.CPluginManager;
import com.obmerel.core.common.CUtility;
import com.obmerel.core.common.MyLog;
import com.obmerel.core.idl.IHttpService;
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

public class ChaResultLoseDialog extends Layer implements ButtonEx.IOnClickListener {
	public static final String TAG = "ResultLoseDialog";
	
    /**
     * Holds the most recently made dialog; each makeDialog call replaces it.
     */
    private static ChaResultLoseDialog mInstance = null;

	private int 		mWidth	= 256;
	private int 		mHeight	= 240;
	private ButtonEx 	mBtnOk = null;
	private Label 		mBtnOkLabel = null;
	private Label 		mTvMsg = null;

    private BaseGameScene mParent = null;
    
    
    public static Layer make() {
        return makeDialog();
    }
    
    public static ChaResultLoseDialog makeDialog() {
        mInstance = new ChaResultLoseDialog();
        mInstance.autoRelease(true);
        return mInstance;
    }
	
	/**
	 * tryReportResult must come after loadContent, since updateContent later writes to mTvMsg.
	 */
	protected ChaResultLoseDialog() {
		
		loadBackground();
		loadTitle();
		loadContent();
		loadButtons();
		
		tryReportResult();
		
		setKeyEnabled(true);
		setGestureEnabled(true);
	}
				
	private void loadContent() {
        int posx = 160;
		int posy = 240;
        // Starts empty; the lose message is filled in once the report runs, and stays empty when
        // the user is not logged in.
        mTvMsg = Label.make("", 18.0f, "dz_font.ttf", false, 200);
        mTvMsg.setPosition(posx, posy);
        mTvMsg.setColor(WYColor3B.make(0xff, 0xff, 0xff));
        mTvMsg.setAlignment(1);
        addChild(mTvMsg);
	}

	private void loadButtons() {
		Context context = CPluginManager.getInstance().getMainContext();
		
		int posx = 160;
		// The button sits 40% of the height below centre: 240 - 240*0.4 = 144.
		int posy = (int) (240.0f - mHeight*0.4f);
		
		Texture2D t2d = Texture2D.makePNG("textures/dz_btn_n.png");
		NinePatchSprite sn = NinePatchSprite.make(t2d,
				WYRect.make(t2d.getWidth()/2.0f, t2d.getHeight()/2.0f, 1.0f, 1.0f));
		t2d = Texture2D.makePNG("textures/dz_btn_s.png");
		NinePatchSprite ss = NinePatchSprite.make(t2d,
				WYRect.make(t2d.getWidth()/2.0f, t2d.getHeight()/2.0f, 1.0f, 1.0f));
		sn.setContentSize(220.f, 56.f);
		ss.setContentSize(220.f, 56.f);
		mBtnOk = ButtonEx.make(sn, ss, null, null, this);		
		mBtnOk.setPosition(posx, posy);
		addChild(mBtnOk);
		
		mBtnOkLabel = Label.make(context.getString(android.R.string.ok), 20.0f);
        mBtnOkLabel.setColor(new WYColor3B(96, 56, 19));
        mBtnOkLabel.setPosition(mBtnOk.getPositionX(), mBtnOk.getPositionY());
		addChild(mBtnOkLabel);
        mBtnOkLabel.autoRelease();
	}

	private void loadBackground() {
		// Half-transparent black layer covering the whole 320x480 area behind the dialog.
		ColorLayer cl = ColorLayer.make(WYColor4B.make(0, 0, 0, 128));
		cl.setContentSize(320.0f, 480.0f);
		cl.setPosition(0.0f, 0.0f);
		addChild(cl);
		
		Texture2D t2d = Texture2D.makePNG("textures/dz_dialog_bg.png");
        Sprite bg = Sprite.make(t2d);
        bg.setContentSize(mWidth, mHeight);
		bg.setAutoFit(true);
        bg.setAlpha(0);
        bg.autoRelease();
		bg.setPosition(160.0f, 240.0f);
        addChild(bg);
		
		t2d = Texture2D.makePNG("textures/dz_effect_menu2_bg.png");
		NinePatchSprite bg1 = NinePatchSprite.make(t2d,
				WYRect.make(t2d.getWidth()/2.0f, t2d.getHeight()/2.0f, 1.0f, 1.0f));
        bg1.autoRelease();
        bg1.setContentSize(mWidth, mHeight*0.5f);
        bg1.setPosition(160.0f, 240.0f);
        addChild(bg1);
	}
	
	private void loadTitle() {
        Label title = Label.make("Lose", 24.0f, "dz_font.ttf", false, 1024);
        title.setColor(WYColor3B.make(0xff, 0xff, 0xff));
        title.autoRelease();
        // The title sits 40% of the height above centre: 240 + 96 = 336.
        title.setPosition(160.0f, 240.0f + mHeight*0.4f);
        addChild(title);
	}
	
	@Override
	public void onClick(long clickId) {
        CSndManager.make().gotoPlaySound("sounds/snd_choose_main_level.ogg");
		
		if(clickId == mBtnOk.getClickId()) {
			GameActivity.gotoModeScene();
		}
	}
	
	@Override
	protected boolean onBackButton() {
		GameActivity.gotoModeScene();		
		return true;		
	}
	
	/**
	 * A null scene leaves the dialog unattached; otherwise the parent stops taking clicks and is
	 * paused before the dialog is added, and music stops.
	 */
	public void showDialog(BaseGameScene scene) {
		if(scene != null) {
			mParent = scene;
            mParent.setClickable(false);
			mParent.setPauseFlag(true);
            mParent.addChild(this);
			CSndManager.make().gotoStopMusic();
		}
	}
	
	private void tryReportResult() {
		// Runs the report on the current activity's UI thread, and that activity also serves as
		// the context for the message string.
		final Activity act = (Activity) CMainApp.getCurActivity();
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tryReportResultCha(act);
			}
		});		
	}
	
	/**
	 * Returns before reporting or setting the message when not logged in.
	 */
	private void tryReportResultCha(Context context) {
		if(!CSocial.getInstance().isLogin()) {
			MyLog.e(TAG, "tryReportResultNormal but not login yet!!!");
			return;
		}
		
		String userId = CSocial.getInstance().getUserId();
		String userPass = CSocial.getInstance().getUserPass();
		
		int curLevel = CMainApp.mSetting.getValueInt("K_CUR_CHA_LEVEL", 1);
		String hisEmail = CMainApp.mSetting.getValueStr("K_CUR_CHA_HIS_EMAIL", "");
		int hisTick = CMainApp.mSetting.getValueInt("K_CUR_CHA_HIS_TICK", 100);
		// The reported own time is always one above the stored opponent time; with the default 100
		// it sends 101.
		int myTick  = hisTick + 1;
		String deviceId = CMainApp.getIMEI();
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("gameid", "105");
		ihr.addFixedParam("b", userPass);
		ihr.addFixedParam("level", String.valueOf(curLevel));
		ihr.addFixedParam("time",  String.valueOf(myTick));
		ihr.addFixedParam("oe", hisEmail);
		ihr.addFixedParam("ot", String.valueOf(hisTick));
		ihr.addFixedParam("vrf", CUtility.getMD5(deviceId + "+" + userId + "+reportResult"));
		
		String urlApi = CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL);
		urlApi += "competition/reportResult.php";
		// A null event handler means the server reply and any failure are not checked.
		ihr.requestUrl(urlApi, "", 0, null);
		
		// 修改默认排名信息
		ChaChooseUserDlg.updateCachedDataUserNodes(false, hisEmail);
		
		int nChipNum = CMainApp.mSetting.getValueInt("K_CUR_CHA_CHIP_NUM", 0);
		
		String strMsg = context.getString(R.string.msg_cha_lose);
		// The stored chip count is formatted into the lose message, 0 when unset.
		strMsg = String.format(strMsg, nChipNum);
		updateContent(strMsg);
	}
	
	private void updateContent(final String strMsg) {
		// The label is changed on the GL thread, since this code runs on the UI thread.
		Director.getInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				mTvMsg.setText(strMsg);
			}
		});
	}
}
